package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cclua.LuaJ;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Waits up to 5 s, running the main looper (where Lua's callbacks arrive), for a condition. */
public final class Await {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The first line Lua received that starts with prefix, e.g. "callback 7 ". */
    public static String lua(String prefix) throws InterruptedException {
        until(() -> find(prefix) != null);
        return find(prefix);
    }

    private static String find(String prefix) {
        for (String line : new ArrayList<>(LuaJ.received)) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }
}
