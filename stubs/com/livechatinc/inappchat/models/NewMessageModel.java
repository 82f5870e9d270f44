// Stand-in for the LiveChat chat window SDK (v2) com.livechatinc.inappchat.models.NewMessageModel
// (the chat service and its SDK are not served).
package com.livechatinc.inappchat.models;

public class NewMessageModel {
}
