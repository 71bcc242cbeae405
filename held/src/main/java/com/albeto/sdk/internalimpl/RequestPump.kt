package com.albeto.sdk.internalimpl

import android.util.Log

import kotlinx.coroutines.delay

import sdk.ble.wifi.WebSocketOperation

class RequestPump(private val operation: WebSocketOperation) {

    suspend fun pump() {
        // The flag is read on every pass, so clearing it ends the loop after the current step.
        while (operation.set_buffer_capacity.get()) {
            try {
                if (!operation.isConnected() || operation.get_display_metrics.isEmpty()) {
                    delay(10) // Check queue every 10ms
                    continue
                }

                // At most one request is in flight. A new one is taken from the queue only while
                // calculate_result_value is null; otherwise the current one is only checked for
                // timeout.
                if (operation.calculate_result_value == null) {
                    val request = operation.get_display_metrics.take()
                    operation.processRequest(request)
                } else {
                    operation.calculate_result_value?.let {
                        if (it.isOverTime()) {
                            Log.w(
                                "WebSocketOperation",
                                "Request timeout, clearing current request"
                            )
                            operation.calculate_result_value = null
                        }
                    }
                }
                delay(10)
            } catch (e: Exception) {
                // Exceptions are logged and the loop goes on, so one failing request does not stop
                // the pump.
                Log.e("WebSocketOperation", "Error in request processing: ${e.message}")
            }
        }
    }
}
