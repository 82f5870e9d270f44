/*
 * Decides whether the HTTP client resends a request after an IOException, using a retry limit and
 * two exception-class sets that every instance shares. A retry is granted only while the request
 * is still in the context, and the calling thread sleeps for the delay before true is returned.
 */
package download;

import android.os.SystemClock;

import java.io.IOException;
import java.util.HashSet;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.protocol.HttpContext;

class RequestRetryHandler implements HttpRequestRetryHandler
{
	/**
	 * These sets are static, so addRetryableException changes the decisions of every handler.
	 */
	private static final HashSet<Class<?>> retryableExceptions = new HashSet<>();
	private static final HashSet<Class<?>> nonRetryableExceptions = new HashSet<Class<?>>();

	static
	{
		retryableExceptions.add(NoHttpResponseException.class);
		retryableExceptions.add(java.net.UnknownHostException.class);
		retryableExceptions.add(java.net.SocketException.class);
		nonRetryableExceptions.add(java.io.InterruptedIOException.class);
		nonRetryableExceptions.add(javax.net.ssl.SSLException.class);
	}

	private final int maxRetries;
	private final int retryDelayMs;

	public RequestRetryHandler(int maxRetries, int retryDelayMs)
	{
		this.maxRetries = maxRetries;
		this.retryDelayMs = retryDelayMs;
	}

	static void addRetryableException(Class<?> cls)
	{
		retryableExceptions.add(cls);
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
	{
		boolean retry;
		// executionCount counts attempts so far, so with maxRetries 3 the first three failures may
		// retry and the fourth stops. The retryable set is checked first and wins over the other
		// set, and exceptions in neither set are retried.
		if(executionCount>maxRetries)
			retry = false;
		else if(matchesAny(retryableExceptions, exception))
			retry = true;
		else if(matchesAny(nonRetryableExceptions, exception))
			retry = false;
		else retry = true;

		// Without the original request there is nothing to resend.
		if (retry && context.getAttribute("http.request") == null) {
			retry = false;
		}

		// The sleep blocks the thread running the request for retryDelayMs before the resend.
		if(retry)
			SystemClock.sleep(retryDelayMs);
		else exception.printStackTrace();
		return retry;
	}

	/**
	 * isInstance also matches subclasses, so a SocketTimeoutException counts as an
	 * InterruptedIOException and is not retried.
	 */
	protected boolean matchesAny(HashSet<Class<?>> classes, Throwable t)
	{
		for (Class<?> cls : classes)
			if (cls.isInstance(t))
				return true;
		return false;
	}
}
