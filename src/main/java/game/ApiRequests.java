package game;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiRequests {

    /** Read a file from disk and return its bytes as a Base64 string. */
    public static String readFileAsBase64(String filePath) {
        File file = new File(filePath);
        byte[] buffer;
        try {
            FileInputStream fis = new FileInputStream(file);
            int length = fis.available();
            buffer = new byte[length];
            new DataInputStream(fis).readFully(buffer);
            fis.close();
        } catch (Exception e) {
            // Any I/O failure is rethrown unchecked, so no partial Base64 is ever returned.
            throw new RuntimeException(e);
        }
        // Base64.DEFAULT wraps the output with line breaks.
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    /**
     * Send an HTTP POST request.
     * On a 200/202 response with a body, calls the onSuccess callback with the response body;
     * on any other response, calls the onFail callback with the response body.
     * On a network failure or a document that cannot be read, calls the onFail callback with
     * "fail" if its ID is positive.
     *
     * @param args raw JSON string with url, account_id, api_key fields
     * @param onSuccess callback ID for the success case
     * @param onFail callback ID for the failure case
     */
    public static void sendPostRequest(final String args, final int onSuccess, final int onFail) {
        // Each call creates its own single-thread executor, shut down once its task ends. Parsing
        // the arguments and reading document files both happen there, not on the calling thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject requestData = JSON.parseObject(args);
                String url = requestData.getString("url");
                OkHttpClient httpClient = new OkHttpClient().newBuilder().build();
                MediaType jsonMediaType = MediaType.parse("application/json");
                // The body comes from buildInitParams, so a fresh task_id is generated for every
                // request. A document that cannot be read reports to onFail like a network failure.
                RequestBody body;
                try {
                    body = RequestBody.create(buildInitParams(requestData), jsonMediaType);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    if (onFail > 0) {
                        AppUtils.invokeLuaCallback(onFail, "fail");
                    }
                    return;
                }
                Log.v("postReq", body.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("account-id", requestData.getString("account_id"))
                        .addHeader("api-key", requestData.getString("api_key"))
                        .build();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        // A network failure reports to onFail only when its ID is positive.
                        // onResponse invokes the chosen callback without that check.
                        if (onFail > 0) {
                            AppUtils.invokeLuaCallback(onFail, "fail");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body can be read only once, so it is captured here before the status
                        // is examined. A missing body becomes "".
                        final String responseBody = response != null && response.body() != null
                                ? response.body().string() : "";
                        Log.v("response  ", responseBody);
                        final int statusCode = response.code();
                        // Only 200 and 202 count as success. Every other status sends the body
                        // text to onFail.
                        int callbackToInvoke = (statusCode == 200 || statusCode == 202) && response.body() != null
                                ? onSuccess : onFail;
                        AppUtils.invokeLuaCallback(callbackToInvoke, responseBody);
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Send an HTTP GET request.
     * On a 200 response with a body, calls the onSuccess callback with the response body;
     * on any other response, calls the onFail callback with the response body.
     * On a network failure, calls the onFail callback with "fail" if its ID is positive.
     *
     * @param args raw JSON string with url, account_id, api_key fields
     * @param onSuccess callback ID for the success case
     * @param onFail callback ID for the failure case
     */
    public static void sendGetRequest(final String args, final int onSuccess, final int onFail) {
        // Same threading as sendPostRequest: one new executor per call, shut down once its task
        // ends, with the OkHttp callbacks on OkHttp's threads.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject requestData = JSON.parseObject(args);
                String url = requestData.getString("url");
                Log.v("url : ", url);
                Log.v("account_id : ", requestData.getString("account_id"));
                OkHttpClient httpClient = new OkHttpClient().newBuilder().build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("GET", null)
                        .addHeader("api-key", requestData.getString("api_key"))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("account-id", requestData.getString("account_id"))
                        .build();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        if (onFail > 0) {
                            AppUtils.invokeLuaCallback(onFail, "fail");
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseBody = response.body().string();
                        responseBody = responseBody == null ? "" : responseBody;
                        Log.v("get response  ", responseBody);
                        // Unlike POST, only 200 counts as success here. 202 goes to onFail.
                        int callbackToInvoke = response.code() == 200 && response.body() != null
                                ? onSuccess : onFail;
                        AppUtils.invokeLuaCallback(callbackToInvoke, responseBody);
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Build the JSON parameters for the POST request.
     * Extracts optional fields (consent, documents, id_number, etc.) from the request params.
     */
    public static String buildInitParams(JSONObject params) {
        // The result has task_id (a new random UUID), group_id copied as given, and a nested
        // "data" object.
        JSONObject result = new JSONObject();
        result.put("task_id", UUID.randomUUID().toString());
        result.put("group_id", params.getString("group_id"));

        // Each optional field is added only when present and non-empty, so absent fields are left
        // out of "data" rather than sent as empty.
        JSONObject data = new JSONObject();
        String consent = params.getString("consent");
        if (consent != null && !consent.isEmpty() && !consent.equals("")) {
            data.put("consent", consent);
        }

        String doc1 = params.getString("document1");
        // document1 and document2 hold file paths. The file contents are sent Base64-encoded, not
        // the paths.
        if (doc1 != null && !doc1.isEmpty() && !doc1.equals("")) {
            data.put("document1", readFileAsBase64(doc1));
        }

        String doc2 = params.getString("document2");
        if (doc2 != null && !doc2.isEmpty() && !doc2.equals("")) {
            data.put("document2", readFileAsBase64(doc2));
        }

        String idNumber = params.getString("id_number");
        if (idNumber != null && !idNumber.isEmpty() && !idNumber.equals("")) {
            data.put("id_number", idNumber);
        }

        String aadhaarNumber = params.getString("aadhaar_number");
        if (aadhaarNumber != null && !aadhaarNumber.isEmpty() && !aadhaarNumber.equals("")) {
            data.put("aadhaar_number", aadhaarNumber);
        }

        String docType = params.getString("doc_type");
        if (docType != null && !docType.isEmpty() && !docType.equals("")) {
            data.put("doc_type", docType);
        }

        String nameOnCard = params.getString("name_on_card");
        if (nameOnCard != null && !nameOnCard.isEmpty() && !nameOnCard.equals("")) {
            data.put("name_on_card", nameOnCard);
        }

        result.put("data", data);
        Log.v("initParams  ", result.getString("task_id") + " " + data.keySet());
        return result.toJSONString();
    }
}
