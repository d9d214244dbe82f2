/*
 * Checks runtime permissions and reads the result of a request. requestPermission asks the system
 * only for the permissions still missing and reports whether all were already held.
 * permissionGranted later reads the callback's request code and results to confirm the grant.
 */
package com.elnoto.voicediarynotes

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    fun requestPermission(
        activity: Activity?,
        requestCode: Int,
        vararg permissions: String,
    ): Boolean {
        var granted = true
        val permissionsNeeded = mutableListOf<String>()
        for (permission in permissions) {
            val permissionGranted = (ContextCompat.checkSelfPermission(
                activity!!,
                permission
            )
                    == PackageManager.PERMISSION_GRANTED)
            granted = granted and permissionGranted
            if (!permissionGranted) permissionsNeeded.add(permission)
        }

        // With no permissions passed, the loop never runs, so the method returns true without
        // touching the activity.
        if (granted) {
            return true
        } else {
            ActivityCompat.requestPermissions(activity!!, permissionsNeeded.toTypedArray(), requestCode)
            return false
        }
    }

    fun permissionGranted(
        requestCode: Int,
        permissionCode: Int,
        grantResults: IntArray,
    ): Boolean {
        // Only the first result is read, and an empty results array counts as not granted.
        return requestCode == permissionCode && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }
}
