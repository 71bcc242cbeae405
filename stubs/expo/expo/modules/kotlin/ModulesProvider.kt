// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

/**
 * The app's list of Expo modules, written by Expo's autolinking.
 */
interface ModulesProvider {
    fun getModulesList(): List<Class<out Module>>
}
