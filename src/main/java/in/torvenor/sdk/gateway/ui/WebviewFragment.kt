/*
 * Hosts a WebView that opens a gateway login page and answers the page's WebView events: popups,
 * file picking, downloads, geolocation and load errors. onCreate shows a loading state, registers
 * the fragment as the view model's webViewCallback and installs a back handler. onViewCreated
 * binds the layout once and puts the URL from getUrl into the view model. On back press, an open
 * popup in binding.container is closed first; otherwise a dialog asks whether to cancel, which
 * leads to close. The lifecycle methods pass pause, resume, stop and destroy on to the WebView.
 */
package `in`.torvenor.sdk.gateway.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import bindings.WebviewBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.gateway.viewmodel.WebViewModel
import org.json.JSONObject
import resources.R.layout as LayoutIds
import resources.R.string as StringIds
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom

@Keep
open class WebviewFragment : BaseFragment(LayoutIds.webview), WebViewCallback, DownloadListener {

    /**
     * Scoped to the host activity, so the config, ids and txnId it holds are shared with anything
     * else using that activity's model.
     */
    private val torvenorViewModel by activityViewModels<TorvenorViewModel> { (TorvenorViewModel.Companion as TorvenorViewModel.Companion).factory }
    /**
     * Scoped to the parent fragment through requireParentFragment, which throws when this fragment
     * has no parent; the model outlives this fragment's view.
     */
    open val viewModel by viewModels<WebViewModel>(
        ownerProducer = { requireParentFragment() },
        factoryProducer = { (WebViewModel.Companion as WebViewModel.Companion).factory },
    )
    var binding: WebviewBinding? = null
    var onBackPressedCallback: OnBackPressedCallback? = null
    /**
     * The WebView expects its file chooser callback to be answered, so an empty array is sent when
     * the result carries no data URI.
     */
    private val fileChooserActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
        if (activityResult.data?.data != null) {
            val uris = WebChromeClient.FileChooserParams.parseResult(activityResult.resultCode, activityResult.data)
            viewModel.filePathCallback?.onReceiveValue(uris)
        } else {
            viewModel.filePathCallback?.onReceiveValue(arrayOf())
        }
    }
    /**
     * Created in onCreateWindow and placed in binding.container; a back press destroys it.
     */
    var webViewPopup: WebView? = null
    private var cancelDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The loading state is set before any view exists, so the bound layout shows the starting
        // message as soon as it is inflated.
        viewModel.loading.set(true)
        viewModel.loadingMessage.set(getString(StringIds.starting_torvenor))
        // Registering the fragment here routes WebView events through it; onDownloadStart compares
        // against this reference.
        viewModel.webViewCallback = this
        // When the container holds a view, a popup is showing, and back closes that popup rather
        // than the main page.
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A popup window is open: close it instead of asking to cancel
                val container = binding?.container
                if (container != null && container.childCount > 0) {
                    binding?.container?.removeAllViews()
                    viewModel.loading.set(false)
                    webViewPopup?.destroy()
                    return
                }
                showCancel()
            }
        }
        // Tied to this fragment's lifecycle, so the callback is removed when the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return getPersistentView(inflater, container, LayoutIds.webview)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getUrl makes a new txnId on every call, so this guard keeps binding and URL setup to the
        // first onViewCreated.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            binding = WebviewBinding.bind(view)
            binding?.viewModel = viewModel
            viewModel.url.set(getUrl())
        }

        // The download listener is set on every view creation, not only inside the guard.
        binding?.webView?.setDownloadListener(this)
    }

    override fun onPause() {
        binding?.webView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        binding?.webView?.stopLoading()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        binding?.webView?.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView itself is destroyed in onDestroy, not here.
        binding?.unbind()
    }

    override fun onDestroy() {
        binding?.webView?.destroy()
        super.onDestroy()
    }

    private fun showCancel() {
        // "Do not cancel" only dismisses the dialog; "Cancel" calls close with code -1000.
        cancelDialog = MaterialAlertDialogBuilder(requireContext()).setMessage(viewModel.cancelMessage).setNegativeButton(StringIds.do_not_cancel) { _, _ -> }.setPositiveButton(StringIds.cancel) { _, _ -> close(-1000, "User cancelled before completion.") }.show()
    }

    /**
     * This base version only disables the back callback, so later back presses fall through to the
     * next handler in the dispatcher.
     */
    open fun close(err: Int, message: String) {
        onBackPressedCallback?.isEnabled = false
    }

    open fun getUrl(): String {
        // The host is picked from the configured environment; any value other than SANDBOX uses
        // the app host.
        val baseUrl = if (torvenorViewModel.config.environment == TorvenorEnvironment.SANDBOX) "https://ext.gateway.example" else "https://app.gateway.example"
        // The id is the decimal text of a random double in [0, 1), for example "0.48213...". It is
        // stored on the shared model so it is known beyond this fragment.
        val txnId = SecureRandom().nextDouble().toString()
        torvenorViewModel.txnId = txnId
        // This gives baseUrl/#/gateway/login/{documentId}/{txnId}/{identifier}. These path parts
        // are appended without encoding.
        val entityUrl = StringBuilder(baseUrl).append("/#/gateway/login/").append(torvenorViewModel.documentId).append("/").append(txnId).append("/").append(torvenorViewModel.identifier)
        // HashMap iteration order is unspecified, so the order of query parameters in the URL is
        // not fixed.
        val queryParams = HashMap<String, String>()
        if (!torvenorViewModel.config.logo.isNullOrEmpty()) queryParams["logo"] = URLEncoder.encode(torvenorViewModel.config.logo!!, StandardCharsets.UTF_8.toString())
        if (!torvenorViewModel.tokenId.isNullOrEmpty()) queryParams["token_id"] = URLEncoder.encode(torvenorViewModel.tokenId!!, StandardCharsets.UTF_8.toString())
        if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.FP) {
            queryParams["method"] = "biometric"
        }
        // IRIS sets the same method as FP and also adds bioMode.
        if (torvenorViewModel.config.serviceMode == TorvenorServiceMode.IRIS) {
            queryParams["method"] = "biometric"
            queryParams["bioMode"] = "iris"
        }
        queryParams["android_sdk_version"] = torvenorViewModel.aarVersion
        // A theme parameter is added only when at least one colour, as a resource id or hex text,
        // is set.
        if (torvenorViewModel.config.theme != null && (torvenorViewModel.config.theme!!.primaryColor > 0 || torvenorViewModel.config.theme!!.secondaryColor > 0 || !torvenorViewModel.config.theme!!.primaryColorHex.isNullOrEmpty() || !torvenorViewModel.config.theme!!.secondaryColorHex.isNullOrEmpty())) {
            val theme = JSONObject()
            if (torvenorViewModel.config.theme!!.primaryColor > 0) {
                // A resource id above zero wins over hex text. getColor returns ARGB, and masking
                // with 0xffffff drops the alpha, so 0xFF3366CC becomes "#3366cc".
                theme.put("PRIMARY_COLOR", String.format("#%06x", ContextCompat.getColor(requireContext(), torvenorViewModel.config.theme!!.primaryColor) and 0xffffff))
            } else if (torvenorViewModel.config.theme!!.primaryColorHex != null && torvenorViewModel.config.theme!!.primaryColorHex!!.isNotEmpty()) theme.put("PRIMARY_COLOR", torvenorViewModel.config.theme!!.primaryColorHex!!)
            if (torvenorViewModel.config.theme!!.secondaryColor > 0) {
                theme.put("SECONDARY_COLOR", String.format("#%06x", ContextCompat.getColor(requireContext(), torvenorViewModel.config.theme!!.secondaryColor) and 0xffffff))
            } else if (torvenorViewModel.config.theme!!.secondaryColorHex != null && torvenorViewModel.config.theme!!.secondaryColorHex!!.isNotEmpty()) theme.put("SECONDARY_COLOR", torvenorViewModel.config.theme!!.secondaryColorHex!!)
            try {
                queryParams["theme"] = URLEncoder.encode(theme.toString(), StandardCharsets.UTF_8.toString())
            } catch (e: Exception) {
                //ignore
            }
        }
        // These entries are written after the built-in ones, so a matching key replaces them. For
        // example, "dg_logo" becomes "logo" and overrides the configured logo. Values are
        // URL-encoded; keys are not.
        if (torvenorViewModel.additionalData != null && torvenorViewModel.additionalData!!.size > 0) {
            torvenorViewModel.additionalData!!.forEach {
                // Keys prefixed with "dg_" are passed without the prefix
                var key = it.key
                if (key.startsWith("dg_")) {
                    key = key.substring(3)
                }
                queryParams[key] = URLEncoder.encode(it.value, StandardCharsets.UTF_8.toString())
            }
        }
        // The first pair gets '?' and every later pair gets '&', e.g. {logo=a, method=biometric}
        // gives "?logo=a&method=biometric", in whatever order the map yields.
        var firstParam = true
        queryParams.forEach {
            entityUrl.append(if (firstParam) '?' else '&')
            entityUrl.append(it.key).append('=').append(it.value)
            firstParam = false
        }
        return entityUrl.toString()
    }

    override fun onPageFinished(url: String?) {
    }

    override fun onReceivedError(statusCode: Int, description: String?) {
        // Every load error ends the flow with code 1002; statusCode and description are not used.
        close(1002, "Webpage could not be loaded.")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateWindow(uri: Uri?, message: Message?) {
        // A URI is first handed to an external app. If starting that activity throws, the code
        // falls through to the in-app popup when a message is present.
        if (uri != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                startActivity(intent)
                return
            } catch (e: Exception) {
            }
        }
        // The loading message stays on until the popup's first page finishes loading.
        if (message != null) {
            viewModel.loadingMessage.set(getString(StringIds.starting_npci))
            viewModel.loading.set(true)
            binding?.container?.removeAllViews()
            webViewPopup = WebView(requireContext())
            webViewPopup?.apply {
                settings.apply {
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                    // The popup cannot open further windows of its own.
                    setSupportMultipleWindows(false)
                    useWideViewPort = false
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        viewModel.loading.set(false)
                    }
                }
                layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                binding?.container?.addView(webViewPopup)
            }
            // The WebView passes a WebViewTransport in message.obj. Setting its webView and
            // sending the message completes creation of the new window.
            val transport = message.obj as WebView.WebViewTransport
            transport.webView = webViewPopup
            message.sendToTarget()
        }
    }

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // The event is forwarded only when the registered callback is some other object, so the
        // fragment never calls itself. With the callback set in onCreate, this does nothing until
        // the callback is replaced.
        if (viewModel.webViewCallback !== this) viewModel.webViewCallback?.onDownloadStart(
            url,
            userAgent,
            contentDisposition,
            mimetype,
            contentLength
        )
    }

    /**
     * The callback and params are kept on the view model so the activity-result lambda can answer
     * the page after the picker returns.
     */
    override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?) {
        viewModel.filePathCallback = filePathCallback
        viewModel.fileChooserParams = fileChooserParams
        fileChooserActivity.launch(fileChooserParams?.createIntent())
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // Every origin is denied, and retain is false, so the page is prompted again next time.
        callback?.invoke(origin, false, false)
    }

    /**
     * This only removes the popup view and clears loading; unlike the back handler, it does not
     * destroy webViewPopup.
     */
    override fun onCloseWindow() {
        binding?.container?.removeAllViews()
        viewModel.loading.set(false)
    }

    /**
     * No interception is done; the request and error response are ignored.
     */
    override fun shouldInterceptRequest(request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
    }
}
