/*
 * Listens for SMS Retriever broadcasts through one app-context receiver held in a static field.
 * start and stop are synchronized, so repeated calls register or unregister it at most once. Each
 * successful broadcast's message is scanned for the first standalone run of 4 to 8 digits, which
 * is sent to Lua.
 */
package game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import game.base.MyApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS Retriever's SMS_RETRIEVED broadcast while registered (start/stop) and hands the
 * code in the message to Lua as the SMS_CODE event.
 */
public class MySMSBroadcastReceiver extends BroadcastReceiver {
    /**
     * Word boundaries stop a code from being cut out of a longer number. "OTP 4821 valid" gives
     * 4821, while "123456789" gives no match at all.
     */
    private static final Pattern CODE = Pattern.compile("\\b\\d{4,8}\\b");
    private static MySMSBroadcastReceiver receiver;

    public static synchronized void start() {
        if (receiver == null) {
            receiver = new MySMSBroadcastReceiver();
            IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Passing SmsRetriever.SEND_PERMISSION means only senders holding it reach this
                // receiver. It is exported because the broadcast comes from outside the app.
                MyApplication.getAppContext().registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null,
                        Context.RECEIVER_EXPORTED);
            } else {
                MyApplication.getAppContext().registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null);
            }
        }
    }

    public static synchronized void stop() {
        if (receiver != null) {
            MyApplication.getAppContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // Any status other than SUCCESS, such as a timeout, is ignored and nothing is sent to Lua.
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            Matcher matcher = CODE.matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
            if (matcher.find()) {
                AppUtils.dispatchLuaEvent("SMS_CODE", matcher.group());
            }
        }
    }
}
