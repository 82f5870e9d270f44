/*
 * Starts a Paytm payment from a JSON order holding mId, orderId, token and amount, then reacts to
 * the SDK's transaction callbacks. Each outcome records an analytics event, 603018 for a
 * transaction response and 603019 for every other outcome, and posts messages to a static handler.
 * Error text is shown as a toast with what 1000. 300 ms later, a message with what 2000 relaunches
 * the app's launch activity.
 */
package game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import app.analytics.EventStore;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PaytmPayment {

    /**
     * Passed to startTransaction along with the activity.
     */
    public static int requestCode=1000;

    public static void startPayment(String json)
    {
        try {
            JSONObject responseObject = new JSONObject(json);
            String mid = responseObject.getString("mId");
            String orderId = responseObject.getString("orderId");
            String tokenId = responseObject.getString("token");
            String amount = responseObject.getString("amount");
            // The callback URL carries the order id as its ORDER_ID query value.
            String callBackUrl = "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=" + orderId;

            PaytmOrder order = new PaytmOrder(orderId, mid, tokenId, amount, callBackUrl);
            TransactionManager transactionManager = new TransactionManager(order, new PaytmPaymentTransactionCallback() {
                @Override
                public void networkNotAvailable() {
                    Message m = new Message();
                    m.what = 2000;
                    messageHandler.sendMessageDelayed(m, 300);

                    EventStore.trackEvent("CashierdeskView","response", 603019,"PAYTM",null,null);
                }

                @Override
                public void clientAuthenticationFailed(String errorInfo) {
                    Log.e("error",errorInfo);
                    Message m = new Message();
                    m.what = 1000;
                    m.obj = errorInfo;
                    messageHandler.sendMessage(m);

                    Message m2 = new Message();
                    m2.what = 2000;
                    messageHandler.sendMessageDelayed(m2, 300);

                    EventStore.trackEvent("CashierdeskView","response", 603019,"PAYTM",null,null);
                }

                @Override
                public void someUIErrorOccurred(String errorInfo) {
                    Log.e("error",errorInfo);
                    Message m = new Message();
                    m.what = 1000;
                    m.obj = errorInfo;
                    messageHandler.sendMessage(m);
                    Message m2 = new Message();
                    m2.what = 2000;
                    messageHandler.sendMessageDelayed(m2, 300);

                    EventStore.trackEvent("CashierdeskView","response", 603019,"PAYTM",null,null);
                }

                @Override
                public void onTransactionCancel(String inResponse, Bundle extras) {
                    Message m = new Message();
                    m.what = 1000;
                    m.obj = inResponse;
                    messageHandler.sendMessage(m);
                    Message m2 = new Message();
                    m2.what = 2000;
                    messageHandler.sendMessageDelayed(m2, 300);

                    EventStore.trackEvent("CashierdeskView","response", 603019,"PAYTM",null,null);
                }

                @Override
                public void onTransactionResponse(Bundle inResponse) {
                    Message m = new Message();
                    m.what = 2000;

                    messageHandler.sendMessageDelayed(m, 300);
                    EventStore.trackEvent("CashierdeskView","response", 603018,"PAYTM",null,null);
                }

                @Override
                public void onErrorLoadingWebPage(int errorCode, String inErrorMessage, String inFailingUrl) {

                    Log.e("error",inErrorMessage);
                    Message m = new Message();
                    m.what = 1000;
                    m.obj = inErrorMessage;
                    messageHandler.sendMessage(m);

                    Message m2 = new Message();
                    m2.what = 2000;
                    messageHandler.sendMessageDelayed(m2, 300);

                    EventStore.trackEvent("CashierdeskView","response", 603019,"PAYTM",null,null);
                }
            });

            transactionManager.setShowPaymentUrl("https://securegw.paytm.in/theia/api/v1/showPaymentPage");
            // Rummy.instance is the activity that launches the payment flow.
            transactionManager.startTransaction(Rummy.instance, requestCode);
        }catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    // 1000 shows the message as a toast, 2000 relaunches the app
    private static Handler messageHandler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case 1000:
                    // Only a what of 1000 uses obj, which must be the error string.
                    Toast.makeText(Rummy.instance, (String)msg.obj,
                            Toast.LENGTH_LONG).show();
                    break;

                case 2000:
                    // Starts a fresh launch activity of this app's own package.
                    Intent launchIntent = Rummy.instance.getPackageManager().getLaunchIntentForPackage(Rummy.instance.getPackageName());
                    Rummy.instance.startActivity(launchIntent);
                    break;


            }
        }
    };

}
