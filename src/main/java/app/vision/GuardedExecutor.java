package app.vision;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Guards an {@link Executor} by setting a flag that stops passing commands to it after the
 * executor is shutdown via {@link #shutdown()}.
 */
public class GuardedExecutor implements Executor {


    private final Executor delegate;
    private final AtomicBoolean shutdownRequested = new AtomicBoolean();

    public GuardedExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    /**
     * This second check runs when the delegate gets to the command, so a command queued before
     * shutdown is dropped if shutdown happens before it starts.
     */
    private void runIfNotShutdown(Runnable runnable) {
        if (shutdownRequested.get()) {
            return;
        }
        runnable.run();
    }

    /**
     * Commands arriving after shutdown are dropped without reaching the delegate and without an
     * exception.
     */
    @Override
    public void execute(final Runnable runnable) {
        if (shutdownRequested.get()) {
            return;
        }


        delegate.execute(() -> runIfNotShutdown(runnable));


    }

    /**
     * Only sets the flag. The delegate keeps running, and a command already in progress finishes.
     */
    public void shutdown() {
        shutdownRequested.set(true);
    }
}
