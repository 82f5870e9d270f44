// Stand-in for the LiveChat chat window SDK (v2) com.livechatinc.inappchat.ChatWindowUtils (the chat
// service and its SDK are not served).
package com.livechatinc.inappchat;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

public class ChatWindowUtils {

    public static ChatWindowView createAndAttachChatWindowInstance(Activity activity) {
        ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        ChatWindowView chatWindowView = new ChatWindowView(activity);
        contentView.addView(chatWindowView.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return chatWindowView;
    }

    public static void clearSession(Context context) {
    }
}
