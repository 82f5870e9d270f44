/*
 * Runs a camera screen that records a short video once a face has been seen. onCreateView reads
 * the navigation arguments, lays out the views with the recording controls hidden, and observes a
 * camera provider. Each provider emission runs configureUseCases (preview and VideoCapture) and
 * then bindUseCases (a face-detecting ImageAnalysis), which binds all three to the view lifecycle.
 * onFacesDetected reveals the record button, toggleRecording starts and stops capture, and the
 * chronometer stops it after timeoutSeconds. A saved video opens a preview screen; its
 * "video_preview" result, or a back press, is passed on as "camera_capture", and onPause tears the
 * camera down for onResume to rebuild.
 */
package com.camera.in.mycamera.mlkit.video;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentKt;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavArgsLazy;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;

import analytics.FaceAnalytics;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import executors.ExecutorProvider;

import in.torvenor.sdk.gateway.ui.BaseFragment;
import in.torvenor.sdk.kyc.mlkit.GraphicOverlay;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import navigation.DigioVideoFragmentArgs;
import app.navigation.VideoPreviewFragmentDirections;

import res.R;

import util.Utils;

import app.vision.CameraPreferences;
import app.vision.FaceDetectorProcessor;
import app.vision.FrameAnalyzer;
import camera.CameraProviderViewModel;

/**
 * Implements FaceAnalytics.Listener so that the first reported face switches the screen into its
 * ready-to-record state. initViews registers the listener and onDestroyView removes it.
 */
public final class TorvenorVideoFragment extends BaseFragment implements FaceAnalytics.Listener {
    public ImageView fabRecordVideo;
    public ImageView fabstopVideo;
    public TextView txt_powered_torvenor;
    public TextView txt_otp_torvenor;
    public TextView txt_button_msg;
    public TextView txt_call_otp;
    public TextView torvenor_txt_user_instruction;
    public TextView torvenor_txt_user_instruction_more;
    public ImageView torvenor_instruction_img;
    public ImageView torvenor_instruction_img_up;
    public TextView torvenor_txt_small_instruction;
    public TextView txt_instruction;
    public TextView txt_chronometer_total;
    public RelativeLayout torvenor_toast_layout;
    public TextView torvenor_txt_toast;
    public LinearLayout torvenor_lnr_otp;
    public LinearLayout torvenor_lnr_error;
    private GraphicOverlay graphicOverlay;
    private String otpTextLabel;
    private String otpAudioLabel;
    private String buttonMessage;
    private String subtitle;
    private OnBackPressedCallback backCallback;
    /**
     * Is true for 3000 ms after a first tap on the stop button, and a second tap in that window
     * toggles recording. While it is true, onVideoSaved does not navigate to the preview.
     */
    private boolean restartPromptShown;
    private Preview preview;
    private CameraSelector cameraSelector;
    private String modelName;
    public File outputFile;
    private String instruction;
    /**
     * Is flipped at the end of every toggleRecording call, so it is true while a recording started
     * from this screen is running. onPause sets it straight back to false.
     */
    private boolean isRecording;
    private String title;
    /**
     * Is set by onPause only when use cases existed, and cleared by onResume, which then rebuilds
     * them. While it is true, a finished recording does not navigate.
     */
    private boolean isPaused;
    private ImageAnalysis imageAnalysis;
    private FrameAnalyzer frameAnalyzer;
    /**
     * Is raised by bindUseCases and consumed by the first processImage call afterwards, so the
     * overlay geometry is taken from the first frame of each new analysis.
     */
    private boolean needUpdateOverlayInfo;
    /**
     * Latches the first non-empty face list so that the control switch in onFacesDetected runs
     * once. onPause clears it so that the controls stay hidden until a face is seen again.
     */
    private boolean faceDetected;
    private String otpMode;
    private List<String> userInstructions;
    private String userToken;
    private PreviewView previewView;
    private AppCompatActivity mActivity;
    private ProcessCameraProvider cameraProvider;
    private VideoCapture videoCapture;
    public Chronometer chronometer;
    /**
     * Resolves the navigation arguments from this fragment's arguments bundle on first access.
     * ArgumentsInvoker throws if the fragment has no arguments.
     */
    private final NavArgsLazy<DigioVideoFragmentArgs> args = new NavArgsLazy<>(Reflection.getOrCreateKotlinClass(DigioVideoFragmentArgs.class), new ArgumentsInvoker(this));
    /**
     * Holds -1 until readArguments replaces it with the value from the arguments.
     * configureUseCases passes it to requireLensFacing, and processImage compares it with
     * LENS_FACING_FRONT to mirror the overlay.
     */
    private int lensFacing;
    /**
     * Holds the recording limit in whole seconds. The default of 10 is replaced by readArguments,
     * and the value feeds both the "/00:" label and the auto-stop check in startTimer.
     */
    private int timeoutSeconds;
    /**
     * onCreateView checks these permissions and reports a missing one through listener. Setup goes
     * on in either case.
     */
    private final String[] requiredPermissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    /**
     * Is passed as the classification setting to createFaceDetectorOptions when bindUseCases
     * builds the detector.
     */
    private final int classificationMode;
    /**
     * Receives the errors of the camera, the detector and the permission check.
     */
    public Listener listener = message -> Log.e("Torvenor", message);

    static {
        // Companion declares no members, and the instance created here is not stored.
        new Companion(null);
    }

    /**
     * The layout id goes to BaseFragment. The field values set here are only defaults until
     * readArguments runs in onCreateView.
     */
    public TorvenorVideoFragment() {
        super(R.layout.torvenor_video_frag_layout);
        this.lensFacing = -1;
        this.timeoutSeconds = 10;
        this.classificationMode = 1;
    }

