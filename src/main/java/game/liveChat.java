package game;

import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.widget.Toast;

import app.analytics.EventStore;

import com.livechatinc.inappchat.ChatWindowConfiguration;
import com.livechatinc.inappchat.ChatWindowErrorType;
import com.livechatinc.inappchat.ChatWindowEventsListener;
import com.livechatinc.inappchat.ChatWindowUtils;
import com.livechatinc.inappchat.ChatWindowView;
import com.livechatinc.inappchat.models.NewMessageModel;

import game.base.BaseActivity;

import in.brarolia.debug.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity hosting the chat screen. It registers itself as the controller's events listener, and
 * the overridden listener methods are those callbacks.
 */
public class liveChat  extends BaseActivity implements ChatWindowEventsListener {
    private ChatWindowView chatController;
    private ChatWindowConfiguration chatConfig;
    /**
     * Counts load errors for this launch. It is reset in init, and the fourth error closes the
     * screen.
     */
    private int errorCount;
    private String logPrefix = "liveChat ";
    private String appId="YOUR_LIVECHAT_LICENSE_ID";

    @Override
    public void onNewMessage(NewMessageModel message, boolean windowVisible) {

    }

    @Override
    public void onStartFilePickerActivity(Intent intent, int requestCode) {
        this.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean handleUri(Uri uri) {
        // Sends the URL to the Lua side under the LIVECHAT_URL event and always returns true.
        chatController.hideChatWindow();
        AppUtils.dispatchLuaEvent("LIVECHAT_URL", uri.toString());
        return true;
    }

    @Override
    public void onChatWindowVisibilityChanged(boolean visible) {
        // A hidden chat window closes the activity, and a shown one needs no action.
        if (!visible) {
            finish();
            return;
        }
    }

    @Override
    public void onWindowInitialized() {
    }

    @Override
    protected void init() {
        setContentView(R.layout.chat_window_launcher);
        try {
            errorCount = 0;
            // Extract the extras and make new config
            Map<String, String> customParams = new HashMap<String, String>(); // will contain any other param
            String uid = "";
            String phoneNumber = "";

            // getExtras returns null when the activity starts without extras. The catch below then
            // reports the error and finishes.
            BaseBundle bundle = getIntent().getExtras();
            if (bundle.containsKey("uid")) {
                uid = bundle.getString("uid", "");
            }
            if (bundle.containsKey("phoneNumber")) {
                phoneNumber = bundle.getString("phoneNumber", "");
            }

            customParams.put("uid", uid);
            customParams.put("phoneNumber", phoneNumber);
            // Missing keys become empty strings, and groupID defaults to "0".
            customParams.put("VIP", bundle.getString("VIP", ""));
            chatConfig = new ChatWindowConfiguration(appId, bundle.getString("groupID", "0"), bundle.getString("name", ""), bundle.getString("email", ""), customParams);

            // The controller is created and configured only once per activity instance, but
            // showChatWindow() runs on every init.
            if (chatController == null) {
                chatController = ChatWindowUtils.createAndAttachChatWindowInstance(this);
                chatController.setConfiguration(chatConfig);

                // sets this activity as the listener for chat events
                chatController.setEventsListener(this);
                chatController.initialize();
            }
            chatController.showChatWindow();
        } catch (Exception e) {
            AppUtils.reportException(e);
            // Any failure while building the chat is reported, tracked under event code 2101020,
            // and closes the screen.
            EventStore.trackEvent("Live_chat_crash","Live_chat_crash",2101020,"",null,null);
            finish();
        }
    }

    @Override
    public boolean onError(ChatWindowErrorType errorType, int errorCode, String description) {
        // A null description closes the screen at once without retrying.
        if (description != null) {
            if (chatController == null) {
                // Return to parent
                finish();
                return true;
            }
            // Web view error -2 closes the screen with no retry when the controller's isChatLoaded()
            // returns true. Only this path returns false.
            if (errorType == ChatWindowErrorType.WebViewClient && errorCode == -2) {
                if (chatController.isChatLoaded()) {
                    // Return to parent
                    finish();
                    return false;
                }
            }
            Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
            // reload up to 3 times, then close
            if (++errorCount <= 3)
                chatController.reload(true);
            else {
                // Return to parent
                finish();
            }
            return true;
        }
        // Return to parent
        finish();
        return true;
    }

    @Override
    public void onRequestAudioPermissions(String[] permissions, int callbackId) {
        // Runtime permission requests exist only from API 23, so on older versions the request is
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, callbackId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SDK will want to know result of external activities if launched by it
        try {
            // Results the controller does not consume go to the base activity. Exceptions here are
            // only printed.
            if (chatController.onActivityResult(requestCode, resultCode, data) == false)
                super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // give back control to SDK to handle history navigation
        if ((chatController.onBackPressed()) == false)
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chatController != null) {
            // Clearing the reference pairs with the null check in init.
            ChatWindowUtils.clearSession(this);
            chatController = null;
        }
    }

}
