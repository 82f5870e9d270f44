package `in`.torvenor.sdk.kyc.mlkit

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.navigation.fragment.NavHostFragment
import game.Torvenor
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The KYC workflow page as Go.torvenor opens it, whose file inputs lead to the camera screens. */
class KycPage(permissions: Array<String>) {
    val kyc: TorvenorActivity
    val host: NavHostFragment
    private val page: WebviewFragment
    var chosen: Array<Uri>? = null

    init {
        val session = Intent().putExtra("id", "DOC1").putExtra("token", "TOK1").putExtra("customer_identifier", "user@example.com")
            .putExtra("template_name", "KYC").putExtra("env", 0)
        val game = Robolectric.buildActivity(Torvenor::class.java, session).setup().get()
        kyc = Robolectric.buildActivity(TorvenorActivity::class.java, shadowOf(game).nextStartedActivityForResult.intent).setup().get()
        shadowOf(kyc.application).grantPermissions(*permissions)
        idle()
        host = kyc.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        page = host.childFragmentManager.primaryNavigationFragment as WebviewFragment
    }

    val screen get() = host.childFragmentManager.primaryNavigationFragment!!

    fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The page pushes its camera state, then its file input asks for a file. */
    fun chooseFile(cameraState: String, accept: String, capture: Boolean) {
        val webView = page.binding!!.webView
        (shadowOf(webView).getJavascriptInterface("androidKycListener") as AndroidKycListener).setCameraState(cameraState)
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
        })
        idle()
    }

    /** A photo file as the camera would write it. */
    fun photo(name: String): Uri {
        val file = File(kyc.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }
}
