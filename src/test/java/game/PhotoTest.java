/*
 * Drives the profile photo flow from Lua's picker call to the file Lua gets back. PhotoRouter
 * starts the Photo chooser, whose buttons start PictureSelector's camera or gallery screens. After
 * a picture is taken or picked, the selector runs the uCrop cropper, and the cropped file is
 * reported to Lua on callback 7. PictureSelector works on its own threads, so the tests poll with
 * awaitStart and Await instead of a single looper pass. The camera app and the device's MediaStore
 * are faked: a resolve entry plus a stream for the capture Uri, and the Pictures provider for the
 * gallery.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;

import cclua.LuaJ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.luck.picture.lib.utils.DoubleUtils;
import com.yalantis.ucrop.UCropActivity;

import in.brarolia.debug.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import start.Await;
import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * The game launched in setUp; it is the activity that starts Photo.
     */
    private Rummy rummy;

    @Before
    public void setUp() throws Exception {
        rummy = GameHost.launch();
        LuaJ.received.clear();
        // Camera and image reading are granted up front, so the selector opens without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // PictureSelector drops an open within 600 ms of the last one; its mark outlives each test's clock.
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Static field, so the receiver is null; -1000 puts the last open far enough back that
        // each test's first open is accepted.
        last.setLong(null, -1000);
    }

    /** Lua's Go.showPicker(7, operation), and the photo screen it starts. */
    private Photo open(int operation) {
        // 7 is the Lua callback id that the result comes back on.
        PhotoRouter.applyPhotoOption(7, operation);
        shadowOf(Looper.getMainLooper()).idle();
        // The Photo activity is built from the intent the game started.
        return Robolectric.buildActivity(Photo.class, shadowOf(rummy).getNextStartedActivity()).setup().get();
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and running the main looper after each empty poll, for
     * from to start an activity for result matching wanted; non-matching starts are taken off the
     * queue and dropped.
     */
    private static ShadowActivity.IntentForResult awaitStart(Activity from, Intent wanted) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
            if (started == null) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (started.intent.filterEquals(wanted)) {
                return started;
            }
        }
        throw new AssertionError("not started: " + wanted);
    }

    /** The cropper's turn, as the selector starts it; returns the width/height of the file Lua gets. */
    private static double cropped(Activity selector, String where) throws Exception {
        // The selector starts uCrop on its own once a picture is chosen.
        ShadowActivity.IntentForResult crop = awaitStart(selector, new Intent(selector, UCropActivity.class));
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // uCrop does its work off the main thread; the activity finishing marks the crop as done.
        Await.until(cropper::isFinishing);
        // Handing the cropper's result back to the selector is what makes it report to Lua.
        shadowOf(selector).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        String line = Await.lua("callback 7 ");
        // The callback names the operation, takeAvatar or selectAvatar, before its JSON.
        assertTrue(line, line.startsWith("callback 7 " + where + " {"));
        JSONObject msg = JSON.parseObject(line.substring(line.indexOf('{')));
        assertTrue(msg.getBooleanValue("success"));
        BufferedImage cut = ImageIO.read(new File(msg.getString("filepath")));
        // Returns 1.0 for a square crop, against the 4:3 of the 400x300 source.
        return (double) cut.getWidth() / cut.getHeight();
    }

    @Test
    public void chooserTakesPicksOrCloses() throws Exception {
        Photo photo = open(2);
        photo.findViewById(R.id.btn_take_photo).performClick();
        awaitStart(photo, new Intent(photo, PictureSelectorTransparentActivity.class));
        // A second open within 600 ms would be dropped, so the clock moves on a second first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        photo.findViewById(R.id.btn_pick_photo).performClick();
        awaitStart(photo, new Intent(photo, PictureSelectorSupporterActivity.class));
        photo.findViewById(R.id.btn_cancel).performClick();
        assertTrue(photo.isFinishing());
        // Cancel closes the chooser and sends nothing to Lua.
        assertEquals(Collections.emptyList(), LuaJ.received);
    }

    @Test
    public void takenAvatarIsCroppedSquareAndItsFileReachesLua() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Something must resolve ACTION_IMAGE_CAPTURE for the selector to start the camera.
        shadowOf(rummy.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Operation 3 goes straight to the camera screen, with no chooser buttons pressed.
        Photo photo = open(3);
        Activity selector = Robolectric.buildActivity(PictureSelectorTransparentActivity.class,
                awaitStart(photo, new Intent(photo, PictureSelectorTransparentActivity.class)).intent).setup().get();

        // The camera app answers: a 400x300 picture written to the Uri it was given.
        ShadowActivity.IntentForResult capture = awaitStart(selector, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        // Reads of the Uri the selector passed in EXTRA_OUTPUT return the PNG, as if the camera
        // had written it there.
        shadowOf(rummy.getContentResolver()).registerInputStreamSupplier(
                (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(selector).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        // The 400x300 picture comes back cropped to 1:1.
        assertEquals(1.0, cropped(selector, "takeAvatar"), 0.01);
    }

    @Test
    public void pickedAvatarIsCroppedSquareAndItsFileReachesLua() throws Exception {
        // Static, because Robolectric creates the provider and it reads the list from here.
        Pictures.files = Arrays.asList(new File(rummy.getCacheDir(), "a.png"), new File(rummy.getCacheDir(), "b.png"));
        // Noise, so that each file passes PictureSelector's 1 KB floor.
        BufferedImage noise = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        noise.setRGB(0, 0, 400, 300, new Random().ints(400 * 300).toArray(), 0, 400);
        for (File file : Pictures.files) {
            ImageIO.write(noise, "png", file);
        }
        // Registered under the MediaStore authority so the selector's queries reach Pictures.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        // Operation 4 goes straight to the gallery.
        Photo photo = open(4);
        Activity selector = Robolectric.buildActivity(PictureSelectorSupporterActivity.class,
                awaitStart(photo, new Intent(photo, PictureSelectorSupporterActivity.class)).intent).setup().get();
        ViewGroup grid = selector.findViewById(R.id.recycler);
        // Waits for the gallery to load its rows from Pictures; both files must show.
        Await.until(() -> grid.getChildCount() > 0);
        assertEquals(2, grid.getChildCount());
        // Checks the first picture, then confirms the selection.
        grid.getChildAt(0).findViewById(R.id.btnCheck).performClick();
        selector.findViewById(R.id.ps_complete_select).performClick();
        assertEquals(1.0, cropped(selector, "selectAvatar"), 0.01);
    }

    /** The device's MediaStore: one 400x300 row per picture from the asked page on, whatever the selection. */
    public static class Pictures extends ContentProvider {
        /**
         * The files served in order; the file at index i is the row with _id i + 1.
         */
        static List<File> files;

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            MatrixCursor rows = new MatrixCursor(new String[] {"_id", "_data", "mime_type", "width", "height", "duration",
                    "_size", "bucket_display_name", "_display_name", "bucket_id", "date_added", "orientation"});
            // The page PictureSelector asks for: "60 offset 0", "60 offset 60", ...
            String page = args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT);
            // Example: a page of "60 offset 60" starts at index 60, and with two files it returns
            // no rows, which ends the paging.
            for (int i = page == null ? 0 : Integer.parseInt(page.replaceAll(".* offset ", "")); i < files.size(); i++) {
                File f = files.get(i);
                // Values follow the column order above; every row claims 400x300 and the image/png
                // type, whatever its file holds.
                rows.addRow(new Object[] {i + 1, f.getPath(), "image/png", 400, 300, 0, f.length(), "Camera", f.getName(), 1, i, 0});
            }
            return rows;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The older query form ignores selection and order and serves every file from the
            // first.
            return query(uri, projection, null, null);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps _id back to its file: a URI ending in 1 opens files.get(0), read-only.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is ever stored, updated or deleted; the provider only answers reads.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
