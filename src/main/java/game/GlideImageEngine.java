package game;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.luck.picture.lib.R;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.utils.ActivityCompatHelper;

import transform.CropTransform;
import transform.RoundCornerTransform;

public class GlideImageEngine implements ImageEngine {


    private GlideImageEngine() {

    }

    public static GlideImageEngine getInstance() {
        return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        static final GlideImageEngine instance = new GlideImageEngine();
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        RequestBuilder requestBuilder = Glide.t(context)
                .m()
                .G0(url)
                .Z(180, 180)
                .i0(0.5f)
                .o0(new CropTransform(), new RoundCornerTransform(8))
                .a0(R.drawable.ps_image_placeholder);
        requestBuilder.B0(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        RequestBuilder requestBuilder = Glide.t(context)
                .t(url)
                .Z(200, 200)
                .c()
                .a0(R.drawable.ps_image_placeholder);
        requestBuilder.B0(imageView);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        RequestBuilder requestBuilder = Glide.t(context)
                .t(url)
                .Z(maxWidth, maxHeight);
        requestBuilder.B0(imageView);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.t(context)
                .t(url)
                .B0(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.t(context).w();
    }

    @Override
    public void resumeRequests(Context context) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.t(context).x();
    }

}
