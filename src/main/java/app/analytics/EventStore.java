/*
 * Keeps analytics events in a local SQLite table, event_store_log, and deletes them once the
 * server confirms receipt. storeEvent inserts each event and uploads it at once, while
 * uploadPending resends up to 100 stored rows as one batch to a second URL. Both paths share
 * uploadCallback, which deletes one row by id or, for a batch, every id listed in the response's
 * data array. Failed uploads leave their rows in place for a later uploadPending. The static
 * methods lock on EventStore.class and do nothing until getInstance has created the singleton, or
 * after close has dropped the store.
 */
package app.analytics;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSON;

import game.AppUtils;
import game.OfflineDatabase;
import game.base.MyApplication;

public class EventStore {
    /**
     * Created only by getInstance; storeEvent, uploadPending and close read it but never create
     * it.
     */
    private static EventStore instance;
    private OfflineDatabase store = null;
    /**
     * Incremented before each stored event, so the first event gets sqId 1. It starts from 0 again
     * whenever a new instance is built.
     */
    private int sequenceId = 0;

    public interface UploadCallback {
        void onSuccess(String responseString, long rowId);
        void onError();
    }

    private final UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void onSuccess(String responseString, long rowId) {
            synchronized (EventStore.class) {
                if (instance != null && instance.store != null) {
                    try {
                        // rowId -1 comes from a batch sent by uploadPending. The response's "data"
                        // array lists ids, so ["12","13"] becomes two deletions with where "id =
                        // ?" and whereArgs 12 and 13. If the response has no data key, nothing is
                        // deleted.
                        if (rowId == -1) {
                            JSONObject reportResponse = JSON.parseObject(responseString);
                            if (reportResponse.containsKey("data")) {
                                JSONArray rowIdArray = reportResponse.getJSONArray("data");
                                JSONArray rowIds = new JSONArray();
                                for (int i = 0; i < rowIdArray.size(); i++) {
                                    String rowIdText = rowIdArray.getString(i);
                                    JSONObject item = new JSONObject();
                                    item.put("where", "id = ?");
                                    item.put("whereArgs", rowIdText);
                                    rowIds.add(item);
                                }
                                //删除
                                JSONObject data = new JSONObject();
                                data.put("tableName", "event_store_log");
                                data.put("data", rowIds);
                                EventStore.this.store.deleteRows(data.toString());
                            }
                        } else {
                            // A single stored event is deleted by its own id once its immediate
                            // upload succeeds.
                            JSONArray rowIds = new JSONArray();
                            JSONObject item = new JSONObject();
                            item.put("where", "id = ?");
                            item.put("whereArgs", rowId);
                            rowIds.add(item);
                            //删除
                            JSONObject data = new JSONObject();
                            data.put("tableName", "event_store_log");
                            data.put("data", rowIds);
                            EventStore.this.store.deleteRows(data.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Does nothing, so the row stays in event_store_log and a later uploadPending picks it up
        // again.
        @Override
        public void onError() {

        }
    };

    public EventStore() {
        initTables();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance, and so run initTables
     * once.
     */
    public synchronized static EventStore getInstance() {
        if (instance == null) {
            instance = new EventStore();
        }
        return instance;
    }

    /**
     * Tables are created with "if not exists", so running this on every launch keeps existing
     * rows. SQLite fills event_store_log's id and create_time, which are later read back as rowid
     * and url.
     */
    private void initTables() {
        try {
            JSONObject initData = new JSONObject();
            initData.put("version", AppUtils.getSqliteVersion());
            JSONArray tableSql = new JSONArray();
            //create event_store_log table sql
            tableSql.add("create table if not exists event_store_log (id integer primary key AUTOINCREMENT, content text, create_time TIMESTAMP default (datetime('now', 'localtime')))");
            //create update_records table sql
            tableSql.add("create table if not exists update_records(version text,patchVersion text,targetVersion text,targetVersionName text,targetPatchVersion text,apkMode text,url text,desc text,award text,domain text,textview text,fileName text,canSkip text,alerted text,status text,primary key(version, patchVersion))");
            initData.put("create_sql", tableSql);
            store = OfflineDatabase.getInstance();
            store.init(initData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * userId, accountNumber, loginStatue and flow are fixed values. When both application and
     * subApplication are non-empty, application becomes a key: ("game", "rummy") adds
     * "game":"rummy".
     */
    public static void trackEvent(String eventType, String eventName, int eventId, String remark, String application, String subApplication) {
        try {
            JSONObject data = new JSONObject();
            data.put("userId", "");
            data.put("accountNumber", "");
            data.put("loginStatue", false);
            data.put("flow", "launch");
            data.put("eventType", eventType);
            data.put("eventName", eventName);
            data.put("eventId", eventId);
            data.put("remark", remark);
            if(!TextUtils.isEmpty(application) && !TextUtils.isEmpty(subApplication)) {
                data.put(application, subApplication);
            }
            storeEvent(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void storeEvent(String message) {
        synchronized (EventStore.class) {
            if (instance != null && instance.store != null) {
                try {
                    // The sequence number is taken under the class lock before the request is
                    // built, so concurrent callers get distinct sqIds.
                    instance.incrementSequence();
                    final BuriedInfoRequest request = new BuriedInfoRequest(message, instance.sequenceId, MyApplication.logApiUrl);
                    JSONObject json = new JSONObject();
                    // The row stores the whole payload, including the buriedInfos wrapper, and
                    // uploadPending unwraps it again.
                    json.put("content", request.getPayload());
                    JSONObject data = new JSONObject();
                    data.put("tableName", "event_store_log");
                    data.put("data", json);
                    long rowId = instance.store.insertRow(data.toString());
                    // rowId must be set before upload so that the success callback deletes this
                    // row.
                    request.setRowId(rowId);
                    //send message to server
                    request.upload(instance.uploadCallback);
                } catch (Exception ex) {
                    // Any failure, including a database or JSON error, is passed to
                    // AppUtils.reportException instead of reaching the caller.
                    AppUtils.reportException(ex);
                }
            }
        }
    }

    public static void uploadPending() {
        synchronized (EventStore.class) {
            if (instance != null && instance.store != null) {
                try {
                    JSONObject query = new JSONObject();
                    query.put("tableName", "event_store_log");
                    final JSONObject params = new JSONObject();
                    // At most 100 rows are read per call, so a larger backlog needs further calls.
                    params.put("limit", 100);
                    query.put("params", params);
                    String storedRows = instance.store.queryRows(query.toString()).toString();
                    if (storedRows != null) {
                        JSONArray dbData = JSON.parseArray(storedRows);
                        final JSONArray buriedInfos = new JSONArray();
                        for (int i = 0; i < dbData.size(); i++) {
                            JSONObject item = dbData.getJSONObject(i);
                            // Each row's content is unwrapped twice: first the stored payload,
                            // then the JSON text of its first buriedInfos entry.
                            JSONObject itemContent = JSON.parseObject(JSON.parseObject(item.getString("content")).getJSONArray("buriedInfos").getString(0));
                            // url is replaced by the row's create_time, and rowid is added so that
                            // the server can name which ids to delete.
                            itemContent.put("url", item.get("create_time")); //create_time
                            itemContent.put("rowid", item.get("id")); //id
                            buriedInfos.add(itemContent.toString());
                        }
                        //upload logs to net
                        if (buriedInfos.size() > 0) {
                            JSONObject payload = new JSONObject();
                            payload.put("buriedInfos", buriedInfos);
                            // The batch request keeps rowId at -1, which sends the response to the
                            // id-list branch of uploadCallback.
                            new BuriedInfoRequest(payload, MyApplication.logCacheApiUrl).upload(instance.uploadCallback);
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.reportException(ex);
                }
            }
        }
    }

    private synchronized void incrementSequence() {
        // Synchronized on the instance; storeEvent also holds the class lock when it calls this.
        sequenceId += 1;
    }

    public static void close() {
        synchronized (EventStore.class) {
            if (instance != null && instance.store != null) {
                // The store is cleared after closing, which turns later storeEvent and
                // uploadPending calls into no-ops while the singleton itself remains.
                instance.store.close();
                instance.store = null;
            }
        }
    }
}
