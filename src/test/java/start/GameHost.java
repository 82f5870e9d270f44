package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cclua.LuaJ;

import com.alibaba.fastjson.JSON;

import game.Rummy;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import login.LoginState;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, with Robolectric as Android: the application from the manifest, the game
 * activity launched to resumed, then the Lua calls of the file that -Dcalls names, fed to the engine
 * stand-in one a line: "Class.method [JSON array of arguments]", or "wait MS".
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void run() throws Exception {
        Rummy rummy = launch();
        feed(Files.readAllLines(Paths.get(System.getProperty("calls"))));
        printViews(rummy.findViewById(android.R.id.content), "");
    }

    /** A fresh process: what a run or an earlier test left in the game's statics is cleared first. */
    public static Rummy launch() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Rummy.instance = null;
        LoginState.getInstance().setState(-1);
        LuaJ.received.clear();
        Rummy rummy = Robolectric.buildActivity(Rummy.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return rummy;
    }

    /** Runs each line; prints what each call returned (Lua's callbacks and events print as they arrive). */
    public static void feed(List<String> lines) throws Exception {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("wait ")) {
                long end = System.currentTimeMillis() + Long.parseLong(line.substring(5).trim());
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                continue;
            }
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            Object[] args = space < 0 ? new Object[0] : JSON.parseArray(line.substring(space + 1)).toArray();
            int dot = target.lastIndexOf('.');
            Object result = LuaJ.callStaticMethod(target.substring(0, dot), target.substring(dot + 1), args);
            System.out.println("return " + target + " " + result);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void printViews(View view, String indent) {
        String id = "-";
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = String.valueOf(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.println("view " + indent + view.getClass().getSimpleName() + " id=" + id + text + " " + visibility);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
