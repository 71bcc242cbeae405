package com.albeto.sdk.internalimpl

suspend fun AlphaModuleCtrl(processor : BetaComponentHandler): Any? {
    // Passes null as the only argument and returns the result unchanged as Any?.
    return processor.process_item_data(null)
}
