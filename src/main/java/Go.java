/*
 * Exposes a flat set of static methods that hand device, payment, analytics, storage and
 * networking requests to helper classes, so a caller only needs a method name and plain strings,
 * ints or booleans. Nearly every method forwards its arguments unchanged in a single call. Integer
 * callback ids are passed through untouched, and the helper that receives them decides how results
 * come back. Three methods do their own work: getFirebaseToken replaces a missing token,
 * getlocalURL reads a redirect target, and torvenor runs a blocking HTTP POST and then launches
 * the Torvenor activity.
 */
import android.content.Intent;
import android.util.Base64;

import app.analytics.EventStore;

import http.ApiClient;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import app.s3transfer.S3TransferManager;

import game.Torvenor;
import game.MyFirebaseMessagingService;
import game.Rummy;
import game.AppsFlyerHelper;
import game.base.MyApplication;
import game.AppUtils;
import game.PhotoRouter;
import game.OfflineDatabase;
import game.CardSortCache;
import game.PaytmPayment;
import game.PreferenceUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxEditBoxHelper;

/**
 * Holds no fields of its own. The only state it touches is static state on other classes, such as
 * MyFirebaseMessagingService.token, MyApplication.instance and Rummy.instance.
 */
public class Go {

    public static void reqOtp() {
        Rummy.startSmsRetriever();
    }

    public static void setScreenOrientation(int orientation) {
    AppUtils.setOrientation(orientation);
    }

    public static void goToSettingGPS(int callbackId) {
        AppUtils.requestLocationAndNotify(callbackId);
    }

    public static void applyNotify(int pluginId, int callbackId) {
        Rummy.checkNotificationPermission(pluginId, callbackId);
    }

    /**
     * 打开GooglePlay下载
     */
    public static void openGooglePlay() {
        AppUtils.openAppStorePage();
    }
    
    public static boolean isNativeAlready() {
        return Rummy.isReady();
    }
    
    /**
     * Does not hide anything itself; it calls Rummy.markNativeReady. The splash is hidden through
     * hideFakeSplash below, which calls Rummy.hideSplash.
     */
    public static void hideSplash() {
        Rummy.markNativeReady();
    }

    private static  void splash()
    {                   
        Rummy.showSplashNow();
    }

    public static void hideFakeSplash() {
        Rummy.hideSplash();
    }

    public static void openListAPP(String packageName, String uri, int callbackId) {
        AppUtils.launchForResult(packageName, uri, callbackId);
    }

    public static void exitApp() {
        AppUtils.killOtherProcessesAndExit();
    }

    public static void autoCloseEdit() {
        Cocos2dxEditBoxHelper.closeKeyboard(-1);
    }

    public static void payuPay(String orderData, String key) {
        AppUtils.payuPay(orderData, key);
    }

    public static void installApk(String apkName) {
        AppUtils.installApk(apkName);
    }

    public static void downloadApk(String updateJson) {
        AppUtils.downloadApk(updateJson);
    }
    
    public static void changeLanguage(String language, String country) {
        AppUtils.changeLanguage(language, country);
    }
    
    public static void paytmDeposit(String json) {
        PaytmPayment.startPayment(json);
    }

    
    public static void payuUpi(String apps) {
        AppUtils.payuUpi(apps);        
    }

    public static void razorPay(String data, int successCallback, int failureCallback) {
        AppUtils.startPayment(data, successCallback, failureCallback);
    }
    
    public static void showPicker(int callbackId, int operation) {
        PhotoRouter.applyPhotoOption(callbackId, operation);
    }

    public static void openUrlByBrowser(String url, int themeColor) {
        game.CustomTabsLauncher.openPaymentUrl(url, themeColor);
    }

    public static void checkGpsPermission() {
        AppUtils.requestGpsPermissions();
    }
    public static int getPatchVersion() {
        return AppUtils.loadPatchVersion();
    }
    public static void vibrator(float time) {
        AppUtils.vibrateDevice(time);
    }
    public static String checkUpiInstallApp() {
        return AppUtils.getUpiAppsJson();
    }
    
    public static void onAmountRecord(String amount, String currency, String content) {
        MyFirebaseMessagingService.recordRechargeEvent(amount, currency, content);
    }