    /**
     * Creates a uniquely named .mp4 under the cache folder "torvenor". The timestamp plus "_" is the
     * prefix, and createTempFile adds random characters before ".mp4". Returns null on
     * IOException, which makes the checkNotNull in toggleRecording throw. mkdir creates only the
     * last folder level, which is enough because the cache directory exists.
     */
    private final File createVideoFile() {
        File mediaFile = null;
        try {
            // The pattern gives 15 characters, and the trailing "_" makes a 16-character prefix.
            // createTempFile requires a prefix of at least three characters, so this length passes
            // its check.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";

            File mediaStorageDir = new File(mActivity.getCacheDir().getPath() + File.separator + "torvenor");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdir();
            }
            // createTempFile creates the empty file on disk. The startRecording call in
            // toggleRecording later writes the video into that same path.
            mediaFile = File.createTempFile(timeStamp, ".mp4", mediaStorageDir);
        } catch (IOException ignored) {
        }
        return mediaFile;
    }

    /**
     * Expands the instruction panel. It swaps the clipped text for the full list and the expand
     * icon for the collapse icon, fading the collapse icon in.
     */
    private static final void onInstructionImgClick(TorvenorVideoFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        fragment.getTorvenorInstructionImg().setVisibility(View.GONE);
        fragment.getTorvenorInstructionImgUp().setVisibility(View.VISIBLE);
        Utils.fadeIn(fragment.getTorvenorInstructionImgUp());
        fragment.getTorvenorTxtUserInstruction().setVisibility(View.GONE);
        fragment.getTorvenorTxtUserInstructionMore().setVisibility(View.VISIBLE);
    }

    /**
     * Reverses onInstructionImgClick, going back to the clipped text and the expand icon.
     */
    private static final void onInstructionImgUpClick(TorvenorVideoFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        fragment.getTorvenorTxtUserInstructionMore().setVisibility(View.GONE);
        fragment.getTorvenorInstructionImgUp().setVisibility(View.GONE);
        Utils.fadeOut(fragment.getTorvenorInstructionImgUp());
        fragment.getTorvenorTxtUserInstruction().setVisibility(View.VISIBLE);
        fragment.getTorvenorInstructionImg().setVisibility(View.VISIBLE);
    }

    /**
     * A tap is ignored while videoCapture is null, which is the case before the first provider
     * emission and after releaseRecording.
     */
    private static final void onRecordClick(TorvenorVideoFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        VideoCapture videoCapture = fragment.videoCapture;
        if (videoCapture != null) {
            fragment.toggleRecording(videoCapture);
        }
    }

    /**
     * Asks for confirmation before stopping. The first tap shows a toast and arms
     * restartPromptShown, and only a second tap within 3000 ms calls toggleRecording.
     */
    private static final void onStopClick(TorvenorVideoFragment fragment, View view) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        if (fragment.restartPromptShown) {
            VideoCapture videoCapture = fragment.videoCapture;
            // Throws if the use cases were already released, for example after onPause ran
            // stopRecording.
            Intrinsics.checkNotNull(videoCapture);
            fragment.toggleRecording(videoCapture);
        } else {
            fragment.getTorvenorTxtToast().setText("Click again to restart recording");
            fragment.getTorvenorToastLayout().setVisibility(View.VISIBLE);
            fragment.restartPromptShown = true;
            // The reset is posted on the main looper, so it runs on the UI thread 3000 ms after
            // the first tap even if a second tap already toggled recording.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                fragment.restartPromptShown = false;
                fragment.getTorvenorToastLayout().setVisibility(View.GONE);
            }, 3000L);
        }
    }

    /**
     * Looks up every view and stores it through the setters that the getters later check. It then
     * puts the screen into its waiting state, where only the button message and the error row are
     * visible. It must run after readArguments, because it reads title, instruction, otpMode,
     * subtitle and buttonMessage.
     */
    private final void initViews(View view) {
        View viewFinder = view.findViewById(R.id.viewFinder);
        Intrinsics.checkNotNullExpressionValue(viewFinder, "view.findViewById(R.id.viewFinder)");
        this.previewView = (PreviewView) viewFinder;
        View chronometerView = view.findViewById(R.id.chronometer);
        Intrinsics.checkNotNullExpressionValue(chronometerView, "view.findViewById(R.id.chronometer)");
        setChronometer((Chronometer) chronometerView);
        View chronometerTotalView = view.findViewById(R.id.txt_chronometer_total);
        Intrinsics.checkNotNullExpressionValue(chronometerTotalView, "view.findViewById(R.id.txt_chronometer_total)");
        setTxtChronometerTotal((TextView) chronometerTotalView);
        View recordButton = view.findViewById(R.id.fabRecordVideo);
        Intrinsics.checkNotNullExpressionValue(recordButton, "view.findViewById(R.id.fabRecordVideo)");
        setFabRecordVideo((ImageView) recordButton);
        View stopButton = view.findViewById(R.id.fabstopVideo);
        Intrinsics.checkNotNullExpressionValue(stopButton, "view.findViewById(R.id.fabstopVideo)");
        setFabStopVideo((ImageView) stopButton);
        View poweredByView = view.findViewById(R.id.txt_powered_torvenor);
        Intrinsics.checkNotNullExpressionValue(poweredByView, "view.findViewById(R.id.txt_powered_torvenor)");
        setTxtPoweredTorvenor((TextView) poweredByView);
        View otpView = view.findViewById(R.id.txt_otp_torvenor);
        Intrinsics.checkNotNullExpressionValue(otpView, "view.findViewById(R.id.txt_otp_torvenor)");
        setTxtOtpTorvenor((TextView) otpView);
        View instructionView = view.findViewById(R.id.txt_instruction);
        Intrinsics.checkNotNullExpressionValue(instructionView, "view.findViewById(R.id.txt_instruction)");
        setTxtInstruction((TextView) instructionView);
        View buttonMessageView = view.findViewById(R.id.txt_button_msg);
        Intrinsics.checkNotNullExpressionValue(buttonMessageView, "view.findViewById(R.id.txt_button_msg)");
        setTxtButtonMsg((TextView) buttonMessageView);
        View callOtpView = view.findViewById(R.id.txt_call_otp);
        Intrinsics.checkNotNullExpressionValue(callOtpView, "view.findViewById(R.id.txt_call_otp)");
        setTxtCallOtp((TextView) callOtpView);
        View instructionImg = view.findViewById(R.id.torvenor_instruction_img);
        Intrinsics.checkNotNullExpressionValue(instructionImg, "view.findViewById(R.id.torvenor_instruction_img)");
        setTorvenorInstructionImg((ImageView) instructionImg);
        View instructionImgUp = view.findViewById(R.id.torvenor_instruction_img_up);
        Intrinsics.checkNotNullExpressionValue(instructionImgUp, "view.findViewById(R.id.torvenor_instruction_img_up)");
        setTorvenorInstructionImgUp((ImageView) instructionImgUp);
        View userInstructionView = view.findViewById(R.id.torvenor_txt_user_instruction);
        Intrinsics.checkNotNullExpressionValue(userInstructionView, "view.findViewById(R.id.torvenor_txt_user_instruction)");
        setTorvenorTxtUserInstruction((TextView) userInstructionView);
        View userInstructionMoreView = view.findViewById(R.id.torvenor_txt_user_instruction_more);
        Intrinsics.checkNotNullExpressionValue(userInstructionMoreView, "view.findViewById(R.id.d\u2026xt_user_instruction_more)");
        setTorvenorTxtUserInstructionMore((TextView) userInstructionMoreView);
        View smallInstructionView = view.findViewById(R.id.torvenor_txt_small_instruction);
        Intrinsics.checkNotNullExpressionValue(smallInstructionView, "view.findViewById(R.id.d\u2026io_txt_small_instruction)");
        setTorvenorTxtSmallInstruction((TextView) smallInstructionView);
        View overlayView = view.findViewById(R.id.graphic_overlay_video);
        Intrinsics.checkNotNullExpressionValue(overlayView, "view.findViewById(R.id.graphic_overlay_video)");
        this.graphicOverlay = (GraphicOverlay) overlayView;
        View toastLayout = view.findViewById(R.id.torvenor_toast_layout);
        Intrinsics.checkNotNullExpressionValue(toastLayout, "view.findViewById(R.id.torvenor_toast_layout)");
        setTorvenorToastLayout((RelativeLayout) toastLayout);
        View toastView = view.findViewById(R.id.torvenor_txt_toast);
        Intrinsics.checkNotNullExpressionValue(toastView, "view.findViewById(R.id.torvenor_txt_toast)");
        setTorvenorTxtToast((TextView) toastView);
        View otpRow = view.findViewById(R.id.torvenor_lnr_otp);
        Intrinsics.checkNotNullExpressionValue(otpRow, "view.findViewById(R.id.torvenor_lnr_otp)");
        setTorvenorLnrOtp((LinearLayout) otpRow);
        View errorRow = view.findViewById(R.id.torvenor_lnr_error);
        Intrinsics.checkNotNullExpressionValue(errorRow, "view.findViewById(R.id.torvenor_lnr_error)");
        setTorvenorLnrError((LinearLayout) errorRow);
        // title and instruction come from readArguments, and null values leave these views empty.
        getTxtOtpTorvenor().setText(title);
        getTxtInstruction().setText(instruction);
        getTxtInstruction().setVisibility(View.GONE);
        getTxtButtonMsg().setVisibility(View.VISIBLE);
        getTorvenorLnrError().setVisibility(View.VISIBLE);
        getTorvenorLnrOtp().setVisibility(View.GONE);
        getFabRecordVideo().setVisibility(View.GONE);
        getFabStopVideo().setVisibility(View.GONE);
        getTorvenorToastLayout().setVisibility(View.GONE);
        getTxtPoweredTorvenor().setVisibility(View.GONE);
        getTorvenorInstructionImg().setVisibility(View.GONE);
        getTorvenorInstructionImgUp().setVisibility(View.GONE);
        getTorvenorTxtUserInstruction().setVisibility(View.GONE);
        getTorvenorTxtUserInstructionMore().setVisibility(View.GONE);
        // This registration is paired with the removeListener call in onDestroyView.
        FaceAnalytics.getInstance().addListener(this);
        // Runs after the blanket hiding above, so that the OTP mode can show txt_otp_torvenor
        // again.
        applyOtpMode();
        setClickListeners();
        updateTexts();
    }

    /**
     * The ViewModel is scoped to this fragment, and the observer follows the view's lifecycle.
     * Every emission reconfigures and rebinds all use cases.
     */
    private final void observeCameraProvider() {
        Application application = mActivity.getApplication();
        Intrinsics.checkNotNullExpressionValue(application, "mActivity.application");
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.Companion.getInstance(application);
        new ViewModelProvider(this, factory).get(CameraProviderViewModel.class).getCameraProviderLiveData().observe(getViewLifecycleOwner(),
                processCameraProvider -> {
                    Intrinsics.checkNotNullParameter(processCameraProvider, "provider");
                    // The provider must be stored before the two calls below, because both of them
                    // throw when cameraProvider is null. configureUseCases must also come first,
                    // because bindCamera needs the selector, preview and VideoCapture that it
                    // builds.
                    cameraProvider = processCameraProvider;
                    configureUseCases();
                    bindUseCases();
                }
        );
    }

    /**
     * Switches on the string's hash and then confirms with equals. "otp_none" hides all three OTP
     * views, and "otp_text" and "otp_audio" show the title view and put the matching label into
     * txt_call_otp. A null mode or any other value leaves the visibility that initViews set.
     */
    private final void applyOtpMode() {
        String mode = this.otpMode;
        if (mode != null) {
            switch (mode.hashCode()) {
                case -947749940:
                    if (mode.equals("otp_none")) {
                        this.getTxtCallOtp().setVisibility(View.GONE);
                        this.getTorvenorLnrOtp().setVisibility(View.GONE);
                        this.getTxtOtpTorvenor().setVisibility(View.GONE);
                    }
                    break;
                case -947580479:
                    if (mode.equals("otp_text")) {
                        this.getTxtOtpTorvenor().setVisibility(View.VISIBLE);
                        this.getTxtCallOtp().setText(this.otpTextLabel);
                    }
                    break;
                case 672686530:
                    if (mode.equals("otp_audio")) {
                        this.getTxtOtpTorvenor().setVisibility(View.VISIBLE);
                        this.getTxtCallOtp().setText(this.otpAudioLabel);
                    }
            }
        }
    }

    /**
     * Each call creates a new output file and stores it in outputFile before the branch is chosen.
     * If the file cannot be created, checkNotNull throws whether the call is starting or stopping.
     * The branch depends on isRecording, and isRecording is flipped at the end of the call.
     */
    private final void toggleRecording(VideoCapture videoCapture) {
        File file = createVideoFile();
        Intrinsics.checkNotNull(file);
        setOutputFile(file);
        if (!isRecording) {
            // The record button stays disabled and half transparent until stopRecording enables it
            // again.
            getFabRecordVideo().setEnabled(false);
            getFabRecordVideo().setAlpha(0.5F);
            File videoFile = new File(getOutputFile().getPath());
            VideoCapture.OutputFileOptions outputOptions = new VideoCapture.OutputFileOptions.Builder(videoFile).build();
            Intrinsics.checkNotNullExpressionValue(outputOptions, "Builder(videoFile).build()");
            // The timer is started before capture begins. Its tick listener calls this method
            // again once timeoutSeconds have passed.
            startTimer();
            Context context = requireContext();
            Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
            // Both callbacks are delivered on the executor from ExecutorProvider.
            videoCapture.startRecording(outputOptions, ExecutorProvider.getExecutor(context), new VideoCapture.OnVideoSavedCallback() {
                @Override
                public void onError(int videoCaptureError, @NonNull String message, Throwable cause) {
                    Intrinsics.checkNotNullParameter(message, "message");
                    Toast.makeText(TorvenorVideoFragment.this.requireContext(), "Video capture failed: " + message, Toast.LENGTH_SHORT).show();
                    listener.onError("Video capture failed: " + message);
                }

                @Override
                public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {
                    // Unbinds preview, capture and analysis once the file is written. It moves on
                    // to the preview screen only when the pause flag and the restart-prompt flag
                    // are both false.
                    Intrinsics.checkNotNullParameter(outputFileResults, "outputFileResults");
                    ProcessCameraProvider provider = cameraProvider;
                    if (provider == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("cameraProvider");
                    }
                    provider.unbind(preview, videoCapture);
                    provider.unbind(preview, imageAnalysis);
                    if (!restartPromptShown && !isPaused) {
                        Uri savedUri = outputFileResults.getSavedUri();
                        Intrinsics.checkNotNull(savedUri);
                        // Sends the saved URI, the title and the OTP mode to the preview screen.
                        // That screen's answer comes back through the "video_preview" listener
                        // registered in onCreate.
                        NavDirections directions = VideoPreviewFragmentDirections.Companion.actionVideoToVideoPreview(savedUri, getTitle(), getOtpMode());
                        NavHostFragment.findNavController(TorvenorVideoFragment.this).navigate(directions);
                    }
                }
            });
        } else {
            stopRecording(videoCapture);
        }
        // After a start call the flag becomes true, and after a stop call it becomes false. A
        // later onError does not change it.
        isRecording ^= true;
    }

    /**
     * Runs for each analysis frame on the main executor that bindUseCases set.
     */
    private static final void processImage(TorvenorVideoFragment fragment, ImageProxy imageProxy) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(imageProxy, "imageProxy");
        // Match the overlay to the frame size and orientation once per analysis setup
        if (fragment.needUpdateOverlayInfo) {
            boolean isFrontFacing = fragment.lensFacing == CameraSelector.LENS_FACING_FRONT;
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            GraphicOverlay overlay = fragment.graphicOverlay;
            if (overlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("graphicOverlay");
            }
            // For 90 or 270 degrees the frame is sideways, so width and height are swapped. For
            // example, a 640x480 frame at rotation 90 is given to the overlay as 480x640.
            if (rotationDegrees != 0 && rotationDegrees != 180) {
                overlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), isFrontFacing);
            } else {
                overlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), isFrontFacing);
            }
            fragment.needUpdateOverlayInfo = false;
        }

        try {
            FrameAnalyzer analyzer = fragment.frameAnalyzer;
            Intrinsics.checkNotNull(analyzer);
            GraphicOverlay overlay = fragment.graphicOverlay;
            if (overlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("graphicOverlay");
            }
            // The analyzer gets the overlay to draw on. An MlKitException is passed as text to
            // listener, and the frame is not retried.
            analyzer.analyze(imageProxy, overlay);
        } catch (MlKitException exception) {
            fragment.listener.onError(exception.getMessage());
        }
    }

    /**
     * The first call builds the arguments from the bundle, and later calls return the same object.
     */
    public final DigioVideoFragmentArgs getArgs() {
        return args.getValue();
    }

    /**
     * Like the other non-null getters here, this returns the view stored by initViews and throws
     * UninitializedPropertyAccessException if it was never set. The return null after the throw is
     * never reached.
     */
    public final ImageView getFabStopVideo() {
        if (fabstopVideo != null) {
            return fabstopVideo;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("fabstopVideo");
            return null;
        }
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * The field is set only in toggleRecording, so this throws until recording has been toggled at
     * least once.
     */
    public final File getOutputFile() {
        if (outputFile != null) {
            return outputFile;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("outputFile");
            return null;
        }
    }

    public final TextView getTxtButtonMsg() {
        if (txt_button_msg != null) {
            return txt_button_msg;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("txt_button_msg");
            return null;
        }
    }

    public final TextView getTxtCallOtp() {
        if (txt_call_otp != null) {
            return txt_call_otp;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("txt_call_otp");
            return null;
        }
    }

    public final TextView getTxtChronometerTotal() {
        if (txt_chronometer_total != null) {
            return txt_chronometer_total;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("txt_chronometer_total");
            return null;
        }
    }

    public final TextView getTxtInstruction() {
        if (txt_instruction != null) {
            return txt_instruction;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("txt_instruction");
            return null;
        }
    }

    public final TextView getTxtOtpTorvenor() {
        if (txt_otp_torvenor != null) {
            return txt_otp_torvenor;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("txt_otp_torvenor");
            return null;
        }
    }

    public final TextView getTxtPoweredTorvenor() {
        if (txt_powered_torvenor != null) {
            return txt_powered_torvenor;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("txt_powered_torvenor");
            return null;
        }
    }

    public final String getOtpMode() {
        return this.otpMode;
    }

    /**
     * Returns null before configureUseCases runs and after releaseRecording.
     */
    public final VideoCapture getVideoCapture() {
        return this.videoCapture;
    }

    /**
     * Each lambda passes this fragment to a static handler, so the handlers work only through the
     * fragment's fields.
     */
    public final void setClickListeners() {
        getTorvenorInstructionImg().setOnClickListener(view -> onInstructionImgClick(this, view));
        getTorvenorInstructionImgUp().setOnClickListener(view -> onInstructionImgUpClick(this, view));
        getFabRecordVideo().setOnClickListener(view -> onRecordClick(this, view));

        getFabStopVideo().setOnClickListener(view ->
                onStopClick(this, view));
    }

    /**
     * Builds the selector from lensFacing, replaces the preview and builds a new VideoCapture, but
     * binds nothing. bindUseCases, through bindCamera, has to follow.
     */
    public final void configureUseCases() {
        this.cameraSelector = (new CameraSelector.Builder()).requireLensFacing(this.lensFacing).build();
        // A null cameraProvider means that no provider has been emitted yet. The accessor throws
        // in that case.
        if (this.cameraProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cameraProvider");
        }

        // Unbind existing preview and re-create it
        if (this.preview != null) {
            this.cameraProvider.unbind(this.preview);
        }

        // The new preview draws into previewView through its surface provider, so initViews must
        // already have set previewView.
        Preview newPreview = (new Preview.Builder()).build();
        this.preview = newPreview;
        Intrinsics.checkNotNull(newPreview);
        PreviewView finder = this.previewView;
        if (finder == null) {
            Intrinsics.throwUninitializedPropertyAccessException("previewView");
        }

        newPreview.setSurfaceProvider(finder.getSurfaceProvider());

        VideoCapture.Builder recorderBuilder = new VideoCapture.Builder();
        // This is 8 * 1024 * 1024 = 8388608 bits per second, with a target resolution of 426x240
        // and 24 frames per second.
        recorderBuilder.setBitRate(8 * 1024 * 1024);
        recorderBuilder.setTargetResolution(new Size(426, 240));
        CameraSelector selector = this.cameraSelector;
        Intrinsics.checkNotNull(selector);
        recorderBuilder.setCameraSelector(selector);
        recorderBuilder.setVideoFrameRate(24);
        // getDisplay is null while the view is not attached. In that case no target rotation is
        // set and the builder's default applies.
        Display display = finder.getDisplay();
        if (display != null) {
            recorderBuilder.setTargetRotation(display.getRotation());
        }

        this.videoCapture = recorderBuilder.build();
    }

    public final Chronometer getChronometer() {
        if (chronometer != null) {
            return chronometer;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("chronometer");
            return null;
        }
    }

    public final void setChronometer(@NonNull Chronometer value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.chronometer = value;
    }

    public final ImageView getTorvenorInstructionImg() {
        if (torvenor_instruction_img != null) {
            return torvenor_instruction_img;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("torvenor_instruction_img");
            return null;
        }
    }

    public final void setTorvenorInstructionImg(@NonNull ImageView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.torvenor_instruction_img = value;
    }

    public final ImageView getTorvenorInstructionImgUp() {
        if (torvenor_instruction_img_up != null) {
            return torvenor_instruction_img_up;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("torvenor_instruction_img_up");
            return null;
        }
    }

    public final void setTorvenorInstructionImgUp(@NonNull ImageView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.torvenor_instruction_img_up = value;
    }

    public final LinearLayout getTorvenorLnrError() {
        if (torvenor_lnr_error != null) {
            return torvenor_lnr_error;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("torvenor_lnr_error");
            return null;
        }
    }

    public final void setTorvenorLnrError(@NonNull LinearLayout value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.torvenor_lnr_error = value;
    }

    public final LinearLayout getTorvenorLnrOtp() {
        if (torvenor_lnr_otp != null) {
            return torvenor_lnr_otp;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("torvenor_lnr_otp");
            return null;
        }
    }

    public final void setTorvenorLnrOtp(@NonNull LinearLayout value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.torvenor_lnr_otp = value;
    }

    public final RelativeLayout getTorvenorToastLayout() {
        if (this.torvenor_toast_layout != null) {
            return this.torvenor_toast_layout;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("torvenor_toast_layout");
            return null;
        }
    }

    public final void setTorvenorToastLayout(@NonNull RelativeLayout value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.torvenor_toast_layout = value;
    }

    @Override
    public void onFacesDetected(List<Face> faces) {
        if (faces != null && faces.size() > 0 && !faceDetected) {
            faceDetected = true;

            getTxtButtonMsg().setVisibility(View.GONE);
            getFabRecordVideo().setVisibility(View.VISIBLE);
            getTorvenorLnrOtp().setVisibility(View.VISIBLE);
            getTxtPoweredTorvenor().setVisibility(View.VISIBLE);
            getTorvenorLnrError().setVisibility(View.GONE);
            getFabStopVideo().setVisibility(View.GONE);
            showUserInstructions();
        }
    }

    public final TextView getTorvenorTxtSmallInstruction() {
        if (torvenor_txt_small_instruction != null) {
            return torvenor_txt_small_instruction;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("torvenor_txt_small_instruction");
            return null;
        }
    }

    public final void setTorvenorTxtSmallInstruction(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.torvenor_txt_small_instruction = value;
    }

    public final TextView getTorvenorTxtToast() {
        if (torvenor_txt_toast != null) {
            return torvenor_txt_toast;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("torvenor_txt_toast");
            return null;
        }
    }

    public final void setTorvenorTxtToast(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.torvenor_txt_toast = value;
    }

    public final TextView getTorvenorTxtUserInstruction() {
        if (torvenor_txt_user_instruction != null) {
            return torvenor_txt_user_instruction;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("torvenor_txt_user_instruction");
            return null;
        }
    }

    public final void setTorvenorTxtUserInstruction(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.torvenor_txt_user_instruction = value;
    }

    public final TextView getTorvenorTxtUserInstructionMore() {
        if (torvenor_txt_user_instruction_more != null) {
            return torvenor_txt_user_instruction_more;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("torvenor_txt_user_instruction_more");
            return null;
        }
    }

    public final void setTorvenorTxtUserInstructionMore(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.torvenor_txt_user_instruction_more = value;
    }

    public final ImageView getFabRecordVideo() {
        if (fabRecordVideo != null) {
            return fabRecordVideo;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("fabRecordVideo");
            return null;
        }
    }

    public final void setFabRecordVideo(@NonNull ImageView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.fabRecordVideo = value;
    }

    public final void setFabStopVideo(@NonNull ImageView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.fabstopVideo = value;
    }

    /**
     * Replaces the analysis path. It unbinds the old ImageAnalysis, stops the old analyzer, builds
     * a face detector and binds everything through bindCamera. If the model name is not
     * "Face_Detection" or the detector fails to build, it logs and returns before bindCamera, so
     * preview and VideoCapture stay unbound as well.
     */
    public final void bindUseCases() {
        if (this.cameraProvider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cameraProvider");
        }

        if (this.imageAnalysis != null) {
            this.cameraProvider.unbind(this.imageAnalysis);
        }

        if (this.frameAnalyzer != null) {
            this.frameAnalyzer.stop();
        }

        FaceDetectorProcessor processor;
        try {
            if (!Intrinsics.areEqual(this.modelName, "Face_Detection")) {
                throw new IllegalStateException("Invalid model name");
            }

            FaceDetectorOptions detectorOptions = CameraPreferences.companion.createFaceDetectorOptions(mActivity, classificationMode);
            processor = new FaceDetectorProcessor(mActivity, detectorOptions);
        } catch (Exception e) {
            Log.e("Torvenor", "Can not create image processor: " + this.modelName, e);
            return;
        }

        this.frameAnalyzer = processor;
        ImageAnalysis.Builder imageAnalysisBuilder = new ImageAnalysis.Builder();
        // A null size leaves CameraX to choose the analysis resolution.
        Size targetResolution = CameraPreferences.companion.getTargetAnalysisSize(mActivity);
        if (targetResolution != null) {
            imageAnalysisBuilder.setTargetResolution(targetResolution);
        }

        ImageAnalysis analysis = imageAnalysisBuilder.build();
        this.imageAnalysis = analysis;
        // Makes the next processImage call recompute the overlay geometry for the new analysis.
        this.needUpdateOverlayInfo = true;
        if (analysis != null) {
            analysis.setAnalyzer(ContextCompat.getMainExecutor(this.mActivity), imageProxy -> processImage(this, imageProxy));
        }

        // Preview, capture and analysis are bound together in one call.
        this.bindCamera();
    }

    /**
     * Shows the instructions only when userToken contains "USER_INSTRUCTION", matched
     * case-sensitively, and the list is non-empty. Each item becomes a line starting with "* ",
     * and the last newline is dropped, so ["A","B"] becomes "* A\n* B".
     */
    public final void showUserInstructions() {
        if (userToken != null && userToken.length() > 0 && StringsKt.contains(userToken, "USER_INSTRUCTION", false)) {
            getTorvenorTxtUserInstruction().setVisibility(View.VISIBLE);
            if (userInstructions != null && userInstructions.size() > 0) {
                StringBuilder builder = new StringBuilder();
                Iterator<String> iterator = userInstructions.iterator();
                while (iterator.hasNext()) {
                    String instruction = iterator.next();
                    builder.append("* " + instruction + "\n");
                }
                // Removes the trailing "\n" added by the final loop pass. The list is known to be
                // non-empty here, so the length is at least one.
                builder.setLength(builder.length() - 1);
                getTorvenorTxtUserInstructionMore().setText(builder);
                getTorvenorTxtUserInstruction().setText(builder);
                // Only offer the expand icon when the text runs past three lines
                getTorvenorTxtUserInstruction().post(() -> {
                    if (getTorvenorTxtUserInstruction().getLineCount() > 3) {
                        getTorvenorInstructionImg().setVisibility(View.VISIBLE);
                    }
                });
            }
        }

    }

    /**
     * bindToLifecycle uses the view lifecycle, so the camera follows the fragment's view rather
     * than the fragment. checkNotNull throws if configureUseCases has not yet built a selector.
     */
    public final void bindCamera() {
        ProcessCameraProvider provider = this.cameraProvider;
        if (provider == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cameraProvider");
        }

        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        CameraSelector selector = this.cameraSelector;
        Intrinsics.checkNotNull(selector);
        provider.bindToLifecycle(viewLifecycleOwner, selector, this.preview, this.videoCapture, this.imageAnalysis);
    }

    /**
     * Removes every "(" and ")" from subtitle, so "Say (slowly)" becomes "Say slowly". The result
     * is stored back, so calling the method again changes nothing more.
     */
    public final void updateTexts() {
        this.subtitle = this.subtitle != null ? StringsKt.replace(this.subtitle, "(", "", false) : null;
        this.subtitle = this.subtitle != null ? StringsKt.replace(this.subtitle, ")", "", false) : null;
        this.getTorvenorTxtSmallInstruction().setText(this.subtitle);
        this.getTxtButtonMsg().setText(this.buttonMessage);
    }

    public final void setOutputFile(@NonNull File value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.outputFile = value;
    }

    public final void setTxtButtonMsg(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.txt_button_msg = value;
    }

    public final void setTxtCallOtp(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.txt_call_otp = value;
    }

    public final void setTxtChronometerTotal(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.txt_chronometer_total = value;
    }

    public final void setTxtInstruction(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.txt_instruction = value;
    }

    public final void setTxtOtpTorvenor(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.txt_otp_torvenor = value;
    }

    public final void setTxtPoweredTorvenor(@NonNull TextView value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.txt_powered_torvenor = value;
    }

    /**
     * Registers two exits, each of which sets a "camera_capture" result and pops the back stack. A
     * back press sends a null fileUri, and a "video_preview" result is passed on with its fileUri
     * and retake values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Disables itself before popping, so this callback does not catch a later back
                // press.
                this.setEnabled(false);
                FragmentKt.setFragmentResult(TorvenorVideoFragment.this, "camera_capture", BundleKt.bundleOf(TuplesKt.to("fileUri", null)));
                NavHostFragment.findNavController(TorvenorVideoFragment.this).popBackStack();
            }
        };
        OnBackPressedDispatcher dispatcher = this.requireActivity().getOnBackPressedDispatcher();
        OnBackPressedCallback callback = this.backCallback;
        Intrinsics.checkNotNull(callback);
        dispatcher.addCallback(this, callback);
        Function2<String, Bundle, Unit> resultListener = new Function2<String, Bundle, Unit>() {
            public final void handleResult(@NonNull String key, @NonNull Bundle videoPreviewResult) {
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(videoPreviewResult, "videoPreviewResult");
                boolean retake = videoPreviewResult.getBoolean("retake");
                Uri file;
                // From API 33 the typed getParcelable is used. Older releases only have the
                // untyped form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    file = videoPreviewResult.getParcelable("fileUri", Uri.class);
                } else {
                    file = videoPreviewResult.getParcelable("fileUri");
                }

                // The URI may be null if the preview result has no "fileUri". The retake value
                // defaults to false when missing.
                Bundle result = BundleKt.bundleOf(TuplesKt.to("fileUri", file), TuplesKt.to("retake", retake));
                FragmentKt.setFragmentResult(TorvenorVideoFragment.this, "camera_capture", result);
                NavHostFragment.findNavController(TorvenorVideoFragment.this).popBackStack();
            }

            @Override
            public Unit invoke(String key, Bundle videoPreviewResult) {
                this.handleResult(key, videoPreviewResult);
                return Unit.INSTANCE;
            }
        };
        FragmentKt.setFragmentResultListener(this, "video_preview", resultListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The host activity must be an AppCompatActivity. checkNotNull throws if the fragment is
        // not attached.
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity);
        this.mActivity = activity;
        View view = this.getPersistentView(inflater, container, R.layout.torvenor_video_frag_layout);

        // A missing camera or audio permission is reported to the listener.
        if (!Utils.hasPermissions(this.mActivity, requiredPermissions)) {
            // Only reports the problem; the rest of onCreateView still runs.
            listener.onError("Camera and microphone permissions are required");
        }

        // Must come before initViews, which reads the fields that readArguments fills in.
        this.readArguments();
        if (view != null) {
            this.initViews(view);
        }

        // Starts the provider observation on the view lifecycle, and the first emission configures
        // and binds the camera.
        this.observeCameraProvider();
        return view;
    }

    /**
     * Copies the navigation arguments into fields for initViews, the camera setup and the timer.
     * The instruction array is copied into a new ArrayList, and a null array leaves
     * userInstructions null.
     */
    private final void readArguments() {
        this.lensFacing = this.getArgs().getCameraFacing();
        this.modelName = this.getArgs().getModelName();
        this.instruction = this.getArgs().getInstruction();
        this.title = this.getArgs().getTitle();
        this.otpMode = this.getArgs().getOtpMode();
        this.getArgs().getSessionId();
        this.userToken = this.getArgs().getUserToken();
        this.otpTextLabel = this.getArgs().getOtpTextLabel();
        this.otpAudioLabel = this.getArgs().getOtpAudioLabel();
        this.buttonMessage = this.getArgs().getButtonMessage();
        this.subtitle = this.getArgs().getSubtitle();
        this.timeoutSeconds = this.getArgs().getTimeoutSeconds();

        String[] instructionArray = this.getArgs().getUserInstructions();
        List<String> instructions = null;
        if (instructionArray != null) {
            instructions = new ArrayList<>(Arrays.asList(instructionArray));
        }
        this.userInstructions = instructions;

    }

    /**
     * Does its work only when the use cases exist. It unbinds them, resets the flags and controls
     * to the waiting state, and stops recording and the timer. Setting isPaused makes onResume
     * rebuild the camera and keeps onVideoSaved from navigating.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.videoCapture != null && this.preview != null) {
            ProcessCameraProvider provider = this.cameraProvider;
            if (provider == null) {
                Intrinsics.throwUninitializedPropertyAccessException("cameraProvider");
            }

            provider.unbind(this.preview, this.videoCapture);
            provider.unbind(this.preview, this.imageAnalysis);
            // The flag is reset directly here, so the next record tap starts a new recording
            // instead of stopping one.
            this.isRecording = false;
            this.isPaused = true;
            this.faceDetected = false;
            getTxtButtonMsg().setVisibility(View.VISIBLE);
            getTorvenorLnrError().setVisibility(View.VISIBLE);
            getFabRecordVideo().setVisibility(View.GONE);
            getTorvenorLnrOtp().setVisibility(View.GONE);
            getFabStopVideo().setVisibility(View.GONE);
            getTxtPoweredTorvenor().setVisibility(View.GONE);
            VideoCapture capture = this.videoCapture;
            Intrinsics.checkNotNull(capture);
            // stopRecording also calls releaseRecording, which nulls preview, videoCapture and
            // imageAnalysis until onResume rebuilds them.
            this.stopRecording(capture);
            this.stopTimer();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // isPaused is set only when videoCapture and preview existed, and configureUseCases builds
        // those only after its cameraProvider check. So the provider is known to be set when these
        // calls run.
        if (isPaused) {
            this.isPaused = false;
            configureUseCases();
            bindUseCases();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addListener call in initViews, so no face events reach the fragment once
        // its view is gone.
        FaceAnalytics.getInstance().removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets the chronometer's base to now, shows it together with the limit label and starts it.
     * The label is "/00:" followed by the plain number, so 10 gives "/00:10" and 5 gives "/00:5".
     */
    public final void startTimer() {
        getChronometer().setVisibility(View.VISIBLE);
        getTxtChronometerTotal().setVisibility(View.VISIBLE);
        getTxtChronometerTotal().setText("/00:" + this.timeoutSeconds);
        getChronometer().setBase(SystemClock.elapsedRealtime());
        getChronometer().start();
        getChronometer().setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(@NonNull Chronometer chronometer) {
                Intrinsics.checkNotNullParameter(chronometer, "chronometer");
                // Elapsed time is measured from the base set above. For a limit of 10, the first
                // tick at 10000 ms or later gives toSeconds of 10, and 10 >= 10 triggers the stop.
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                // Stop automatically once the allowed duration is reached
                if (TimeUnit.MILLISECONDS.toSeconds(time) >= timeoutSeconds) {
                    // isRecording is true at this point, so toggleRecording takes its stop branch.
                    // stopTimer then halts the chronometer, so no more ticks follow.
                    VideoCapture capture = getVideoCapture();
                    Intrinsics.checkNotNull(capture);
                    toggleRecording(capture);
                }

            }
        });
    }

    /**
     * Hides and stops the chronometer but leaves its base alone; startTimer resets it.
     */
    public final void stopTimer() {
        getChronometer().setVisibility(View.GONE);
        getTxtChronometerTotal().setVisibility(View.GONE);
        getChronometer().stop();
    }

    /**
     * Stops capture, releases the use cases and enables the record button again. An exception is
     * printed and swallowed, and any step after the failing one is skipped.
     */
    public final void stopRecording(@NonNull VideoCapture videoCapture) {
        Intrinsics.checkNotNullParameter(videoCapture, "videoCapture");

        try {
            videoCapture.stopRecording();
            this.releaseRecording();
            this.stopTimer();
            this.getFabRecordVideo().setEnabled(true);
            this.getFabRecordVideo().setAlpha(1.0F);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Stops the analyzer and drops the references to the use cases without unbinding them. Before
     * the next recording, configureUseCases and bindUseCases have to rebuild them, as onResume
     * does.
     */
    public final void releaseRecording() {
        FrameAnalyzer analyzer = this.frameAnalyzer;
        if (analyzer != null) {
            analyzer.stop();
        }

        this.imageAnalysis = null;
        this.preview = null;
        this.videoCapture = null;
    }

    /**
     * Has no members, and the only instance is created in the static block.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Has a single callback that carries error text only. The default implementation logs it under
     * the "Torvenor" tag.
     */
    public interface Listener {
        void onError(String message);
    }
}
