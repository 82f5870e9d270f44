package game;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import game.base.MyApplication;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

/**
 * Push messages: keeps the registration token (static token, persisted in prefs
 * MyFirebaseMsgService/token, where Rummy reads it back) and queues each data message's entries in
 * the "toLua" prefs that Rummy replays to Lua on resume. Also sends purchases and single analytics
 * events to Firebase Analytics, and purchases to Facebook App Events.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static String token;

    @Override
    public void onNewToken(@NonNull String newToken) {
        token = newToken;
        PreferenceUtils.putSharedString(this, "token", newToken, "MyFirebaseMsgService");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            PreferenceUtils.putSharedString(this, entry.getKey(), entry.getValue(), "toLua");
        }
    }

    /** A recharge of amount (decimal text) in currency (ISO 4217 code) as a Firebase purchase. */
    public static void recordRechargeEvent(String amount, String currency, String content) {
        Bundle params = new Bundle();
        params.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(amount));
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putString(FirebaseAnalytics.Param.CONTENT, content);
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent(FirebaseAnalytics.Event.PURCHASE, params);
    }

    /** The same recharge as a Facebook App Events purchase. */
    public static void recordFacebookRechargeEvent(String amount, String currency, String content) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        AppEventsLogger.newLogger(MyApplication.getAppContext())
                .logPurchase(new BigDecimal(amount), Currency.getInstance(currency), params);
    }

    /** One event of the app's own log (eventId and remark) mirrored to Firebase Analytics. */
    public static void reportBuriedInfo(JSONObject info) {
        Bundle params = new Bundle();
        params.putString("eventId", info.getString("eventId"));
        params.putString("remark", info.getString("remark"));
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("buried_info", params);
    }
}
