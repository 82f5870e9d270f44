package game;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push messages: keeps the registration token (static token, persisted in prefs
 * MyFirebaseMsgService/token, where Rummy reads it back) and queues each data message's entries in
 * the "toLua" prefs that Rummy replays to Lua on resume.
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

    public static void reportBuriedInfo(JSONObject info) {
    }
}
