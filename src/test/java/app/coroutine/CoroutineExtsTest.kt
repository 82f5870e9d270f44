/*
 * Checks that onDefault runs its block on a Default-dispatcher thread and that onUI runs its block
 * on the main looper, after which the caller carries on off the main thread, where there is no
 * Looper.
 */
package app.coroutine

import android.app.Application
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoroutineExtsTest {
    @Test
    fun onDefaultAndOnUiSwitchDispatchers() {
        assertTrue(runBlocking { onDefault { Thread.currentThread().name } }.startsWith("DefaultDispatcher"))

        val onMain = CoroutineScope(Dispatchers.Default).async {
            onUI { Looper.myLooper() == Looper.getMainLooper() } to (Looper.myLooper() == null)
        }
        // The main looper here runs posted work only when idled, so it is idled until the async
        // finishes.
        while (!onMain.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true to true, onMain.getCompleted())
    }
}
