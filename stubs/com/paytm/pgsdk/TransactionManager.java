// Stand-in for Paytm app-invoke SDK's com.paytm.pgsdk.TransactionManager (the SDK is not served):
// no payment page opens; startTransaction answers with a cancelled transaction unless a test has
// called answerPaid first.
package com.paytm.pgsdk;

import android.app.Activity;
import android.os.Bundle;

public class TransactionManager {

    private static Bundle paidResponse;

    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;
    private String showPaymentUrl;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    /** For tests: the next startTransaction answers paid with this response. */
    public static void answerPaid(Bundle response) {
        paidResponse = response;
    }

    public void setShowPaymentUrl(String url) {
        showPaymentUrl = url;
    }

    public void startTransaction(Activity activity, int requestCode) {
        Bundle response = paidResponse;
        paidResponse = null;
        if (response != null) {
            callback.onTransactionResponse(response);
        } else {
            callback.onTransactionCancel("Transaction cancelled", null);
        }
    }
}
