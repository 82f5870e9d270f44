package kyc

import android.content.Context
import java.io.File
import java.io.InputStream

/** Files for the offline eKYC ZIP that the UIDAI page downloads. */
object ZipUtils {
    /** A new file in the app's cache folder (the system temp folder without a context). */
    fun createZipFile(context: Context?): File = File.createTempFile("offline_ekyc_", ".zip", context?.cacheDir)

    fun writeStreamToFile(input: InputStream, file: File) {
        file.outputStream().use { input.copyTo(it) }
    }
}
