package download;

import java.io.FileNotFoundException;
import java.net.URI;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

public interface DownloadCallback {

    void onSegments(Header[] segments);

    void onPause();

    void onComplete();

    void onStart();

    void open(HttpResponse info) throws FileNotFoundException;

    void onError(int err, Header[] segs, byte[] data, Throwable cause);

    void onProgress(int len);

    void onAttached(DownloadCallback dest, HttpResponse src);

    void onDetached(DownloadCallback dest, HttpResponse src);

    boolean isCancelled();

    boolean isFinished();

    void setUri(URI putUri);
}
