/*
 * Reads camera and face-detection settings from the app's default shared preferences and writes
 * boolean ones back, all through the static companion instance. Every key is the text of a string
 * resource, so the Context supplies both the preferences and the key names. Numbers are stored as
 * text and parsed on read. createFaceDetectorOptions merges several of them with a classification
 * mode given by the caller into one ML Kit options object.
 */
package app.vision;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Size;

import androidx.preference.PreferenceManager;

import com.google.mlkit.vision.face.FaceDetectorOptions;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import resources.R;

/**
 * Reads and writes camera settings in shared preferences.
 */
public final class CameraPreferences {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }




        /**
         * Integers are stored as text, so the default is turned into a string before the lookup
         * and one parse serves both cases. For example, no entry with default 1 gives "1", which
         * parses to 1. Stored text that is not a whole number makes parseInt throw
         * NumberFormatException to the caller.
         */
        private final int readIntPreference(Context context, int prefKeyResId, int defaultValue) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String key = context.getString(prefKeyResId);
            Intrinsics.checkNotNullExpressionValue(key, "context.getString(prefKeyResId)");
            String value = preferences.getString(key, String.valueOf(defaultValue));
            Intrinsics.checkNotNull(value);
            return Integer.parseInt(value);
        }

        public final Size getTargetAnalysisSize(Context context) {


            Intrinsics.checkNotNullParameter(context, "context");

            String key = context.getString(R.string.pref_key_camerax_target_analysis_size);
            Intrinsics.checkNotNullExpressionValue(key, "context.getString(R.stri…rax_target_analysis_size)");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // parseSize expects text such as "640x480", which gives a 640 by 480 Size. A missing
            // entry or malformed text throws, and the catch turns that into a null result, so
            // callers must handle null.
            try {
                return Size.parseSize(preferences.getString(key, null));
            } catch (Exception unused) {
                return null;
            }
        }

        public final FaceDetectorOptions createFaceDetectorOptions(Context context, Integer classificationMode) {



            Intrinsics.checkNotNullParameter(context, "context");

            // Defaults 1, 2 and 1 apply when the landmark, contour and performance entries are
            // absent.
            int landmarkMode = companion.readIntPreference(context, R.string.pref_key_live_preview_face_detection_landmark_mode, 1);

            int contourMode = companion.readIntPreference(context, R.string.pref_key_live_preview_face_detection_contour_mode, 2);

            int performanceMode = companion.readIntPreference(context, R.string.pref_key_live_preview_face_detection_performance_mode, 1);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean faceTracking = preferences.getBoolean(context.getString(R.string.pref_key_live_preview_face_detection_face_tracking), false);

            String minFaceSizeText = preferences.getString(context.getString(R.string.pref_key_live_preview_face_detection_min_face_size), "0.1");
            Intrinsics.checkNotNull(minFaceSizeText);

            float minFaceSize = Float.parseFloat(minFaceSizeText);

            FaceDetectorOptions.Builder builder = new FaceDetectorOptions.Builder().setLandmarkMode(landmarkMode).setContourMode(contourMode);
            // classificationMode is an Integer but must not be null: checkNotNull throws
            // NullPointerException before it is unboxed.
            Intrinsics.checkNotNull(classificationMode);
            FaceDetectorOptions.Builder optionsBuilder = builder.setClassificationMode(classificationMode).setPerformanceMode(performanceMode).setMinFaceSize(minFaceSize);

            Intrinsics.checkNotNullExpressionValue(optionsBuilder, "Builder()\n//            …tMinFaceSize(minFaceSize)");
            // Tracking is added only when the stored flag is true; with no entry it stays off.
            if (faceTracking) {
                optionsBuilder.enableTracking();
            }
            return optionsBuilder.build();
        }

        public final boolean isLiveViewportEnabled(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String key = context.getString(R.string.pref_key_camera_live_viewport);
            Intrinsics.checkNotNullExpressionValue(key, "context.getString(R.stri…key_camera_live_viewport)");
            return preferences.getBoolean(key, false);
        }

        public final void saveBooleanPreference(Context context, Boolean value, int prefKeyResId) {
            Intrinsics.checkNotNullParameter(context, "context");
            // A null value writes nothing and leaves any stored entry as it is. apply() updates
            // the in-memory preferences at once and saves to disk in the background.
            if (value != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(prefKeyResId), value.booleanValue()).apply();
            }
        }
    }

}
