/*
 * Replaces CameraX's ProcessCameraProvider for tests: binding only records the selector and the
 * use cases, unbinding removes them, and getInstance hands out the provider at once. The static
 * bound list and selector outlive a test, so KycPage clears the list, and tests read its last
 * entries for the newest screen.
 */
package in.torvenor.sdk.kyc.mlkit;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device for tests: Robolectric has no camera, so CameraX's provider only keeps the use cases bound to it. */
@Implements(ProcessCameraProvider.class)
public class ShadowProcessCameraProvider {
    /**
     * Kept in binding order with duplicates; unbind removes every equal entry.
     */
    public static final List<UseCase> bound = new ArrayList<>();
    public static CameraSelector selector;

    /** Hands out the provider at once. */
    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion")
    public static class ShadowCompanion {
        @Implementation
        public ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            // The future is already complete, so a listener added to it runs without waiting.
            return Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
        }
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        ShadowProcessCameraProvider.selector = selector;
        bound.addAll(Arrays.asList(useCases));
        // No Camera object is returned, so nothing is opened.
        return null;
    }

    @Implementation
    protected void unbind(UseCase... useCases) {
        bound.removeAll(Arrays.asList(useCases));
    }
}
