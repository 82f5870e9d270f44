/*
 * Robolectric tests that point EventStore's two upload URLs at a local MockWebServer. They check
 * what gets posted and what stays in the event_store_log table. Each test stores events, waits
 * with uploaded for the matching request, then waits with Await.until for the table to change. The
 * dispatcher's replies decide which rows get deleted: single uploads get singleStatus, and batches
 * get back the rowids the dispatcher confirms.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import game.AppUtils;
import game.OfflineDatabase;
import game.base.MyApplication;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.GameHost;
import start.Await;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server, and
     * singleStatus starts at 200 again.
     */
    private final MockWebServer server = new MockWebServer();
    /** Status of single uploads (/pushlog); the batch (/pushlogs) confirms every row but remark "batch-keep". */
    private int singleStatus = 200;

    @Before
    public void start() throws Exception {
        GameHost.launch();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path but /pushlogs, /pushlog included, gets singleStatus and an empty JSON
                // object.
                if (!request.getPath().equals("/pushlogs")) {
                    return new MockResponse().setResponseCode(singleStatus).setBody("{}");
                }
                JSONArray confirmed = new JSONArray();
                // Each buriedInfos element is itself a JSON string and is parsed a second time.
                // Its rowid goes back unless its remark is batch-keep.
                for (Object info : infos(request)) {
                    JSONObject event = JSON.parseObject((String) info);
                    if (!"batch-keep".equals(event.getString("remark"))) {
                        confirmed.add(event.get("rowid"));
                    }
                }
                // For example, a batch of rows 5 (batch-send) and 6 (batch-keep) is answered with
                // {"data":[5]}.
                return new MockResponse().setBody(new JSONObject().fluentPut("data", confirmed).toJSONString());
            }
        });
        // The two URLs differ only in path, which is how the dispatcher tells them apart.
        MyApplication.logApiUrl = server.url("/pushlog").toString();
        MyApplication.logCacheApiUrl = server.url("/pushlogs").toString();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private static JSONArray infos(RecordedRequest request) {
        // clone reads a copy, so the recorded body stays unread for any later read.
        return JSON.parseObject(request.getBody().clone().readUtf8()).getJSONArray("buriedInfos");
    }

    /** The first event of path's uploads whose remark is remark. */
    private JSONObject uploaded(String path, String remark) throws Exception {
        // Takes requests in arrival order and skips those whose path or remark does not match.
        // After 5 idle seconds takeRequest returns null, and infos then throws, which fails the
        // test.
        while (true) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            for (Object info : infos(request)) {
                JSONObject event = JSON.parseObject((String) info);
                if (request.getPath().equals(path) && remark.equals(event.getString("remark"))) {
                    return event;
                }
            }
        }
    }

    private static int storedRows(String remark) {
        // Counts rows whose content matches '%remark%'; for example, from-lua becomes
        // '%from-lua%'.
        return OfflineDatabase.getInstance().queryRows("{'tableName':'event_store_log','params':{'selection':'content like ?','selectionArgs':'%" + remark + "%'}}").length();
    }

    @Test
    public void pushLogStoresAndUploadsTheEventAndAConfirmedUploadDeletesIt() throws Exception {
        EventStore.storeEvent("{\"eventId\":777,\"remark\":\"from-lua\"}");
        JSONObject event = uploaded("/pushlog", "from-lua");
        assertEquals(777, event.getIntValue("eventId"));
        // deviceId and os are not in the stored JSON, so these asserts check fields added on
        // upload.
        assertEquals(AppUtils.getDeviceIdValue(), event.getString("deviceId"));
        assertEquals("android", event.getString("os"));
        // The single upload got 200, so the row is expected to go.
        Await.until(() -> storedRows("from-lua") == 0);
    }

    @Test
    public void queryLogSendsPendingRowsInOneBatchAndDeletesOnlyTheConfirmedOnes() throws Exception {
        // Single uploads now fail, so both rows stay stored until the batch.
        singleStatus = 500;
        EventStore.storeEvent("{\"eventId\":1,\"remark\":\"batch-send\"}");
        EventStore.storeEvent("{\"eventId\":2,\"remark\":\"batch-keep\"}");
        // Waiting for the second event's single upload lets both events be tried before
        // uploadPending runs.
        uploaded("/pushlog", "batch-keep");
        EventStore.uploadPending();
        // uploaded goes on from where the previous wait stopped, so it reads the batch request
        // that follows.
        JSONObject sent = uploaded("/pushlogs", "batch-send");
        assertEquals(1, sent.getIntValue("eventId"));
        // Only batch-send's rowid was confirmed, so only that row is deleted.
        Await.until(() -> storedRows("batch-send") == 0);
        assertEquals(1, storedRows("batch-keep"));
    }

    @Test
    public void trackEventSendsTheAppsOwnEventWithItsTypeAndName() throws Exception {
        // Expects the first three arguments back as eventType, eventName and eventId. The remark
        // travels as the fourth.
        EventStore.trackEvent("Lobby", "table_join", 321, "java-event", null, null);
        JSONObject event = uploaded("/pushlog", "java-event");
        assertEquals("Lobby table_join 321", event.getString("eventType") + " " + event.getString("eventName") + " " + event.getIntValue("eventId"));
    }
}
