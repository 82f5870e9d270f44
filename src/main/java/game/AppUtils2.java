package game;

import permission.PermissionCallback;
import permission.PermissionHelper;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.analytics.EventStore;

import cclua.LuaJ;

import com.appsflyer.AppsFlyerLib;

import game.base.MyApplication;

import in.brarolia.debug.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers that bridge the Android side and the Lua side of the game; most of them do
 * nothing or return "" until Rummy.instance exists.
 */
public class AppUtils2 {

    public static String gaIdStatus = "gaId initialisation isn't done";
    public static String appsFlyerUid = "";
    public static String appName = "";

    public static void restartApp() {
        Log.d("LifeCircle", "restart");
        Context context = MyApplication.instance.getApplicationContext();

        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());

        ComponentName mainIntent = intent.getComponent();

        // The restart intent clears the task and reopens the launcher activity. It is handed to
        // the system before the process exits, so that activity comes up in a fresh process.
        context.startActivity(Intent.makeRestartActivityTask(mainIntent));
        Runtime.getRuntime().exit(0);
    }

    public static void reportException(Exception e) {
        // Reporting is skipped when this instance is null.
        com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        if (crashlytics != null) {
            crashlytics.recordException(e);
        }
    }

    public static void setLocale(String lang, String country) {
        // An empty or null lang leaves the current locale untouched. The locale is replaced only
        // when it differs from the requested one.
        if (!TextUtils.isEmpty(lang)) {
            if (!LocaleUtils.isCurrentLocale(lang, country)) {
                Locale overrideLocale = new Locale(lang, country);
                LocaleUtils.setAppLocale(overrideLocale);
            }
        }
    }

    public static void requestGpsPermissions() {
        // Records which permissions were missing before the request, so the result below can tell
        // a real grant from one that already existed.
        boolean coarseResult = androidx.core.content.ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (coarseResult) {
            EventStore.trackEvent("GPS_permissions_tip", "GPS_permissions_tip", 2101003, "coarse_location", null, null);
        }
        boolean fineResult = androidx.core.content.ContextCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (fineResult) {
            EventStore.trackEvent("GPS_permissions_tip", "GPS_permissions_tip", 2101003, "fine_location", null, null);
        }
        final boolean anyDenied = coarseResult || fineResult;
        LocationHelper.requestPermission(Rummy.instance, new LocationHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean isNeverShowAgain) {
                if (isNeverShowAgain) {
                    EventStore.trackEvent("GPS_permissions_tip", "GPS_permissions_result", 2101004, "never", null, null);
                } else {
                    EventStore.trackEvent("GPS_permissions_tip", "GPS_permissions_result", 2101004, "denied", null, null);
                }
                dispatchLuaEvent("GPS_PERMISSION_DENIED", String.valueOf(isNeverShowAgain));
            }

            @Override
            public void onGranted() {
                // "granted" is logged only if at least one permission was missing, so repeat calls
                // with both already granted add no result event.
                if (anyDenied) {
                    EventStore.trackEvent("GPS_permissions_tip", "GPS_permissions_result", 2101004, "granted", null, null);
                }
                dispatchLuaEvent("GPS_PERMISSION_GRANTED", "");
            }
        });
    }

    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            // Children go first because File.delete fails on a non-empty directory. listFiles
            // returns null on an I/O error, and then only the delete below is attempted.
            if (subFiles != null && subFiles.length > 0) {
                for (File subFile : subFiles) {
                    deleteRecursively(subFile);
                }
            }
        } else {
            file.delete();
        }
        file.delete();
    }

    public static void dispatchLuaEvent(String key, String value) {
        // Without a Rummy instance the event is dropped. Lua errors are reported here and never
        // reach the caller.
        if (Rummy.instance != null) {
            try {
                LuaJ.dispatchEvent(key, value);
            } catch (Exception e) {
                reportException(e);
            }
        }
    }

    public static void killOtherProcessesAndExit() {
        ActivityManager activityManager = (ActivityManager) MyApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
            // killProcess only reaches processes running under this app's uid, so this ends the
            // app's other processes before the current one exits.
            if (procInfo.pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(procInfo.pid);
            }
        }
        System.exit(0);
    }

    public static String getAppsFlyerUid() {
        if (Rummy.instance == null) {
            return "";
        }
        // Cached after the first non-empty result. A null or empty UID is fetched again on the
        // next call.
        if (appsFlyerUid == null || appsFlyerUid.isEmpty()) {
            appsFlyerUid = AppsFlyerLib.getInstance().getAppsFlyerUID(Rummy.instance);
        }
        return appsFlyerUid;
    }

    public static String getAppDesc() {
        return Rummy.instance.getString(R.string.app_desc);
    }

    public static String getAppName() {
        if (Rummy.instance == null) {
            return "";
        }
        // Cached like the UID above, so the string is read once per process.
        if (appName == null || appName.isEmpty()) {
            appName = Rummy.instance.getString(com.razorpay.R.string.app_name);
        }
        return appName;
    }

    public static String getAppIdentity() {
        return UpiAppManager.getAppsJson();
    }

    public static void requestLocationAndNotify(final int callbackId) {
        final List<String> llist = new ArrayList<>();
        llist.add(Manifest.permission.ACCESS_FINE_LOCATION);
        llist.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        PermissionHelper.requestPermissions(Rummy.instance, llist, new PermissionCallback() {
            @Override
            public void onGranted() {
                // A positive callbackId answers one waiting Lua callback. Otherwise a global event
                // is broadcast. On denial the callback gets "never" while the event carries
                // "false".
                if (callbackId > 0)
                    invokeLuaCallback(callbackId, "");
                else
                    dispatchLuaEvent("GPS_PERMISSION_GRANTED", "");
            }

            @Override
            public void onDenied() {
                if (callbackId > 0)
                    invokeLuaCallback(callbackId, "never");
                else
                    dispatchLuaEvent("GPS_PERMISSION_DENIED", String.valueOf(false));
            }
        });
    }

    public static void startBelraBex(String params) {
        Intent intent = new Intent(Rummy.instance, BelraBex.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("args", params);
        Rummy.instance.startActivity(intent);
    }

    public static void startNetworkListening() {
        Rummy.instance.listenNetworkStatus();
    }

    public static void fetchGaIdAsync() {
        // Runs the lookup off the caller's thread. Each call creates a new executor, shut down
        // once the lookup is queued so that its thread ends after it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> loadGaId());
        executor.shutdown();
    }

    private static void loadGaId() {
        try {
            // Any exception becomes "no-google-framework". Until this finishes, gaIdStatus keeps
            // its initial message.
            gaIdStatus = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(Rummy.instance).getId();
        } catch (Exception e) {
            gaIdStatus = "no-google-framework";
        }
        EventStore.trackEvent("get_gaId_result", "get_gaId_result", -99999004, gaIdStatus, null, null);
    }

    public static void invokeLuaCallback(final int callbackId, final String args) {
        if (Rummy.instance != null)
            Rummy.instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LuaJ.invokeOnce(callbackId, args);
                    } catch (Exception e) {
                        reportException(e);
                    }
                }
            });
    }

    public static void moveDirectoryContents(File src, File dst) {
        if (!src.exists())
            return;
        if (src.isDirectory()) {
            File[] files = src.listFiles();
            if (files != null) {
                // An empty source returns before dst is created, so no empty target directory
                // appears.
                if (files.length == 0)
                    return;
                if (!dst.exists())
                    dst.mkdirs();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isDirectory()) {
                        // Subdirectories are merged recursively. Source directories are left in
                        // place after their files have moved.
                        moveDirectoryContents(file, new File(dst.getPath() + File.separator + file.getName() + File.separator));
                    } else {
                        File dstfile = new File(dst.getPath() + File.separator + file.getName());
                        // An existing target is removed first so the move replaces it instead of
                        // failing on the existing file.
                        if (dstfile.exists())
                            dstfile.delete();
                        // java.nio.file is only available from API 26. Older devices use renameTo,
                        // whose result is not checked.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Files.move(file.toPath(), dstfile.toPath(), StandardCopyOption.ATOMIC_MOVE);
                            } catch (IOException e) {
                                reportException(e);
                            }
                        } else {
                            file.renameTo(dstfile);
                        }
                    }
                }
            }
        }
    }

    public static void launchForResult(String appName, String uri, int callbackId) {
        if (Rummy.instance == null) {
            return;
        }
        try {
            Intent intent = UpiAppManager.buildPaymentIntent(appName, uri);
            if (intent != null) {
                // The result comes back to Rummy's onActivityResult under request code 6208.
                Rummy.instance.startActivityForResult(intent, 6208);
            } else {
                // A null argument tells the Lua callback that no payment intent could be built.
                // The same happens when building it throws.
                invokeLuaCallback(callbackId, null);
            }
        } catch (Exception e) {
            invokeLuaCallback(callbackId, null);
        }
    }
}
