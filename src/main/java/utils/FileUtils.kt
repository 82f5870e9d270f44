/*
 * Holds a dp conversion, a copy from a content URI into a file, and three wrappers. Each wrapper
 * runs a suspend block on the Default, IO or Main dispatcher and then resumes in the caller's
 * context.
 */
package utils

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** This many dp in pixels. */
val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()

/** Copies what [uri] holds into [file]. */
fun copyUriToFile(uri: Uri, context: Context, file: File) {
    // A null stream from openInputStream throws here. Both streams are closed even when the copy
    // fails.
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
}

suspend fun runTask(block: suspend () -> Unit) = withContext(Dispatchers.Default) { block() }

suspend fun <T> runFileIo(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

suspend fun runUiUpdate(block: suspend () -> Unit) = withContext(Dispatchers.Main) { block() }
