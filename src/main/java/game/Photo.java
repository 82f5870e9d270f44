/*
 * Runs one photo pick or capture, crops the image and reports the cropped file path to Lua. The
 * static start methods can be called from any thread: they post to the app context's UI thread and
 * launch this activity, passing width, height, mode, source and a "where" tag as extras. init
 * reads those extras and either shows a chooser layout or goes straight to a permission request.
 * After permission is granted, PictureSelector opens the camera or gallery, copies the file into
 * the app sandbox and runs a UCrop session. The first result's cropped path then goes through
 * callback to sendResult, and the activity finishes.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import cclua.AppContext;
import cclua.LuaJ;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropFragment;
import com.yalantis.ucrop.UCropImageEngine;

import game.base.BaseActivity;

import in.brarolia.debug.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Photo extends BaseActivity {

    /**
     * Receives the outcome of one selection: ok is false with an empty path when the selector
     * returns no items; otherwise path is the cropped file path.
     */
    public static interface ResultCallback {
        void onResult(boolean ok, String path);
    }

    /**
     * Set in init to forward to sendResult with this launch's "where" tag. Both selector result
     * listeners read it, so init must run before any camera or gallery call.
     */
    public ResultCallback callback = null;

    /**
     * Copied from the launch extras in init. mode 0 gives a circular crop, 1 shows the chooser
     * layout with a rectangular crop, and 2 goes straight to the source with a rectangular crop.
     * source 0 is the gallery and 1 is the camera.
     */
    private int width, height, mode, source;

    /**
     * Static, so every instance shares it: setCallbackId must be called before a start method, and
     * each result uses whichever id was set last.
     */
    private static long luaCallbackId;

    @Override
    protected void init() {
        // When an extra is missing, the defaults are 200 by 200, mode 0 and source 1.
        // launchImageCapture sets no source, which has no effect because mode 1 never reads it.
        width = getIntent().getIntExtra("width", 200);
        height = getIntent().getIntExtra("height", 200);
        mode = getIntent().getIntExtra("mode", 0);
        source = getIntent().getIntExtra("source", 1);
        // Captured by the lambda below, so each result carries the tag of the launch that started
        // this instance.
        String where = getIntent().getStringExtra("where");
        callback = (boolean ok, String path) -> {
            sendResult(where, ok, path);
        };
        if (mode == 1) {
            // The chooser layout lets the user pick camera or gallery; each button enters the same
            // permission path that the direct modes use.
            setContentView(R.layout.alert_dialog);
            Button btnTakePhoto = findViewById(R.id.btn_take_photo);
            Button btnPickPhoto = findViewById(R.id.btn_pick_photo);
            Button btnCancel = findViewById(R.id.btn_cancel);
            btnTakePhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    requestCameraPermission();
                }
            });

            btnPickPhoto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    requestGalleryPermission();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel finishes without calling callback, so Lua gets no result for this
                    // launch.
                    finish();
                }
            });
        } else {
            // Only 0 (gallery) and 1 (camera) start a request here.
            if (source == 0) {
                requestGalleryPermission();
            } else if (source == 1) {
                requestCameraPermission();
            }
        }

    }

    /**
     * Builds the UCrop settings from the launch size. The crop box starts at the width:height
     * ratio. A circular crop uses a round dimmed overlay with no frame, no grid and a fixed box. A
     * rectangular crop shows the frame and grid and lets the user resize the box freely.
     */
    private UCrop.Options buildCropOptions(boolean circle) {
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        options.isDragCropImages(true);
        options.setAllowedGestures(
                // First page tab: scrollable, rotatable, scalable
                UCropFragment.SCALE | UCropFragment.ROTATE | UCropFragment.SCALE,
                //Second page tab: scrollable, rotatable, scalable
                UCropFragment.SCALE | UCropFragment.ROTATE | UCropFragment.SCALE,
                // Third page tab: scrollable, rotatable, scalable
                UCropFragment.SCALE | UCropFragment.ROTATE | UCropFragment.SCALE
        );

        // For example, width 300 and height 200 give a 3:2 box; the defaults of 200 by 200 give a
        // square.
        options.withAspectRatio(width, height);
        // The saved crop is compressed at quality 70 on UCrop's 0 to 100 scale.
        options.setCompressionQuality(70);
        options.isCropDragSmoothToCenter(false);
        // circle is true only when mode is 0 (see openCamera and openGallery), so only avatar
        // launches with circle set get the round overlay.
        options.setCircleDimmedLayer(circle);
        options.setShowCropFrame(!circle);
        options.setShowCropGrid(!circle);
        options.setFreeStyleCropEnabled(!circle);
        return options;
    }

    /**
     * Asks for camera and image-read access together, and openCamera runs only when all are
     * granted. On denial, the activity finishes; when never is true, a dialog first offers a
     * second request.
     */
    private void requestCameraPermission() {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        PermissionHelper.with(this)
                        .permissions(permissions)
                        .request(new PermissionResultListener() {

                            @Override
                            public void onGranted(List<String> permissions, boolean allGranted) {
                                if (allGranted) {
                                    openCamera();
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                if (never) {
                                    // The dialog is not cancelable, so it closes only through its
                                    // two buttons, which either retry or finish.
                                    new AlertDialog.Builder(Photo.this).setMessage(
                                                                               getString(R.string.rationale_camera)
                                                                       )
                                                                       .setPositiveButton(getString(R.string.sure),
                                                                               new DialogInterface.OnClickListener() {@Override
                                                                               public void onClick(DialogInterface dialog, int which) {
                                                                                   // Retries with the list onDenied received. A grant
                                                                                   // opens the camera; a further refusal dismisses the
                                                                                   // dialog and finishes.
                                                                                   PermissionHelper.startPermissionActivity(Photo.this, permissions, new PermissionCallback() {
                                                                                       @Override
                                                                                       public void onGranted() {
                                                                                           openCamera();
                                                                                       }

                                                                                       @Override
                                                                                       public void onDenied() {
                                                                                           dialog.dismiss();
                                                                                           finish();
                                                                                       }
                                                                                   });
                                                                               }}
                                                                       )
                                                                       .setNegativeButton(getString(R.string.cancel),
                                                                               new DialogInterface.OnClickListener() {@Override
                                                                               public void onClick(DialogInterface dialog, int which) {
                                                                                   dialog.dismiss();
                                                                                   finish();
                                                                               }}
                                                                       )
                                                                       .setCancelable(false)
                                                                       .show();
                                } else {
                                    // A plain denial finishes at once, and no result is sent to
                                    // Lua.
                                    finish();
                                }
                            }
                        });
    }

    /**
     * Same flow as requestCameraPermission, but with only READ_MEDIA_IMAGES, the photo rationale
     * text and openGallery as the granted action.
     */
    private void requestGalleryPermission() {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        PermissionHelper.with(this)
                        .permissions(permissions)
                        .request(new PermissionResultListener() {

                            @Override
                            public void onGranted(List<String> permissions, boolean allGranted) {
                                if (allGranted) {
                                    openGallery();
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                if (never) {
                                    new AlertDialog.Builder(Photo.this).setMessage(
                                                                               getString(R.string.rationale_photo)
                                                                       )
                                                                       .setPositiveButton(getString(R.string.sure),
                                                                               new DialogInterface.OnClickListener() {@Override
                                                                               public void onClick(DialogInterface dialog, int which) {
                                                                                   PermissionHelper.startPermissionActivity(Photo.this, permissions, new PermissionCallback() {
                                                                                       @Override
                                                                                       public void onGranted() {
                                                                                           openGallery();
                                                                                       }

                                                                                       @Override
                                                                                       public void onDenied() {
                                                                                           dialog.dismiss();
                                                                                           finish();
                                                                                       }
                                                                                   });
                                                                               }}
                                                                       )
                                                                       .setNegativeButton(getString(R.string.cancel),
                                                                               new DialogInterface.OnClickListener() {@Override
                                                                               public void onClick(DialogInterface dialog, int which) {
                                                                                   dialog.dismiss();
                                                                                   finish();
                                                                               }}
                                                                       )
                                                                       .setCancelable(false)
                                                                       .show();
                                } else {
                                    finish();
                                }
                            }
                        });
    }

    /**
     * Static, so it needs no instance. It packs ok under "success" and path under "filepath" and
     * hands the map to LuaJ.invoke with the stored callback id and the where tag, e.g. success
     * true with the cut path for "selectAvatar".
     */
    private static void sendResult(String where, boolean ok, String path) {
        HashMap<String, Object> msg = new HashMap<>();
        msg.put("success", ok);
        msg.put("filepath", path);
        LuaJ.invoke(luaCallbackId, where, msg);
    }

    /**
     * Launches the gallery flow (source 0) tagged selectAvatar. circle maps to mode 0 for a round
     * crop, otherwise to mode 2 for a rectangular one; both skip the chooser.
     */
    private static void launchAvatarSelect(AppContext ctx, int width, int height, boolean circle) {
        Intent i = new Intent(ctx, Photo.class);
        i.putExtra("width", width);
        i.putExtra("height", height);
        if (circle) {
            i.putExtra("mode", 0);
        } else {
            i.putExtra("mode", 2);
        }
        i.putExtra("source", 0);
        i.putExtra("where", "selectAvatar");
        ctx.startActivity(i);
    }

    /**
     * Camera counterpart of launchAvatarSelect: source 1 and tag takeAvatar, with the same
     * circle-to-mode mapping.
     */
    private static void launchAvatarCapture(AppContext ctx, int width, int height, boolean circle) {
        Intent i = new Intent(ctx, Photo.class);
        i.putExtra("width", width);
        i.putExtra("height", height);
        if (circle) {
            i.putExtra("mode", 0);
        } else {
            i.putExtra("mode", 2);
        }
        i.putExtra("source", 1);
        i.putExtra("where", "takeAvatar");
        ctx.startActivity(i);
    }
    /**
     * Mode 1 opens the chooser layout so the user picks the source, and the crop is rectangular;
     * results are tagged takeImage.
     */
    private static void launchImageCapture(AppContext ctx, int width, int height) {
        Intent i = new Intent(ctx, Photo.class);
        i.putExtra("width", width);
        i.putExtra("height", height);
        i.putExtra("mode", 1);
        i.putExtra("where", "takeImage");
        ctx.startActivity(i);
    }

    /**
     * Posts the launch to the app context's UI thread, so callers on other threads can use it.
     * Call setCallbackId first.
     */
    public static void startAvatarSelect(int width, int height, boolean circle) {
        AppContext ctx = AppContext.getContext();
        ctx.runOnUiThread(() -> launchAvatarSelect(ctx, width, height, circle));
    }

    /**
     * Stores the id that sendResult passes to LuaJ.invoke for all later results, across every
     * instance.
     */
    public static void setCallbackId(long id) {
        luaCallbackId = id;
    }

    public static void startAvatarCapture(int width, int height, boolean circle) {
        AppContext ctx = AppContext.getContext();
        ctx.runOnUiThread(() -> launchAvatarCapture(ctx, width, height, circle));
    }

    public static void startImageCapture(int width, int height) {
        AppContext ctx = AppContext.getContext();
        ctx.runOnUiThread(() -> launchImageCapture(ctx, width, height));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the camera through PictureSelector with the same sandbox copy and UCrop step as
     * openGallery. The result listener reads the cropped path produced by that step.
     */
    private void openCamera() {
        PictureSelector.create(Photo.this)
                       .openCamera(SelectMimeType.ofImage())
                       .setSandboxFileEngine((Context context, String srcPath, String mimeType, OnKeyValueResultCallbackListener call) -> {
                           // Maps srcPath to its copy in the app sandbox so later steps get the
                           // sandbox path. A null listener skips the copy.
                           if (call != null) {
                               call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mimeType));
                           }
                       })
                       .setCropEngine(new CropFileEngine() {

                           @Override
                           public void onStartCrop(Fragment fragment, Uri srcUri, Uri destUri, ArrayList<String> dataSource, int requestCode) {
                               UCrop uCrop = UCrop.of(srcUri, destUri, dataSource);
                               uCrop.setImageEngine(new UCropImageEngine() {

                                   @Override
                                   public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, UCropImageEngine.OnCallbackListener<Bitmap> call) {
                                       // Decodes the image as a bitmap no larger than maxWidth by
                                       // maxHeight and hands it to UCrop.
                                       Glide.with(context).asBitmap().load(url).override(maxWidth, maxHeight).into(new CustomTarget<Bitmap>() {

                                           @Override
                                           public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                               if (call != null) {
                                                   call.onCall(resource);
                                               }
                                           }

                                           @Override
                                           public void onLoadCleared(Drawable placeholder) {
                                               // When Glide clears the target, the listener gets
                                               // null instead of a bitmap.
                                               if (call != null) {
                                                   call.onCall(null);
                                               }
                                           }
                                       });
                                   }

                                   @Override
                                   public void loadImage(Context context, String url, ImageView imageView) {
                                       Glide.with(context).load(url).into(imageView);
                                   }
                               });
                               // The round overlay is used only in mode 0.
                               uCrop.withOptions(buildCropOptions(mode == 0));
                               // Started from the selector's fragment with its requestCode, so the
                               // crop result returns to PictureSelector, which then calls the
                               // listener below.
                               uCrop.start(fragment.getActivity(), fragment, requestCode);
                           }
                       })
                       .forResultActivity(new OnResultCallbackListener<LocalMedia>() {

                           @Override
                           public void onCancel() {
                               // Cancelling closes the activity without calling callback, so Lua
                               // is not notified.
                               finish();
                           }

                           @Override
                           public void onResult(ArrayList<LocalMedia> result) {
                               if (callback != null) {
                                   // An empty list reports failure with an empty path.
                                   if (result.isEmpty()) {
                                       callback.onResult(false, "");
                                   } else {
                                       LocalMedia media = result.get(0);
                                       // Only the first item is used; getCutPath gives the file
                                       // written by the crop step.
                                       callback.onResult(true, media.getCutPath());
                                   }
                               }
                               // Finishes after reporting in both branches, so each instance
                               // handles exactly one selection.
                               finish();
                           }
                       });
    }

    /**
     * Single-selection gallery with the in-grid camera tile hidden. The sandbox copy and cropping
     * work as in openCamera.
     */
    private void openGallery() {
        PictureSelector.create(Photo.this)
                       .openGallery(SelectMimeType.ofImage())
                       .setSelectionMode(SelectModeConfig.SINGLE)
                       .isDisplayCamera(false)
                       .setImageEngine(GlideImageEngine.getInstance())
                       .setSandboxFileEngine((Context context, String srcPath, String mimeType, OnKeyValueResultCallbackListener call) -> {
                           // Same sandbox copy as in openCamera.
                           if (call != null) {
                               call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mimeType));
                           }
                       })
                       .setCropEngine(new CropFileEngine() {

                           @Override
                           public void onStartCrop(Fragment fragment, Uri srcUri, Uri destUri, ArrayList<String> dataSource, int requestCode) {
                               UCrop uCrop = UCrop.of(srcUri, destUri, dataSource);
                               uCrop.setImageEngine(new UCropImageEngine() {

                                   @Override
                                   public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, UCropImageEngine.OnCallbackListener<Bitmap> call) {
                                       Glide.with(context).asBitmap().load(url).override(maxWidth, maxHeight).into(new CustomTarget<Bitmap>() {

                                           @Override
                                           public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                               if (call != null) {
                                                   call.onCall(resource);
                                               }
                                           }

                                           @Override
                                           public void onLoadCleared(Drawable placeholder) {
                                               if (call != null) {
                                                   call.onCall(null);
                                               }
                                           }
                                       });
                                   }

                                   @Override
                                   public void loadImage(Context context, String url, ImageView imageView) {
                                       Glide.with(context).load(url).into(imageView);
                                   }
                               });
                               // The round crop is used only in mode 0, as in openCamera.
                               uCrop.withOptions(buildCropOptions(mode == 0));
                               uCrop.start(fragment.getActivity(), fragment, requestCode);
                           }
                       })
                       .forResult(new OnResultCallbackListener<LocalMedia>() {

                           @Override
                           public void onCancel() {
                               finish();
                           }

                           @Override
                           public void onResult(ArrayList<LocalMedia> result) {
                               // There is no null check: init assigns callback before any
                               // permission request can reach openGallery.
                               if (result.isEmpty()) {
                                   callback.onResult(false, "");
                               } else {
                                   LocalMedia media = result.get(0);
                                   callback.onResult(true, media.getCutPath());
                               }

                               finish();
                           }
                       });
    }
}
