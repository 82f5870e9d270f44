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

public class Go {

    public static void reqOtp() {
        Rummy.startSmsRetriever();
    }

    public static void setScreenOrientation(int orientation) {
    AppUtils.setOrientation(orientation);
    }

    public static void goToSettingGPS(int type) {
        AppUtils.requestLocationAndNotify(type);
    }

    public static void applyNotify(int i, int j) {
        Rummy.checkNotificationPermission(i, j);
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

    public static void openListAPP(String list, String web, int org) {
        AppUtils.launchForResult(list, web, org);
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

    public static void installApk(String url) {
        AppUtils.installApk(url);
    }

    public static void downloadApk(String url) {
        AppUtils.downloadApk(url);
    }
    
    public static void changeLanguage(String story, String lan) {
        AppUtils.changeLanguage(story, lan);
    }
    
    public static void paytmDeposit(String data3) {
        PaytmPayment.startPayment(data3);
    }

    
    public static void payuUpi(String apps) {
        AppUtils.payuUpi(apps);        
    }

    public static void razorPay(String data, int id, int type) {
        AppUtils.startPayment(data, id, type);
    }
    
    public static void showPicker(int iPhone, int camera) {
        PhotoRouter.applyPhotoOption(iPhone, camera);
    }

    public static void openUrlByBrowser(String url, int useGoogle) {
        game.CustomTabsLauncher.openPaymentUrl(url, useGoogle);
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
    public static void getLocation(int location) {
        Rummy.requestLocation(location);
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

    public static void getReq(String e, int i, int k) {
        AppUtils.requestGet(e, i, k);
    }

    public static void postReq(String as, int c, int erf) {
        ApiClient.requestPost(as, c, erf);
    }

    public static void initS3(String accessKey) {
        S3TransferManager.initWithUrl(accessKey);

    }

    public static void s3Handle(String file, int bucket) {
        S3TransferManager.enqueueTransfer(file, bucket);
    }

    public static void group(String ys, int lok) {
        CardSortCache.submitSort(ys, lok);
    }

    public static boolean isDebug() {
        return MyApplication.debugMode;
    }

    public static String  getStringToSys(String key, String value) {
        return  PreferenceUtils.getSharedString(MyApplication.instance,key,"",value);
    }

    public static boolean setStringToSys(String key, String value, String email) {
        return  PreferenceUtils.putSharedString(MyApplication.instance,key,value,email);
    }
    public static String getDeepValue() {
        return AppUtils.getAppsFlyerInfoJson();
    }

    public static String getPushEvents() {
        return AppUtils.getExtraParams();
    }

    public static void pushLog(String ist) {
        EventStore.storeEvent(ist);
    }

	public static void getDownloadInfo(String info, String extra) {
        AppUtils.ignoreUpdate(info,extra);
    }

    public static void queryLog() {
        EventStore.uploadPending();
    }

    public static void getIDfy(String ss,int kid,int L) {
        AppUtils.fetchData(ss,kid,L);
    }

    public static void postIDfy(String ss,int KIDS,int l1) {
        AppUtils.postData(ss,KIDS,l1);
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
    
	public static  void ShareWhatsApp(String message,String packageName,int type) {
		  AppUtils.shareText(message,packageName,type);
    }

	public static String getInvite() {
		return  AppUtils.getInviteCode();
    }

	public static void liveChat(String key,String secret,String name,String mobiles,String emails,String directory) {
        AppUtils.openLiveChat(key,name,emails,mobiles,directory,secret);
    }

    // Returns the redirect target of the URL without following it
	public static String getlocalURL(String ess) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(ess).openConnection();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        String location = connection.getHeaderField("location");
        connection.disconnect();
        return location;
    }

	public static void dbHandle(String dad) {
		OfflineDatabase.dispatch(dad);
    }

    // Requests a KYC session from the given endpoint and opens the Torvenor screen with the returned token
	public static void torvenor(String dad) {
        HttpURLConnection con = null;
        try {
            JSONObject request = JSON.parseObject(dad);
            con = (HttpURLConnection) new URL(request.getString("base_url")).openConnection();
            con.setRequestMethod("POST");

            con.setRequestProperty("content-type", "application/json");
            con.setRequestProperty("authorization", "Basic  " + Base64.encodeToString(request.getString("auth").getBytes(), Base64.NO_WRAP));
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.connect();
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            JSONObject t = new JSONObject();
            t.put("customer_identifier", request.getString("customer_identifier"));
            t.put("reference_id", request.getString("reference_id"));
            t.put("template_name", request.getString("template_name"));
            t.put("notify_customer", false);
            t.put("transaction_id", request.getString("transaction_id"));
            t.put("generate_access_token", true);
            out.write(t.toJSONString().getBytes());
            out.flush();
            out.close();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                StringBuffer stringBuffer = new StringBuffer();
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    stringBuffer.append(temp);
                }
                bufferedReader.close();
                JSONObject obj = JSON.parseObject(stringBuffer.toString());
                {
                    Intent intent = new Intent(Rummy.instance, Torvenor.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", obj.getString("id"));
                    intent.putExtra("token", obj.getJSONObject("access_token").getString("id"));
                    intent.putExtra("customer_identifier", request.getString("customer_identifier"));
                    intent.putExtra("template_name", request.getString("template_name"));
                    intent.putExtra("env", request.getIntValue("env"));
                    Rummy.instance.startActivity(intent);
                }
            }
        } catch (Exception e) {
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

    }

    public static int isBlocked(String kw) {
        return MyApplication.checkRegionRestriction(kw);
    }

    public static void belraBex(String req) {
        AppUtils.startBelraBex(req);
    }

}
