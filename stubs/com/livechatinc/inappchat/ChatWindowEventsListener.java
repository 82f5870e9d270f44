// Stand-in for the LiveChat chat window SDK (v2) com.livechatinc.inappchat.ChatWindowEventsListener
// (the chat service and its SDK are not served).
package com.livechatinc.inappchat;

import android.content.Intent;
import android.net.Uri;

import com.livechatinc.inappchat.models.NewMessageModel;

public interface ChatWindowEventsListener {

    void onChatWindowVisibilityChanged(boolean visible);

    void onNewMessage(NewMessageModel message, boolean windowVisible);

    void onStartFilePickerActivity(Intent intent, int requestCode);

    void onRequestAudioPermissions(String[] permissions, int requestCode);

    boolean onError(ChatWindowErrorType errorType, int errorCode, String errorDescription);

    boolean handleUri(Uri uri);

    void onWindowInitialized();
}
