/*
 * Checks the KYC requests that AppUtils sends on Lua's behalf against a local MockWebServer, which
 * the After method shuts down. Each call takes JSON arguments and two callback ids. The answer
 * comes back to Lua as a line "callback <id> <body or fail>". Await.lua waits for that line by its
 * prefix, and the assertion compares the whole line it returns. The first test queues two 202
 * answers, used in turn by postData and then fetchData.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import start.Await;
import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void kycPostSendsKeysAndDocumentsAsBase64AndGetCountsOnly200AsSuccess() throws Exception {
        GameHost.launch();
        File doc = File.createTempFile("pan", ".jpg");
        Files.write(doc.toPath(), new byte[]{1, 2, 3});
        JSONObject args = new JSONObject();
        args.put("url", server.url("/tasks").toString());
        args.put("account_id", "acc-1");
        args.put("api_key", "key-1");
        args.put("group_id", "g-1");
        args.put("document1", doc.getPath());
        args.put("id_number", "ABCDE1234F");
        server.enqueue(new MockResponse().setResponseCode(202).setBody("queued"));
        server.enqueue(new MockResponse().setResponseCode(202).setBody("pending"));

        // The 202 answer of this POST reaches the first id, 511.
        AppUtils.postData(args.toJSONString(), 511, 512);
        RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
        // The account_id and api_key arguments travel as the account-id and api-key headers, not
        // in the body.
        assertEquals("acc-1 key-1", post.getHeader("account-id") + " " + post.getHeader("api-key"));
        JSONObject body = JSON.parseObject(post.getBody().readUtf8());
        assertEquals("g-1", body.getString("group_id"));
        // The three bytes written to the file arrive Base64-encoded with a trailing line break,
        // inside data next to id_number. There is no document2 because no such argument was given.
        assertEquals("AQID\n", body.getJSONObject("data").getString("document1"));
        assertEquals("ABCDE1234F", body.getJSONObject("data").getString("id_number"));
        assertFalse(body.getJSONObject("data").containsKey("document2"));
        assertEquals("callback 511 queued", Await.lua("callback 511 "));
        // Neither the id number nor the encoded document may appear in any log line.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && (l.msg.contains("ABCDE1234F") || l.msg.contains("AQID"))));

        AppUtils.fetchData(args.toJSONString(), 513, 514);
        RecordedRequest get = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET acc-1", get.getMethod() + " " + get.getHeader("account-id"));
        // The same 202 on the GET goes to the second id, 514, because only 200 counts as success
        // there.
        assertEquals("callback 514 pending", Await.lua("callback 514 "));
    }

    @Test
    public void kycPostWithADocumentThatCannotBeReadAnswersOnFail() throws Exception {
        GameHost.launch();
        JSONObject args = new JSONObject();
        args.put("url", server.url("/tasks").toString());
        args.put("account_id", "acc-1");
        args.put("api_key", "key-1");
        args.put("group_id", "g-1");
        args.put("document1", new File(System.getProperty("java.io.tmpdir"), "no-such-pan.jpg").getPath());

        AppUtils.postData(args.toJSONString(), 521, 522);
        assertEquals("callback 522 fail", Await.lua("callback 522 "));
        // A document path with no file behind it ends the call before sending: the second id gets
        // fail, and the server sees no request within 100 milliseconds.
        assertNull(server.takeRequest(100, TimeUnit.MILLISECONDS));
    }
}
