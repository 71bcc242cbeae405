/*
 * Returns the Context AppContentProvider captured, read once on first get() and then cached.
 */
package sdk.ble.util

import android.content.Context

/**
 * @description: 用来替代 startup 获取 context
 */
object AppProvider {

    private val lazyContext by lazy {
        AppContentProvider.autoContext!!
    }

    @JvmStatic
    fun get(): Context {
        return lazyContext
    }
}
