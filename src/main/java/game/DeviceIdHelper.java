package game;

import android.provider.Settings;
import android.text.TextUtils;

import app.analytics.EventStore;

import game.base.MyApplication;

import java.util.UUID;

/**
 * Supplies one device ID per process and keeps it in the "openudid" preference so it survives
 * across launches.
 */
public class DeviceIdHelper {

    private static String deviceId;

    /**
     * Lookup order is the cached field, then the stored preference, then the Android ID, then a
     * random UUID. Access is not synchronized.
     */
    public static String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }
        // A value already in preferences means an earlier run saved it, so this launch is tracked
        // as a reinstall.
        deviceId = readOpenUdid();
        if (deviceId != null) {
            EventStore.trackEvent("install_status", "install_status", 20, "reinstall", null, null);
        } else {
            // Only an accepted Android ID is tracked as a new install. The random-UUID path tracks
            // no event.
            deviceId = readAndroidId();
            if (deviceId == null) {
                // The UUID has its dashes removed, giving 32 hex characters.
                deviceId = UUID.randomUUID().toString().replace("-", "");
                saveOpenUdid(deviceId, 3);
            } else {
                saveOpenUdid(deviceId, 3);
                EventStore.trackEvent("install_status", "install_status", 20, "new install", null, null);
            }
        }
        return deviceId;
    }

    private static String readAndroidId() {
        String androidId = Settings.Secure.getString(MyApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Rejects null, the listed fixed value, and any ID shorter than 15 characters.
        if (androidId == null || androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
            return null;
        }
        return androidId;
    }

    private static String readOpenUdid() {
        String cached = PreferenceUtils.getSharedString(MyApplication.instance, "openudid", "", "openudid_prefs");
        // An empty stored string is treated as absent.
        return TextUtils.isEmpty(cached) ? null : cached;
    }

    private static void saveOpenUdid(String openUdid, int tries) {
        // If the write reports failure, it sleeps 5 ms and recurses, for at most the given number
        // of writes. The ID stays cached for this process even if none succeeds.
        if (!PreferenceUtils.putSharedString(MyApplication.instance, "openudid", openUdid, "openudid_prefs") && tries > 1) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            saveOpenUdid(openUdid, tries - 1);
        }
    }
}
