/*
 * Runs one Razorpay UPI intent payment at a time and reports to Lua through two integer callback
 * ids held in static fields. startPayment stores the ids and builds the checkout options. On the
 * main activity's UI thread, it then replaces any earlier instance, submits and arms a timeout
 * timer. Each id fires with an empty string and is then set to -1.
 */
package game;

import android.content.Intent;
import android.webkit.WebView;

import com.razorpay.PaymentResultListener;
import com.razorpay.Razorpay;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RazorPayMgr {

    public static Razorpay razorpay;
    /**
     * A value above 0 means the callback is still pending; -1 means it has fired.
     */
    private static int successCallbackId;
    private static int timeoutCallbackId;

    /**
     * Created on the first payment and reused by every later Razorpay instance.
     */
    private static WebView webView = null;

    /**
     * The host activity must forward its activity results here for the active checkout to receive
     * them.
     */
    public static void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (razorpay != null) {
            razorpay.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Closes and clears the checkout, then fires each callback that is still pending so Lua is not
     * left waiting.
     */
    public static void release() {
        if (razorpay != null) {
            razorpay.onBackPressed();
            razorpay.reset();
            razorpay = null;
        }

        if (successCallbackId > 0) {
            AppUtils.invokeLuaCallback(successCallbackId, "");
            successCallbackId = -1;
        }
        if (timeoutCallbackId > 0) {
            AppUtils.invokeLuaCallback(timeoutCallbackId, "");
            timeoutCallbackId = -1;
        }
    }

    /**
     * orderInfo must be JSON with key, an int amount, order_id, email and contact. The ids are
     * stored first, so a missing or mistyped field makes release fire both callbacks, and no
     * payment starts.
     */
    public static void startPayment(String orderInfo, int timeoutCallback, int successCallback) {
        successCallbackId = successCallback;
        timeoutCallbackId = timeoutCallback;

        String apiKey = "";
        JSONObject paymentOptions = null;
        try {
            JSONObject jorder = new JSONObject(orderInfo);
            apiKey = jorder.getString("key");

            paymentOptions = new JSONObject();
            paymentOptions.put("currency", "INR");
            paymentOptions.put("amount", jorder.getInt("amount"));
            paymentOptions.put("order_id", jorder.getString("order_id"));
            paymentOptions.put("email", jorder.getString("email"));
            paymentOptions.put("contact", jorder.getString("contact"));
            paymentOptions.put("method", "upi");
            paymentOptions.put("_[flow]", "intent");
        } catch (JSONException e) {
            release();
            return;
        }

        String key = apiKey;
        JSONObject options = paymentOptions;
        Rummy.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Drops any earlier checkout so only one instance is active.
                if (razorpay != null) {
                    razorpay.reset();
                    razorpay = null;
                }
                razorpay = new Razorpay(Rummy.instance, key);
                if (webView == null) {
                    webView = new WebView(Rummy.instance);
                }
                razorpay.setWebView(webView);
                razorpay.submit(options, new PaymentResultListener() {

                    @Override
                    public void onPaymentSuccess(String id) {
                        if (successCallbackId > 0) {
                            AppUtils.invokeLuaCallback(successCallbackId, "");
                            successCallbackId = -1;
                        }
                    }

                    // Errors fire nothing; Lua hears back only through the timer or a later
                    // release.
                    @Override
                    public void onPaymentError(int code, String response) {
                    }
                });
                // Fires the timeout callback 2000 ms after submit on the Timer's own thread,
                // whether or not the payment succeeded.
                if (timeoutCallbackId > 0) {
                    new Timer().schedule(new TimerTask() {

                        @Override
                        public void run() {
                            AppUtils.invokeLuaCallback(timeoutCallbackId, "");
                            timeoutCallbackId = -1;
                        }
                    }, 2000);
                }
            }
        });
    }

}
