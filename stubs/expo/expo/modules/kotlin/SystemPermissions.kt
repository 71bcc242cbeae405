// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules.kotlin

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus

/**
 * The host's permission prompt: with no user to ask, each permission is answered with what the
 * system has granted the app.
 */
class SystemPermissions(private val context: Context) : Permissions {
    override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
        // Answers at once; Expo first shows the system dialog for ungranted permissions.
        responseListener.onResult(permissions.associateWith {
            val granted = context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED, !granted)
        })
    }
}
