package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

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
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private Rummy rummy;

    @Before
    public void setUp() throws Exception {
        rummy = GameHost.launch();
        LuaJ.received.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // PictureSelector drops an open within 600 ms of the last one; its mark outlives each test's clock.
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1000);
    }

    /** Lua's Go.showPicker(7, operation), and the photo screen it starts. */
    private Photo open(int operation) {
        PhotoRouter.applyPhotoOption(7, operation);
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(Photo.class, shadowOf(rummy).getNextStartedActivity()).setup().get();
    }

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

    @Test
    public void chooserTakesPicksOrCloses() throws Exception {
        Photo photo = open(2);
        photo.findViewById(R.id.btn_take_photo).performClick();
        awaitStart(photo, new Intent(photo, PictureSelectorTransparentActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        photo.findViewById(R.id.btn_pick_photo).performClick();
        awaitStart(photo, new Intent(photo, PictureSelectorSupporterActivity.class));
        photo.findViewById(R.id.btn_cancel).performClick();
        assertTrue(photo.isFinishing());
        assertEquals(Collections.emptyList(), LuaJ.received);
    }

    @Test
    public void takenAvatarIsCroppedSquareAndItsFileReachesLua() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(rummy.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Photo photo = open(3);
        Activity selector = Robolectric.buildActivity(PictureSelectorTransparentActivity.class,
                awaitStart(photo, new Intent(photo, PictureSelectorTransparentActivity.class)).intent).setup().get();

        // The camera app answers: a 400x300 picture written to the Uri it was given.
        ShadowActivity.IntentForResult capture = awaitStart(selector, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(rummy.getContentResolver()).registerInputStreamSupplier(
                (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(selector).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        ShadowActivity.IntentForResult crop = awaitStart(selector, new Intent(selector, UCropActivity.class));
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        for (int i = 0; i < 500 && !cropper.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(selector).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        for (int i = 0; i < 500 && LuaJ.received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String line = LuaJ.received.get(0);
        assertTrue(line, line.startsWith("callback 7 takeAvatar {"));
        JSONObject msg = JSON.parseObject(line.substring(line.indexOf('{')));
        assertTrue(msg.getBooleanValue("success"));
        BufferedImage cut = ImageIO.read(new File(msg.getString("filepath")));
        assertEquals(cut.getWidth(), cut.getHeight());
    }
}
