package feedback

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** A short buzz when a liveness check passes. */
object FeedbackUtils {
    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
