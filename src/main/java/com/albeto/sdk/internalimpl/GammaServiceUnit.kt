package com.albeto.sdk.internalimpl

import android.content.Context
import sdk.ble.util.AppContentProvider

object GammaServiceUnit : () -> Context {

    override fun invoke(): Context {
        // Throws NullPointerException if autoContext has not been set yet.
        return AppContentProvider.autoContext!!
    }
}
