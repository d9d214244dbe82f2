// Stand-in for Firebase Realtime Database's ktx extension (not served here): Firebase.database is
// the FirebaseDatabase singleton.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase
    get() = FirebaseDatabase.getInstance()
