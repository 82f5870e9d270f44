// Stand-in for the runtime-permission library the game calls (not served here): a small working
// replacement that asks Android for the permissions through the activity's result registry and
// calls back with what the user (or Robolectric's shadows) answered.
package permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class PermissionHelper {
    private static final AtomicInteger nextKey = new AtomicInteger();
    private final ComponentActivity activity;
    private List<String> permissions = new ArrayList<>();

    private PermissionHelper(Activity activity) {
        this.activity = (ComponentActivity) activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper permissions(List<String> permissions) {
        this.permissions = permissions;
        return this;
    }

    /** onGranted gets the granted ones and whether all were; onDenied the denied ones and whether any may not be asked again. */
    public void request(PermissionResultListener listener) {
        launch(new ActivityResultContracts.RequestMultiplePermissions(), permissions.toArray(new String[0]), (Map<String, Boolean> result) -> {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (String permission : permissions) {
                if (Boolean.TRUE.equals(result.get(permission))) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                    never |= !activity.shouldShowRequestPermissionRationale(permission);
                }
            }
            if (!granted.isEmpty()) {
                listener.onGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                listener.onDenied(denied, never);
            }
        });
    }

    /** Asks for all of them: onGranted when every one is granted, else onDenied. */
    public static void requestPermissions(Activity activity, List<String> permissions, PermissionCallback callback) {
        with(activity).permissions(permissions).request(new PermissionResultListener() {
            @Override
            public void onGranted(List<String> granted, boolean allGranted) {
                if (allGranted) {
                    callback.onGranted();
                }
            }

            @Override
            public void onDenied(List<String> denied, boolean never) {
                callback.onDenied();
            }
        });
    }

    /** Opens the app's settings page; on return, onGranted when every permission is held, else onDenied. */
    public static void startPermissionActivity(Activity activity, List<String> permissions, PermissionCallback callback) {
        PermissionHelper helper = with(activity).permissions(permissions);
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        helper.launch(new ActivityResultContracts.StartActivityForResult(), settings, result -> {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    callback.onDenied();
                    return;
                }
            }
            callback.onGranted();
        });
    }

    private <I, O> void launch(ActivityResultContract<I, O> contract, I input, androidx.activity.result.ActivityResultCallback<O> callback) {
        final ActivityResultLauncher<?>[] holder = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<I> launcher = activity.getActivityResultRegistry().register(
                "permission#" + nextKey.getAndIncrement(), contract, output -> {
                    holder[0].unregister();
                    callback.onActivityResult(output);
                });
        holder[0] = launcher;
        launcher.launch(input);
    }
}
