/*
 * Builds the navigation action that opens the video preview. The companion factory wraps a file
 * Uri and two optional strings in the data class, and getArguments packs them into a Bundle under
 * fixed keys.
 */
package app.navigation

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import app.R
import java.io.Serializable
import java.lang.UnsupportedOperationException

class VideoPreviewFragmentDirections private constructor() {
  data class ActionVideoToVideoPreview(
    val filePath: Uri,
    @SuppressLint("InvalidNullabilityOverride")
    val otp: String? = null,
    @SuppressLint("InvalidNullabilityOverride")
    val otpType: String? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_video_to_video_preview

    @SuppressLint("InvalidNullabilityOverride")
    override fun getArguments(): Bundle {
        val result = Bundle()
        // Uri is checked for Parcelable first, so the Serializable branch and the exception are
        // reached only if that check fails.
        if (Parcelable::class.java.isAssignableFrom(Uri::class.java)) {
          result.putParcelable("filePath", this.filePath as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Uri::class.java)) {
          result.putSerializable("filePath", this.filePath as Serializable)
        } else {
          throw UnsupportedOperationException(Uri::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A null otp or otpType is still stored under its key, as a null string.
        result.putString("otp", this.otp)
        result.putString("otpType", this.otpType)
        return result
    }
  }

  companion object {
    /**
     * Any optional argument that is left out defaults to null.
     */
    fun actionVideoToVideoPreview(
      filePath: Uri,
      otp: String? = null,
      otpType: String? = null
    ): NavDirections = ActionVideoToVideoPreview(filePath, otp, otpType)
  }
}
