/*
 * Starts React Native's native side in two steps that run in this order.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Loads React Native's native libraries and its new architecture, as React Native's Gradle plugin
 * writes it for the app.
 */
object ReactNativeApplicationEntryPoint {
    @JvmStatic
    fun loadReactNative(context: Context) {
        // Runs first so that the libraries the next call loads are found through SoLoader's merged
        // mapping.
        SoLoader.init(context, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
    }
}
