/*
 * Sets up process-wide state at startup: it reads the DEBUG manifest flag, picks log endpoints,
 * creates the login, HTTP and event singletons, tags crash reports and records start events. A
 * lifecycle callback logs and records each activity transition and keeps a list of live
 * activities. When that list empties, the event store and HTTP client are shut down. Static
 * helpers test the UI language, proxy or VPN use and the SIM country for region restriction. All
 * static state is filled in onCreate, so it stays null or default until then, and for good in the
 * process that skips setup.
 */
package game.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.analytics.EventStore;

import login.LoginState;

import game.AppUtils;
import game.InstallReferrerTracker;
import game.LocaleUtils;
import game.PaytmPayment;
import game.Rummy;
import game.UpiAppManager;
import game.WebViewDataDirHelper;

import http.OkHttpManager;

import in.brarolia.debug.R;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyApplication extends Application {

    /**
     * Set in onCreate. getAppContext, getIntValue, getSimCountryCode and checkRegionRestriction
     * all dereference it, so they fail before that point or in the process that returns early.
     */
    public static MyApplication instance;

    /**
     * Default value only; onCreate replaces it with the channel from AppUtils.
     */
    public static String packageFlavor = "daily_rummy_lp1";

    public static boolean debugMode;

    public static String logCacheApiUrl;
    public static String logApiUrl;

    public static Map<String, Object> properties;

    /**
     * Holds activities that have been created and not yet destroyed, in creation order. The
     * lifecycle callbacks add and remove entries, and a removal that leaves it empty triggers
     * shutdown.
     */
    private static List<Activity> activityStack = Collections.synchronizedList(new LinkedList<Activity>());

    public static Context getAppContext() {
        return MyApplication.instance.getApplicationContext();
    }

    /** An integer meta-data value of the manifest's application, 0 when it has none. */
    public static int getIntValue(String key) {
        try {
            return instance.getPackageManager().getApplicationInfo(instance.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A null or empty result is reported by checkRegionRestriction as 4.
     */
    private static String getSimCountryCode() {
        TelephonyManager tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    static enum RestrictionType {
        LANGUAGE,
        VPN,
        SIM
    }

    /**
     * binarySearch needs this array in ascending order, as it is now, so a new code must go in its
     * sorted place or lookups may miss it.
     */
    private final static String[] restrictedCountryCodes = {"CN", "HK", "MO", "TW"};

    // Returns 1 for a Chinese UI language, 2 for a proxy or VPN, 3 for a restricted SIM country,
    // 4 when the SIM country is unknown, -1 otherwise.
    public static int checkRegionRestriction(String type) {
        // valueOf needs the exact constant name, so "SIM" works but "sim" throws
        // IllegalArgumentException.
        RestrictionType rt = RestrictionType.valueOf(type);
        switch (rt) {
            case LANGUAGE:
                Locale primaryLocale = LocaleUtils.getContextLocale(getAppContext());
                String lang = primaryLocale.getLanguage();
                // Only the language part of the locale is compared, so any zh region or script
                // variant, such as zh-TW, counts.
                if (lang.equals("zh") || lang.equals("yue")) {
                    return 1;
                }
                break;
            case VPN:
                // The checks short-circuit, so a set system proxy returns 2 without scanning
                // interfaces or asking ConnectivityManager.
                if (instance.isProxySet() || instance.hasTunInterface() || instance.isVpnActive()) {
                    return 2;
                }
                break;
            case SIM: {
                String countryCode = getSimCountryCode();
                if (countryCode == null || countryCode.equals("")) {
                    return 4;
                } else {
                    // Example: the SIM code "hk" is upper-cased to "HK" and found at index 1,
                    // giving 3. The code "in" becomes "IN", is not found, and falls through to -1.
                    if (Arrays.binarySearch(restrictedCountryCodes, countryCode.toUpperCase()) >= 0) {
                        return 3;
                    }
                }
                break;
            }
        }
        return -1;
    }

    private boolean isVpnActive() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork exists only from API 23, so older devices count as having no VPN here
        // and rely on the proxy and interface checks.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        if (capabilities == null) {
            return false;
        }
        // A network counts as a VPN only when it carries the VPN transport and lacks NOT_VPN.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    }

    private boolean isProxySet() {
        String host = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        int port = Integer.parseInt((portStr != null ? portStr : "-1"));
        return !TextUtils.isEmpty(host) && port != -1;
    }

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getProcessName exists only from API 28. In a process whose name contains
            // "TorvenorActivity", none of the setup below runs and instance stays null.
            String processName = getProcessName();
            if (processName.indexOf("TorvenorActivity") >= 0) {
                // That process's web views get their own data folder, as Android 9 requires.
                WebViewDataDirHelper.setDataDirectorySuffix(this, "TorvenorActivity");
                return;
            }
        }

        Log.d("LifeCircle", "Application onCreate");
        // This line is reached only outside the excluded process, so that process never calls
        // super.onCreate.
        super.onCreate();
        try {
            ApplicationInfo applicationInfo = getPackageManager()
                    .getApplicationInfo(
                            getPackageName(),
                            PackageManager.GET_META_DATA);
            // getBoolean yields false when the key is absent, so builds without the flag run as
            // non-debug. Only a failed package lookup forces debug on.
            debugMode = applicationInfo.metaData.getBoolean("DEBUG");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            debugMode = true;
        }
        PaytmPayment.requestCode = 1000;

        // getAppContext and getIntValue read instance, so they work for the calls from here on but
        // not for anything earlier in this method.
        instance = this;
        LoginState.getInstance();
        OkHttpManager.getInstance();
        EventStore.getInstance();
        // Every callback records through EventStore, which already exists at this point.
        registerLifecycleLogger();

        packageFlavor = AppUtils.getChannel();

        if (debugMode) {
            logApiUrl = "https://logs.example/pushlog";
            logCacheApiUrl = "https://logs.example/pushlogs";
        } else {
            logApiUrl = getString(R.string.LOG_API);
            logCacheApiUrl = getString(R.string.LOG_CACHE_API);
        }
        InstallReferrerTracker.fetchInstallReferrer(instance);
        AppUtils.loadPatchVersion();
        // In non-debug builds this becomes the Crashlytics user id; debug builds use the package
        // name instead.
        String deviceId = AppUtils.getDeviceIdValue();
        EventStore.trackEvent("application_start", "application_start", 1, "", null, null);
        if (debugMode) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(getPackageName());
        } else {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(deviceId);
        }
        // Collection is switched on whatever the value of debugMode, after the user id has been
        // set.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        EventStore.trackEvent("application_start_over", "application_start_over", 2, "", null, null);
        Log.d("LifeCircle", "Application over");
    }

    private void registerLifecycleLogger() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
                // Every created activity is added, so the list mirrors create and destroy calls,
                // not what is on screen.
                activityStack.add(activity);
                String msg = activity.getLocalClassName() + "------created";
                Log.d("LifeCircle", msg);
                EventStore.trackEvent("Activity Create", "Activity Create", -1, msg, null, null);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                activityStack.remove(activity);
                String msg = activity.getLocalClassName() + "------destroyed";
                Log.d("LifeCircle", msg);
                EventStore.trackEvent("Activity Destroy", "Activity Destroy", -6, msg, null, null);
                // Destroying a Rummy activity also records a second, separate event.
                if (activity instanceof Rummy)
                    EventStore.trackEvent("Rummy Destroy", "Rummy Destroy", -18, "", null, null);
                // Example: with one open activity, destroying it empties the list and closes
                // EventStore and OkHttpManager here.
                if (activityStack == null || activityStack.isEmpty()) {
                    EventStore.close();
                    OkHttpManager.shutdown();
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                String msg = activity.getLocalClassName() + "------paused";
                Log.d("LifeCircle", msg);
                EventStore.trackEvent("Activity Pause", "Activity Pause", -4, msg, null, null);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                String msg = activity.getLocalClassName() + "------resumed";
                Log.d("LifeCircle", msg);
                EventStore.trackEvent("Activity Resumed", "Activity Resumed", -3, msg, null, null);
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                String msg = activity.getLocalClassName() + "------started";
                Log.d("LifeCircle", msg);
                EventStore.trackEvent("Activity Start", "Activity Start", -2, msg, null, null);
                // Only Rummy activities trigger UpiAppManager.getInstance, and they do so on every
                // start, not just the first.
                if (activity instanceof Rummy) {
                    UpiAppManager.getInstance();
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                String msg = activity.getLocalClassName() + "------stopped";
                Log.d("LifeCircle", msg);
                EventStore.trackEvent("Activity Stop", "Activity Stop", -5, msg, null, null);
            }
        });
    }

    private boolean hasTunInterface() {
        boolean result = false;
        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            return result;
        }
        while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            // Names are matched exactly, so tun0 or ppp0 count but tun1 does not. A
            // SocketException while listing interfaces counts as none found.
            if (networkInterface.getName().equals("tun0") || networkInterface.getName().equals("ppp0")) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logs the level; nothing is released here.
        Log.d("LifeCircle", "onTrimMemory: " + level);
    }
}
