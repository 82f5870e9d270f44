package executors;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

/**
 * The executor the recording callbacks run on: the main thread, since they show toasts and navigate.
 */
public final class ExecutorProvider {
    private ExecutorProvider() {
    }

    public static Executor getExecutor(Context context) {
        return ContextCompat.getMainExecutor(context);
    }
}
