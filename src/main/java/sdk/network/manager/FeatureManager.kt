package sdk.network.manager

import android.content.Context
import com.google.gson.Gson
import com.albeto.sdk.internalimpl.FeatureManagerProvider
import sdk.network.model.Permissions
import sdk.network.model.TokenPermissionResponse
import sdk.util.Logger
import sdk.util.SharedPreferenceManager

/**
 * Permission manager
 * 
 * Manages permission information
 * - Cached in memory
 * - Persisted to SharedPreferences
 * - Provides interface for feature checking methods
 */
class FeatureManager internal constructor(private val context: Context) {
    
    companion object {
        @Volatile
        var instance: FeatureManager? = null

        @JvmStatic
        fun getInstance(context: Context): FeatureManager {
            return valueObject.getFeatureManager(context)
        }

        /**
         * As a companion property this is initialized with the companion, before getInstance can
         * run, even though it is declared after it.
         */
        val valueObject = FeatureManagerProvider()
    }

    private val gson = Gson()
    /**
     * null means not loaded yet, or dropped by clearAll.
     */
    private var cachedPermissions: Permissions? = null

    /**
     * Whether to support base functions (loads permissions from cache if needed)
     */
    fun isSupportBase(): Boolean {
        // Lazy load. If nothing is stored, the cache stays null, the method answers false, and
        // preferences are read again on the next call. Malformed stored JSON makes Gson throw, and
        // the exception reaches the caller.
        if (cachedPermissions == null) {
            val json = SharedPreferenceManager.getPermissions(context)
            if (json != null) {
                cachedPermissions = gson.fromJson(json, Permissions::class.java)
            }
        }
        // No known permissions means the feature is off.
        return cachedPermissions?.isSupportBase ?: false
    }

    /**
     * Whether to support file download function
     */
    fun isSupportDownload(): Boolean {
        if (cachedPermissions == null) {
            val json = SharedPreferenceManager.getPermissions(context)
            if (json != null) {
                cachedPermissions = gson.fromJson(json, Permissions::class.java)
            }
        }
        return cachedPermissions?.isSupportDownload ?: false
    }

    /**
     * Save permission information to cache and persist
     * 
     * @param permissionResponse API response
     */
    fun savePermissions(permissionResponse: TokenPermissionResponse) {
        // Memory is updated before persisting, so this instance sees the new values even if the
        // write is slow.
        cachedPermissions = permissionResponse.permissions
        val permissionsJson = gson.toJson(permissionResponse.permissions)
        SharedPreferenceManager.savePermissions(context, permissionsJson)

        Logger.d("Permissions info saved to cache: ${permissionResponse.permissions}")
    }

    /**
     * Clear all in-memory permission information
     */
    fun clearAll() {
        // Only the memory copy is dropped. The persisted JSON stays, so the next isSupport* call
        // reloads it.
        cachedPermissions = null
    }
}
