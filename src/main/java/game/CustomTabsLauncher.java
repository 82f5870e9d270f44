package game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import game.base.MyApplication;

import in.brarolia.debug.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomTabsLauncher {
    /**
     * The three package names a Custom Tab may be pinned to.
     */
    private static final String[] customTabsBrowsers = { "com.android.chrome", "com.chrome.beta", "com.chrome.dev" };

    /**
     * Queries services answering the Custom Tabs service action and returns the first one, in
     * result order, whose package is in the list; it returns null when none match.
     */
    public static String findCustomTabsPackage() {
        Context context = MyApplication.instance.getApplicationContext();
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, 0);
        if (resolveInfoList != null) {
            Set<String> set = new HashSet<>(Arrays.asList(customTabsBrowsers));
            for (ResolveInfo info : resolveInfoList) {
                ServiceInfo serviceInfo = info.serviceInfo;
                if (serviceInfo == null) continue;
                if (set.contains(serviceInfo.packageName)) {
                    return serviceInfo.packageName;
                }
            }
        }

        return null;
    }

    private static void openInBrowser(Activity context, String url) {
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        // Both branches start the same chooser. In the else branch, a failure to start shows a
        // toast and is reported rather than thrown.
        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(browserIntent, "choose"));
        }
        else {
            try {
                context.startActivity(Intent.createChooser(browserIntent, "choose"));
            } catch (Exception e) {
                Toast.makeText(context, "Can't find an available web browser to process your payment, it is recommended to install Chrome, Firefox.", Toast.LENGTH_LONG).show();
                AppUtils.reportException(e);
            }
        }
    }

    public static void openPaymentUrl(String url, int themeColor) {
        try {
            if (Rummy.instance == null || Rummy.instance.isDestroyed() || Rummy.instance.isFinishing()) {
                return;
            }
            if (url.contains("upi://")) {
                openInBrowser(Rummy.instance, url);
                return;
            }
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setCloseButtonIcon(drawableToBitmap(Rummy.instance.getResources().getDrawable(R.drawable.btn_pay_99)));
            builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(themeColor)
                    .setNavigationBarColor(themeColor)
                    .build());
            builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);

            CustomTabsIntent customTabsIntent = builder.build();
            // Without a listed package the tab is not launched, since an unpinned intent could
            // open any handler.
            String packageName = findCustomTabsPackage();
            if (!TextUtils.isEmpty(packageName)) {
                customTabsIntent.intent.setPackage(packageName);
                customTabsIntent.launchUrl(Rummy.instance, Uri.parse(url));
            } else {
                openInBrowser(Rummy.instance, url);
            }
        }
        catch (Exception e) {
            // Any failure while building or launching the tab, including a missing activity, falls
            // back to the chooser and is reported.
            openInBrowser(Rummy.instance, url);
            AppUtils.reportException(e);
        }
    }

    /**
     * Draws at the drawable's intrinsic size into a new ARGB_8888 bitmap, then restores the old
     * bounds so other users of the same drawable are not resized. A drawable with no intrinsic
     * size makes createBitmap throw, which openPaymentUrl catches.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int w=drawable.getIntrinsicWidth();
        int h=drawable.getIntrinsicHeight();
        Rect bounds = new Rect(drawable.getBounds());

        Bitmap bmp=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bmp));
        drawable.setBounds(bounds);
        return bmp;
    }
}
