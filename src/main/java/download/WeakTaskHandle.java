/*
 * Refers to a DownloadTask through a weak reference, so the handle does not keep the task alive,
 * and forwards retry and state queries to it. A collected or cleared task counts as both paused
 * and stopped, and retry then returns false.
 */
package download;

import android.os.Looper;

import java.lang.ref.WeakReference;

public class WeakTaskHandle
{
    private final WeakReference<DownloadTask> taskRef;

    public WeakTaskHandle(DownloadTask task)
    {
        taskRef = new WeakReference<>(task);
    }

    public boolean retry(final boolean async)
    {
        final DownloadTask task = taskRef.get();
        if (task != null)
        {
            // Never block the main thread; run the task's call on a worker thread instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        task.retry(async);
                    }
                }).start();
                return true;
            }
            else return task.retry(async);
        }
        else
        {
            return false;
        }
    }

    public boolean isPaused()
    {
        DownloadTask task = taskRef.get();
        return task == null || task.isPaused();
    }

    public boolean isStopped()
    {
        DownloadTask task = taskRef.get();
        return task == null || task.isStopped();
    }

    public boolean clearIfStopped() {
        boolean done;
        // Clears the reference when the task is paused or stopped, and after that isPaused and
        // isStopped stay true and retry returns false.
        if(done= this.isPaused() || this.isStopped())
            this.taskRef.clear();
        return done;
    }
}
