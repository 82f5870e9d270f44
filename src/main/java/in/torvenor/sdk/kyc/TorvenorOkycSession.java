/*
 * Calls must come in order: init, through either overload, prepares the Intent and registers the
 * result launcher, then start launches TorvenorActivity. onActivityResult reads the returned code.
 * Code 1001 yields a success carrying the share code and XML Uri, and every other code yields a
 * failure.
 */
package in.torvenor.sdk.kyc;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;

import resources.R;

import in.torvenor.sdk.gateway.TorvenorActivity;
import in.torvenor.sdk.gateway.enums.TorvenorErrorCode;
import in.torvenor.sdk.gateway.enums.KycMode;
import in.torvenor.sdk.gateway.model.TorvenorConfig;
import in.torvenor.sdk.gateway.model.TorvenorException;
import in.torvenor.sdk.kyc.offline.OKycResponseListener;
import in.torvenor.sdk.kyc.offline.model.OKycResponse;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Launches TorvenorActivity in OKYC mode and turns its result into a success or failure call on the
 * listener.
 */
@Keep
public final class TorvenorOkycSession implements ActivityResultCallback<ActivityResult> {
    /**
     * Held strongly: a listener that only the session holds must still get the result.
     */
    private OKycResponseListener responseListener;

    /**
     * Both fields are null until init runs; start checks them before launching.
     */
    private ActivityResultLauncher<Intent> activityLauncher;
    private Intent intent;

    /**
     * In this overload the activity itself must implement OKycResponseListener, or init throws
     * UNIMPLEMENTED_RESPONSE_LISTENER.
     */
    public final void init(ComponentActivity activity, TorvenorConfig config) throws TorvenorException {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(config, "config");

        if (!(activity instanceof OKycResponseListener)) {
            throw new TorvenorException(TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER);
        }

        init(activity, config, (OKycResponseListener) activity);
    }

    public final void init(ComponentActivity activity, TorvenorConfig config, OKycResponseListener responseListener) throws TorvenorException {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(responseListener, "responseListener");

        // The environment is checked before any field is written, so a failed init leaves the
        // earlier listener and intent in place.
        if (config.getEnvironment() == null) {
            throw new TorvenorException(TorvenorErrorCode.INVALID_INPUT, "Invalid value for Torvenor Environment");
        }

        this.responseListener = responseListener;

        this.intent = new Intent(activity, TorvenorActivity.class);
        // This changes the caller's config object, which still shows KycMode.OKYC after init
        // returns.
        config.setKycMode(KycMode.OKYC);

        this.intent.putExtra("config", config);
        this.intent.putExtra("aar_version", "4.0.1");
        this.intent.putExtra("navigation_graph", R.xml.okyc);
        // registerForActivityResult throws IllegalStateException once the activity is STARTED, so
        // init must run early, for example in onCreate. Each init call registers another launcher.
        this.activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this
        );
    }

    /**
     * Sends empty document id and identifier and null token and additional data. The same Intent
     * is reused, so these values overwrite extras from any earlier start.
     */
    public final void start() throws TorvenorException {
        if (null == this.activityLauncher) {
            throw new TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED);
        }

        if (null == this.intent) {
            Intrinsics.throwUninitializedPropertyAccessException("intent");
        }
        start("", "", null, null);
    }

    private final void start(String documentId, String identifier, String tokenId, HashMap<String, String> additionalData)  throws TorvenorException {

        if (null == this.activityLauncher) {
            throw new TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED);
        }

        if (null == this.intent) {
            Intrinsics.throwUninitializedPropertyAccessException("intent");
        }

        // The extras are written just before launch, so each launch carries exactly the values
        // passed in.
        this.intent.putExtra("customer_identifier", identifier);
        this.intent.putExtra("document_id", documentId);
        this.intent.putExtra("token_id", tokenId);
        this.intent.putExtra("additional_data", additionalData);

        ActivityResultLauncher<Intent> activityResultLauncher = this.activityLauncher;
        Intrinsics.checkNotNull(activityResultLauncher);

        if (null == this.intent) {
            Intrinsics.throwUninitializedPropertyAccessException("intent");
        }

        activityResultLauncher.launch(this.intent);
    }

    public final ActivityResultLauncher<Intent> getActivityLauncher() {
        return activityLauncher;
    }

    public final void setActivityLauncher(ActivityResultLauncher<Intent> activityLauncher) {
        this.activityLauncher = activityLauncher;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // The returned data may be null, for example when the user backs out without
        // TorvenorActivity setting a result.
        Intent intent = result.getData();
        int resultCode = result.getResultCode();
        OKycResponse response = new OKycResponse();

        // The code is always copied. The message stays null when there is no data or no "message"
        // extra.
        response.setCode(resultCode);
        if (null != intent) {
            response.setMessage(intent.getStringExtra("message"));
        }

        // 1001 is the success result code returned by TorvenorActivity
        if (resultCode == 1001) {
            // The default is used only when TorvenorActivity sent no message.
            if (response.getMessage() == null) {
                response.setMessage("OKYC Success");
            }

            response.setShareCode(intent != null ? intent.getStringExtra("share_code") : null);

            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above the typed getParcelableExtra is used; older levels use the
                // untyped call with a cast.
                response.setAadhaarXML(intent == null ? null : intent.getParcelableExtra("aadhaar_xml", Uri.class));
            } else {
                response.setAadhaarXML(intent == null ? null : (Uri) intent.getParcelableExtra("aadhaar_xml"));
            }

            OKycResponseListener responseListener = this.responseListener;
            if (responseListener != null) {
                responseListener.onOKycSuccess(response);
            }
            return;
        }

        OKycResponseListener responseListener;
        // For the permissions-required code no default message is filled in, so the message can
        // stay null.
        if (resultCode == TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.getErrorCode()) {
            response.setErrorCode(resultCode);
            responseListener = this.responseListener;
            if (responseListener == null) {
                return;
            }
        } else {
            // Any other code, such as 0 when the activity was cancelled, gets "OKYC Failure"
            // unless an extra supplied a message.
            if (response.getMessage() == null) {
                response.setMessage("OKYC Failure");
            }

            response.setErrorCode(resultCode);
            responseListener = this.responseListener;
            if (responseListener == null) {
                return;
            }
        }

        // Both failure branches reach this call only with a non-null listener, which init sets.
        responseListener.onOKycFailure(response);
    }

}
