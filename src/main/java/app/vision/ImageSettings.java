/*
 * Holds an image's width, height and rotation as fixed ints, created only through
 * ImageSettingsBuilder. The builder keeps each value as a nullable Integer, so fields can be set
 * one at a time and in any order with chained setters. build() then copies them into an
 * ImageSettings, and all three must have been set by then or construction fails.
 */
package app.vision;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the width, height and rotation of an image.
 */
public final class ImageSettings {
    /**
     * The values cannot change after construction.
     */
    private final int width;

    private final int height;

    private final int rotation;

    /**
     * Each builder value is unboxed in turn. The first one still null makes checkNotNull throw
     * NullPointerException, so a builder from the no-argument constructor needs all three setters
     * called before build().
     */
    private ImageSettings(ImageSettingsBuilder builder) {
        Integer width = builder.getWidth();
        Intrinsics.checkNotNull(width);
        this.width = width;
        Integer height = builder.getHeight();
        Intrinsics.checkNotNull(height);
        this.height = height;
        Integer rotation = builder.getRotation();
        Intrinsics.checkNotNull(rotation);
        this.rotation = rotation;
    }

    public ImageSettings(ImageSettingsBuilder builder, DefaultConstructorMarker defaultConstructorMarker) {
        this(builder);
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final int getWidth() {
        return this.width;
    }


    public static final class ImageSettingsBuilder {
        private Integer width;

        private Integer height;

        private Integer rotation;

        /**
         * Mask 7 has bits 1, 2 and 4 set, so all three values start as null.
         */
        public ImageSettingsBuilder() {
            this(null, null, null, 7, null);
        }

        public ImageSettingsBuilder(Integer width, Integer height, Integer rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        /**
         * Each call makes a new ImageSettings from the current values, so later setter calls do
         * not change settings already built.
         */
        public final ImageSettings build() {
            return new ImageSettings(this, null);
        }

        public final Integer getHeight() {
            return this.height;
        }

        public final Integer getRotation() {
            return this.rotation;
        }

        public final Integer getWidth() {
            return this.width;
        }

        public final ImageSettingsBuilder setHeight(int height) {
            this.height = Integer.valueOf(height);
            return this;
        }

        @Override
        public String toString() {
            return "Builder(width=" + this.width + ", height=" + this.height + ", rotation=" + this.rotation + ")";
        }

        public final ImageSettingsBuilder setRotation(int rotation) {
            this.rotation = Integer.valueOf(rotation);
            return this;
        }

        public final ImageSettingsBuilder setWidth(int width) {
            this.width = Integer.valueOf(width);
            return this;
        }

        @Override
        public int hashCode() {

            // Combines the three values in order with factor 31, a null counting as 0. For
            // example, width 640, height 480 and rotation 90 give (640 × 31 + 480) × 31 + 90 =
            // 630010.
            int hashCode = (this.width != null ? this.width.hashCode() : 0) * 31;
            int hashCode2 = (hashCode
                    + (this.height != null ? this.height.hashCode() : 0)) * 31;
            return hashCode2 + (this.rotation != null ? this.rotation.hashCode() : 0);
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
            // areEqual is null-safe, so two unset values count as equal.
            if (!Intrinsics.areEqual(this.width, builder.width)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.height, builder.height)) {
                return false;
            }
            return Intrinsics.areEqual(this.rotation, builder.rotation);
        }

        /**
         * Bit 1 replaces width with null, bit 2 replaces height and bit 4 replaces rotation. A
         * cleared bit keeps the value passed in.
         */
        public ImageSettingsBuilder(Integer width, Integer height, Integer rotation, int mask, DefaultConstructorMarker defaultConstructorMarker) {
            // For example, mask 5 has bits 1 and 4 set, so width and rotation become null and only
            // the given height is kept.
            this((mask & 1) != 0 ? null : width, (mask & 2) != 0 ? null : height, (mask & 4) != 0 ? null : rotation);
        }
    }

}
