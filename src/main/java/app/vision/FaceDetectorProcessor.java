package app.vision;

import android.content.Context;
import android.util.Log;

import analytics.FaceAnalytics;

import in.torvenor.sdk.kyc.mlkit.GraphicOverlay;

import java.util.List;

import je.InputImage;

import le.Face;
import le.FaceDetection;
import le.FaceDetector;
import le.FaceDetectorOptions;

import pa.Task;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs face detection on camera frames and draws each detected face on the overlay.
 */
public final class FaceDetectorProcessor extends FrameProcessor<List<? extends Face>> {
    private static final Companion companion = new Companion(null);

    private final FaceDetector detector;

    /**
     * When options is null, a default configuration with tracking enabled is built. Otherwise the
     * caller's options are used unchanged.
     */
    public FaceDetectorProcessor(Context context, FaceDetectorOptions options) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");

        if (options == null) {
            options = new FaceDetectorOptions.Builder()
                            .c(2)
                    .enableTracking()
                    .build();


            Intrinsics.checkNotNullExpressionValue(options, "Builder()\n              …                 .build()");
        }
        FaceDetector client = FaceDetection.getClient(options);
        Intrinsics.checkNotNullExpressionValue(client, "getClient(options)");
        this.detector = client;
    }

    @Override
    public Task<List<Face>> detect(InputImage inputImage) {
        Intrinsics.checkNotNullParameter(inputImage, "image");
        Task<List<Face>> task = this.detector.process(inputImage);
        Intrinsics.checkNotNullExpressionValue(task, "detector.process(image)");
        return task;
    }

    @Override
    public void onFailure(Exception exc) {
        Intrinsics.checkNotNullParameter(exc, "e");

        Log.e("VisionSdk", "Face detection failed " + exc);
    }




    @Override
    public void onSuccess(List<? extends Face> list, GraphicOverlay graphicOverlay) {


        Intrinsics.checkNotNullParameter(list, "faces");
        Intrinsics.checkNotNullParameter(graphicOverlay, "graphicOverlay");


        // Faces are handed to FaceAnalytics before anything is drawn. An empty list still reaches
        // setFaces and simply draws nothing.
        FaceAnalytics.getInstance().setFaces((List) list);
        // One FaceGraphic is added to the given overlay for each detected face.
        for (Face face : list) {
            graphicOverlay.add(new FaceGraphic(graphicOverlay,
                    face));
        }
    }

    /**
     * The base processor is stopped first, and only then is the detector closed.
     */
    @Override
    public void stop() {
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
