/*
 * Carries the twelve arguments of a camera screen destination for AndroidX Navigation: four
 * strings (title, description and two pre-detection messages), two ints, five boolean flags and an
 * array of sub-action descriptions. fromBundle, on the class or on the companion, builds an
 * instance from a Bundle. It demands every key and throws IllegalArgumentException for the first
 * one that is absent. Getters exist for ten of the fields; title and subActionDescriptionList
 * appear only in equals, hashCode and toString.
 */
package app.vision;

import android.os.Bundle;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import androidx.navigation.NavArgs;

public final class TorvenorMLCameraFragmentArgs implements NavArgs {
    /**
     * Shared instance holding fromBundle; the static fromBundle below forwards to it.
     */
    public static final Companion companion = new Companion(null);

    private final String title;

    private final String description;

    private final int cameraSide;

    private final int detectionNumber;

    private final boolean liveness;

    private final boolean isSelfie;

    private final boolean isBackRequired;

    private final boolean isRetake;

    private final boolean isFaceDetection;

    private final String preFaceDetectMessageOne;

    private final String preFaceDetectMessageTwo;

    /**
     * May be null. hashCode gives it 0 and toString prints it as "null".
     */
    private final String[] subActionDescriptionList;

    /**
     * Stores each argument as given, without checks or copies. The array reference is kept, so
     * later changes to it by the caller show through this object.
     */
    public TorvenorMLCameraFragmentArgs(String title, String description, int cameraSide, int detectionNumber,
                                     boolean liveness, boolean isSelfie, boolean isBackRequired, boolean isRetake, boolean isFaceDetection,
                                     String preFaceDetectMessageOne, String preFaceDetectMessageTwo, String[] subActionDescriptionList) {
        this.title = title;
        this.description = description;
        this.cameraSide = cameraSide;
        this.detectionNumber = detectionNumber;
        this.liveness = liveness;
        this.isSelfie = isSelfie;
        this.isBackRequired = isBackRequired;
        this.isRetake = isRetake;
        this.isFaceDetection = isFaceDetection;
        this.preFaceDetectMessageOne = preFaceDetectMessageOne;
        this.preFaceDetectMessageTwo = preFaceDetectMessageTwo;
        this.subActionDescriptionList = subActionDescriptionList;
    }

    /**
     * Same result as companion.fromBundle, callable without going through the companion field.
     */
    public static final TorvenorMLCameraFragmentArgs fromBundle(Bundle bundle) {
        return companion.fromBundle(bundle);
    }

