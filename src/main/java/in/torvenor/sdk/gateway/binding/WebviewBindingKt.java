/*
 * Binding adapters for a WebView. One resets and configures the view, then registers JavaScript
 * bridge objects and loads a page. The other two attach a chrome client and a view client, and
 * each rejects a null client at once.
 */
package in.torvenor.sdk.gateway.binding;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import in.torvenor.sdk.gateway.model.JSInterface;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class WebviewBindingKt {
    /**
     * Clears stored state first, then configures settings, then registers the interfaces and loads
     * the page.
     */
    @Keep
    public static final void loadUrl(WebView webView, String docUrl, Collection<JSInterface> jsInterfaces) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        // This setting is static, so it switches off remote debugging for every WebView in the app
        // process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        webView.clearFormData();
        webView.clearHistory();
        // Passing true also deletes the cached disk files, not only the in-memory cache.
        webView.clearCache(true);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        WebSettings webViewSettings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(webViewSettings, "webView.settings");
        webViewSettings.setSaveFormData(false);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // A page loaded over https will not load any http sub-resources.
        webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows enabled, window.open and links that target a new window call the
        // chrome client's onCreateWindow instead of navigating this view.
        webViewSettings.setSupportMultipleWindows(true);
        webViewSettings.setGeolocationEnabled(true);
        File filesDir = webView.getContext().getFilesDir();
        // Geolocation data is kept under the app's private files directory.
        webViewSettings.setGeolocationDatabasePath(filesDir.getPath());
        // Interfaces are added before loadUrl, so the page it starts can reach them.
        if (jsInterfaces != null) {
            // Each object becomes a global in the page's JavaScript under its name. A null
            // collection skips registration entirely.
            Iterator<JSInterface> iterator = jsInterfaces.iterator();
            while (iterator.hasNext()) {
                JSInterface jsi = iterator.next();
                webView.addJavascriptInterface(jsi.getInterfaceObject(), jsi.getName());
            }
        }
        // With a null URL the view stays configured but loads nothing.
        if (docUrl != null) {
            webView.loadUrl(docUrl);
        }
    }

    /**
     * Attaches the chrome client, which receives events such as new-window requests. A null view
     * or client throws before anything is set.
     */
    @Keep
    public static final void setWebChromeClient(WebView webView, WebChromeClient client) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(client, "client");
        webView.setWebChromeClient(client);
    }

    /**
     * Attaches the view client that receives navigation events. A null view or client throws
     * before anything is set.
     */
    @Keep
    public static final void setWebViewClient(WebView webView, WebViewClient client) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(client, "client");
        webView.setWebViewClient(client);
    }
}
