// Stand-in (see UCrop): the crop screen. It loads the image through the engine, cuts the centred
// frame of the asked aspect ratio, saves it as JPEG to the output Uri and returns it.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    private static final int MAX_SIZE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        UCrop.imageEngine.loadImage(this, input, MAX_SIZE, MAX_SIZE, bitmap -> {
            if (bitmap != null && !isFinishing()) {
                crop(bitmap);
            }
        });
    }

    private void crop(Bitmap bitmap) {
        Intent in = getIntent();
        float x = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), y = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // Unlike uCrop, where the user moves the frame, the largest centred x:y frame is cut:
        // 1000×600 at 1:1 gives 600×600 at left 200, top 0; no ratio keeps the whole image.
        if (x > 0 && y > 0) {
            width = Math.min(width, Math.round(height * x / y));
            height = Math.min(height, Math.round(width * y / x));
        }
        int left = (bitmap.getWidth() - width) / 2, top = (bitmap.getHeight() - height) / 2;
        Uri output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(bitmap, left, top, width, height)
                    .compress(Bitmap.CompressFormat.JPEG, in.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90), out);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, (float) width / height)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, width).putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, height)
                .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_X, left).putExtra(UCrop.EXTRA_OUTPUT_OFFSET_Y, top));
        finish();
    }
}
