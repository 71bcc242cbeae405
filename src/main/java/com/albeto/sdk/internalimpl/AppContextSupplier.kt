/*
 * Supplies the application Context on each invoke by reading the context held in
 * AppContentProvider.autoContext.
 */
package com.albeto.sdk.internalimpl

import android.content.Context
import sdk.ble.util.AppContentProvider

object AppContextSupplier : () -> Context {

    override fun invoke(): Context {
        // Throws NullPointerException if autoContext has not been set yet.
        return AppContentProvider.autoContext!!
    }
}
