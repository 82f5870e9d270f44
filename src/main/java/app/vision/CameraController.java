/*
 * Wraps CameraX to show a preview, run an ML Kit detector on analysis frames and take a photo. A
 * Builder collects the settings; build() checks the required ones and saves the live-viewport flag
 * to preferences. startCamera() must come after a ProcessCameraProvider is supplied: bindCamera()
 * builds the CameraSelector and Preview, then startAnalysis() builds the frame processor,
 * ImageCapture and ImageAnalysis. The controller does not bind these itself; it passes them to
 * CameraListener.onCameraBound and onProcessorBound. Analysis frames go through processFrame to
 * the overlay and processor, and takePhoto() writes a temporary JPEG whose Uri goes to
 * onImageSaved.
 */
package app.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import compression.ImageCompressor;

import in.torvenor.sdk.kyc.mlkit.GraphicOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import objectdetection.ObjectDetectorProcessor;

import resources.R;

public final class CameraController {

    static {
        new Companion();
    }

    /**
     * When null, bindCamera and startAnalysis return at once, so startCamera does nothing except
     * build the selector.
     */
    private ProcessCameraProvider cameraProvider;

    /**
     * Stays null until startAnalysis succeeds; until then takePhoto makes a file but captures
     * nothing.
     */
    private ImageCapture imageCapture;

    private ImageAnalysis imageAnalysis;

    /**
     * startAnalysis accepts only "Object_Detection", "Face_Detection" and "NOT_REQUIRED"; null or
     * any other value is logged and analysis is not started.
     */
    private String detectionType;

    private CameraListener cameraListener;

    private Context context;

    private GraphicOverlay graphicOverlay;

    private PreviewView previewView;

    /**
     * Passed unchanged to CameraPreferences when building face detector options.
     */
    private Integer classificationMode;

    /**
     * Null for "NOT_REQUIRED"; the old processor is stopped before startAnalysis replaces it.
     */
    private FrameAnalyzer frameProcessor;

    /**
     * Set true by each startAnalysis and cleared after the first frame, so the overlay gets source
     * info once per analysis start.
     */
    private boolean needsSourceInfo;

    private Preview preview;

    /**
     * Set by every takePhoto call and later replaced by the compressed file that is reported to
     * the listener.
     */
    private File photoFile;

    /**
     * Built by bindCamera even when no provider is set; startAnalysis needs it non-null.
     */
    private CameraSelector cameraSelector;

    /**
     * Holds a CameraSelector lens constant; LENS_FACING_FRONT mirrors the overlay and the saved
     * photo's metadata.
     */
    private int lensFacing;

    /**
     * context, lensFacing and graphicOverlay are required and fail with NullPointerException if
     * missing. The other values may be null until the camera is started.
     */
    private CameraController(Builder builder) {
        Context context = builder.getContext();
        Objects.requireNonNull(context);
        this.context = context;
        builder.getActivity();
        detectionType = builder.getDetectionType();
        Integer lensFacing = builder.getLensFacing();
        Objects.requireNonNull(lensFacing);
        this.lensFacing = lensFacing;
        GraphicOverlay graphicOverlay = builder.getGraphicOverlay();
        Objects.requireNonNull(graphicOverlay);
        this.graphicOverlay = graphicOverlay;
        previewView = builder.getPreviewView();
        builder.getLandmark();
        builder.getContourMode();
        classificationMode = builder.getClassificationMode();
        builder.getPerformanceMode();
        cameraProvider = builder.getCameraProvider();
        cameraListener = builder.getCameraListener();
        // The live-viewport flag is written to shared preferences here, at build time, under the
        // key from resources, not kept in a field.
        CameraPreferences.companion.saveBooleanPreference(this.context, builder.isCameraLivePort(), R.string.pref_key_camera_live_viewport);
    }

