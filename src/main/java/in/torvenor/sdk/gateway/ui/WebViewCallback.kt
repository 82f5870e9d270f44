/*
 * Declares the events a web view's clients hand on to the fragment that hosts it: finished loads,
 * errors, new and closed windows, file choosers, geolocation prompts, intercepted requests and
 * downloads. Implementers receive the platform's own callback objects and answer them, for example
 * filePathCallback and the geolocation callback.
 */
package `in`.torvenor.sdk.gateway.ui

import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/** What WebViewModel's clients pass on to the fragment that hosts the web view. */
interface WebViewCallback {
    fun onPageFinished(url: String?)
    fun onReceivedError(statusCode: Int, description: String?)
    fun onCreateWindow(uri: Uri?, message: Message?)
    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?)
    fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?)
    fun onCloseWindow()
    /**
     * Returns nothing, so an implementation reports the request and its error response but cannot
     * replace what the web view loads.
     */
    fun shouldInterceptRequest(request: WebResourceRequest?, errorResponse: WebResourceResponse?)
    fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long)
}
