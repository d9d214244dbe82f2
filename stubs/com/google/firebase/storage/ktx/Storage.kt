// Stand-in for Firebase Storage's ktx extensions (not served here): destructuring of a ListResult
// into (items, prefixes, pageToken).
package com.google.firebase.storage.ktx

import com.google.firebase.storage.ListResult
import com.google.firebase.storage.StorageReference

operator fun ListResult.component1(): List<StorageReference> = items

operator fun ListResult.component2(): List<StorageReference> = prefixes

operator fun ListResult.component3(): String? = pageToken
