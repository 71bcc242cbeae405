// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import android.util.Log

/**
 * Hands the application's lifecycle to the lifecycle listeners of Expo packages; none of this
 * app's packages has any, so this stand-in only records the calls.
 */
object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: Application) {
        Log.d("ExpoLifecycle", "onApplicationCreate ${application.packageName}")
    }

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) {
        Log.d("ExpoLifecycle", "onConfigurationChanged ${newConfig.orientation}")
    }
}
