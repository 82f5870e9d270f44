package download;

/**
 * A running download as WeakTaskHandle sees it: it can be retried and tells whether it is paused
 * or stopped.
 */
public interface DownloadTask
{
    boolean retry(boolean async);

    boolean isPaused();

    boolean isStopped();
}
