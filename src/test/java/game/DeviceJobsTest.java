/*
 * Runs each device job the way Lua starts it and checks the lines Lua receives in LuaJ.received.
 * The jobs covered are location, GPS and notification permissions, the SMS code, network status
 * and the chat screen's start-up. Each test launches the game through GameHost or builds the Rummy
 * activity itself, then starts a job. It then plays the user or the system through Robolectric
 * shadows: it denies the pending permission request, grants permissions, switches providers on,
 * feeds a location, sends a broadcast or fires a network callback. freshProcess resets the shared
 * statics before and after every test, so one test's game, login state or received lines do not
 * carry into the next. idle runs the main looper so answers posted there reach Lua before the
 * assertions.
 */
package game;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;

import cclua.LuaJ;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;
import java.util.Collections;

import login.LoginState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import start.GameHost;

/** The permission, location, notification, SMS code and network status jobs that Lua starts through Go. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The Robolectric application, fetched again in freshProcess for every test; permissions,
     * location providers and system services are all reached through it.
     */
    private Application app;

    @Before
    @After
    public void freshProcess() {
        // Statics outlive a test in the shared sandbox (a second Rummy restarts the process): start
        // and leave as a fresh process would.
        Rummy.instance = null;
        // Puts the login singleton back to -1, so a state left by one test's game does not decide
        // what the next test sees.
        LoginState.getInstance().setState(-1);
        // Cleared so that contains() checks and exact-list checks see only this test's Lua lines.
        LuaJ.received.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /** The user denies every permission of the activity's pending request. */
    private static void deny(Activity activity) {
        // Reads the last request the activity made, so deny must follow a job that actually asked
        // for permissions; with no request this is null and the next line fails.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Delivers the answer straight to the activity, as the system would after the dialog, with
        // one DENIED result per requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The game may post its Lua answer to the main looper, so the looper runs before the
        // caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Location granted, and both providers the game listens to switched on. */
    private void locationOn() {
        // Fine and coarse are granted together, so the location jobs see location permission as
        // held.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void locationFixGoesToTheCallback() throws Exception {
        Rummy rummy = GameHost.launch();
        Rummy.requestLocation(7);
        // While the rationale flag is unset, this denial counts as permanent, so request 7 is
        // answered "never".
        deny(rummy);
        // Once the rationale flag is set for both permissions, the same denial is an ordinary
        // refusal, and request 8 is answered "denied".
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
        Rummy.requestLocation(8);
        deny(rummy);
        assertTrue(LuaJ.received.contains("callback 7 never"));
        assertTrue(LuaJ.received.contains("callback 8 denied"));

        locationOn();
        Rummy.requestLocation(9);
        // Permission and providers are on but there is no fix, so six seconds of game time end
        // request 9 as "failed".
        GameHost.feed(Collections.singletonList("wait 6000"));
        assertTrue(LuaJ.received.contains("callback 9 failed"));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        // A GPS fix at 12.5, 77.25; request 10 answers it as "lat,long" text once the looper runs.
        shadowOf(locationManager()).simulateLocation(location);
        Rummy.requestLocation(10);
        idle();
        assertTrue(LuaJ.received.contains("callback 10 12.5,77.25"));
    }

    @Test
    public void locationUpdatesEndWithTheGame() {
        ActivityController<Rummy> game = Robolectric.buildActivity(Rummy.class).setup();
        locationOn();
        Rummy.requestLocation(11);
        idle();
        // The request has left a listener on the GPS provider.
        assertFalse(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The chat screen stays open, so the process lives on after the game's activity.
        Robolectric.buildActivity(liveChat.class, new Intent(app, liveChat.class).putExtra("uid", "u1")).setup();
        // Only the game's activity is destroyed; its listeners must come off both providers even
        // though the process lives on with the chat activity.
        game.pause().stop().destroy();
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void gpsPermissionSendsEvents() {
        Rummy rummy = GameHost.launch();
        AppUtils.requestGpsPermissions();
        deny(rummy);
        AppUtils.requestLocationAndNotify(5);
        deny(rummy);
        AppUtils.requestLocationAndNotify(0);
        deny(rummy);
        // Across the three denials, Lua must get the DENIED event in both its true and false
        // forms, and callback 5 must be answered "never".
        assertTrue(LuaJ.received.contains("event GPS_PERMISSION_DENIED true"));
        assertTrue(LuaJ.received.contains("callback 5 never"));
        assertTrue(LuaJ.received.contains("event GPS_PERMISSION_DENIED false"));

        locationOn();
        // Cleared so the granted run can be checked as an exact ordered list: the GRANTED event
        // and then callback 5, each with an empty payload.
        LuaJ.received.clear();
        AppUtils.requestGpsPermissions();
        AppUtils.requestLocationAndNotify(5);
        idle();
        assertEquals(Arrays.asList("event GPS_PERMISSION_GRANTED ", "callback 5 "), LuaJ.received);
    }

    @Test
    public void notificationPermissionAnswersLua() {
        Rummy rummy = GameHost.launch();
        Rummy.checkNotificationPermission(1, 3);
        // Idling before deny lets the permission request that the check posts exist by the time
        // deny reads it.
        idle();
        deny(rummy);
        Rummy.checkNotificationPermission(2, 4);
        idle();
        deny(rummy);
        // Both denials answer 2 to their callback ids, and the stored permission state becomes -1.
        assertTrue(LuaJ.received.contains("callback 3 2"));
        assertTrue(LuaJ.received.contains("callback 4 2"));
        assertEquals(-1, Rummy.getNotificationPermissionState());

        // With the permission granted, the check answers 0 on callback 5 and the stored state
        // becomes 0.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Rummy.checkNotificationPermission(1, 5);
        idle();
        assertTrue(LuaJ.received.contains("callback 5 0"));
        assertEquals(0, Rummy.getNotificationPermissionState());
    }

    @Test
    public void smsCodeReachesLuaUntilTheGameStops() {
        ActivityController<Rummy> game = Robolectric.buildActivity(Rummy.class).setup();
        Rummy.startSmsRetriever();
        // A success status and a message holding a six-digit code; Lua gets only the code, 482913.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your OTP is 482913 FA+9qCX9VSu");
        // Sent with the retriever's permission, as Play services send it.
        app.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        idle();
        assertTrue(LuaJ.received.contains("event SMS_CODE 482913"));

        LuaJ.received.clear();
        // After pause and stop, the same broadcast must no longer reach Lua.
        game.pause().stop();
        app.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        idle();
        assertFalse(LuaJ.received.contains("event SMS_CODE 482913"));
    }

    @Test
    public void networkStatusGoesToLua() {
        GameHost.launch();
        LuaJ.received.clear();
        // Registers the game's network callback with the ConnectivityManager.
        AppUtils.startNetworkListening();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi capabilities on the active network produce status 1 once the looper runs.
        shadowOf(cm).setNetworkCapabilities(network, wifi);
        idle();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clearing the active network and calling onLost on the registered callback produces
        // status 0; the exact list shows each change reported once, in order.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(network);
        assertEquals(Arrays.asList("event NETWORK_STATUS 1", "event NETWORK_STATUS 0"), LuaJ.received);
    }

    @Test
    public void baseActivityInitRunsOnceTheGameHasStarted() {
        Intent chat = new Intent(app, liveChat.class).putExtra("uid", "u1");
        liveChat early = Robolectric.buildActivity(liveChat.class, chat).setup().get();
        // Opened before the game has started, the chat screen sends the user to Rummy with home
        // action 1 and builds no content of its own.
        Intent home = shadowOf(early).getNextStartedActivity();
        assertEquals(Rummy.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("key_home_action", 0));
        assertEquals(0, ((ViewGroup) early.findViewById(android.R.id.content)).getChildCount());

        GameHost.launch();
        liveChat later = Robolectric.buildActivity(liveChat.class, chat).setup().get();
        // Once the game is running, the same intent builds the chat's views.
        assertTrue(0 < ((ViewGroup) later.findViewById(android.R.id.content)).getChildCount());
    }
}
