/*
 * Checks that the game's outside integrations work once it starts under Robolectric. The push
 * token saved by the messaging service is read back at launch, and purchase events show up in the
 * Firebase Analytics, Facebook and AppsFlyer logs. The Play install referrer and the advertising
 * id reach AppUtils, and a reported exception lands in Crashlytics's files. Every test calls
 * GameHost.launch and fakes what Robolectric lacks: packages installed in the shadow package
 * manager, and binders handed out for bindService intents. Results that arrive later are polled
 * through waitFor, which drains the main looper between checks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import cclua.LuaJ;

import com.alibaba.fastjson.JSON;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class PushAttributionTest {
    @Before
    @Test
    public void tokenStoredByServiceIsReadBackAtGameStart() {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token-1");
        // The in-memory copy is cleared, so the assertion can only pass if launch reads the stored
        // token back rather than keeping the value onNewToken set.
        MyFirebaseMessagingService.token = null;
        GameHost.launch();
        assertEquals("push-token-1", MyFirebaseMessagingService.token);
    }

    @Test
    public void purchaseEventsReachTheirSdks() throws Exception {
        GameHost.launch();
        // Debug logging is switched on so that both SDKs write their events to the log, where
        // ShadowLog keeps them for logged() to search.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppsFlyerLib.getInstance().setDebugLog(true);
        MyFirebaseMessagingService.recordRechargeEvent("100", "INR", "recharge");
        MyFirebaseMessagingService.recordFacebookRechargeEvent("250.5", "INR", "recharge");
        AppsFlyerHelper.logEvent("first_recharge", "100");
        // The AppsFlyer line is polled because it may appear later. Once it shows up, the Firebase
        // and Facebook lines are expected to be there too.
        waitFor(() -> logged("AppsFlyer", "first_recharge"));
        assertTrue(logged("FA", "purchase"));
        assertTrue(logged("FacebookSDK.AppEvents", "fb_mobile_purchase"));
    }

    @Test
    public void installReferrerReachesAppUtils() throws Exception {
        GameHost.launch();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        // The store package is installed before fetchInstallReferrer, so the referrer client finds
        // an app to bind to.
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = service.getPackageName();
        resolved.serviceInfo.name = service.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        // Together with the resolve info above, this makes bindService on the referrer intent
        // connect to the stub below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IGetInstallReferrerService.Stub() {
            {
                // attachInterface makes queryLocalInterface return this stub, so the client calls
                // it in-process instead of through a Parcel round trip.
                attachInterface(this, IGetInstallReferrerService.class.getName());
            }

            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=google-play&utm_medium=organic");
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                return details;
            }
        });
        InstallReferrerTracker.fetchInstallReferrer(app);
        // An unbound connection shows the client has read the referrer and released the service;
        // only then is getReferrer checked.
        waitFor(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
        // install_referrer becomes referrerUrl, referrer_click_timestamp_seconds becomes
        // referrerClickTime, and install_begin_timestamp_seconds becomes appInstallTime, joined by
        // commas.
        assertEquals("referrerUrl:utm_source=google-play&utm_medium=organic,referrerClickTime:1700000000,"
                + "appInstallTime:1700000100", AppUtils.getReferrer());
    }

    @Test
    public void advertisingIdFromPlayServicesReachesSystemInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Play Store and Play services, signed with the certificate that the Play services library trusts
        Object[] trusted = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzm"), "zza");
        byte[] certificate = ReflectionHelpers.callInstanceMethod(trusted[0], "zzf");
        // Both packages are installed with the same signature, built from those bytes.
        for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            installed.versionCode = 12451000;
            installed.signatures = new Signature[]{new Signature(certificate)};
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        String gaid = "38400000-8cf0-11bd-b23e-10b96e40000d";
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        // 1 asks for the id, 2 whether ad tracking is limited
                        reply.writeNoException();
                        // The reply starts with the no-exception header because an AIDL proxy
                        // reads it before any value. For code 2, writing 0 answers false.
                        if (code == 1) {
                            reply.writeString(gaid);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                });
        GameHost.launch();
        // The id is fetched in the background after launch; gaIdStatus equal to it shows the id
        // arrived before getSystemInfo is asked.
        waitFor(() -> gaid.equals(AppUtils.gaIdStatus));
        // The bridge is called by class and method name, as Lua would call it, and the gaid field
        // is read from the JSON it returns.
        assertEquals(gaid, JSON.parseObject((String) LuaJ.callStaticMethod("Go", "getSystemInfo", new Object[0])).getString("gaid"));
    }

    @Test
    public void reportedExceptionIsRecordedByCrashlytics() throws Exception {
        GameHost.launch();
        AppUtils.reportException(new IllegalStateException("reported-by-test"));
        // Crashlytics keeps its files under the context the first test's FirebaseApp was made with.
        File dir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        // The whole directory tree is scanned until some file holds the exception's message.
        waitFor(() -> contains(dir, "reported-by-test"));
    }

    private static boolean logged(String tag, String text) {
        // The tag matches by prefix and the message by substring, so "FA" also matches any longer
        // tag that starts with FA.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith(tag) && l.msg.contains(text));
    }

    private static boolean contains(File file, String text) {
        // listFiles returns null for a plain file or a missing path; that is how the recursion
        // tells files from directories. A missing path then fails in readAllBytes and counts as
        // false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (contains(child, text)) {
                    return true;
                }
            }
            return false;
        }
        try {
            // ISO-8859-1 maps each byte to one char, so binary report files decode without errors
            // and ASCII text inside them can still be found.
            return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s. Each round sleeps 20 ms and then runs the main looper's pending
        // tasks, so callbacks posted there can change what done reports. Past the deadline the
        // assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