    public final int getCameraSide() {
        return this.cameraSide;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getDetectionNumber() {
        return this.detectionNumber;
    }

    public final boolean isBackRequired() {
        return this.isBackRequired;
    }

    public final boolean isLiveness() {
        return this.liveness;
    }


    /**
     * Compares all twelve fields in declaration order and returns at the first difference. The
     * reference fields use the null-safe Intrinsics.areEqual, so two nulls match.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof TorvenorMLCameraFragmentArgs)) {
            return false;
        }
        TorvenorMLCameraFragmentArgs torvenorMLCameraFragmentArgs = (TorvenorMLCameraFragmentArgs) obj;
        if (!Intrinsics.areEqual(this.title, torvenorMLCameraFragmentArgs.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.description, torvenorMLCameraFragmentArgs.description)) {
            return false;
        }
        if (this.cameraSide != torvenorMLCameraFragmentArgs.cameraSide) {
            return false;
        }
        if (this.detectionNumber != torvenorMLCameraFragmentArgs.detectionNumber) {
            return false;
        }
        if (this.liveness != torvenorMLCameraFragmentArgs.liveness) {
            return false;
        }
        if (this.isSelfie != torvenorMLCameraFragmentArgs.isSelfie) {
            return false;
        }
        if (this.isBackRequired != torvenorMLCameraFragmentArgs.isBackRequired) {
            return false;
        }
        if (this.isRetake != torvenorMLCameraFragmentArgs.isRetake) {
            return false;
        }
        if (this.isFaceDetection != torvenorMLCameraFragmentArgs.isFaceDetection) {
            return false;
        }
        if (!Intrinsics.areEqual(this.preFaceDetectMessageOne, torvenorMLCameraFragmentArgs.preFaceDetectMessageOne)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.preFaceDetectMessageTwo, torvenorMLCameraFragmentArgs.preFaceDetectMessageTwo)) {
            return false;
        }
        return Intrinsics.areEqual(this.subActionDescriptionList, torvenorMLCameraFragmentArgs.subActionDescriptionList);
    }


    public final String getPreFaceDetectMessageOne() {
        return this.preFaceDetectMessageOne;
    }


    public final String getPreFaceDetectMessageTwo() {
        return this.preFaceDetectMessageTwo;
    }


    public final boolean isFaceDetection() {
        return this.isFaceDetection;
    }


    @Override
    public int hashCode() {

        // Combines fields in declaration order with factor 31: strings give their hashCode or 0
        // when null, ints their value, booleans 1 or 0, and the array its content hash. For
        // example, with every field null, 0 or false except isFaceDetection, the value is 31 after
        // that flag, 961 and 29791 after the two message steps, plus 0 for a null array. Overflow
        // wraps silently.
        int listHash = 0;
        int hashCode = (((this.title != null ? this.title.hashCode() : 0) * 31)
                + (this.description != null ? this.description.hashCode() : 0)) * 31;
        hashCode = (hashCode + this.cameraSide) * 31;
        hashCode = (hashCode + this.detectionNumber) * 31;
        hashCode = (hashCode + (this.liveness ? 1 : 0)) * 31;
        hashCode = (hashCode + (this.isSelfie ? 1 : 0)) * 31;
        hashCode = (hashCode + (this.isBackRequired ? 1 : 0)) * 31;
        hashCode = (hashCode + (this.isRetake ? 1 : 0)) * 31;
        hashCode = (hashCode + (this.isFaceDetection ? 1 : 0)) * 31;
        hashCode = (hashCode + (this.preFaceDetectMessageOne != null ? this.preFaceDetectMessageOne.hashCode() : 0)) * 31;
        hashCode = (hashCode + (this.preFaceDetectMessageTwo != null ? this.preFaceDetectMessageTwo.hashCode() : 0)) * 31;
        // A null array adds 0. Otherwise Arrays.hashCode hashes its elements, so arrays with equal
        // contents give the same value.
        if (this.subActionDescriptionList != null) {
            listHash = Arrays.hashCode(this.subActionDescriptionList);
        }
        return hashCode + listHash;
    }


    public final boolean isRetake() {
        return this.isRetake;
    }


    public final boolean isSelfie() {
        return this.isSelfie;
    }


    @Override
    public String toString() {

        // The label for isBackRequired is printed as "isbackRequired", the same spelling as its
        // bundle key. The array is printed by content through Arrays.toString.
        return "TorvenorMLCameraFragmentArgs(title=" + this.title + ", description=" + this.description + ", cameraSide=" + this.cameraSide + ", detectionNumber=" + this.detectionNumber + ", liveness=" + this.liveness + ", isSelfie=" + this.isSelfie + ", isbackRequired=" + this.isBackRequired + ", isRetake=" + this.isRetake + ", isFaceDetection=" + this.isFaceDetection + ", preFaceDetectMessageOne=" + this.preFaceDetectMessageOne + ", preFaceDetectMessageTwo=" + this.preFaceDetectMessageTwo + ", subActionDescriptionList=" + Arrays.toString(this.subActionDescriptionList) + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Checks keys in declaration order and throws IllegalArgumentException naming the first
         * one missing, so a bundle lacking both liveness and isRetake reports liveness. Only key
         * presence is checked. A key holding a value of another type reads back as 0, false or
         * null, and a stored null string or array gives a null field.
         */
        public final TorvenorMLCameraFragmentArgs fromBundle(Bundle bundle) {
            Intrinsics.checkNotNullParameter(bundle, "bundle");
            // Sets this class's loader on the bundle before any value is read, so that
            // unparcelling its contents uses it.
            bundle.setClassLoader(TorvenorMLCameraFragmentArgs.class.getClassLoader());
            if (bundle.containsKey("title")) {
                // title, cameraSide, liveness, isBackRequired and isFaceDetection are read as soon
                // as their keys are found. The other seven values are read only in the final
                // constructor call, once every key is known to exist.
                String title = bundle.getString("title");
                if (!bundle.containsKey("description")) {
                    throw new IllegalArgumentException("Required argument \"description\" is missing and does not have an android:defaultValue");
                } else if (bundle.containsKey("cameraSide")) {
                    int cameraSide = bundle.getInt("cameraSide");
                    if (!bundle.containsKey("detectionNumber")) {
                        throw new IllegalArgumentException("Required argument \"detectionNumber\" is missing and does not have an android:defaultValue");
                    } else if (bundle.containsKey("liveness")) {
                        boolean liveness = bundle.getBoolean("liveness");
                        if (!bundle.containsKey("isSelfie")) {
                            throw new IllegalArgumentException("Required argument \"isSelfie\" is missing and does not have an android:defaultValue");
                        } else if (bundle.containsKey("isbackRequired")) {
                            boolean isBackRequired = bundle.getBoolean("isbackRequired");
                            if (!bundle.containsKey("isRetake")) {
                                throw new IllegalArgumentException("Required argument \"isRetake\" is missing and does not have an android:defaultValue");
                            } else if (bundle.containsKey("isFaceDetection")) {
                                boolean isFaceDetection = bundle.getBoolean("isFaceDetection");
                                if (!bundle.containsKey("preFaceDetectMessageOne")) {
                                    throw new IllegalArgumentException("Required argument \"preFaceDetectMessageOne\" is missing and does not have an android:defaultValue");
                                } else if (bundle.containsKey("preFaceDetectMessageTwo")) {
                                    if (!bundle.containsKey("subActionDescriptionList")) {
                                        throw new IllegalArgumentException("Required argument \"subActionDescriptionList\" is missing and does not have an android:defaultValue");
                                    }
                                    // Only reached when all twelve keys are present. Because title
                                    // is checked first, a bundle with no keys at all reports title
                                    // as the missing argument.
                                    return new TorvenorMLCameraFragmentArgs(title, bundle.getString("description"), cameraSide, bundle.getInt("detectionNumber"), liveness, bundle.getBoolean("isSelfie"), isBackRequired, bundle.getBoolean("isRetake"), isFaceDetection, bundle.getString("preFaceDetectMessageOne"), bundle.getString("preFaceDetectMessageTwo"), bundle.getStringArray("subActionDescriptionList"));
                                } else {
                                    throw new IllegalArgumentException("Required argument \"preFaceDetectMessageTwo\" is missing and does not have an android:defaultValue");
                                }
                            } else {
                                throw new IllegalArgumentException("Required argument \"isFaceDetection\" is missing and does not have an android:defaultValue");
                            }
                        } else {
                            throw new IllegalArgumentException("Required argument \"isbackRequired\" is missing and does not have an android:defaultValue");
                        }
                    } else {
                        throw new IllegalArgumentException("Required argument \"liveness\" is missing and does not have an android:defaultValue");
                    }
                } else {
                    throw new IllegalArgumentException("Required argument \"cameraSide\" is missing and does not have an android:defaultValue");
                }
            } else {
                throw new IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue");
            }
        }
    }

}
