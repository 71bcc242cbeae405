/*
 * Captures the application Context when Android creates this provider and keeps it in a companion
 * field for AppProvider to read; every data operation returns null or 0, so the provider serves no
 * content.
 */
package sdk.ble.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

class AppContentProvider : ContentProvider() {

    companion object {
        /**
         * Stays null until onCreate has run.
         */
        var autoContext: Context? = null
    }

    override fun onCreate(): Boolean {
        autoContext = context
        // Returning true reports that creation succeeded.
        return true
    }


    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
