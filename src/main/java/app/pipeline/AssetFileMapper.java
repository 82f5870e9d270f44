/*
 * Maps a packaged Android asset into memory read-only, so callers read its bytes through a
 * MappedByteBuffer instead of copying them onto the heap. The asset descriptor gives a file plus
 * an offset and a length, and only that slice is mapped.
 */
package app.pipeline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import com.google.common.base.Preconditions;

public class AssetFileMapper {

    public static MappedByteBuffer mapAsset(Context context, String assetName) throws IOException {
        Preconditions.checkNotNull(context, "Context should not be null.");
        Preconditions.checkNotNull(assetName, "File path cannot be null.");

        // openFd works only for assets stored uncompressed in the package; for a compressed asset
        // it throws an IOException.
        try (AssetFileDescriptor assetDescriptor = context.getAssets().openFd(assetName);
             FileInputStream fileInputStream = new FileInputStream(assetDescriptor.getFileDescriptor())) {

            FileChannel fileChannel = fileInputStream.getChannel();
            long startOffset = assetDescriptor.getStartOffset();
            long declaredLength = assetDescriptor.getDeclaredLength();
            // Offset and length come from the descriptor because the asset sits inside a larger
            // file. The mapping stays valid after the try block closes the stream and descriptor,
            // since a FileChannel mapping does not depend on its channel staying open.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }
}
