package startup;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import game.Rummy;

/**
 * Work that starts once the game activity has initialised its SDKs: the game keeps the screen on
 * while it is in front (Rummy releases the lock on pause).
 */
public class StartupTask {
    private final Activity activity;

    public StartupTask(Activity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("deprecation")
    public void start() {
        if (activity instanceof Rummy) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            Rummy rummy = (Rummy) activity;
            rummy.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "rummy:game");
            rummy.wakeLock.acquire();
        }
    }
}
