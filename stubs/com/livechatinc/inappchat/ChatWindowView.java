// Stand-in for the LiveChat chat window SDK (v2) com.livechatinc.inappchat.ChatWindowView (the chat
// service and its SDK are not served): a plain view with no chat in it that can be shown and hidden,
// and reports visibility changes and link taps (openLink) to its events listener. It holds its view
// rather than being one, as android.view.View here already has a void onActivityResult.
package com.livechatinc.inappchat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

public class ChatWindowView {

    private final View view;
    private ChatWindowConfiguration configuration;
    private ChatWindowEventsListener listener;
    private boolean chatLoaded;

    public ChatWindowView(Context context) {
        view = new FrameLayout(context);
        view.setVisibility(View.GONE);
    }

    public View getView() {
        return view;
    }

    public void setConfiguration(ChatWindowConfiguration configuration) {
        this.configuration = configuration;
    }

    public ChatWindowConfiguration getConfiguration() {
        return configuration;
    }

    public void setEventsListener(ChatWindowEventsListener listener) {
        this.listener = listener;
    }

    public void initialize() {
        if (configuration == null) {
            throw new IllegalStateException("Config must be provided before initialization");
        }
        chatLoaded = true;
        if (listener != null) {
            listener.onWindowInitialized();
        }
    }

    public void showChatWindow() {
        view.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onChatWindowVisibilityChanged(true);
        }
    }

    public void hideChatWindow() {
        view.setVisibility(View.GONE);
        if (listener != null) {
            listener.onChatWindowVisibilityChanged(false);
        }
    }

    public void reload(boolean fullReload) {
        chatLoaded = true;
    }

    public boolean isChatLoaded() {
        return chatLoaded;
    }

    /** A link tapped in the chat: the listener may take it, else it opens in a browser. */
    public void openLink(Uri uri) {
        if (listener == null || !listener.handleUri(uri)) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Back hides a shown window first. */
    public boolean onBackPressed() {
        if (view.getVisibility() == View.VISIBLE) {
            hideChatWindow();
            return true;
        }
        return false;
    }
}
