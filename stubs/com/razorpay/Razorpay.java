// Stand-in for Razorpay customui's com.razorpay.Razorpay (the SDK is not served): no payment
// happens; submit answers with a cancelled payment unless a test has called answerPaid first.
package com.razorpay;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;

public class Razorpay {

    /** Error code of a payment the user cancelled. */
    private static final int PAYMENT_CANCELED = 0;

    private static String paidPaymentId;

    private final Activity activity;
    private final String key;
    private WebView webView;

    public Razorpay(Activity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    /** For tests: the next submit answers paid with this payment id. */
    public static void answerPaid(String paymentId) {
        paidPaymentId = paymentId;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void submit(JSONObject payload, PaymentResultListener listener) {
        String paymentId = paidPaymentId;
        paidPaymentId = null;
        if (paymentId != null) {
            listener.onPaymentSuccess(paymentId);
        } else {
            listener.onPaymentError(PAYMENT_CANCELED, "{\"error\":{\"description\":\"Payment cancelled\"}}");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }

    public void reset() {
        webView = null;
    }
}
