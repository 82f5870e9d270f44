/*
 * Tests the HTTP retry handler and the weak task handle of the download code. The handler is
 * called as the HTTP client would call it: with an exception, the execution count and a context.
 * That context is built by sent, and its http.request attribute holds a GET. The handle test uses
 * a stub task that records the thread its retry ran on, and the test sets the task's paused and
 * stopped flags directly.
 */
package download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTest {
    /**
     * Built with 2 and 0. The first test shows executions 1 and 2 retried and 3 refused, so 2 is
     * the highest count that still retries.
     */
    private final RequestRetryHandler handler = new RequestRetryHandler(2, 0);

    /**
     * Without the http.request attribute the handler refuses to retry, as the last check of the
     * second test shows.
     */
    private static HttpContext sent() {
        HttpContext context = new BasicHttpContext();
        context.setAttribute("http.request", new HttpGet("http://127.0.0.1/file"));
        return context;
    }

    @Test
    public void retriesUntilTheExecutionCountPassesMaxRetries() {
        assertTrue(handler.retryRequest(new NoHttpResponseException("none"), 1, sent()));
        assertTrue(handler.retryRequest(new NoHttpResponseException("none"), 2, sent()));
        assertFalse(handler.retryRequest(new NoHttpResponseException("none"), 3, sent()));
    }

    @Test
    public void deniedExceptionsAndLostRequestsAreNotRetried() {
        assertFalse(handler.retryRequest(new SSLException("bad cert"), 1, sent()));
        assertFalse(handler.retryRequest(new SocketTimeoutException(), 1, sent()));
        // An IOException of neither denied type is retried.
        assertTrue(handler.retryRequest(new IOException("other"), 1, sent()));
        assertFalse(handler.retryRequest(new NoHttpResponseException("none"), 1, new BasicHttpContext()));
    }

    private static class Task implements DownloadTask {
        final CountDownLatch retried = new CountDownLatch(1);
        volatile Thread retryThread;
        boolean paused;
        boolean stopped;

        public boolean retry(boolean async) {
            retryThread = Thread.currentThread();
            retried.countDown();
            // Returns the async flag it was given, so the handle's answer can be told apart from
            // the task's: retry(false) through the live handle still returns true.
            return async;
        }

        public boolean isPaused() { return paused; }

        public boolean isStopped() { return stopped; }
    }

    @Test
    public void handleRetriesOffTheMainThreadAndLetsGoOfAStoppedTask() throws Exception {
        Task task = new Task();
        WeakTaskHandle handle = new WeakTaskHandle(task);

        assertTrue(handle.retry(false));
        // The latch waits up to 5 seconds for the retry, which runs on a thread other than the
        // test's.
        assertTrue(task.retried.await(5, TimeUnit.SECONDS));
        assertTrue(task.retryThread != Thread.currentThread());
        assertFalse(handle.isPaused());

        assertFalse(handle.clearIfStopped());
        task.stopped = true;
        assertTrue(handle.isStopped());
        // Once the task is stopped the handle lets go of it. A cleared handle then refuses retries
        // and reports itself paused.
        assertTrue(handle.clearIfStopped());
        assertFalse(handle.retry(true));
        assertTrue(handle.isPaused());
    }
}
