/*
 * Reads the video screen's arguments back out of a navigation Bundle, key by key. A missing string
 * key gives null, and a missing int key gives 0. So cameraFacing and timeoutSeconds read 0 when
 * they are absent.
 */
package navigation

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the video screen, under the keys DigioNavDirections.workflowToFaceDetection writes. */
class DigioVideoFragmentArgs(
    val title: String?, val cameraFacing: Int, val modelName: String?, val otpMode: String?, val otpTextLabel: String?, val otpAudioLabel: String?,
    val timeoutSeconds: Int, val userInstructions: Array<String>?, val instruction: String?, val subtitle: String?, val buttonMessage: String?,
    val sessionId: String?, val userToken: String?
) : NavArgs {
    companion object {
        /**
         * Lets Java call DigioVideoFragmentArgs.fromBundle(bundle) without going through
         * Companion.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = DigioVideoFragmentArgs(
            bundle.getString("title"), bundle.getInt("cameraFacing"), bundle.getString("modelName"), bundle.getString("otpMode"),
            bundle.getString("otpTextLabel"), bundle.getString("otpAudioLabel"), bundle.getInt("timeoutSeconds"), bundle.getStringArray("userInstructions"),
            bundle.getString("instruction"), bundle.getString("subtitle"), bundle.getString("buttonMessage"), bundle.getString("sessionId"), bundle.getString("userToken")
        )
    }
}
