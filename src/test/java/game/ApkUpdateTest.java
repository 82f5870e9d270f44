/*
 * The download tests serve a 10000-byte random APK from a local HTTP server over a 4000-byte part
 * file that downloadOverPartFile writes. They then check that file and the events Lua receives in
 * LuaJ.received. The install test steps through the unknown-sources settings screen and a
 * confirmation dialog before the install intent, feeding GameHost waits between steps. The patch
 * test prepares an update_records row and Documents/tmp before GameHost.launch, because the patch
 * is applied during launch. freshProcess clears the static apkFile of ApkUpdater around every
 * test.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import cclua.LuaJ;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import start.GameHost;

/** The app update: the APK download (Go.downloadApk), its install (Go.installApk) and the hot-update patch at start. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /** Each test is a new process: no APK under way (GameHost.launch clears the rest). */
    @Before
    @After
    public void freshProcess() throws Exception {
        // apkFile is static, so reflection sets it to null on the class with no instance.
        Field apkFile = ApkUpdater.class.getDeclaredField("apkFile");
        apkFile.setAccessible(true);
        apkFile.set(null, null);
    }

    @Test
    public void downloadResumesFromThePartFileAndTellsLua() throws Exception {
        byte[] apk = new byte[10000];
        // A fixed seed gives the same bytes on each run.
        new Random(1).nextBytes(apk);
        final String[] range = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            range[0] = exchange.getRequestHeaders().getFirst("Range");
            // Strips every non-digit from the Range header: "bytes=4000-" gives 4000, the resume
            // offset.
            int from = Integer.parseInt(range[0].replaceAll("\\D", ""));
            // For 4000 this answers 206 with the last 6000 bytes and Content-Range "bytes
            // 4000-9999/10000".
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            exchange.sendResponseHeaders(206, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, from, apk.length - from);
            }
        });
        server.start();
        try {
            File part = downloadOverPartFile(server, apk);

            // The part file's length of 4000 became the requested offset, and the part file now
            // holds the whole APK.
            assertEquals("bytes=4000-", range[0]);
            assertArrayEquals(apk, Files.readAllBytes(part.toPath()));
            assertTrue(LuaJ.received.contains("event DOWNLOAD_PROGRESS 100.0"));
            // Exactly one success event reaches Lua.
            assertEquals(1, LuaJ.received.stream().filter(l -> l.startsWith("event DOWNLOAD_SUCCEED")).count());
        } finally {
            server.stop(0);
        }
    }

    /** A server that ignores the Range sends the whole APK (200): it is written from byte 0, not after the part file. */
    @Test
    public void aWholeAnswerReplacesThePartFile() throws Exception {
        byte[] apk = new byte[10000];
        new Random(2).nextBytes(apk);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            File part = downloadOverPartFile(server, apk);

            assertArrayEquals(apk, Files.readAllBytes(part.toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** Starts the game with the APK's first 4000 bytes in Download, then has Lua download it from the server. */
    private static File downloadOverPartFile(HttpServer server, byte[] apk) throws Exception {
        GameHost.launch();
        File part = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "game.apk");
        // Only the first 4000 bytes are written, so the expected file needs both these bytes and
        // the rest the server sends.
        Files.write(part.toPath(), Arrays.copyOf(apk, 4000));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        AppUtils.downloadApk(new JSONObject().put("url", url).put("fileName", "game.apk").toString());
        // The fed wait gives the download time to finish before the checks run.
        GameHost.feed(Collections.singletonList("wait 2500"));
        return part;
    }

    /** An APK left in Download by an earlier run, no download in this process, leave to install not yet given. */
    @Test
    public void installOpensTheApkThroughTheFileProvider() throws Exception {
        Rummy rummy = GameHost.launch();
        File apk = new File(rummy.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "new.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // With install leave refused, installApk first starts the unknown-sources settings screen
        // for a result.
        shadowOf(rummy.getPackageManager()).setCanRequestPackageInstalls(false);

        LuaJ.callStaticMethod("Go", "installApk", new Object[]{"new.apk"});
        Intent settings = shadowOf(rummy).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(rummy.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        // Coming back from settings with RESULT_OK, now that leave is given, brings up a dialog
        // whose positive button starts the install.
        shadowOf(rummy).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        GameHost.feed(Collections.singletonList("wait 10"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.feed(Collections.singletonList("wait 10"));

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file in Download is offered through the file provider as a content URI under
        // download/, with read permission granted to the receiver.
        assertEquals("content://in.brarolia.debug.fileprovider/download/new.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading that URI through the content resolver gives back the bytes written to the file.
        assertArrayEquals(new byte[]{1, 2, 3}, readAll(rummy.getContentResolver().openInputStream(install.getData())));
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        // try (in) closes the stream after reading, whether or not reading throws.
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aCompletePatchMovesIntoTheAssetsAtStart() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The row names the installed version code, the current patch version and the next one as
        // target, with status COMPLETE.
        JSONObject row = new JSONObject().put("version", versionCode).put("patchVersion", AppUtils.patchVersion)
                .put("targetPatchVersion", AppUtils.patchVersion + 1).put("status", "COMPLETE");
        // Stored before launch, because the patch is moved while the game starts.
        OfflineDatabase.instance.insertRow(new JSONObject().put("tableName", "update_records").put("data", row).toString());
        File docs = new File(app.getFilesDir(), "Documents");
        new File(docs, "tmp/src").mkdirs();
        Files.write(new File(docs, "tmp/src/main.lua").toPath(), "patched".getBytes());
        new File(docs, "assets").mkdirs();
        Files.write(new File(docs, "assets/remote.metadata").toPath(), "{}".getBytes());

        GameHost.launch();

        // Launch moved tmp/src/main.lua to assets/src/main.lua, removed tmp and deleted
        // assets/remote.metadata.
        assertEquals("patched", new String(Files.readAllBytes(new File(docs, "assets/src/main.lua").toPath())));
        assertFalse(new File(docs, "tmp").exists());
        assertFalse(new File(docs, "assets/remote.metadata").exists());
    }
}
