// Stand-in for Paytm app-invoke SDK's com.paytm.pgsdk.PaytmPaymentTransactionCallback (the SDK is
// not served).
package com.paytm.pgsdk;

import android.os.Bundle;

public interface PaytmPaymentTransactionCallback {

    void onTransactionResponse(Bundle inResponse);

    void networkNotAvailable();

    void clientAuthenticationFailed(String inErrorMessage);

    void someUIErrorOccurred(String inErrorMessage);

    void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl);

    void onTransactionCancel(String inErrorMessage, Bundle inResponse);
}
