/*
 * Tests the HTTP bridge that Lua calls. requestPost signs and gzips a request, sends it to a
 * MockWebServer, and hands the reply body or error body back to Lua through a numbered callback;
 * requestGet does the same for a plain GET. luaRequest builds the JSON Lua would pass, md5
 * recomputes the expected signature, and Await.lua waits for the callback line on the Lua side.
 * Each test launches the game first, and the server is shut down after each test.
 */
package http;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import game.AppUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Await;
import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and luaRequest
     * points requests at that server's url.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** A request as Lua's Go.postReq sends it. */
    private String luaRequest(Object params) {
        JSONObject req = new JSONObject();
        req.put("url", server.url("/game").toString());
        req.put("timeout", 3000);
        req.put("readtimeout", 3000);
        req.put("time", 100);
        req.put("version", "1.0");
        req.put("sesskey", "s-1");
        req.put("uid", 7);
        req.put("mtkey", "k");
        req.put("params", params);
        return req.toJSONString();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, …) reads the digest as a positive number, and %032x pads it with leading
        // zeros, so a digest that begins with zero bytes still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void postReqSendsSignedGzippedBodyAndTheReplyReachesLua() throws Exception {
        GameHost.launch();
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        // 501 is the success callback id and 502 the error id. The reply is expected to come back
        // as callback 501.
        ApiClient.requestPost(luaRequest(JSON.parseObject("{\"b\":\"x y\",\"a\":2}")), 501, 502);

        RecordedRequest rec = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("gzip", rec.getHeader("Content-Encoding"));
        JSONObject body = JSON.parseObject(new String(new GZIPInputStream(rec.getBody().inputStream()).readAllBytes(), StandardCharsets.UTF_8));
        // keys sorted; each value "YH" + mtkey + its letters and digits; appid 1 from the manifest
        assertEquals(md5("appid=YHk1mtkey=YHkkparam=a=YHk2b=YHkxysesskey=YHks1time=YHk100uid=YHk7version=YHk10"), body.getString("sig"));
        assertEquals(AppUtils.getDeviceIdValue(), body.getString("deviceid"));
        assertEquals(Build.PRODUCT, body.getString("os"));
        assertEquals("Rummy", body.getString("appName"));
        // The whole line is compared, so the reply body must reach Lua unchanged after the
        // callback id.
        assertEquals("callback 501 {\"ok\":1}", Await.lua("callback 501 "));
    }

    @Test
    public void signatureFlattensArraysByIndexAndSignsBooleansAndNullsAsEmpty() throws Exception {
        GameHost.launch();
        Buffer sent = new Buffer();
        // buildSignedBody is called directly, without a server, and its body is written into an
        // okio Buffer so the sig can be read back.
        ApiClient.buildSignedBody(JSON.parseObject(luaRequest(JSON.parseArray("[\"a-b\",true,null]")))).writeTo(sent);
        // Array elements are keyed by index: "a-b" gives 0=YHkab, while true and null give 1= and
        // 2= with nothing after them.
        assertEquals(md5("appid=YHk1mtkey=YHkkparam=0=YHkab1=2=sesskey=YHks1time=YHk100uid=YHk7version=YHk10"),
                JSON.parseObject(sent.readUtf8()).getString("sig"));
    }

    @Test
    public void aServerErrorGoesToTheErrorCallbackWithItsBody() throws Exception {
        GameHost.launch();
        // A 500 status with a body sends that body text to the error callback 504.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        ApiClient.requestPost(luaRequest(null), 503, 504);
        assertEquals("callback 504 busy", Await.lua("callback 504 "));
    }

    @Test
    public void getReqFetchesTheUrlAndTheBodyReachesLua() throws Exception {
        GameHost.launch();
        server.enqueue(new MockResponse().setBody("notice"));
        AppUtils.requestGet("{\"url\":\"" + server.url("/notice?x=1") + "\",\"timeout\":3000}", 505, 506);
        RecordedRequest rec = server.takeRequest(5, TimeUnit.SECONDS);
        // Method and path are compared together with the query string, so x=1 must reach the
        // server unchanged.
        assertEquals("GET /notice?x=1", rec.getMethod() + " " + rec.getPath());
        assertEquals("callback 505 notice", Await.lua("callback 505 "));
    }
}
