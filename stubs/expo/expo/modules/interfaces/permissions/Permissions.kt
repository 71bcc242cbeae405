// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules.interfaces.permissions

enum class PermissionsStatus { GRANTED, DENIED, UNDETERMINED }

class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

fun interface PermissionsResponseListener {
    fun onResult(result: Map<String, PermissionsResponse>)
}

/**
 * Asks the user for Android permissions.
 */
interface Permissions {
    /**
     * Expo's interface also has getPermissions and hasGrantedPermissions.
     */
    fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
