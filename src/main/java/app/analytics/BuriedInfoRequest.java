/*
 * Wraps one analytics upload: a JSON payload, a target URL, and a row id that ties it to a stored
 * database row. One constructor takes a ready payload and keeps rowId at -1, which marks a batch.
 * The other parses a single event message and adds attribution properties, locale and device
 * fields to it. upload posts the payload through OkHttpManager and hands the response body and
 * rowId to an EventStore.UploadCallback, which uses rowId to choose which stored rows to delete.
 */
package app.analytics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSON;

import cclua.AppContext;

import game.MyFirebaseMessagingService;
import game.Rummy;
import game.AppUtils;
import game.LocaleUtils;
import game.base.MyApplication;

import in.brarolia.debug.R;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import http.OkHttpManager;

public class BuriedInfoRequest {
    /**
     * Shaped as {"buriedInfos": [...]}. EventStore reads it through getPayload so that the row it
     * stores holds the same content that is sent.
     */
    private JSONObject payload;

    /**
     * -1 marks a batch whose server response names the rows to delete; any other value is the
     * event_store_log id of the single event being sent.
     */
    private long rowId;

    private final String serverUrl;

    public BuriedInfoRequest(JSONObject payload, String serverUrl) {
        // -1 selects the id-list deletion in EventStore's callback and also keeps upload from
        // forwarding the record to MyFirebaseMessagingService.
        this.rowId = -1;
        this.payload = payload;
        this.serverUrl = serverUrl;
    }

    /**
     * Builds a one-element buriedInfos array from message plus attribution and device fields.
     * rowId stays 0 until setRowId is called. On JSONException, payload stays null and upload
     * sends nothing.
     */
    public BuriedInfoRequest(String message, int sequenceId, String serverUrl) {
        this.serverUrl = serverUrl;
        try {
            JSONObject item = JSON.parseObject(message);

            Map<String, Object> props = MyApplication.properties;

            // Each attribution key falls back to an empty string when it is missing or null.
            // organic is 1 only when af_status equals "organic" ignoring case: "Organic" gives 1,
            // while "Non-organic" or an absent value gives 2.
            if (props != null) {
                if (props.containsKey("campaign") && props.get("campaign")!=null) {
                    item.put("appSource", props.get("campaign").toString());
                } else {
                    item.put("appSource", "");
                }
                if (props.containsKey("install_time") && props.get("install_time")!=null) {
                    item.put("install_time", props.get("install_time").toString());
                } else {
                    item.put("install_time", "");
                }

                if (props.containsKey("media_source") && props.get("media_source")!=null) {
                    item.put("mediaSource", props.get("media_source").toString());
                } else {
                    item.put("mediaSource", "");
                }
                if (props.containsKey("af_status") && props.get("af_status")!=null) {
                    item.put("organic", props.get("af_status").toString().toLowerCase().equals("organic") ? 1 : 2);
                } else {
                    item.put("organic", 2);
                }

                if (props.containsKey("af_sub1") && props.get("af_sub1")!=null ) {
                    item.put("gclid", props.get("af_sub1").toString());
                }else{
                    item.put("gclid", "");
                }
            } else {
                // With no properties map at all, organic defaults to 1 and gclid is not added.
                item.put("appSource", "");
                item.put("install_time", "");
                item.put("mediaSource", "");
                item.put("organic", 1);
            }

            final Locale locale = LocaleUtils.getContextLocale(MyApplication.getAppContext());
            // The same device id fills token, MobileInfo and deviceId.
            final String deviceId = AppUtils.getDeviceIdValue();

            item.put("token", deviceId);
            item.put("language", locale.getLanguage());
            item.put("country", locale.getCountry());

            item.put("terminal", MyApplication.getAppContext().getString(R.string.OS));
            item.put("os", MyApplication.getAppContext().getString(R.string.OS));
            item.put("systemVersion", AppUtils.getOsVersion());

            item.put("MobileInfo", deviceId);

            item.put("deviceModel", AppUtils.getModel());
            item.put("deviceId", deviceId);

            item.put("sh", AppUtils.getBrand());
            item.put("sw", AppUtils.getGaid());

            // url holds AppUtils.formatTimestamp here; EventStore.uploadPending overwrites it with
            // the row's create_time when it resends the event.
            item.put("url", AppUtils.formatTimestamp());
            item.put("subChannel", AppUtils.getInstallType());

            // sqId is the value EventStore incremented just before this call, so successive events
            // in one run get 1, 2, 3 and so on.
            item.put("sqId", sequenceId);
            item.put("network", AppContext.getNetworkType(MyApplication.getAppContext()));

            item.put("version", AppUtils.patchVersionName);
            item.put("vendor", MyApplication.packageFlavor);

            item.put("gp_referrer", AppUtils.getReferrer());
            item.put("af_referrer", AppUtils.getAfStatus());

            item.put("firebaseId", Rummy.installationId);

            JSONArray itemArray = new JSONArray();
            // The item is added as its JSON text rather than as an object, which is why upload and
            // EventStore.uploadPending call getString(0) and parse it back.
            itemArray.add(item.toString());

            payload = new JSONObject();
            payload.put("buriedInfos", itemArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void upload(final EventStore.UploadCallback callback) {
        if (serverUrl != null && payload != null) {
            final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            final Call call = OkHttpManager.postCall(RequestBody.create(payload.toString(), mediaType), serverUrl);
            // A single-event request (rowId not -1) also forwards its first record, parsed back
            // into an object, to MyFirebaseMessagingService. This runs before the null-call check,
            // so it happens even when no request is sent.
            if (rowId != -1) {
                MyFirebaseMessagingService.reportBuriedInfo(JSON.parseObject(payload.getJSONArray("buriedInfos").getString(0)));
            }

            // A null call from OkHttpManager ends the upload silently, and neither callback method
            // runs.
            if (call == null) {
                return;
            }

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // On success the body text, or "" when there is no body, is passed on with
                    // this request's rowId. A non-2xx status closes the response and calls
                    // onError, as a network failure does.
                    if (response.isSuccessful()) {
                        final ResponseBody body = response.body();
                        String responseBody = body != null ? body.string() : "";
                        callback.onSuccess(responseBody, rowId);
                    } else {
                        response.close();
                        callback.onError();
                    }
                }
            });
        }
    }

    public JSONObject getPayload() {
        return payload;
    }

    /**
     * Called by EventStore.storeEvent after the insert and before upload, so the success callback
     * deletes exactly that row.
     */
    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
}
