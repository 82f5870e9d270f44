/*
 * Opens the live chat the way Lua does, through AppUtils.openLiveChat and then the activity it
 * starts, and checks the chat window it builds. The ChatWindowView is read from the activity's
 * chatController field by reflection. One test checks which configuration field each extra fills;
 * the other checks that a link tapped in the chat goes to Lua and closes the screen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import cclua.LuaJ;

import com.livechatinc.inappchat.ChatWindowConfiguration;
import com.livechatinc.inappchat.ChatWindowView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    /** Go.liveChat(userId, vip, name, phone, email, groupId) -> AppUtils.openLiveChat, then the chat screen. */
    private static liveChat openChat() {
        Rummy rummy = GameHost.launch();
        // Arguments in this order: user id, name, email, phone, group id, VIP; the first test
        // shows where each one lands.
        AppUtils.openLiveChat("u42", "Asha", "asha@mail.in", "9000000001", "3", "1");
        // The intent the game started carries the extras, and building liveChat from it sets up
        // the chat window.
        return Robolectric.buildActivity(liveChat.class, shadowOf(rummy).getNextStartedActivity()).setup().get();
    }

    @Test
    public void chatConfigurationComesFromTheExtras() {
        ChatWindowView chat = ReflectionHelpers.getField(openChat(), "chatController");
        ChatWindowConfiguration config = chat.getConfiguration();
        // The licence number is fixed in the code, not taken from an extra.
        assertEquals("YOUR_LIVECHAT_LICENSE_ID", config.licenceNumber);
        assertEquals("3", config.groupId);
        assertEquals("Asha", config.visitorName);
        assertEquals("asha@mail.in", config.visitorEmail);
        // User id, phone and VIP go into the custom variables, not into the visitor fields.
        assertEquals(Map.of("uid", "u42", "phoneNumber", "9000000001", "VIP", "1"), config.customVariables);
        assertEquals(View.VISIBLE, chat.getView().getVisibility());
    }

    @Test
    public void aLinkReachesLuaAndClosesTheChat() {
        liveChat activity = openChat();
        ChatWindowView chat = ReflectionHelpers.getField(activity, "chatController");
        // Opening a link hands the URL to Lua as LIVECHAT_URL and finishes the chat activity.
        chat.openLink(Uri.parse("https://127.0.0.1/offer"));
        assertTrue(LuaJ.received.contains("event LIVECHAT_URL https://127.0.0.1/offer"));
        assertTrue(activity.isFinishing());
    }
}
