// Stand-in for the LiveChat chat window SDK (v2) com.livechatinc.inappchat.ChatWindowErrorType
// (the chat service and its SDK are not served).
package com.livechatinc.inappchat;

public enum ChatWindowErrorType {
    WebViewClient
}
