/*
 * Downloads an update APK from a JSON-given URL, resuming from whatever is already on disk, and
 * then hands the file to the system installer. startUpdate parses the JSON, fixes the target file
 * inside the app's external downloads directory and runs startDownload once on a background
 * thread. download issues an offset request whose callback appends bytes to the file and posts
 * DownloadProgress events. Any failure logs an event and schedules a new attempt two seconds later
 * through scheduleRetry. The static downloadUrl, apkFile and totalBytes are shared by every step,
 * so startUpdate must run before a download, and installApk needs apkFile set or a name it can
 * resolve.
 */
package game;

import permission.PermissionCallback;
import permission.PermissionHelper;
import permission.PermissionResultListener;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.analytics.EventStore;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.EventBus;

import http.OkHttpManager;

import in.brarolia.debug.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApkUpdater {

    /**
     * Set by startUpdate and reused unchanged by every retry.
     */
    private static String downloadUrl;
    /**
     * Target file inside the downloads directory; null until startUpdate or installApk resolves a
     * name, and the install paths return early while it is null.
     */
    private static File apkFile;

    /**
     * Stays -1 until a response arrives; reportProgress drops events while it is zero or below,
     * which also keeps it from dividing by zero.
     */
    private static long totalBytes = -1;

    /**
     * Entry point for the first attempt and each retry; every call builds a fresh request from the
     * current file length.
     */
    static void startDownload() {
        download();

    }

    // 发生异常，重新下载
    static void onDownloadFailed() {
        // Every failure, from a null call, a network error or a bad response, ends here and leads
        // to another attempt after two seconds.
        scheduleRetry();
    }

    private static void reportProgress(long downloadBytes) {
        if (totalBytes <= 0) {
            return;
        }
        // The long counts are turned into floats and the result widened to double; for example,
        // 512000 of 2048000 bytes gives 0.25 * 100 = 25.0.
        double current = (1.0f * downloadBytes ) / totalBytes * 100f;
        // Skips building the event when nothing subscribes to DownloadProgress.
        if (EventBus.getDefault().hasSubscriberForEvent(DownloadProgress.class)) {
            EventBus.getDefault().post(new DownloadProgress(current, downloadBytes, totalBytes));
        }
    }

    private static void download() {

        // Held in a one-element array so the anonymous Callback can keep adding to the counter,
        // since inner classes may only capture effectively final locals.
        final long[] downloadBytes = {0};
        String eventMsg = apkFile.getName();

        // A partial file from an earlier attempt sets the offset to its length, so that attempt's
        // bytes are not fetched again.
        if (apkFile.exists()) {
            // 已存在，从已下载的长度继续下载
            downloadBytes[0] = Math.max(0, apkFile.length());
            EventStore.trackEvent("response", "Downloading_res_APK", 401043, eventMsg, null, null);
        } else {
            // 不存在本地安装包，走联网下载流程
            EventStore.trackEvent("response", "Check_downloading_res_none", 401045, eventMsg, null, null);
        }

        // Builds a call from the URL and the offset; a null call goes down the failure path and is
        // retried like any other error.
        Call call = OkHttpManager.newRangeCall(downloadUrl, downloadBytes[0]);
        if (call == null) {
            onDownloadFailed();
            return;
        }

        EventStore.trackEvent("response", "Full_package_update_ness_Start", 401058, apkFile.getName(), null, null);
        // The request runs asynchronously, so the callback below runs off the calling thread and
        // writes to the file there.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                EventStore.trackEvent("Native", "application_launch", 106021, "", null, null);
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                BufferedInputStream bis = null;
                RandomAccessFile out = null;
                try {
                    ResponseBody body = response.body();
                    if (response.code() == 416) {
                        // Nothing lies past the offset: the file is already whole.
                        body.close();
                        // Treats the bytes on disk as the whole file, so the progress event
                        // reports 100; a 3000000-byte file gives 3000000 / 3000000 * 100.
                        totalBytes = downloadBytes[0];
                        reportProgress(downloadBytes[0]);
                        return;
                    }
                    // An error body is no part of the APK; a 200 carries the whole file, from byte 0.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    if (response.code() != 206) {
                        downloadBytes[0] = 0;
                    }
                    // Total size is the offset plus the body length; resuming at 1000000 with a
                    // 206 body of 2000000 gives 3000000. OkHttp's contentLength is -1 when the
                    // length is unknown, which makes the total one less than the offset.
                    totalBytes = downloadBytes[0] + body.contentLength();
                    is = body.byteStream();
                    bis = new BufferedInputStream(is, 2048);
                    // Opening with "rw" does not truncate, so the seek lets new bytes land right
                    // after the ones kept on disk.
                    out = new RandomAccessFile(apkFile, "rw");
                    out.seek(downloadBytes[0]);
                    // Reads up to 2048 bytes per pass, and each chunk is written, counted and
                    // reported before the next read.
                    while ((len = bis.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        downloadBytes[0] += len;
                        reportProgress(downloadBytes[0]);
                    }

                    EventStore.trackEvent("Native", "Full_package_update_Completed", 401062, apkFile != null ? apkFile.getName() : "", null, null);
                } catch (Exception e) {
                    // Logs the error, including the HTTP status exception thrown above, before
                    // scheduling a retry.
                    Log.e("UpdateApk", e.getMessage(), e);
                    onDownloadFailed();
                } finally {
                    // Closes in order buffer, stream, file; any error while closing is ignored.
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });

    }

    /**
     * Expects JSON with "url" and "fileName"; it returns without downloading when the name cannot
     * be resolved inside the downloads directory.
     */
    public static void startUpdate(String content) {
        JSONObject jsonData = JSON.parseObject(content);
        downloadUrl = jsonData.getString("url");
        String fileName = jsonData.getString("fileName");
        // Creates the downloads directory first so that canonical paths can be taken against it.
        File dirFile = Rummy.instance.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dirFile != null && !dirFile.exists()) {
            dirFile.mkdirs();
        }
        apkFile = resolveApkFile(fileName);
        if (apkFile == null) {
            return;
        }

        // One single-thread executor per update; shutdown lets the submitted task finish and then
        // stops the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                startDownload();
            }
        });
        executor.shutdown();
    }

    /**
     * Returns the file only when its canonical path lies under the directory's canonical path plus
     * a separator. "../x.apk" resolves to the parent and gives null. An empty name resolves to the
     * directory itself, which lacks the trailing separator, and also gives null.
     */
    private static File resolveApkFile(String fileName) {
        File dir = Rummy.instance.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null || fileName == null) {
            return null;
        }
        File file = new File(dir, fileName);
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(dirPath)) {
                return file;
            }
        } catch (IOException e) {
            Log.e("UpdateApk", e.getMessage(), e);
        }
        return null;
    }

    public static void ignoreUpdate(String versionName, String md5) {

    }

    /**
     * Logs the failure, then runs startDownload once after 2000 ms on a new Timer. The task
     * cancels its own Timer so that the Timer's thread ends after the single run.
     */
    private static void scheduleRetry() {
        EventStore.trackEvent("Native", "Full_package_update_ness_Failed", 401059, apkFile != null ? apkFile.getName() : "", null, null);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                EventStore.trackEvent("Native", "Full_package_update_ness_Retry", 401060, apkFile != null ? apkFile.getName() : "", null, null);
                startDownload();
            }
        }, 2000);
    }

    /**
     * Event posted through EventBus: percent runs from 0 to 100, with the byte counts it came
     * from.
     */
    public static class DownloadProgress {
        double percent;
        long downloadedBytes;
        long totalBytes;
        public DownloadProgress(double percent, long downloadedBytes, long totalBytes) {
            this.percent = percent;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Installs the downloaded APK: without leave to install packages, the system page that grants it
     * opens for result 6206 (Rummy then asks again); with it, the install dialog shows.
     */
    public static void installApk(String apkName) {
        // Kept before either path, so the 6206 one (which asks again with no name) installs it too.
        if (apkFile == null && !apkName.equals("")) {
            // apkName must not be null, because equals is called on it before any check.
            apkFile = resolveApkFile(apkName);
        }
        // From Android 8.0 on, leave to install unknown apps is checked first. Without it, the
        // settings page for this package opens and no install starts here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Rummy.instance.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + Rummy.instance.getPackageName()));
            Rummy.instance.startActivityForResult(intent, 6206);
        } else {
            requestInstallPermission(apkName);
        }
    }

    /**
     * Returns when no target file is known. Otherwise it asks PermissionHelper for
     * REQUEST_INSTALL_PACKAGES. Full grant shows a dialog that cannot be dismissed by back;
     * confirming asks again and then opens the installer.
     */
    public static void requestInstallPermission(String apkName) {
        if (apkFile == null) {
            return;
        }
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        PermissionHelper.with(Rummy.instance)
                .permissions(permissionList)
                .request(new PermissionResultListener() {
                    @Override
                    public void onGranted(final List<String> result, boolean allGranted) {
                        EventStore.trackEvent("Native", "Full_package_update_check_allow", 401063, apkFile != null ? apkFile.getName() : "", null, null);
                        if (allGranted) {
                            new AlertDialog.Builder(Rummy.instance).setMessage(Rummy.instance.getString(R.string.install))
                                    .setPositiveButton(Rummy.instance.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            PermissionHelper.requestPermissions(Rummy.instance, result, new PermissionCallback() {
                                                @Override
                                                public void onGranted() {
                                                    Intent intent;
                                                    Context applicationContext = Rummy.instance.getApplicationContext();
                                                        intent = new Intent(Intent.ACTION_VIEW);
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                            Uri apkUri = FileProvider.getUriForFile(applicationContext, applicationContext.getPackageName() + ".fileprovider", apkFile);
                                                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        } else {
                                                            intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
                                                        }
                                                        // Needed because the activity is started from the
                                                        // application context, not from an activity.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        applicationContext.startActivity(intent);
                                                }

                                                @Override
                                                public void onDenied() {
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    }).setNegativeButton(Rummy.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                                    .setCancelable(false)
                                    .show();

                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedList, boolean isPermanentlyDenied) {
                        // On permanent denial the installer is still opened, with the same intent
                        // as the granted path; a plain denial does nothing.
                        if (isPermanentlyDenied) {
                            EventStore.trackEvent("Native", "System_install_alert", 401072, apkFile != null ? apkFile.getName() : "", null, null);
                            Context applicationContext = Rummy.instance.getApplicationContext();
                            Intent intent;
                                intent = new Intent(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri apkUri = FileProvider.getUriForFile(applicationContext, applicationContext.getPackageName() + ".fileprovider", apkFile);
                                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                applicationContext.startActivity(intent);
                        }
                    }
                });
    }

    /**
     * Reports the on-disk length against the last known total; this does nothing until a response
     * has set totalBytes above zero.
     */
    public static void reportCurrentProgress() {
        if (apkFile != null) {
            reportProgress(apkFile.length());
        }
    }
}
