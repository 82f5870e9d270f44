// Stand-in for the LiveChat chat window SDK (v2) com.livechatinc.inappchat.ChatWindowConfiguration
// (the chat service and its SDK are not served).
package com.livechatinc.inappchat;

import java.util.HashMap;
import java.util.Map;

public class ChatWindowConfiguration {

    public final String licenceNumber;
    public final String groupId;
    public final String visitorName;
    public final String visitorEmail;
    public final Map<String, String> customVariables;

    public ChatWindowConfiguration(String licenceNumber, String groupId, String visitorName, String visitorEmail, Map<String, String> customVariables) {
        this.licenceNumber = licenceNumber;
        this.groupId = groupId;
        this.visitorName = visitorName;
        this.visitorEmail = visitorEmail;
        this.customVariables = new HashMap<>(customVariables);
    }
}
