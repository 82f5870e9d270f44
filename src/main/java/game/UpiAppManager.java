package game;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import game.base.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpiAppManager {
    /**
     * Written only by getInstance after the map is filled; read without locking by the static
     * helpers.
     */
    private static volatile UpiAppManager instance;
    /**
     * Keyed by package name; a package with several matching activities keeps the last one
     * resolved.
     */
    private HashMap<String, UpiApp> appsByPackage;
    private String upiScheme = "upi://pay";

    /**
     * Every call rebuilds the list from scratch and replaces the shared instance once the list is
     * full, so other threads see either the old list or the new one.
     */
    public static synchronized UpiAppManager getInstance() {
                UpiAppManager manager = new UpiAppManager();
                manager.loadInstalledApps();
                instance = manager;
                return instance;
    }
    /**
     * Apps in the list get an explicit VIEW intent for the given uri aimed at their resolved
     * activity. Any other package gets its launch intent, which the platform returns as null when
     * the package has no launcher activity.
     */
    public static Intent buildPaymentIntent(String packageName, String uri) {
        if (instance == null) {
            return null;
        }

        UpiApp app = instance.appsByPackage.get(packageName);
        if (app == null) {
            return MyApplication.instance.getPackageManager().getLaunchIntentForPackage(packageName);
        } else {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(uri));
            ActivityInfo activityInfo = app.getActivityInfo();
            intent.setClassName(app.getPackageName(), activityInfo.name);
            return intent;
        }
    }
    /**
     * Each element has appName, icon and packageName, in HashMap order, so the order is not
     * stable. Before getInstance it returns "" rather than "[]".
     */
    public static String getAppsJson() {
        if (instance == null) {
            return "";
        }
        JSONArray array = new JSONArray();
        for (UpiApp app :  instance.appsByPackage.values()) {
            array.put(app.toJson());
        }
        return array.toString();
    }
    private void loadInstalledApps() {
        appsByPackage = new HashMap<String, UpiApp>();
        Intent intent = new Intent();
        intent.setData(Uri.parse(upiScheme));
        PackageManager packageManager = MyApplication.instance.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos != null) {
            Iterator<ResolveInfo> iterator = resolveInfos.iterator();
            while (iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                String appName = packageManager.getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString();
                UpiApp app = new UpiApp();
                app.setPackageName(resolveInfo.activityInfo.packageName);
                // The name must be set before saveIcon, which builds the file name from it; two
                // apps with the same label write the same file.
                app.setAppName(appName);
                app.saveIcon(resolveInfo.activityInfo.loadIcon(packageManager));
                app.setActivityInfo(resolveInfo.activityInfo);
                appsByPackage.put(app.getPackageName(), app);
            }
        }
        // Also writes this app's own icon to myIcon.png in the same directory; any failure,
        // including a missing package, is swallowed.
        PackageManager selfPackageManager = MyApplication.instance.getPackageManager();
        try {
            String packageName = MyApplication.instance.getPackageName();
            PackageItemInfo applicationInfo = selfPackageManager.getApplicationInfo(packageName, 0);
            UpiApp selfApp = new UpiApp();
            selfApp.setPackageName(packageName);
            selfApp.setAppName("myIcon");
            selfApp.saveIcon(applicationInfo.loadIcon(selfPackageManager));
        } catch (Exception e) {}
    }

    /**
     * Non-static inner class for one resolved app; the icon lives on disk and only its path is
     * kept.
     */
    class UpiApp {
        private String packageName;
        private String appName;
        private String iconPath;
        private ActivityInfo activityInfo;

        /**
         * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap, so any drawable type
         * becomes pixels.
         */
        private Bitmap toBitmap(Drawable drawable) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas =  new Canvas(bitmap);
            drawable.setBounds(0,0,canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        /**
         * org.json's put drops a null iconPath, so an app whose icon failed to save has no icon
         * key.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("appName", appName);
                jsonObject.put("icon", iconPath);
                jsonObject.put("packageName", packageName);
                return jsonObject;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * Saves to <external pictures dir>/<appName>.png at full PNG quality. iconPath is set only
         * when the file opens; an open failure is reported and leaves it unset.
         */
        public void saveIcon(Drawable icon) {
            // 目标文件路径
            String file = MyApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + appName + ".png";

            // 将Drawable转为Bitmap
            Bitmap bitmap = toBitmap(icon);

            // 将Bitmap保存为PNG文件
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // 以PNG格式压缩并保存Bitmap
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                setIconPath(file);
            } catch (FileNotFoundException e) {
                AppUtils.reportException(e);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    AppUtils.reportException(e);
                }
            }
        }

        public ActivityInfo getActivityInfo() {
            return activityInfo;
        }
        public void setActivityInfo(ActivityInfo activityInfo) {
            this.activityInfo = activityInfo;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }
    }
}
