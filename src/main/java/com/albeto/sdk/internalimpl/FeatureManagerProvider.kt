package com.albeto.sdk.internalimpl

import android.content.Context

import sdk.network.manager.FeatureManager

/**
 * Feature manager provider.
 */
class FeatureManagerProvider {
    /**
     * Get FeatureManager instance.
     *
     * @param context Context whose application context backs the instance.
     * @return FeatureManager singleton instance.
     */
    fun getFeatureManager(context: Context): FeatureManager {
        // Double-checked locking so only one instance is created
        return FeatureManager.instance ?: synchronized(this) {
            // Checked again inside the lock so a waiting thread does not replace an instance
            // another thread just stored. The application context keeps the instance from holding
            // a shorter-lived context.
            FeatureManager.instance ?: FeatureManager(context.applicationContext).also {
                FeatureManager.instance = it
            }
        }
    }
}
