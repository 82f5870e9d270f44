package app.vision;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the width, height and rotation of an image.
 */
public final class ImageSettings {
    /**
     * database, onValueChange and onRootPositionChange hold width, height and rotation
     * respectively, as the getters show. The values cannot change after construction.
     */
    private final int database;

    private final int onValueChange;

    private final int onRootPositionChange;

    /**
     * Each builder value is unboxed into an int field. Width, height and rotation must therefore
     * all be set before build; an unset value is null and throws here instead of becoming 0.
     */
    private ImageSettings(ImageSettingsBuilder builder) {
        Integer width = builder.getWidth();
        Intrinsics.checkNotNull(width);
        this.database = width;
        Integer height = builder.getHeight();
        Intrinsics.checkNotNull(height);
        this.onValueChange = height;
        Integer rotation = builder.getRotation();
        Intrinsics.checkNotNull(rotation);
        this.onRootPositionChange = rotation;
    }

    public ImageSettings(ImageSettingsBuilder builder, DefaultConstructorMarker defaultConstructorMarker) {
        this(builder);
    }

    public final int getHeight() {
        return this.onValueChange;
    }

    public final int getRotation() {
        return this.onRootPositionChange;
    }

    public final int getWidth() {
        return this.database;
    }


    /**
     * Mutable builder whose setters return this for chaining. All three values start as null.
     */
    public static final class ImageSettingsBuilder {
        private Integer database;

        private Integer onValueChange;

        private Integer onRootPositionChange;

        public ImageSettingsBuilder() {
            // Mask 7 = 1 | 2 | 4 marks all three arguments as defaulted, so width, height and
            // rotation all start null.
            this(null, null, null, 7, null);
        }

        public ImageSettingsBuilder(Integer num, Integer num2, Integer num3) {
            this.database = num;
            this.onValueChange = num2;
            this.onRootPositionChange = num3;
        }

        public final ImageSettings build() {
            return new ImageSettings(this, null);
        }

        public final Integer getHeight() {
            return this.onValueChange;
        }

        public final Integer getRotation() {
            return this.onRootPositionChange;
        }

        public final Integer getWidth() {
            return this.database;
        }

        public final ImageSettingsBuilder setHeight(int i) {
            this.onValueChange = Integer.valueOf(i);
            return this;
        }

        @Override
        public String toString() {
            return "Builder(width=" + this.database + ", height=" + this.onValueChange + ", rotation=" + this.onRootPositionChange + ")";
        }

        public final ImageSettingsBuilder setRotation(int i) {
            this.onRootPositionChange = Integer.valueOf(i);
            return this;
        }

        public final ImageSettingsBuilder setWidth(int i) {
            this.database = Integer.valueOf(i);
            return this;
        }

        /**
         * Combines the three values with a multiplier of 31, treating null as 0. For example,
         * width 640, height 480 and rotation 90 give (640 * 31 + 480) * 31 + 90 = 630010.
         */
        @Override
        public int hashCode() {

            Integer num = this.database;
            int hashCode = (num != null ? num.hashCode() : 0) * 31;
            Integer num2 = this.onValueChange;
            int hashCode2 = (hashCode
                    + (num2 != null ? num2.hashCode() : 0)) * 31;
            Integer num3 = this.onRootPositionChange;
            return hashCode2 + (num3 != null ? num3.hashCode() : 0);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ImageSettingsBuilder)) {
                return false;
            }
            ImageSettingsBuilder builder = (ImageSettingsBuilder) obj;
            if (!Intrinsics.areEqual(this.database, builder.database)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.onValueChange, builder.onValueChange)) {
                return false;
            }
            return Intrinsics.areEqual(this.onRootPositionChange, builder.onRootPositionChange);
        }

        /**
         * Bit 1 replaces num (width) with null, bit 2 replaces num2 (height) and bit 4 replaces
         * num3 (rotation). A cleared bit keeps the value passed in.
         */
        public ImageSettingsBuilder(Integer num, Integer num2, Integer num3, int i, DefaultConstructorMarker defaultConstructorMarker) {
            this((i & 1) != 0 ? null : num, (i & 2) != 0 ? null : num2, (i & 4) != 0 ? null : num3);
        }
    }

}
