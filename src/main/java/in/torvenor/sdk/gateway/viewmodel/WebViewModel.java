/*
 * Connects a WebView to the screen hosting it. The constructor installs a WebViewClient and a
 * WebChromeClient into observable fields, and each of their hooks forwards the event to whatever
 * WebViewCallback is set at that moment, or does nothing extra when none is set. The url, loading
 * flag, loading message and JS interface list are observables meant for data binding; loading
 * starts true and the page-finished hook clears it. Geolocation prompts leave their origin and
 * callback stored here so the host can answer later. Web permission requests are decided here by
 * comparing their origin against the current url.
 */
package in.torvenor.sdk.gateway.viewmodel;

import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import resources.R;

import in.torvenor.sdk.gateway.model.JSInterface;
import in.torvenor.sdk.gateway.ui.WebViewCallback;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@Keep
public class WebViewModel extends ViewModel {
    public static final Companion Companion = new Companion(null);

    /**
     * Written by onGeolocationPermissionsShowPrompt together with the callback below. Both stay
     * set until the next prompt replaces them, so a host that answers late still reaches the
     * matching callback.
     */
    private String geoLocationOrigin;
    private GeolocationPermissions.Callback geoLocationPermissionCallback;
    /**
     * Only the setters write this field and fileChooserParams. The chooser hook forwards its
     * arguments straight to WebViewCallback and does not store them here, so the host must set
     * them if it wants them kept.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient.FileChooserParams fileChooserParams;

    /**
     * May be null. Every hook reads it at call time, so a callback set after construction still
     * receives later events.
     */
    private WebViewCallback webViewCallback;

    /**
     * isPageOrigin also reads this as the page origin. It must hold the loaded page's URL, or
     * every permission request is denied.
     */
    private final ObservableField<String> url = new ObservableField<>();

    private final ObservableField<WebViewClient> webViewClient = new ObservableField<>();
    private final ObservableField<WebChromeClient> webChromeClient = new ObservableField<>();

    /**
     * Starts true so a bound progress view shows until the first onPageFinished. Nothing in this
     * class sets it back to true for later loads.
     */
    private final ObservableBoolean loading = new ObservableBoolean(true);
    private final ObservableField<String> loadingMessage = new ObservableField<>("");

    private final ObservableArrayList<JSInterface> jsInterfaces = new ObservableArrayList<>();

    /**
     * Holds a string resource id. It defaults to R.string.cancel_message and setCancelMessage can
     * replace it.
     */
    private int cancelMessage = R.string.cancel_message;

    public final ObservableField<String> getUrl() {
        return url;
    }

    public final ObservableField<WebViewClient> getWebViewClient() {
        return webViewClient;
    }

    public final ObservableField<WebChromeClient> getWebChromeClient() {
        return webChromeClient;
    }

