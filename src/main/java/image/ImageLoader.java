package image;

import android.widget.ImageView;

import app.R;

/** Loads the client's logo into the KYC screens' top bar. */
public final class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void load(ImageView imageView) {
        imageView.setImageResource(R.drawable.hk_client_logo);
    }
}
