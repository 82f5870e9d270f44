package download;

import android.os.SystemClock;

import java.io.IOException;
import java.util.HashSet;

import of.z_2;
import qf.j_2;
import tf.i_2;
import ug.e_2;

class RequestRetryHandler implements j_2
{
	private static final HashSet<Class<?>> retryableExceptions = new HashSet<>();
	private static final HashSet<Class<?>> nonRetryableExceptions = new HashSet<Class<?>>();

	static
	{
		retryableExceptions.add(z_2.class);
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
	public boolean a(IOException exception, int executionCount, e_2 context)
	{
		Boolean b = (Boolean) context.getAttribute("http.request_sent");
		boolean sent = (b != null && b);
		boolean retry;
		if(executionCount>maxRetries)
			retry = false;
		else if(matchesAny(retryableExceptions, exception))
			retry = true;
		else if(matchesAny(nonRetryableExceptions, exception))
			retry = false;
		else retry = true;

		// Without the original request there is nothing to resend.
		if (retry && ((i_2) context.getAttribute("http.request") == null)) {
			retry = false;
		}

		if(retry)
			SystemClock.sleep(retryDelayMs);
		else exception.printStackTrace();
		return retry;
	}

	protected boolean matchesAny(HashSet<Class<?>> classes, Throwable t)
	{
		for (Class<?> cls : classes)
			if (cls.isInstance(t))
				return true;
		return false;
	}
}
