/*
 * Drives the game's Go bridge the way Lua does: each test calls a static Go method by name through
 * LuaJ.callStaticMethod, then idles the main looper so work the call posted has run before
 * asserting. Answers come back either as the call's return value or as lines in LuaJ.received,
 * found by their "callback <id> " or "event " prefix. Network calls go to a local HttpServer on a
 * free port, and calls that end the process run under a SecurityManager that turns System.exit
 * into an exception.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cclua.LuaJ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import game.Rummy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Lua bridge's jobs, each called as Lua calls them: through the engine stand-in's static call. */
@RunWith(RobolectricTestRunner.class)
public class GoBridgeTest {
    private Rummy rummy;

    @Before
    public void start() {
        rummy = GameHost.launch();
    }

    /**
     * Exceptions from the called method arrive wrapped in InvocationTargetException by
     * Method.invoke, which is why tests below check getCause().
     */
    private static Object go(String method, Object... args) throws Exception {
        Object result = LuaJ.callStaticMethod("Go", method, args);
        // Runs what the call posted to the main looper, so results delivered by a post are already
        // in LuaJ.received when go returns.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void groupSendsMeldsToTheCallback() throws Exception {
        go("group", "{\"tid\":\"t1\",\"handCards\":[2,3,4,21,22,23,9,25,41,43,60,49,8],\"cardsNum\":2,\"joker\":13}", 7);
        // The grouping answer can come after go returns, so this polls up to 100 times at 20 ms
        // each, about two seconds, idling the looper each round.
        for (int i = 0; i < 100 && LuaJ.received.stream().noneMatch(l -> l.startsWith("callback 7 ")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no "callback 7" line arrived in time, get() throws NoSuchElementException and the
        // test fails here.
        String line = LuaJ.received.stream().filter(l -> l.startsWith("callback 7 ")).findFirst().get();
        JSONObject result = JSON.parseObject(line.substring("callback 7 ".length()));
        // For this 13-card hand with joker 13 the answer holds 5 melds and a score of 38.
        assertEquals(5, result.getJSONArray("melds").size());
        assertEquals(38, result.getIntValue("score"));
    }

    @Test
    public void aHandWhoseSortFailedIsSortedWhenSentAgain() throws Exception {
        // The same hand as above under a new tid, left without its closing brace so the joker can
        // be appended to the second send only.
        String hand = "\"tid\":\"t2\",\"handCards\":[2,3,4,21,22,23,9,25,41,43,60,49,8],\"cardsNum\":2";
        // Sent before the joker is named, the sort fails and Lua gets no answer.
        go("group", "{" + hand + "}", 8);
        GameHost.feed(Collections.singletonList("wait 300"));
        go("group", "{" + hand + ",\"joker\":13}", 9);
        // The retry with joker 13 answers on callback 9 with the same score 38 as the first test,
        // so the failed first send left nothing that blocks it.
        assertEquals(38, JSON.parseObject(Await.lua("callback 9 ").substring("callback 9 ".length())).getIntValue("score"));
        // Callback 8 never arrives, not even late.
        assertFalse(LuaJ.received.stream().anyMatch(l -> l.startsWith("callback 8 ")));
    }

    @Test
    public void keyValueStoreKeepsWhatLuaSets() throws Exception {
        // The third argument scopes the key: the set returns true, and reading under the same
        // scope gives the value back.
        assertEquals(true, go("setStringToSys", "level", "7", "lua"));
        assertEquals("7", go("getStringToSys", "level", "lua"));
        // Reading the same key under another scope gives the empty string, not null.
        assertEquals("", go("getStringToSys", "level", "other"));
    }

    @Test
    public void deviceAndAppInformation() throws Exception {
        // getSystemInfo returns a JSON string whose model field is Build.MODEL.
        JSONObject info = JSON.parseObject((String) go("getSystemInfo"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals("main", go("getBranch"));
        assertEquals(1, go("getAppId"));
        assertEquals("Rummy", go("getAppName"));
        assertEquals(false, go("isDebug"));
        // No metadata file has been written in this test, and the patch version reads 0.
        assertEquals(0, go("getPatchVersion"));
        assertEquals(0, go("getNotchHeight"));
        assertEquals("", go("getDeepValue"));
        assertEquals("", go("getInvite"));
        assertEquals(1, go("getOrganic"));
        assertEquals(1, go("getGoogleOrganic"));
        assertEquals("", go("getPushEvents"));
        assertEquals("[]", go("checkUpiInstallApp"));
    }

    @Test
    public void unreadablePatchMetadataMeansNoPatch() throws Exception {
        // The metadata is read from Documents/assets/local.metadata under the files dir; its
        // parent folders do not exist yet, hence mkdirs.
        File metadata = new File(rummy.getFilesDir(), "Documents/assets/local.metadata");
        metadata.getParentFile().mkdirs();
        Files.write(metadata.toPath(), "not json".getBytes());
        // Content that is not JSON gives 0 instead of an exception reaching Lua.
        assertEquals(0, go("getPatchVersion"));
    }

    @Test
    public void regionCheckBranches() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Each kind answers its own code when it flags (1 language, 2 VPN, 3 or 4 SIM) and -1
        // otherwise; the default English locale and no proxy give -1.
        assertEquals(-1, go("isBlocked", "LANGUAGE"));
        assertEquals(-1, go("isBlocked", "VPN"));
        // With no SIM country set, SIM gives 4; an "hk" SIM gives 3, and an "in" SIM gives -1.
        assertEquals(4, go("isBlocked", "SIM"));
        shadowOf(tm).setSimCountryIso("hk");
        assertEquals(3, go("isBlocked", "SIM"));
        shadowOf(tm).setSimCountryIso("in");
        assertEquals(-1, go("isBlocked", "SIM"));
        // A proxy in the standard http.proxyHost and http.proxyPort properties makes the VPN check
        // answer 2; finally clears them so later tests see no proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "3128");
        try {
            assertEquals(2, go("isBlocked", "VPN"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        try {
            go("isBlocked", "COUNTRY");
            throw new AssertionError("an unknown kind must be refused");
        } catch (InvocationTargetException e) {
            // An unknown kind throws IllegalArgumentException.
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLanguageIsBlocked() throws Exception {
        assertEquals(1, go("isBlocked", "LANGUAGE"));
    }

    @Test
    public void redirectProbeReturnsLocation() throws Exception {
        // Port 0 picks a free port; the handler answers 302 with a Location header and, through
        // length -1, no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/r", ex -> {
            ex.getResponseHeaders().add("Location", "http://127.0.0.1/landing");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        try {
            assertEquals("http://127.0.0.1/landing", go("getlocalURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/r"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceActions() throws Exception {
        // 1 asks for sensor portrait and 2 for sensor landscape.
        go("setScreenOrientation", 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, rummy.getRequestedOrientation());
        go("setScreenOrientation", 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rummy.getRequestedOrientation());
        // The duration comes as a Lua number; 30f reaches the vibrator as 30 milliseconds.
        go("vibrator", 30f);
        assertEquals(30, shadowOf((android.os.Vibrator) rummy.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        go("openGooglePlay");
        Intent store = shadowOf(rummy).getNextStartedActivity();
        assertTrue(store.getDataString().contains(rummy.getPackageName()));
        // Text, an empty second argument and callback id 41; the share starts a chooser for
        // result.
        go("ShareWhatsApp", "join me", "", 41);
        Intent share = shadowOf(rummy).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Feeding RESULT_OK back to the activity makes the bridge answer callback 41 with the
        // literal "sucess" once the looper is idled.
        shadowOf(rummy).receiveResult(share, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LuaJ.received.contains("callback 41 sucess"));
        go("autoCloseEdit");
    }

    @Test
    public void splashLeavesOnceTheGameIsReady() throws Exception {
        // Puts the splash ImageView on top, as the content view's last child.
        Rummy.showSplashNow();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup content = rummy.findViewById(android.R.id.content);
        android.view.View splash = content.getChildAt(content.getChildCount() - 1);
        assertTrue(splash instanceof android.widget.ImageView);
        go("hideFakeSplash");
        // hideFakeSplash only hides the view; the game counts as ready only after hideSplash,
        // which also sends NATIVE_ALREADY with a null value.
        assertEquals(android.view.View.GONE, splash.getVisibility());
        assertEquals(false, go("isNativeAlready"));
        go("hideSplash");
        assertEquals(true, go("isNativeAlready"));
        assertTrue(LuaJ.received.contains("event NATIVE_ALREADY null"));
    }

    @Test
    public void exitAndLanguageChangeEndTheProcess() throws Exception {
        // Both calls must end the process; changeLanguage still stores "hi" under locale_language
        // and starts Rummy again before exiting.
        assertExits(() -> go("exitApp"), () -> go("changeLanguage", "hi", "IN"));
        assertEquals("hi", game.PreferenceUtils.getSharedString(rummy, "locale_language", "", null));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName().endsWith("Rummy"));
    }

    @Test
    public void aRegionalVariantOfTheSystemLanguageIsUsedAfterTheRestart() throws Exception {
        // The system locale is en_US; Lua picks English (United Kingdom), and the process restarts.
        assertExits(() -> go("changeLanguage", "en", "GB"));
        // The new process starts from the system's en_US again.
        RuntimeEnvironment.setQualifiers("en-rUS");
        Rummy restarted = GameHost.launch();
        // The choice saved before the exit wins over the system's en_US: the first locale is
        // en_GB.
        assertEquals(new Locale("en", "GB"), restarted.getResources().getConfiguration().getLocales().get(0));
    }

    private interface Call {
        void run() throws Exception;
    }

    /** Runs each call with System.exit trapped; each must end the process. */
    private static void assertExits(Call... calls) throws Exception {
        // Kept so finally can restore it, and the exit trap lasts only for this helper.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so installing this manager blocks nothing but exit.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit; the exception reaches the test wrapped by
                // Method.invoke.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            for (Call call : calls) {
                try {
                    call.run();
                    throw new AssertionError("the process must exit");
                } catch (InvocationTargetException e) {
                    assertTrue(e.getCause() instanceof SecurityException);
                }
            }
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void torvenorPostsTheSessionAndOpensTheKycScreen() throws Exception {
        // The handler runs on the server's thread and hands the header and body back through this
        // array.
        final String[] seen = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/session", ex -> {
            seen[0] = ex.getRequestHeaders().getFirst("authorization");
            seen[1] = new String(ex.getRequestBody().readAllBytes());
            // The reply's id and access_token.id become the KYC screen's extras.
            byte[] reply = "{\"id\":\"KID1\",\"access_token\":{\"id\":\"GWT1\"}}".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        try {
            // The server stops right after this call, so the session request must be done by the
            // time go returns.
            go("torvenor", "{\"base_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/session\",\"auth\":\"u:p\","
                    + "\"customer_identifier\":\"c@x\",\"reference_id\":\"r1\",\"template_name\":\"T\",\"transaction_id\":\"t1\",\"env\":1}");
        } finally {
            server.stop(0);
        }
        // The header must match exactly; the auth value "u:p" is not sent as given.
        assertEquals("Basic  dTpw", seen[0]);
        JSONObject body = JSON.parseObject(seen[1]);
        assertEquals("c@x", body.getString("customer_identifier"));
        // The body carries the request's customer_identifier and adds generate_access_token as
        // true.
        assertEquals(true, body.getBoolean("generate_access_token"));
        Intent kyc = shadowOf(rummy).getNextStartedActivity();
        // The KYC activity gets the reply's id and token and the request's env.
        assertEquals("game.Torvenor", kyc.getComponent().getClassName());
        assertEquals("KID1", kyc.getStringExtra("id"));
        assertEquals("GWT1", kyc.getStringExtra("token"));
        assertEquals(1, kyc.getIntExtra("env", -1));
    }

    @Test
    public void belraBexOpensTheWorkflowWithItsArgs() throws Exception {
        go("belraBex", "{\"appId\":\"a\"}");
        Intent kyc = shadowOf(rummy).getNextStartedActivity();
        assertEquals("game.BelraBex", kyc.getComponent().getClassName());
        // The JSON string reaches game.BelraBex unchanged in the args extra.
        assertEquals("{\"appId\":\"a\"}", kyc.getStringExtra("args"));
    }
}
