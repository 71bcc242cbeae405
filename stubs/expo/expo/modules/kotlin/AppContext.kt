// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.jvm.javaField

/**
 * The host side of the runtime: the modules it created, the call of a module function with
 * JavaScript values (numbers, strings, booleans, maps for records, null), and the events the
 * modules send, handed to onEvent.
 */
class AppContext(
    val reactContext: Context?,
    val currentActivity: Activity?,
    val permissions: Permissions?,
    private val onEvent: (module: String, event: String, body: Bundle?) -> Unit
) {
    private val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()

    fun register(moduleClass: Class<out Module>): Module {
        val module = moduleClass.getDeclaredConstructor().newInstance()
        module.appContext = this
        val definition = module.definition()
        modules[definition.name] = module to definition
        return module
    }

    fun definition(moduleName: String): ModuleDefinitionData = modules.getValue(moduleName).second

    internal fun emit(module: Module, event: String, body: Bundle?) {
        val name = modules.entries.first { it.value.first === module }.key
        require(event in definition(name).eventNames) { "$name does not declare event $event" }
        onEvent(name, event, body)
    }

    fun call(moduleName: String, function: String, arguments: List<Any?>, promise: Promise) {
        val definition = definition(moduleName).functions[function]
            ?: return promise.reject("ERR_MISSING_FUNCTION", "$moduleName.$function is not defined", null)
        val values = try {
            var next = 0
            definition.argumentTypes.map { type ->
                if (type.classifier == Promise::class) promise else convert(arguments.getOrNull(next++), type)
            }
        } catch (e: RuntimeException) {
            return promise.reject("ERR_ARGUMENT_CAST", e.message, e)
        }
        try {
            // The body runs on the caller's thread, whereas Expo runs an AsyncFunction body on its
            // own modules queue.
            definition.body(values.filter { it !== promise }, promise)
        } catch (e: CodedException) {
            promise.reject(e)
        } catch (e: Exception) {
            promise.reject("ERR_UNEXPECTED", e.message, e)
        }
    }

    private fun convert(value: Any?, type: KType): Any? {
        val classifier = type.classifier as KClass<*>
        if (value == null) {
            require(type.isMarkedNullable || classifier.isSubclassOf(Record::class)) { "null for $type" }
            return if (type.isMarkedNullable) null else classifier.createInstance()
        }
        return when {
            classifier.isSubclassOf(Record::class) -> {
                require(value is Map<*, *>) { "$value is not an object for $type" }
                classifier.createInstance().also { record ->
                    for (property in classifier.memberProperties) {
                        val field = property.findAnnotation<Field>() ?: continue
                        val key = field.key.ifEmpty { property.name }
                        if (!value.containsKey(key)) continue
                        val javaField = property.javaField ?: continue
                        javaField.isAccessible = true
                        javaField.set(record, convert(value[key], property.returnType))
                    }
                }
            }
            classifier == Long::class -> (value as Number).toLong()
            classifier == Int::class -> (value as Number).toInt()
            classifier == Double::class -> (value as Number).toDouble()
            classifier == Boolean::class -> value as Boolean
            classifier == String::class -> value as String
            else -> value
        }
    }
}
