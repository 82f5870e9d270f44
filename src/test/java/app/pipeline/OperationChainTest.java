/*
 * Covers two helpers. OperationChain applies the functions passed to add in that order.
 * AssetFileMapper.mapAsset maps an asset from a zip written here, read through an AssetManager
 * built by reflection.
 */
package app.pipeline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperationChainTest {
    @Test
    public void appliesOperationsInOrder() {
        OperationChain<String> chain = new OperationChain.Builder<String>()
                .add(s -> s + "a").add(s -> s.toUpperCase()).add(s -> s + "b").build();
        // "x" becomes "xa", then "XA", then "XAb"; any other order would give a different string.
        assertEquals("XAb", chain.process("x"));
    }

    @Test
    public void mapsAnUncompressedAsset() throws Exception {
        byte[] model = {1, 2, 3, 4, 5};
        File apk = File.createTempFile("model", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/model.tflite");
            // A STORED entry must have its size and CRC set before putNextEntry, and it keeps the
            // bytes uncompressed, as the test name requires.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(model.length);
            CRC32 crc = new CRC32();
            crc.update(model);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(model);
        }
        AssetManager assets = AssetManager.class.newInstance();
        // addAssetPath is hidden, hence reflection; the zip's assets/ entries become the manager's
        // assets.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // mapAsset gets its AssetManager from this context, so getAssets returns the one built
        // above.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        MappedByteBuffer mapped = AssetFileMapper.mapAsset(context, "model.tflite");
        assertEquals(model.length, mapped.remaining());
        assertEquals(3, mapped.get(2));
    }
}
