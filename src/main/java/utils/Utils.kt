package utils

import android.content.Context
import android.os.Build
import app.coroutine.onDefault
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject

/** Build and logging switches of the KYC module. */
object HvUtils {
    /** This module ships as a release build: the debug-only paths stay off. */
    @JvmStatic
    fun isDebug() = false

    @JvmStatic
    fun isLogSuppressed() = false

    @JvmStatic
    fun nullIfEmpty(value: String?): String? = if (value.isNullOrEmpty()) null else value
}

fun isReleaseBuild() = !HvUtils.isDebug()

fun isLoggingEnabled() = !HvUtils.isLogSuppressed()

/** Matches the "$1"-style suffixes of anonymous class names, stripped from log tags. */
fun anonymousClassPattern(): Pattern = Pattern.compile("(\\$\\d+)+$")

/** Runs [block] on the IO dispatcher. */
suspend fun <T> withDispatcher(block: suspend CoroutineScope.() -> T): T = onDefault(Dispatchers.IO) { block() }

fun Map<String, Any>.getStringOrNull(key: String): String? = this[key] as? String

fun String?.orNullIfBlank(): String? = if (isNullOrBlank()) null else this

fun Map<String, String>.toJSONObject() = JSONObject(this)

/** The object as a Map, its nested objects as Maps and arrays as Lists (JSON null as null). */
fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { plain(opt(it)) }

private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { plain(value.opt(it)) }
    JSONObject.NULL -> null
    else -> value
}

/** The value at the dotted [path] of the JSON object text [json] ("a.b" reads {"a":{"b":..}}), as JSON text; null when absent. */
fun valueAtPath(json: String?, path: String): String? =
    path.split('.').fold(json?.let { JSONObject(it) } as Any?) { node, key -> (node as? JSONObject)?.opt(key) }?.toString()

/** Test-keys builds and an "su" binary count as rooted. */
fun isDeviceRooted(context: Context): Boolean =
    Build.TAGS?.contains("test-keys") == true ||
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su").any { File(it).exists() }
