// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

/**
 * Builds the app's React host; this stand-in uses React Native's default host with the app's
 * packages.
 */
object ExpoReactHostFactory {
    @JvmStatic
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
        DefaultReactHost.getDefaultReactHost(context, packageList)
}
