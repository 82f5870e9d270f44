package app.vision;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

import in.torvenor.sdk.kyc.mlkit.GraphicOverlay;

/**
 * Analyzes one camera frame and draws its results on the overlay.
 */
public interface FrameAnalyzer {
    void analyze(ImageProxy imageProxy, GraphicOverlay graphicOverlay) throws MlKitException;

    void stop();
}
