// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KType

/**
 * A native module: its definition names it, its events and its functions.
 */
abstract class Module {
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinitionData

    /**
     * Sends an event the definition declares to JavaScript.
     */
    fun sendEvent(name: String, body: Bundle? = Bundle.EMPTY) {
        appContext.emit(this, name, body)
    }
}

class AsyncFunction(val name: String, val argumentTypes: List<KType>, val body: (List<Any?>, Promise) -> Unit)

class ModuleDefinitionData(val name: String, val eventNames: Set<String>, val functions: Map<String, AsyncFunction>)

class ModuleDefinitionBuilder {
    private var name = ""
    private val events = linkedSetOf<String>()
    private val functions = linkedMapOf<String, AsyncFunction>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    /**
     * A function whose JavaScript arguments are converted to argumentTypes (a Promise type takes
     * the call's promise, not an argument); body gets them and the promise.
     */
    fun AsyncFunction(name: String, vararg argumentTypes: () -> KType, body: (List<Any?>, Promise) -> Unit) {
        functions[name] = AsyncFunction(name, argumentTypes.map { it() }, body)
    }

    /**
     * Expo falls back to the module class's simple name when Name is never called; this build
     * passes on whatever name was set, with no such fallback.
     */
    fun build() = ModuleDefinitionData(name, events, functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
