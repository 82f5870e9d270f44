/*
 * Each helper runs a suspending block through withContext and returns its result: onDefault uses
 * Dispatchers.Default and onUI uses Dispatchers.Main, and callers can pass another context
 * instead.
 */
package app.coroutine

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun <T> onDefault(
    context: CoroutineContext = Dispatchers.Default,
    crossinline block: suspend CoroutineScope.() -> T
): T {
    return withContext(context) { block() }
}

internal suspend inline fun <T> onUI(
    context: CoroutineContext = Dispatchers.Main,
    crossinline block: suspend CoroutineScope.() -> T
): T {
    return withContext(context) { block() }
}