    /**
     * Runs on the main executor for every analysis frame. The source-info step uses the rotated
     * size: a 640x480 frame with rotation 90 is reported to the overlay as 480x640, while rotation
     * 0 or 180 keeps 640x480.
     */
    private static void processFrame(CameraController cameraController, ImageProxy imageProxy) {
        if (cameraController.needsSourceInfo) {
            // Only front-camera frames are marked as mirrored on the overlay.
            boolean isFlipped = cameraController.lensFacing == CameraSelector.LENS_FACING_FRONT;
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            GraphicOverlay graphicOverlay = cameraController.graphicOverlay;
            Objects.requireNonNull(graphicOverlay);
            // Width and height swap when the frame is rotated by 90 or 270 degrees
            if (rotationDegrees != 0 && rotationDegrees != 180) {
                graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), isFlipped);
            } else {
                graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), isFlipped);
            }
            cameraController.needsSourceInfo = false;
        }
        try {
            // For "NOT_REQUIRED" the frame processor is null, so this guard keeps requireNonNull
            // from failing on every frame, and the frame is closed here so the next one arrives.
            if (!Objects.equals(cameraController.detectionType, "NOT_REQUIRED")) {
                FrameAnalyzer frameAnalyzer = cameraController.frameProcessor;
                Objects.requireNonNull(frameAnalyzer);
                // This branch does not close the proxy, so the analyzer must close it or no
                // further frames are delivered.
                frameAnalyzer.analyze(imageProxy, cameraController.graphicOverlay);
            } else {
                imageProxy.close();
            }
        } catch (MlKitException e) {
            CameraListener cameraListener = cameraController.cameraListener;
            Objects.requireNonNull(cameraListener);
            cameraListener.onError(e.getLocalizedMessage());
        }
    }

    /**
     * Creates a fresh Preview on each call and hands it, with the selector, to the listener for
     * binding.
     */
    private void bindCamera() {
        // Built before the provider check so startAnalysis finds a selector even on an early
        // return.
        this.cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        ProcessCameraProvider processCameraProvider = cameraProvider;
        if (processCameraProvider == null) {
            return;
        }
        // Unbinding the old Preview stops repeated startCamera calls from leaving two previews
        // bound.
        if (preview != null) {
            processCameraProvider.unbind(preview);
        }
        Preview newPreview = new Preview.Builder().build();
        this.preview = newPreview;
        Objects.requireNonNull(newPreview);
        PreviewView view = previewView;
        Objects.requireNonNull(view);
        // Requires a PreviewView; without one this throws NullPointerException after the new
        // Preview is already stored.
        newPreview.setSurfaceProvider(view.getSurfaceProvider());
        try {
            CameraListener listener = cameraListener;
            Objects.requireNonNull(listener);
            CameraSelector selector = cameraSelector;
            Objects.requireNonNull(selector);
            listener.onCameraBound(processCameraProvider, selector, newPreview);
        } catch (Exception exception) {
            // Any listener failure is rethrown unchecked as a new Throwable holding only the
            // message, so the original type and stack trace are not kept.
            throw sneakyThrow(new Throwable(exception.getLocalizedMessage()));
        }
    }

    /**
     * Makes a uniquely named file such as JPEG_<yyyyMMdd_HHmmss>_<random>.JPEG under the cache
     * "kestrel" folder, creating the folder if needed. Returns null on IOException, which later
     * makes takePhoto fail at requireNonNull.
     */
    private File createPhotoFile() {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String prefix = "JPEG_" + timeStamp + "_";
            File directory = new File(context.getCacheDir().getPath() + File.separator + "kestrel");
            if (!directory.exists()) {
                // The mkdir result is ignored; if the folder still does not exist, createTempFile
                // throws IOException and the method returns null.
                directory.mkdir();
            }
            return File.createTempFile(prefix, ".JPEG", directory);
        } catch (IOException e) {
            return null;
        }
    }

    public final Context getContext() {
        return context;
    }

    public final ProcessCameraProvider getCameraProvider() {
        return cameraProvider;
    }

    public final CameraListener getCameraListener() {
        return cameraListener;
    }

    public final PreviewView getPreviewView() {
        return previewView;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 over photoFile, replacing what ImageCapture saved
     * there. IOExceptions are printed and swallowed, so the caller cannot tell if the write
     * failed.
     */
    public final void saveBitmap(Bitmap bitmap) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * bindCamera must run first because it creates the CameraSelector that startAnalysis passes to
     * the listener.
     */
    public final void startCamera() {
        bindCamera();
        startAnalysis();
    }

    /**
     * Unbinds the previous analysis and capture use cases and stops the previous processor, then
     * builds new ones for the current detectionType.
     */
    private void startAnalysis() {
        ProcessCameraProvider processCameraProvider = cameraProvider;
        if (processCameraProvider == null) {
            return;
        }
        if (imageAnalysis != null) {
            processCameraProvider.unbind(imageAnalysis);
        }
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
        if (imageCapture != null) {
            processCameraProvider.unbind(imageCapture);
        }
        FrameProcessor detectorProcessor;
        try {
            // Null gets the same log-and-return path as an unknown name, because switching on a
            // null String would otherwise throw NullPointerException.
            if (detectionType == null) {
                throw new IllegalStateException("Invalid model name");
            }
            switch (detectionType) {
                case "Object_Detection": {
                    ObjectDetectorOptions options = new ObjectDetectorOptions.Builder().setDetectorMode(1).enableClassification().build();
                    detectorProcessor = new ObjectDetectorProcessor(context, options);
                    break;
                }
                case "Face_Detection": {
                    // Face options come from stored preferences combined with the builder's
                    // classification mode.
                    FaceDetectorOptions faceDetectorConfig = CameraPreferences.companion.createFaceDetectorOptions(context, classificationMode);
                    detectorProcessor = new FaceDetectorProcessor(context, faceDetectorConfig);
                    break;
                }
                case "NOT_REQUIRED": {
                    Log.e("Kestrel", "Not_Required");
                    detectorProcessor = null;
                    break;
                }
                default:
                    throw new IllegalStateException("Invalid model name");
            }
        } catch (Exception e) {
            Log.e("Kestrel", "Can not create image processor: " + detectionType, e);
            return;
        }
        frameProcessor = detectorProcessor;
        this.imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder();
        // A target resolution is set only if preferences give one; otherwise CameraX picks the
        // analysis size.
        Size cameraResolution = CameraPreferences.companion.getTargetAnalysisSize(context);
        if (cameraResolution != null) {
            analysisBuilder.setTargetResolution(cameraResolution);
        }
        ImageAnalysis newImageAnalysis = analysisBuilder.build();
        this.imageAnalysis = newImageAnalysis;
        // Reset so the first frame of the new analysis re-sends image size and mirroring to the
        // overlay.
        this.needsSourceInfo = true;
        if (newImageAnalysis != null) {
            // The analyzer runs on the main thread, so slow detection delays UI work as well as
            // frame delivery.
            newImageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(context), imageProxy -> processFrame(this, imageProxy));
        }
        CameraListener listener = cameraListener;
        Objects.requireNonNull(listener);
        CameraSelector selector = this.cameraSelector;
        Objects.requireNonNull(selector);
        ImageCapture capture = this.imageCapture;
        Objects.requireNonNull(capture);
        ImageAnalysis analysis = this.imageAnalysis;
        Objects.requireNonNull(analysis);
        // The listener gets the capture and analysis use cases to bind; they stay inactive until
        // it does.
        listener.onProcessorBound(processCameraProvider, selector, capture, analysis);
    }

    /**
     * Only stops the processor; the ImageAnalysis stays bound and frameProcessor keeps its
     * reference, so frames still reach processFrame.
     */
    public final void stopAnalysis() {
        FrameAnalyzer frameAnalyzer = frameProcessor;
        if (frameAnalyzer != null) {
            frameAnalyzer.stop();
        }
    }

    /**
     * Every call replaces photoFile with a new temporary file, even when no capture follows.
     */
    public final void takePhoto() {
        this.photoFile = createPhotoFile();
        ImageCapture capture = this.imageCapture;
        // Returns with no callback if startAnalysis has not produced an ImageCapture.
        if (capture == null) {
            return;
        }
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Front-camera photos are saved mirrored, matching the mirrored overlay.
        metadata.setReversedHorizontal(this.lensFacing == CameraSelector.LENS_FACING_FRONT);
        File file = this.photoFile;
        ImageCapture.OutputFileOptions outputOptions;
        if (file != null) {
            outputOptions = new ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build();
        } else {
            outputOptions = null;
        }
        // When createPhotoFile returned null, this throws NullPointerException and nothing is
        // captured.
        Objects.requireNonNull(outputOptions);
        capture.takePicture(outputOptions, ContextCompat.getMainExecutor(this.context), new ImageCapture.OnImageSavedCallback() {

            @Override
            public void onImageSaved(ImageCapture.OutputFileResults output) {
                // After capture, the saved file is overwritten with the PreviewView's current
                // bitmap, so the reported image is what the preview shows, not the raw capture.
                PreviewView view = getPreviewView();
                Bitmap bitmap;
                if (view != null) {
                    bitmap = view.getBitmap();
                } else {
                    bitmap = null;
                }
                Objects.requireNonNull(bitmap);
                saveBitmap(bitmap);
                try {
                    // On success the compressor's result replaces photoFile; on any failure the
                    // uncompressed file is kept and reported.
                    photoFile = new ImageCompressor(getContext()).compress(photoFile);
                } catch (Exception exception) {
                    Log.e("Image_error", "compression not done");
                }
                Uri uri = Uri.fromFile(photoFile);
                ProcessCameraProvider provider = getCameraProvider();
                Objects.requireNonNull(provider);
                // Unbinding preview and analysis freezes the camera after a photo; ImageCapture
                // stays bound, and startCamera must be called again to resume.
                provider.unbind(preview, imageAnalysis);
                CameraListener listener = getCameraListener();
                Objects.requireNonNull(listener);
                listener.onImageSaved(uri);
            }

            @Override
            public void onError(ImageCaptureException imageCaptureException) {
                // Capture failures are logged and passed to the listener as a message; photoFile
                // keeps pointing at the empty temporary file.
                Log.e("Kestrel", "Photo capture failed: " + imageCaptureException.getMessage(), imageCaptureException);
                CameraListener listener = getCameraListener();
                Objects.requireNonNull(listener);
                listener.onError(imageCaptureException.getMessage());
            }
        });
    }

    // Throws any throwable without declaring it in the method signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so any throwable, checked or not, leaves unchanged; the
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Receives every outcome; the controller calls these methods directly and needs a non-null
     * listener wherever they are reached.
     */
    public interface CameraListener {
        void onError(String message);

        /**
         * Called on each bindCamera call with the new Preview to bind.
         */
        void onCameraBound(ProcessCameraProvider cameraProvider, CameraSelector cameraSelector, Preview preview);

        /**
         * Called only after a processor was created successfully, with new capture and analysis
         * use cases to bind.
         */
        void onProcessorBound(ProcessCameraProvider cameraProvider, CameraSelector cameraSelector, ImageCapture imageCapture, ImageAnalysis imageAnalysis);

        /**
         * Gets a file Uri for the JPEG, compressed when compression succeeded.
         */
        void onImageSaved(Uri uri);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Mutable settings holder; landmark, contour mode, performance mode and activity can be set
     * only through the full constructor.
     */
    public static final class Builder {

        private String detectionType;

        private CameraListener cameraListener;

        private Context context;

        private GraphicOverlay graphicOverlay;

        private PreviewView previewView;

        private AppCompatActivity mActivity;

        private Integer landmark;

        private Integer contourMode;

        private Integer classificationMode;

        private ProcessCameraProvider cameraProvider;

        private Integer performanceMode;

        private Boolean isCameraLivePort;

        private Integer lensFacing;

        public Builder() {
            // Leaves every setting null, so context, lensFacing and graphicOverlay must be set
            // before build().
            this(null, null, null, null, null, null, null, null, null, null, null, null, null);
        }

        /**
         * Stores each argument as given, with no checks; validation happens only in
         * CameraController's constructor.
         */
        public Builder(Context context, String detectionType, Integer lensFacing, GraphicOverlay graphicOverlay, PreviewView previewView, Integer landmark, Integer contourMode, Integer classificationMode, Integer performanceMode, ProcessCameraProvider cameraProvider, AppCompatActivity mActivity, CameraListener cameraListener, Boolean isCameraLivePort) {
            this.context = context;
            this.detectionType = detectionType;
            this.lensFacing = lensFacing;
            this.graphicOverlay = graphicOverlay;
            this.previewView = previewView;
            this.landmark = landmark;
            this.contourMode = contourMode;
            this.classificationMode = classificationMode;
            this.performanceMode = performanceMode;
            this.cameraProvider = cameraProvider;
            this.mActivity = mActivity;
            this.cameraListener = cameraListener;
            this.isCameraLivePort = isCameraLivePort;
        }

        /**
         * Throws NullPointerException if context, lensFacing or graphicOverlay is unset; each call
         * makes a new controller and saves the live-viewport preference again.
         */
        public final CameraController build() {
            return new CameraController(this);
        }

        public final Integer getLensFacing() {
            return lensFacing;
        }

        public final CameraListener getCameraListener() {
            return cameraListener;
        }

        public final ProcessCameraProvider getCameraProvider() {
            return cameraProvider;
        }

        public final Integer getClassificationMode() {
            return classificationMode;
        }

        public final Context getContext() {
            return context;
        }

        public final Integer getContourMode() {
            return contourMode;
        }

        public final String getDetectionType() {
            return detectionType;
        }

        public final GraphicOverlay getGraphicOverlay() {
            return graphicOverlay;
        }

        public final Integer getLandmark() {
            return landmark;
        }

        public final AppCompatActivity getActivity() {
            return mActivity;
        }

        public final Integer getPerformanceMode() {
            return performanceMode;
        }

        public final PreviewView getPreviewView() {
            return previewView;
        }

        public final Boolean isCameraLivePort() {
            return isCameraLivePort;
        }

        public final Builder lensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public final Builder cameraListener(CameraListener cameraListener) {
            this.cameraListener = cameraListener;
            return this;
        }

        /**
         * Feeds the preference saved by the controller's constructor.
         */
        public final Builder cameraLivePort(boolean isCameraLivePort) {
            this.isCameraLivePort = isCameraLivePort;
            return this;
        }

        public final Builder cameraProvider(ProcessCameraProvider cameraProvider) {
            this.cameraProvider = cameraProvider;
            return this;
        }

        public final Builder classificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public final Builder detectionType(String detectionType) {
            this.detectionType = detectionType;
            return this;
        }

        @Override
        public String toString() {
            return "Builder(context=" + context + ", detectionType=" + detectionType + ", lensFacing=" + lensFacing
                    + ", graphicOverlay=" + graphicOverlay + ", previewView=" + previewView + ", landmark=" + landmark
                    + ", contourMode=" + contourMode + ", classificationMode=" + classificationMode
                    + ", performanceMode=" + performanceMode + ", cameraProvider=" + cameraProvider
                    + ", mActivity=" + mActivity + ", cameraListener=" + cameraListener
                    + ", isCameraLivePort=" + isCameraLivePort + ")";
        }

        public final Builder graphicOverlay(GraphicOverlay graphicOverlay) {
            this.graphicOverlay = graphicOverlay;
            return this;
        }

        public final Builder previewView(PreviewView previewView) {
            this.previewView = previewView;
            return this;
        }

        public final Builder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Two builders are equal only when all thirteen fields match by Objects.equals, with two
         * nulls counted as equal.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Builder)) {
                return false;
            }
            Builder other = (Builder) object;
            if (!Objects.equals(context, other.context)) {
                return false;
            }
            if (!Objects.equals(detectionType, other.detectionType)) {
                return false;
            }
            if (!Objects.equals(lensFacing, other.lensFacing)) {
                return false;
            }
            if (!Objects.equals(graphicOverlay, other.graphicOverlay)) {
                return false;
            }
            if (!Objects.equals(previewView, other.previewView)) {
                return false;
            }
            if (!Objects.equals(landmark, other.landmark)) {
                return false;
            }
            if (!Objects.equals(contourMode, other.contourMode)) {
                return false;
            }
            if (!Objects.equals(classificationMode, other.classificationMode)) {
                return false;
            }
            if (!Objects.equals(performanceMode, other.performanceMode)) {
                return false;
            }
            if (!Objects.equals(cameraProvider, other.cameraProvider)) {
                return false;
            }
            if (!Objects.equals(mActivity, other.mActivity)) {
                return false;
            }
            if (!Objects.equals(cameraListener, other.cameraListener)) {
                return false;
            }
            if (!Objects.equals(isCameraLivePort, other.isCameraLivePort)) {
                return false;
            }
            return true;
        }

        /**
         * Folds the same thirteen fields as equals with multiplier 31 and 0 for null, so equal
         * builders hash alike; a builder with every field null hashes to 0.
         */
        @Override
        public int hashCode() {
            int result = context == null ? 0 : context.hashCode();
            result = result * 31 + (detectionType == null ? 0 : detectionType.hashCode());
            result = result * 31 + (lensFacing == null ? 0 : lensFacing.hashCode());
            result = result * 31 + (graphicOverlay == null ? 0 : graphicOverlay.hashCode());
            result = result * 31 + (previewView == null ? 0 : previewView.hashCode());
            result = result * 31 + (landmark == null ? 0 : landmark.hashCode());
            result = result * 31 + (contourMode == null ? 0 : contourMode.hashCode());
            result = result * 31 + (classificationMode == null ? 0 : classificationMode.hashCode());
            result = result * 31 + (performanceMode == null ? 0 : performanceMode.hashCode());
            result = result * 31 + (cameraProvider == null ? 0 : cameraProvider.hashCode());
            result = result * 31 + (mActivity == null ? 0 : mActivity.hashCode());
            result = result * 31 + (cameraListener == null ? 0 : cameraListener.hashCode());
            result = result * 31 + (isCameraLivePort == null ? 0 : isCameraLivePort.hashCode());
            return result;
        }
    }
}
