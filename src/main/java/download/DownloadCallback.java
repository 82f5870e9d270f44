package download;

import java.io.FileNotFoundException;
import java.net.URI;

import of.e_2;
import of.s_2;

public interface DownloadCallback {

    void onSegments(e_2[] segments);

    void onPause();

    void onComplete();

    void onStart();

    void open(s_2 info) throws FileNotFoundException;

    void onError(int err, e_2[] segs, byte[] data, Throwable cause);

    void onProgress(int len);

    void onAttached(DownloadCallback dest, s_2 src);

    void onDetached(DownloadCallback dest, s_2 src);

    boolean isCancelled();

    boolean isFinished();

    void setUri(URI putUri);
}
