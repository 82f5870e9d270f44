/*
 * Static view and permission helpers: 300 ms alpha fades and a check that every permission is
 * granted.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;

public final class Utils {
    private Utils() {
    }

    public static void fadeIn(View view) {
        // Resetting alpha first makes the fade always start from invisible, even when the view was
        // already showing.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(300L);
    }

    public static void fadeOut(View view) {
        // Only alpha changes: the view keeps its visibility and still takes touches.
        view.animate().alpha(0f).setDuration(300L);
    }

    /** True when every one of the permissions is granted. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
