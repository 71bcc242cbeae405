/*
 * Plays the JavaScript side of the app on the main looper. call hands a function call to
 * AppContext, then pumps the looper until the HostPromise settles, so calls look synchronous to a
 * test. The AppContext callback appends every event to events, which is a synchronized list;
 * event() takes its lock while searching, because iterating a synchronized list is not
 * synchronized by itself. show renders call arguments, results and event bodies for the log.
 */
package example

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import com.facebook.react.PackageList
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.SystemPermissions
import expo.modules.kotlin.modules.Module
import java.util.Collections
import org.robolectric.Shadows.shadowOf

/**
 * Plays the JavaScript side of the app: takes the app's package list, registers the Expo modules
 * it names, calls their functions with JavaScript values and collects the events they send.
 */
class JsHost(app: Application, private val log: (String) -> Unit = {}) {
    val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(mutableListOf())
    val appContext = AppContext(app, null, SystemPermissions(app)) { _, event, body ->
        events += event to body
        log("  event $event ${show(body)}")
    }
    // single() requires exactly one ExpoModulesPackage in the package list and exactly one module
    // from it; otherwise construction throws.
    val module: Module = PackageList(app).packages.filterIsInstance<ExpoModulesPackage>().single()
        .modulesProvider.getModulesList().map { appContext.register(it) }.single()
    private val name = module.definition().name

    fun call(function: String, vararg args: Any?, timeoutMs: Long = 15_000): HostPromise {
        val promise = HostPromise()
        log("$name.$function(${args.joinToString { show(it) }})")
        appContext.call(name, function, args.toList(), promise)
        // Returns after timeoutMs even if the promise has not settled, so callers must check code
        // or value themselves.
        await(timeoutMs) { promise.isSettled }
        // A non-null code marks a rejection; otherwise the resolved value is logged.
        log("  -> ${if (promise.code != null) promise.toString() else "resolved " + show(promise.value)}")
        return promise
    }

    /** Runs the main looper until done() or the time is up. */
    fun await(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        // done() is checked before each round and once more after the loop, so the result reflects
        // the state at return. idle runs everything queued on the main looper, and the 5 ms sleep
        // gives other threads time to work.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return done()
    }

    /** The phone's Bluetooth: LE supported and the adapter on. */
    fun bluetoothOn() {
        // reactContext must be non-null here, or !! throws.
        shadowOf(appContext.reactContext!!.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
    }

    // The latest event with that name, or null when there is none; a found event's body may also
    // be null.
    fun event(name: String): Bundle? = synchronized(events) { events.lastOrNull { it.first == name }?.second }

    companion object {
        /**
         * Bundle keys are sorted, so the logged output does not depend on insertion order. Strings
         * are quoted, and nested bundles, collections and maps are rendered recursively; anything
         * else uses toString.
         */
        fun show(value: Any?): String = when (value) {
            is Bundle -> value.keySet().sorted().joinToString(", ", "{", "}") { "$it=${show(@Suppress("DEPRECATION") value.get(it))}" }
            is Collection<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is String -> "\"$value\""
            else -> value.toString()
        }
    }
}
