package com.lanrarix.document;

/**
 * How a replaced image is scaled into the frame of the template image: stretched to the frame,
 * fitted inside it keeping its aspect ratio, or as the system settings say.
 */
public final class ImageScalingDefault {

    public static final ImageScalingDefault SYSTEM_SETTINGS = new ImageScalingDefault("system");
    public static final ImageScalingDefault STRETCH = new ImageScalingDefault("stretch");
    public static final ImageScalingDefault FIT = new ImageScalingDefault("fit");

    private static final ImageScalingDefault[] VALUES = {SYSTEM_SETTINGS, STRETCH, FIT};

    private final String value;

    private ImageScalingDefault(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the constant with the given value, or null for null or an unknown value
     */
    public static ImageScalingDefault valueOf(String value) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].value.equals(value)) {
                return VALUES[i];
            }
        }
        return null;
    }

    public String toString() {
        return value;
    }
}
