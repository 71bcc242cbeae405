// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.ModulesProvider

/**
 * The React Native package through which Expo's runtime loads the app's Expo modules; it adds no
 * classic native modules or views of its own.
 */
class ExpoModulesPackage(val modulesProvider: ModulesProvider = ExpoModulesPackageList()) : ReactPackage {
    /**
     * Expo's package returns its modules' view managers; this returns none.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
