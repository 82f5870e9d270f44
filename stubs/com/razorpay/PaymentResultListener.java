// Stand-in for Razorpay customui's com.razorpay.PaymentResultListener (the SDK is not served).
package com.razorpay;

public interface PaymentResultListener {

    void onPaymentSuccess(String razorpayPaymentId);

    void onPaymentError(int code, String response);
}
