/*
 * Checks the payment and UPI jobs Lua starts and what each sends back. Razorpay checkout answers
 * one of two callback ids, while Paytm shows a message and starts the game activity again. The UPI
 * list describes the installed UPI apps with icon files, and a UPI payment opens the chosen app
 * and passes its result to Lua. A payment URL opens a Custom Tab or a chooser. Razorpay.answerPaid
 * and TransactionManager.answerPaid set a paid answer before a payment starts; the tests that
 * don't call them expect the unpaid path. Installed apps and the Custom Tabs service are faked
 * through the ShadowPackageManager.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import cclua.LuaJ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.paytm.pgsdk.TransactionManager;
import com.razorpay.Razorpay;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * Razorpay order data as Lua passes it to startPayment.
     */
    private static final String ORDER = "{\"key\":\"rzp_test\",\"amount\":100,\"order_id\":\"order_1\",\"email\":\"a@b.in\",\"contact\":\"9000000000\"}";
    private static final String PAYTM = "{\"mId\":\"MID1\",\"orderId\":\"o1\",\"token\":\"t1\",\"amount\":\"10.00\"}";

    // Go.razorPay(data, successCallback, failureCallback) -> AppUtils.startPayment
    @Test
    public void razorPayUnpaidAnswersTheFailureIdAfterTwoSeconds() throws Exception {
        GameHost.launch();
        AppUtils.startPayment(ORDER, 11, 12);
        // 2300 ms gives the failure answer, due after two seconds, time to arrive; the success id
        // must not be called.
        GameHost.feed(Collections.singletonList("wait 2300"));
        assertTrue(LuaJ.received.contains("callback 12 "));
        assertFalse(LuaJ.received.contains("callback 11 "));
    }

    @Test
    public void razorPayPaidAnswersTheSuccessIdAtOnce() throws Exception {
        GameHost.launch();
        // Set before startPayment, so this checkout answers paid with pay_1.
        Razorpay.answerPaid("pay_1");
        AppUtils.startPayment(ORDER, 11, 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LuaJ.received.contains("callback 11 "));
        assertFalse(LuaJ.received.contains("callback 12 "));
    }

    @Test
    public void backOnTheGameAnswersAPendingPaymentOnce() throws Exception {
        Rummy rummy = GameHost.launch();
        AppUtils.startPayment(ORDER, 11, 12);
        shadowOf(Looper.getMainLooper()).idle();
        // Back is pressed while the payment is open; over the next 2.3 seconds each of the two ids
        // must appear exactly once.
        rummy.onBackPressed();
        GameHost.feed(Collections.singletonList("wait 2300"));
        assertEquals(1, Collections.frequency(LuaJ.received, "callback 11 "));
        assertEquals(1, Collections.frequency(LuaJ.received, "callback 12 "));
    }

    // Go.paytmDeposit(json) -> PaytmPayment.startPayment
    @Test
    public void paytmUnpaidShowsTheCancelAndRelaunchesTheGame() {
        Rummy rummy = GameHost.launch();
        PaytmPayment.startPayment(PAYTM);
        // 300 ms lets the posted Paytm answer run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Unpaid shows the cancel toast; the game activity is started again in either case.
        assertEquals("Transaction cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(Rummy.class.getName(), shadowOf(rummy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paytmPaidRelaunchesTheGameWithoutAMessage() {
        Rummy rummy = GameHost.launch();
        TransactionManager.answerPaid(new Bundle());
        PaytmPayment.startPayment(PAYTM);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A paid answer shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(Rummy.class.getName(), shadowOf(rummy).getNextStartedActivity().getComponent().getClassName());
    }

    // Go.checkUpiInstallApp -> AppUtils.getUpiAppsJson
    @Test
    public void upiListNamesEachInstalledUpiAppWithItsIconFile() {
        installUpiApp("com.pay.one", "PayOne");
        installUpiApp("com.pay.two", "PayTwo");
        GameHost.launch();
        JSONArray apps = JSON.parseArray(AppUtils.getUpiAppsJson());
        // Both installed apps are listed in no fixed order, so each entry is matched by its name.
        assertEquals(2, apps.size());
        for (int i = 0; i < 2; i++) {
            String name = apps.getJSONObject(i).getString("appName");
            assertEquals(name.equals("PayOne") ? "com.pay.one" : "com.pay.two", apps.getJSONObject(i).getString("packageName"));
            assertTrue(apps.getJSONObject(i).getString("icon").endsWith(name + ".png"));
            // The icon is written to a file named after the app's label, and the file must not be
            // empty.
            assertTrue(new File(apps.getJSONObject(i).getString("icon")).length() > 0);
        }
    }

    // Go.openListAPP(packageName, uri, callbackId) -> AppUtils.launchForResult
    @Test
    public void upiPayOpensTheChosenAppAndItsResultReachesLua() {
        installUpiApp("com.pay.one", "PayOne");
        Rummy rummy = GameHost.launch();
        AppUtils.launchForResult("com.pay.one", "upi://pay?pa=shop@upi&am=10", 7);
        Intent sent = shadowOf(rummy).getNextStartedActivityForResult().intent;
        // The intent targets the chosen app's .Pay activity and carries the UPI URI as its data.
        assertEquals("com.pay.one/.Pay", sent.getComponent().flattenToShortString());
        assertEquals("upi://pay?pa=shop@upi&am=10", sent.getDataString());
        // The app's RESULT_OK is delivered back to the game activity and must surface in Lua as
        // the ACTIVITY_RESULT event.
        shadowOf(rummy).receiveResult(sent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LuaJ.received.contains("event ACTIVITY_RESULT 6208"));
    }

    @Test
    public void upiPayWithAnAppNotInstalledAnswersNull() {
        GameHost.launch();
        // No activity exists for the package, so callback 7 answers null.
        AppUtils.launchForResult("com.pay.none", "upi://pay?pa=shop@upi", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LuaJ.received.contains("callback 7 null"));
    }

    // Go.openUrlByBrowser(url, themeColor) -> CustomTabsLauncher.openPaymentUrl
    @Test
    public void paymentPageOpensACustomTabOnlyInABrowserWithTheService() {
        Rummy rummy = GameHost.launch();
        CustomTabsLauncher.openPaymentUrl("https://127.0.0.1/pay", 0);
        // No Custom Tabs service is installed yet, so the URL goes to a chooser that names no
        // package.
        assertChooserFor(shadowOf(rummy).getNextStartedActivity(), "https://127.0.0.1/pay");

        // A chrome package with a service for the Custom Tabs action becomes a browser that can
        // open tabs.
        packages().addServiceIfNotPresent(new ComponentName("com.android.chrome", "Tabs"));
        packages().addIntentFilterForService(new ComponentName("com.android.chrome", "Tabs"), new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        CustomTabsLauncher.openPaymentUrl("https://127.0.0.1/pay", 0);
        Intent tab = shadowOf(rummy).getNextStartedActivity();
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("https://127.0.0.1/pay", tab.getDataString());
        // The session extra marks the intent as a Custom Tab launch.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        // A upi: link still goes to the chooser even though a Custom Tabs browser is present.
        CustomTabsLauncher.openPaymentUrl("upi://pay?pa=shop@upi", 0);
        assertChooserFor(shadowOf(rummy).getNextStartedActivity(), "upi://pay?pa=shop@upi");
    }

    /**
     * Expects a chooser whose wrapped intent carries the URL and names no package, leaving the
     * pick to the user.
     */
    private static void assertChooserFor(Intent chooser, String url) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, target.getDataString());
        assertNull(target.getPackage());
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /**
     * Installs a labelled package with a .Pay activity that takes VIEW intents in the DEFAULT
     * category with the upi scheme, so UPI queries resolve to it.
     */
    private static void installUpiApp(String packageName, String label) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.nonLocalizedLabel = label;
        packages().installPackage(app);
        packages().addActivityIfNotPresent(new ComponentName(packageName, packageName + ".Pay"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        packages().addIntentFilterForActivity(new ComponentName(packageName, packageName + ".Pay"), filter);
    }
}
