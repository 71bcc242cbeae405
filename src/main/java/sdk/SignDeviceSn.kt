package sdk

/**
 * @param callback 回调函数，用于返回结果
 * @param resultValue 传给回调的布尔值
 */
fun notifySignResult(callback: (Boolean) -> Unit ,resultValue: Boolean) {
    // The callback runs synchronously on the caller's thread, exactly once, with resultValue.
    callback(resultValue)
}
