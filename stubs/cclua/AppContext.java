// Stand-in for the Cocos2d-x engine's activity (Cocos2dxActivity with the game's LogPush hook).
// The engine itself (GL surface, Lua VM) is not rebuilt: this activity holds the frame layout the
// engine would draw into, and runs "GL thread" work on the main thread.
package cclua;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

public class AppContext extends ComponentActivity {
    private static AppContext sContext;
    protected FrameLayout mFrameLayout;
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public static AppContext getContext() {
        return sContext;
    }

    /** 0 no network, 1 Wi-Fi, 2 mobile, 3 other. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return 0;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return 1;
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2 : 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
        LogPush();
    }

    /** The game's hook, called once the engine view exists. */
    public void LogPush() {
    }

    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
