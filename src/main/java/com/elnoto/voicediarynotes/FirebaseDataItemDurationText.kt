/*
 * Firebase model; defaults allow no-arg deserialization, extra fields ignored.
 */
package com.elnoto.voicediarynotes

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class FirebaseDataItemDurationText(
    val duration: Long? = null,
    val textContent: String? = null
)
