// Stand-in for the old CameraX VideoCapture use case (androidx.camera.core.VideoCapture, in no served
// camera-core): a device. It records nothing real: stopRecording writes an empty file at the output
// path and reports it saved, or reports the write's error.
package androidx.camera.core;

import android.net.Uri;
import android.util.Size;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class VideoCapture extends UseCase {
    public static final int ERROR_FILE_IO = 1;
    private OutputFileOptions output;
    private Executor executor;
    private OnVideoSavedCallback callback;

    VideoCapture(UseCaseConfig<?> config) {
        super(config);
    }

    public void startRecording(OutputFileOptions outputFileOptions, Executor executor, OnVideoSavedCallback callback) {
        this.output = outputFileOptions;
        this.executor = executor;
        this.callback = callback;
    }

    public void stopRecording() {
        if (output == null) return;
        File file = output.file;
        OnVideoSavedCallback saved = callback;
        output = null;
        try {
            new FileOutputStream(file).close();
            executor.execute(() -> saved.onVideoSaved(new OutputFileResults(Uri.fromFile(file))));
        } catch (IOException e) {
            executor.execute(() -> saved.onError(ERROR_FILE_IO, e.getMessage(), e));
        }
    }

    @Override
    public UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, UseCaseConfigFactory factory) {
        // Returns null here, where CameraX builds the use case's default config from the factory.
        return null;
    }

    @Override
    public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(Config config) {
        // Hands back an ImageAnalysis builder, where CameraX gives a VideoCapture builder.
        return new ImageAnalysis.Builder();
    }

    public static final class Builder {
        /**
         * These setters ignore their values, unlike CameraX, where they shape the recording.
         */
        public Builder setBitRate(int bitRate) { return this; }
        public Builder setTargetResolution(Size size) { return this; }
        public Builder setCameraSelector(CameraSelector selector) { return this; }
        public Builder setVideoFrameRate(int frameRate) { return this; }
        public Builder setTargetRotation(int rotation) { return this; }
        public VideoCapture build() { return new VideoCapture(new ImageAnalysis.Builder().getUseCaseConfig()); }
    }

    public static final class OutputFileOptions {
        final File file;
        OutputFileOptions(File file) { this.file = file; }

        public static final class Builder {
            private final File file;
            public Builder(File file) { this.file = file; }
            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;
        OutputFileResults(Uri savedUri) { this.savedUri = savedUri; }
        public Uri getSavedUri() { return savedUri; }
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);
        void onError(int videoCaptureError, String message, Throwable cause);
    }
}
