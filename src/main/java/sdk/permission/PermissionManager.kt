/*
 * Checks and requests the Bluetooth and location runtime permissions required at the device's API
 * level. requestPermissions reports true at once when everything is already granted. Otherwise it
 * shows the system dialog, and the host activity must pass the dialog's answer to
 * onRequestPermissionsResult, which reports the outcome.
 */
package sdk.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionManager(val context: Context) {

    companion object {
        /**
         * The list is fixed once, when the class loads: API 31 and up swaps the legacy Bluetooth
         * permissions for scan and connect.
         */
        @JvmField
        val requiredPermissions: Array<String> = when {
            // Android 12+
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            // Android 11 and below
            else -> arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
    }

    fun hasAllPermissions(): Boolean {
        return requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun requestPermissions(activity: Activity, onResult: (Boolean) -> Unit) {
        if (hasAllPermissions()) {
            onResult(true)
            return
        }

        val shouldShowRationale = requiredPermissions.any { permission ->
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }

        // The code 1001 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            activity,
            requiredPermissions,
            1001
        )
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        onResult: (Boolean) -> Unit
    ) {
        // Results for other request codes are ignored, and onResult is not called for them.
        if (requestCode == 1001) {
            // An empty grantResults array yields true, since all() holds on no elements.
            val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            onResult(allGranted)
        }
    }

}
