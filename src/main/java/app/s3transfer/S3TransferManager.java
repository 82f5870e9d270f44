/*
 * Runs Amazon S3 downloads and uploads that the Lua side requests as JSON, and answers through Lua
 * callbacks keyed by a request id. One shared instance holds a TransferUtility built from
 * temporary credentials fetched over HTTP from the url given to initWithUrl. enqueueTransfer
 * fetches a session first when there is none and then runs handleTransfer from the HTTP callback.
 * handleTransfer reads the path and type, then either downloads to a local file (skipping files
 * that already exist) or uploads under a key built from the package name, a source folder and the
 * file name. Each started transfer gets a TransferStateListener, which forwards progress, reports
 * success or failure, deletes unfinished downloads and cancels downloads still running after ten
 * seconds.
 */
package app.s3transfer;

import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;

import game.Rummy;
import game.base.MyApplication;
import game.AppUtils;

import http.OkHttpManager;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class S3TransferManager {

    private static final String LOG_TAG = "b";

    /**
     * Null until a credentials response is parsed; replaced on each successful fetch and read at
     * call time by handleTransfer and by every listener's timer and cleanup.
     */
    private TransferUtility transferUtility;

    private static S3TransferManager sInstance;

    /**
     * Lazily creates the one shared instance, so url and transferUtility set through initWithUrl
     * are the same ones enqueueTransfer later uses.
     */
    public static S3TransferManager getInstance() {
        if (sInstance == null) {
            sInstance = new S3TransferManager();
        }
        return sInstance;
    }

    /**
     * Returns the text after the last '/', e.g. "a/b/c.png" gives "c.png"; a path with no '/' is
     * returned whole, and "a/b/" gives "b" because split drops trailing empty strings.
     */
    private static String getFileName(String filePath) {
        String[] split = filePath.split("/");
        return split[split.length - 1];
    }

    /**
     * E.g. "c.png" with target "/sdcard/x" gives "/sdcard/x/c.png"; with a null target the file
     * goes under the app's external Pictures directory.
     */
    private static String buildFilePath(String fileName, String targetPathFromUser) {
        if (targetPathFromUser != null) {
            return targetPathFromUser + File.separator + fileName;
        }
        final File dir = MyApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return dir + File.separator + fileName;
    }

    /**
     * Key is package/source/fileName, e.g. source "avatar" gives "<package>/avatar/c.png"; the
     * default empty source gives "<package>//c.png".
     */
    private static String buildS3Key(String sourceFromUser, String fileName) {
        return Rummy.instance.getPackageName() +
                File.separator +
                sourceFromUser +
                File.separator + fileName;
    }

    /**
     * A requestId above zero asks for one callback; zero or negative ids get none. Type 1
     * downloads, type 2 uploads, and any other type does nothing; a missing "path" or "type"
     * throws.
     */
    private void handleTransfer(String json, final int requestId) {
        try {
            if (transferUtility == null) {
                // Reached when the credentials fetch failed, so the caller still gets a reply.
                if (requestId > 0 ) {
                    AppUtils.invokeLuaCallback(requestId, "{\"success\":false,\"msg\":\"s3null\"}");
                }
                return;
            }

            JSONObject jObject = new JSONObject(json);

            // JSON elements
            String filePath = jObject.getString("path");
            int action = jObject.getInt("type");

            // calculated
            String fileName = getFileName(filePath);
            String targetPathFromUser = null;
            String fileNameFromUser;

            // optional fields
            if (jObject.has("targetPath"))
                targetPathFromUser = jObject.getString("targetPath");

            if (jObject.has("fullName")) {
                fileNameFromUser = jObject.getString("fullName");
            } else {
                fileNameFromUser = null;
            }

            // Send the request to the transferUtility
            // Download
            if (action == 1) {
                // use the full file name given by the caller, otherwise build it from the target path or the app directory
                if (fileNameFromUser == null)
                    fileNameFromUser = buildFilePath(fileName, targetPathFromUser);

                // For downloads "path" is the S3 key and this file is the local destination.
                File file = new File(fileNameFromUser);
                // An existing file counts as success without contacting S3; toJSONString quotes
                // and escapes the path inside the reply.
                if (file.exists()) {
                    if (requestId > 0)
                        AppUtils.invokeLuaCallback(requestId, "{\"success\":true,\"filepath\":" + JSON.toJSONString(fileNameFromUser) + "}");
                } else {
                    TransferObserver observer = transferUtility.download(filePath, file);
                    // Passing the real transfer id arms the ten-second timeout and lets failure
                    // handling delete the partial file.
                    observer.setTransferListener(new S3TransferManager.TransferStateListener(fileNameFromUser,  requestId, observer.getId()));
                }
            }
            // Upload
            else if (action == 2) {

                // For uploads "path" is the local file.
                File file = new File(filePath);
                String sourceFromUser = jObject.has("source") ? jObject.getString("source") : "";
                String s3Key = buildS3Key(sourceFromUser, fileName);

                // The listener gets the key rather than a local path, so success reports the key;
                // transferId -1 turns off the timer and file cleanup.
                TransferObserver observer = transferUtility.upload(s3Key, file);
                // send the callback as soon as the upload is complete.
                observer.setTransferListener(new S3TransferManager.TransferStateListener(s3Key,  requestId, -1));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private interface SessionCallback {
         void run();
    }

    /**
     * Set by initWithUrl and read on every credentials fetch.
     */
    private String url;

    /**
     * Cancels every running transfer first, since a successful response replaces the utility. If
     * getCall returns null nothing is enqueued and sessionCallback is never run.
     */
    private void initTransferUtility(SessionCallback sessionCallback) {
        if (transferUtility != null)
            transferUtility.cancelAllWithType(TransferType.ANY);

        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url", url);
            jsonObject.put("timeout", 10000);

            Call call = OkHttpManager.getCall(jsonObject.toString());
            if (call != null) {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Without a session the waiting transfer still answers: s3null.
                        if (sessionCallback != null)
                            sessionCallback.run();
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-success status or a parse error leaves transferUtility unchanged,
                        // but the callback below still runs.
                        if (response.isSuccessful()) {
                            try {
                                ResponseBody responseBody = response.body();
                                if (responseBody != null) {
                                    // Expects {"data":{...}} holding session_token,
                                    // secret_access_key, access_key_id, bucket, region and
                                    // expiration; any missing key throws JSONException, caught
                                    // below.
                                    JSONObject resData = new JSONObject(responseBody.string());
                                    JSONObject data = resData.getJSONObject("data");

                                    String sessionToken  = data.getString("session_token");
                                    String secretAccessKey = data.getString("secret_access_key");
                                    String accessKeyId = data.getString("access_key_id");
                                    String bucket = data.getString("bucket");
                                    Region region = Region.getRegion(data.getString("region"));
                                    long expiration = data.getLong("expiration");

                                    S3SessionCredentials credentials = new S3SessionCredentials(sessionToken, secretAccessKey, accessKeyId, bucket, expiration);

                                    // Builds {"S3TransferUtility":{"Region":..,"Bucket":..}}, the
                                    // configuration shape TransferUtility reads for its default
                                    // bucket.
                                    JSONObject root = new JSONObject();
                                    JSONObject transferUtilityConfig = new JSONObject();
                                    root.putOpt("S3TransferUtility", transferUtilityConfig);
                                    transferUtilityConfig.put("Region", region);
                                    transferUtilityConfig.put("Bucket", bucket);

                                    // Called only for its side effect of creating the network-loss
                                    // handler, which TransferUtility expects before it is built.
                                    TransferNetworkLossHandler.getInstance(Rummy.instance);
                                    AWSConfiguration awsConfiguration = new AWSConfiguration(root);
                                    AmazonS3Client amazonS3Client = new AmazonS3Client(credentials, region);

                                    // Assigned on the OkHttp callback thread.
                                    transferUtility =
                                            TransferUtility.builder()
                                                    .context(Rummy.instance)
                                                    .s3Client(amazonS3Client)
                                                    .awsConfiguration(awsConfiguration)
                                                    .build();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The body is closed on success and failure alike before the pending
                        // transfer runs.
                        response.close();
                        if (sessionCallback != null)
                            sessionCallback.run();
                    }
                });
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts a fetch with no follow-up; calling it again replaces the session and cancels running
     * transfers.
     */
    public static void initWithUrl(String url) {
        S3TransferManager manager = S3TransferManager.getInstance();
        manager.url = url;
        manager.initTransferUtility(null);
    }

    /**
     * With no utility yet, the transfer waits for the fetch and runs on the HTTP callback thread;
     * otherwise it runs at once on the caller's thread. Several calls before the first fetch ends
     * each start their own fetch.
     */
    public static void enqueueTransfer(final String json, final int requestId) {
        final S3TransferManager manager = S3TransferManager.getInstance();
        if (manager.transferUtility == null) {
            manager.initTransferUtility(new SessionCallback() {
                @Override
                public void run() {
                    manager.handleTransfer(json, requestId);
                }
            });
        } else {
            manager.handleTransfer(json, requestId);
        }

    }

    private class TransferStateListener implements TransferListener {

        /**
         * Local path for downloads, S3 key for uploads; echoed in the success reply.
         */
        private final String filePath;
        private final int requestId;
        private Timer timeoutTimer;
        private final int transferId;
        // onError is always followed by FAILED; Lua hears the failure once.
        private boolean failureSent;

        public TransferStateListener(String filePath, int requestId, int transferId) {
            this.filePath = filePath;
            this.requestId = requestId;
            this.transferId = transferId;

            // Only downloads pass a real id, so uploads never get a timer.
            if (transferId != -1) {
                // cancel the transfer if it is still running after ten seconds
                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Reads transferUtility when the timer fires, so it acts on the current
                        // utility.
                        transferUtility.cancel(transferId);
                    }
                }, 10000);
            }
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(LOG_TAG, "onStateChanged: " + id + ", " + newState);
            switch (newState) {
                case COMPLETED:
                    if (timeoutTimer != null)
                        timeoutTimer.cancel();

                    if (requestId > 0) {
                        String result = "{\"success\":true,\"filepath\":" + JSON.toJSONString(this.filePath) + "}";
                        AppUtils.invokeLuaCallback(requestId, result);
                    }
                    break;

                case FAILED:
                case CANCELED:
                // Waiting for network is treated as failure: partial file removed, timer stopped,
                // failure reported. States not listed are ignored.
                case WAITING_FOR_NETWORK:
                    // remove unfinished download
                    if (transferId != -1) {
                        try {
                            // Looks up the transfer record to find where its local file was
                            // written.
                            TransferObserver transferObserver = transferUtility.getTransferById(transferId);
                            if (transferObserver != null) {
                                final String path = transferObserver.getAbsoluteFilePath();
                                File file = new File(path);
                                if (file.exists()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    file.delete();
                                }
                            }
                        } catch (Exception e) {
                            // Cleanup errors are reported but do not stop the timer cancel or the
                            // failure reply below.
                            AppUtils.reportException(e);
                        }
                    }

                    if (timeoutTimer != null)
                        timeoutTimer.cancel();

                    // Each of these states that arrives sends its own reply unless onError already
                    // sent one.
                    if (requestId > 0 && !failureSent)
                        AppUtils.invokeLuaCallback(requestId, "{\"success\":false}");
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(LOG_TAG, String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent));
            // E.g. {"bytesCurrent":512,"id":3,"bytesTotal":2048}; sent for every transfer,
            // whatever its requestId.
            String data = "{\"bytesCurrent\":" + bytesCurrent + ",\"id\":" + id + ",\"bytesTotal\":" + bytesTotal + "}";
            AppUtils.dispatchLuaEvent("S3_PROGRESS", data);
        }

        @Override
        public void onError(int id, Exception ex) {
            Log.e(LOG_TAG, "onError: " + id, ex);
            // Sets the flag so a later FAILED or CANCELED does not repeat this reply.
            if (requestId > 0) {
                failureSent = true;
                AppUtils.invokeLuaCallback(requestId, "{\"success\":false}");
            }
        }
    }
}
