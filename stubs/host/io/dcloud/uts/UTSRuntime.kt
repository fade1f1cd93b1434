/*
 * Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: only the members
 * that the itmiaoPrinter plugin calls, doing plain JVM work. The real runtime also converts these
 * values to and from JS; here the host hands them in and reads them directly.
 */
package io.dcloud.uts

import android.content.Context

/** Base of the plugin's typed option and result objects. */
open class UTSObject

/** A JS object held as key/value pairs; the *JSONObject option classes extend it. */
open class UTSJSONObject {
    @Transient private val values = LinkedHashMap<String, Any?>()

    open operator fun get(key: String): Any? = values[key]

    open operator fun set(key: String, value: Any?) {
        values[key] = value
    }
}

/** A JS array. */
open class UTSArray<T> : ArrayList<T>() {
    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    var length: Number
        get() = size
        set(value) {
            while (size > value.toInt()) removeAt(size - 1)
        }
}

/** A JS function handed to native code. */
abstract class UTSCallback {
    /** Native wrapper cached on the callback by the plugin. */
    open var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

/** A JS Map. */
open class Map<K, V> {
    private val entries = LinkedHashMap<K, V>()

    fun has(key: K): Boolean = entries.containsKey(key)

    fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }
}

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSError(message: String) : Exception(message)

/** Raw bytes of a JS ArrayBuffer. */
class ArrayBuffer(internal val bytes: ByteArray)

/** An unsigned byte view over a whole ArrayBuffer. */
class Uint8Array(buffer: ArrayBuffer) {
    private val bytes = buffer.bytes

    val length: Number
        get() = bytes.size

    operator fun get(index: Number): Number = bytes[index.toInt()].toInt() and 0xFF
}

object console {
    fun log(vararg args: Any?) {
        android.util.Log.i("console", args.joinToString(" "))
    }

    fun error(vararg args: Any?) {
        android.util.Log.e("console", args.joinToString(" "))
    }
}

/** An empty JS object literal. */
fun _uO(): UTSJSONObject = UTSJSONObject()

private fun Number.isIntegral(): Boolean = this is Int || this is Long || this is Short || this is Byte

operator fun Number.compareTo(other: Number): Int {
    if (isIntegral() && other.isIntegral()) return toLong().compareTo(other.toLong())
    return toDouble().compareTo(other.toDouble())
}

operator fun Number.plus(other: Number): Number {
    if (isIntegral() && other.isIntegral()) return toLong() + other.toLong()
    return toDouble() + other.toDouble()
}

fun Number.toString(radix: Int): String {
    if (isIntegral()) return java.lang.Long.toString(toLong(), radix)
    return toString()
}

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

object UTSAndroid {
    /** The application's context, as the runtime keeps it. */
    fun getAppContext(): Context? {
        return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    }

    /** JS typeof of a value handed over from JS. */
    fun `typeof`(value: Any?): String {
        return when (value) {
            null -> "undefined"
            is String -> "string"
            is Number -> "number"
            is Boolean -> "boolean"
            is Function<*>, is UTSCallback -> "function"
            else -> "object"
        }
    }
}
