/*
 * Reads and writes the SDK's two tokens and a permissions JSON as strings in one private
 * SharedPreferences file named sdk_prefs. Every accessor opens that file through getPrefs, so all
 * of them share the same store and keys. Writes go through apply, which updates the in-memory
 * values at once and saves to disk in the background.
 */
package sdk.util

import android.content.Context
import android.content.SharedPreferences

object SharedPreferenceManager {
    private const val PREF_NAME = "sdk_prefs"
    private const val TOKEN_KEY = "sdk_token"
    private const val API_TOKEN_KEY = "api_token"
    private const val PERMISSIONS_KEY = "permissions_json"

    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns null until saveSdkToken has run, and again after either clear method.
     */
    fun getSdkToken(context: Context): String? {
        return getPrefs(context).getString(TOKEN_KEY, null)
    }

    fun saveSdkToken(context: Context, token: String) {
        getPrefs(context).edit().putString(TOKEN_KEY, token).apply()
    }

    fun getApiToken(context: Context): String? {
        return getPrefs(context).getString(API_TOKEN_KEY, null)
    }

    fun saveApiToken(context: Context, token: String) {
        getPrefs(context).edit().putString(API_TOKEN_KEY, token).apply()
    }

    /**
     * Both tokens are removed in one edit so the change is saved together; the permissions JSON is
     * kept.
     */
    fun clearTokens(context: Context) {
        val editor = getPrefs(context).edit()
        editor.remove(TOKEN_KEY)
        editor.remove(API_TOKEN_KEY)
        editor.apply()
    }

    /**
     * The JSON comes back as raw text; parsing is left to the caller.
     */
    fun getPermissions(context: Context): String? {
        return getPrefs(context).getString(PERMISSIONS_KEY, null)
    }

    fun savePermissions(context: Context, permissionsJson: String) {
        getPrefs(context).edit().putString(PERMISSIONS_KEY, permissionsJson).apply()
    }

    /**
     * clear wipes every key in sdk_prefs, including any written through getPrefs directly, not
     * only the three keys defined here.
     */
    fun clearAll(context: Context) {
        getPrefs(context).edit().clear().apply()
    }
}
