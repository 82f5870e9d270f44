/*
 * Shrinks a captured image by decoding it at a power-of-two sample size and re-encoding it as JPEG
 * in the cache directory.
 */
package compression

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/** Re-encodes a captured JPEG at most 1280 pixels on its longer side, at quality 80. */
class ImageCompressor(private val context: Context) {
    private val maxSide = 1280
    private val quality = 80

    fun compress(file: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // Doubles the sample until the longer side fits, using integer division. For a 4000-pixel
        // side: 4000/1 and 4000/2 are too big, and 4000/4 = 1000 ≤ 1280, so sample is 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("Not an image: $file")
        val out = File(context.cacheDir, "compressed_" + file.name)
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return out
    }
}
