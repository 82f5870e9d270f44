/*
 * Runs ML Kit face detection as a FrameProcessor. The constructor builds one detector client,
 * detect hands each image to it and returns the pending task, and onSuccess receives the resulting
 * face list together with the overlay to draw on. Results go two ways: into the FaceAnalytics
 * singleton, and as one FaceGraphic per face on the overlay. stop shuts down the base processing
 * before closing the detector.
 */
package app.vision;

import android.content.Context;
import android.util.Log;

import analytics.FaceAnalytics;

import in.torvenor.sdk.kyc.mlkit.GraphicOverlay;

import java.util.List;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs face detection on camera frames and draws each detected face on the overlay.
 */
public final class FaceDetectorProcessor extends FrameProcessor<List<Face>> {
    private static final Companion companion = new Companion(null);

    private final FaceDetector detector;

    public FaceDetectorProcessor(Context context, FaceDetectorOptions options) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");

        // With no options given, the fallback sets classification mode 2 and enables tracking,
        // leaving every other setting at the builder's default.
        if (options == null) {
            options = new FaceDetectorOptions.Builder()
                            .setClassificationMode(2)
                    .enableTracking()
                    .build();


            Intrinsics.checkNotNullExpressionValue(options, "Builder()\n              …                 .build()");
        }
        FaceDetector client = FaceDetection.getClient(options);
        Intrinsics.checkNotNullExpressionValue(client, "getClient(options)");
        this.detector = client;
    }

    @Override
    public Task<List<Face>> detect(InputImage image) {
        Intrinsics.checkNotNullParameter(image, "image");
        Task<List<Face>> task = this.detector.process(image);
        Intrinsics.checkNotNullExpressionValue(task, "detector.process(image)");
        return task;
    }

    @Override
    public void onFailure(Exception e) {
        Intrinsics.checkNotNullParameter(e, "e");

        Log.e("VisionSdk", "Face detection failed " + e);
    }




    @Override
    public void onSuccess(List<Face> faces, GraphicOverlay graphicOverlay) {


        Intrinsics.checkNotNullParameter(faces, "faces");
        Intrinsics.checkNotNullParameter(graphicOverlay, "graphicOverlay");


        // The whole list, even when empty, is passed to FaceAnalytics before any graphic is added;
        // an empty list adds nothing to the overlay.
        FaceAnalytics.getInstance().setFaces(faces);
        for (Face face : faces) {
            graphicOverlay.add(new FaceGraphic(graphicOverlay,
                    face));
        }
    }

    @Override
    public void stop() {
        // The base-class stop runs first, then the detector client is closed to release its
        // resources.
        super.stop();
        this.detector.close();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