    public final void setWebViewCallback(WebViewCallback webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    public final WebViewCallback getWebViewCallback() {
        return this.webViewCallback;
    }

    public final ObservableBoolean getLoading() {
        return this.loading;
    }

    public final ObservableField<String> getLoadingMessage() {
        return this.loadingMessage;
    }

    public final String getGeoLocationOrigin() {
        return this.geoLocationOrigin;
    }


    public final void setGeoLocationOrigin(String geoLocationOrigin) {
        this.geoLocationOrigin = geoLocationOrigin;
    }


    public final GeolocationPermissions.Callback getGeoLocationPermissionCallback() {
        return this.geoLocationPermissionCallback;
    }

    public final void setGeoLocationPermissionCallback(GeolocationPermissions.Callback geoLocationPermissionCallback) {
        this.geoLocationPermissionCallback = geoLocationPermissionCallback;
    }

    public final ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public final void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public final ObservableArrayList<JSInterface> getJsInterfaces() {
        return jsInterfaces;
    }

    public final int getCancelMessage() {
        return cancelMessage;
    }

    public final void setCancelMessage(int cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public final WebChromeClient.FileChooserParams getFileChooserParams() {
        return fileChooserParams;
    }

    public final void setFileChooserParams(WebChromeClient.FileChooserParams fileChooserParams) {
        this.fileChooserParams = fileChooserParams;
    }

    private boolean isPageOrigin(Uri origin) {
        String pageUrl = this.url.get();
        if (origin == null || TextUtils.isEmpty(pageUrl)) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(page.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(page.getHost())
                && portOf(origin) == portOf(page);
    }

    private static int portOf(Uri uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Returns the same factory object on every call.
         */
        public final ViewModelProvider.Factory getFactory() {
            return WebViewModel.Factory;
        }
    }

    /**
     * Builds a new WebViewModel whatever modelClass asks for. The unchecked cast holds only when
     * this factory is used for this class.
     */
    private static final ViewModelProvider.Factory Factory = new ViewModelProvider.Factory() {
        @Override // androidx.lifecycle.ViewModelProvider.Factory
        public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
            Intrinsics.checkNotNullParameter(modelClass, "modelClass");
            Intrinsics.checkNotNullParameter(extras, "extras");
            return (T) new WebViewModel();
        }
    };

    public WebViewModel() {
        // In onPageFinished, loading is cleared before the callback runs, so the callback already
        // sees false.
        this.webViewClient.set(new WebViewClient() {
            @Override // android.webkit.WebViewClient
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewModel.this.getLoading().set(false);
                WebViewCallback webViewCallback = WebViewModel.this.getWebViewCallback();
                if (webViewCallback != null) {
                    webViewCallback.onPageFinished(url);
                }
            }

            @Override // android.webkit.WebViewClient
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                WebViewCallback webViewCallback = WebViewModel.this.getWebViewCallback();
                if (webViewCallback != null) {
                    webViewCallback.onReceivedError(errorCode, description);
                }
            }

            @Override // android.webkit.WebViewClient
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Intrinsics.checkNotNullParameter(error, "error");
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= 23) {
                    WebViewCallback webViewCallback = WebViewModel.this.getWebViewCallback();
                    if (webViewCallback != null) {
                        webViewCallback.onReceivedError(error.getErrorCode(), error.getDescription().toString());
                    }
                }
            }

            @Override // android.webkit.WebViewClient
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The default response, where null means the WebView loads the resource itself, is
                // returned unchanged. The callback can only observe it, not replace it. WebView
                // calls this hook off the main thread, so the callback must cope with that.
                WebResourceResponse response = super.shouldInterceptRequest(view, request);
                WebViewCallback webViewCallback = WebViewModel.this.getWebViewCallback();
                if (webViewCallback != null) {
                    webViewCallback.shouldInterceptRequest(request, response);
                }
                return response;
            }
        });
        this.webChromeClient.set(new WebChromeClient() {
            @Override // android.webkit.WebChromeClient
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                WebViewCallback webViewCallback = WebViewModel.this.getWebViewCallback();
                if (webViewCallback != null) {
                    webViewCallback.onCloseWindow();
                }
                if (window != null) {
                    window.destroy();
                }
            }

            @Override // android.webkit.WebChromeClient
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Intrinsics.checkNotNullParameter(view, "view");
                try {
                    WebView.HitTestResult result = view.getHitTestResult();
                    Intrinsics.checkNotNullExpressionValue(result, "view.getHitTestResult()");
                    Uri url = !TextUtils.isEmpty(result.getExtra()) ? Uri.parse(result.getExtra()) : null;
                    WebViewCallback webViewCallback = WebViewModel.this.getWebViewCallback();
                    if (webViewCallback != null) {
                        webViewCallback.onCreateWindow(url, resultMsg);
                    }
                } catch (Exception unused) {
                }
                if (resultMsg == null) {
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }
                return true;
            }

            @Override // android.webkit.WebChromeClient
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Intrinsics.checkNotNullParameter(callback, "callback");
                WebViewModel.this.setGeoLocationOrigin(origin);
                WebViewModel.this.setGeoLocationPermissionCallback(callback);
                WebViewCallback webViewCallback = WebViewModel.this.getWebViewCallback();
                if (webViewCallback != null) {
                    webViewCallback.onGeolocationPermissionsShowPrompt(origin, callback);
                }
            }

            @Override // android.webkit.WebChromeClient
            public void onPermissionRequest(PermissionRequest request) {
                if (request != null) {
                    if (WebViewModel.this.isPageOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            @Override // android.webkit.WebChromeClient
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Intrinsics.checkNotNullParameter(webView, "webView");
                WebViewCallback webViewCallback = WebViewModel.this.getWebViewCallback();
                if (webViewCallback != null) {
                    webViewCallback.onShowFileChooser(filePathCallback, fileChooserParams);
                    return true;
                }
                // With no webViewCallback, the WebView's default handling cancels the chooser.
                return false;
            }
        });
    }
}
