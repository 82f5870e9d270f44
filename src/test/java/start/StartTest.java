/*
 * Launches the game and checks that Lua received the runtimeResume event, that LoginState reports
 * 2 and that the activity has a content view.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cclua.LuaJ;

import game.Rummy;

import java.util.Collections;

import login.LoginState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void gameStartsAndTellsLuaItResumed() throws Exception {
        Rummy rummy = GameHost.launch();
        GameHost.feed(Collections.singletonList("wait 50"));
        // The event's value is empty, so the line ends in a space after the key.
        assertTrue(LuaJ.received.contains("event runtimeResume "));
        assertEquals(2, LoginState.getInstance().getState());
        assertTrue(rummy.findViewById(android.R.id.content) != null);
    }
}