    public static void onAmountRecordFacebook(String amount, String currency, String content) {
        MyFirebaseMessagingService.recordFacebookRechargeEvent(amount, currency, content);
    }
    public static void getLocation(int callbackId) {
        Rummy.requestLocation(callbackId);
    }

    public static String getBranch() {
        return AppUtils.getBranch();
    }

    public static int getAppId() {
        return AppUtils.getAppId();
    }
    public static String getAppName() {
        return AppUtils.getAppName();
    }
    public static String getFirebaseToken() {
        // Reads the static field directly, so it returns whatever value was stored last. A null
        // token is turned into an empty string, so callers never receive null.
        String token=MyFirebaseMessagingService.token;
        if(token==null)
        {
            token="";
        }
        return token;
    }

    public static void rummyInit() {
        AppUtils.startNetworkListening();
    }

    public static void getReq(String data, int successCallback, int failureCallback) {
        AppUtils.requestGet(data, successCallback, failureCallback);
    }

    public static void postReq(String text, int successCallback, int failureCallback) {
        ApiClient.requestPost(text, successCallback, failureCallback);
    }

    public static void initS3(String url) {
        S3TransferManager.initWithUrl(url);

    }

    public static void s3Handle(String json, int requestId) {
        S3TransferManager.enqueueTransfer(json, requestId);
    }

    public static void group(String json, int callbackId) {
        CardSortCache.submitSort(json, callbackId);
    }

    public static boolean isDebug() {
        return MyApplication.debugMode;
    }

    /**
     * Passes MyApplication.instance as the context and an empty string as the default. To read
     * back a value written by setStringToSys, the caller must pass the same key and name.
     */
    public static String  getStringToSys(String key, String name) {
        return  PreferenceUtils.getSharedString(MyApplication.instance,key,"",name);
    }

    public static boolean setStringToSys(String key, String value, String name) {
        return  PreferenceUtils.putSharedString(MyApplication.instance,key,value,name);
    }
    public static String getDeepValue() {
        return AppUtils.getAppsFlyerInfoJson();
    }

    public static String getPushEvents() {
        return AppUtils.getExtraParams();
    }

    public static void pushLog(String message) {
        EventStore.storeEvent(message);
    }

	/**
	 * Despite its name, this returns nothing. It passes versionName and md5 on to
	 * AppUtils.ignoreUpdate.
	 */
	public static void getDownloadInfo(String versionName, String md5) {
        AppUtils.ignoreUpdate(versionName,md5);
    }

    public static void queryLog() {
        EventStore.uploadPending();
    }

    public static void getIDfy(String data,int successCallback,int failureCallback) {
        AppUtils.fetchData(data,successCallback,failureCallback);
    }

    public static void postIDfy(String data,int successCallback,int failureCallback) {
        AppUtils.postData(data,successCallback,failureCallback);
    }

	public static int getNotchHeight() {
        return AppUtils.getCutoutInset();
    }

	public static int getOrganic() {
        return AppUtils.getInstallType();
    }

	public static int getGoogleOrganic() {
        return AppUtils.getOrganicCampaignFlag();
    }

	public static void firebaseEvent(String eventName, String value) {
    }

	public static void afEvent(String eventName, String value) {
        AppsFlyerHelper.logEvent(eventName,value);
    }

	public static int getNavigationBarHeight() {
        return AppUtils.getNavigationBarHeight();
    }

	public static String getSystemInfo() {
        return AppUtils.getDeviceInfoJson();
    }

	public static int checkNotify() {
		return  Rummy.getNotificationPermissionState();
    }
    
	public static  void ShareWhatsApp(String message,String packageName,int requestCode) {
		  AppUtils.shareText(message,packageName,requestCode);
    }

	public static String getInvite() {
		return  AppUtils.getInviteCode();
    }

	public static void liveChat(String userId,String vip,String name,String phone,String email,String groupId) {
        // The arguments arrive as userId, vip, name, phone, email, groupId, but openLiveChat takes
        // them as userId, name, email, phone, groupId, vip. If either signature changes, the other
        // order must be updated to match.
        AppUtils.openLiveChat(userId,name,email,phone,groupId,vip);
    }

