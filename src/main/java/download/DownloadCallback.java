/*
 * Callback contract for a download over an HTTP response, covering start, segment headers,
 * progress lengths, pause, completion, errors and attaching or detaching other callbacks, with
 * isCancelled and isFinished exposing its state.
 */
package download;

import java.io.FileNotFoundException;
import java.net.URI;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

public interface DownloadCallback {

    void onSegments(Header[] headers);

    void onPause();

    void onComplete();

    void onStart();

    void open(HttpResponse response) throws FileNotFoundException;

    void onError(int err, Header[] headers, byte[] data, Throwable cause);

    void onProgress(int len);

    void onAttached(DownloadCallback callback, HttpResponse response);

    void onDetached(DownloadCallback callback, HttpResponse response);

    boolean isCancelled();

    boolean isFinished();

    void setUri(URI uri);
}
