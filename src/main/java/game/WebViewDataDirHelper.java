/*
 * Gives this process its own WebView data directory suffix on Android 9 and later, then checks the
 * lock file in that directory. If the lock can be taken, it is released at once. If another holder
 * keeps it, or locking throws, the file is deleted and then recreated empty when the delete
 * worked.
 */
package game;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class WebViewDataDirHelper {

    /**
     * Creates an empty file only when the delete succeeded and nothing has recreated it since; a
     * failed delete leaves things as they are.
     */
    private static void ensureFile(File file, boolean lockDeleted) {
        try {
            if (!lockDeleted) {
                return;
            }
            if (file.exists()) {
                return;
            }
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setDataDirectorySuffix(Context context, String suffix) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            // Must run before any WebView is used in the process; the platform throws otherwise,
            // and that error is printed here.
            WebView.setDataDirectorySuffix(suffix);
            clearStaleLock(context, "_" + suffix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearStaleLock(Context context, String suffix) {
        // For suffix "p1" the path is the data directory plus "/app_webview_p1/webview_data.lock".
        String location = context.getDataDir().getAbsolutePath() + "/app_webview" + suffix + "/webview_data.lock";
        File lockFile = new File(location);
        if (lockFile.exists()) {
            try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw")) {
                // Returns null when another process holds the lock; a lock already held in this
                // process makes it throw instead.
                FileLock lock = file.getChannel().tryLock();
                if (lock != null) {
                    lock.close();
                } else {
                    ensureFile(lockFile, lockFile.delete());
                }
            } catch (Exception e) {
                e.printStackTrace();
                ensureFile(lockFile, lockFile.exists() ? lockFile.delete() : false);
            }
        }
    }

}