    // Returns the redirect target of the URL without following it
	public static String getlocalURL(String url) {
        HttpURLConnection connection;
        // Only opening the connection can throw here. An IOException, including
        // MalformedURLException for a bad URL, reaches the caller wrapped in a RuntimeException.
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Redirects must stay off. Otherwise the connection would follow a 3xx reply, and the
        // final response would usually have no location header to return.
        connection.setInstanceFollowRedirects(false);
        // Limits the connect phase to 5000 ms, that is 5 seconds.
        connection.setConnectTimeout(5000);
        // getHeaderField sends the request implicitly. The result is null when the reply has no
        // location header, for example a plain 200.
        String location = connection.getHeaderField("location");
        connection.disconnect();
        return location;
    }

	public static void dbHandle(String json) {
		OfflineDatabase.dispatch(json);
    }

    // Requests a KYC session from the given endpoint and opens the Torvenor screen with the returned token
	public static void torvenor(String json) {
        // The whole exchange runs on the calling thread and blocks it. The connection is declared
        // outside the try so that finally can disconnect it whichever step fails.
        HttpURLConnection con = null;
        try {
            // Expects base_url, auth, customer_identifier, reference_id, template_name,
            // transaction_id and env in the incoming JSON. A missing field gives null from
            // getString, or 0 from getIntValue, rather than an exception at this point.
            JSONObject request = JSON.parseObject(json);
            con = (HttpURLConnection) new URL(request.getString("base_url")).openConnection();
            con.setRequestMethod("POST");

            con.setRequestProperty("content-type", "application/json");
            // NO_WRAP keeps the Base64 output on one line, because a line break inside a header
            // value would corrupt the header. The auth string is turned into bytes with the
            // platform default charset.
            con.setRequestProperty("authorization", "Basic  " + Base64.encodeToString(request.getString("auth").getBytes(), Base64.NO_WRAP));
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.connect();
            // getOutputStream opens the connection for writing. The body must be fully written and
            // the stream closed before getResponseCode is read.
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            JSONObject body = new JSONObject();
            body.put("customer_identifier", request.getString("customer_identifier"));
            body.put("reference_id", request.getString("reference_id"));
            body.put("template_name", request.getString("template_name"));
            // notify_customer and generate_access_token are fixed values. The access token
            // requested here is read back from the response below.
            body.put("notify_customer", false);
            body.put("transaction_id", request.getString("transaction_id"));
            body.put("generate_access_token", true);
            out.write(body.toJSONString().getBytes());
            out.flush();
            out.close();
            // Any status other than 200, including other 2xx codes, launches no activity and sends
            // no report back to the caller.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                StringBuffer stringBuffer = new StringBuffer();
                String temp;
                // readLine strips line breaks, so a multi-line JSON reply is joined into one
                // string, which still parses.
                while ((temp = bufferedReader.readLine()) != null) {
                    stringBuffer.append(temp);
                }
                bufferedReader.close();
                JSONObject obj = JSON.parseObject(stringBuffer.toString());
                {
                    Intent intent = new Intent(Rummy.instance, Torvenor.class);
                    // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called on a
                    // context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", obj.getString("id"));
                    // Throws a NullPointerException if the response has no access_token object.
                    // Like every other failure in this method, it is caught silently below and
                    // nothing is launched.
                    intent.putExtra("token", obj.getJSONObject("access_token").getString("id"));
                    intent.putExtra("customer_identifier", request.getString("customer_identifier"));
                    intent.putExtra("template_name", request.getString("template_name"));
                    // env defaults to 0 when the request does not contain it.
                    intent.putExtra("env", request.getIntValue("env"));
                    Rummy.instance.startActivity(intent);
                }
            }
        } catch (Exception e) {
        } finally {
            // Closes the connection whether the POST succeeded, failed or threw.
            if (con != null) {
                con.disconnect();
            }
        }

    }

    public static int isBlocked(String type) {
        return MyApplication.checkRegionRestriction(type);
    }

    public static void belraBex(String req) {
        AppUtils.startBelraBex(req);
    }

}
