/*
 * Pairs each playback speed's display label, such as "1.5x", with its float multiplier, and
 * getAudioSpeedByString turns a stored label back into a constant.
 */
package com.torvotro.bookshelf.settings;

public enum AudioSpeed {

    X_1("1x", 1.0f),
    X_125("1.25x", 1.25f),
    X_15("1.5x", 1.5f),
    X_175("1.75x", 1.75f),
    X_2("2x", 2.0f),
    X_25("2.5x", 2.5f);

    /**
     * A new constant also needs a branch in getAudioSpeedByString, or its label parses as X_1.
     */
    private final String stringValue;
    private final float floatValue;

    AudioSpeed(String stringValue, float floatValue) {
        this.stringValue = stringValue;
        this.floatValue = floatValue;
    }

    public float getFloatValue() {
        return this.floatValue;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    // Unknown or null values fall back to normal speed.
    public static AudioSpeed getAudioSpeedByString(String audioSpeed) {
        // Matching ignores case, so "2X" yields X_2; "1x" has no branch and reaches the final
        // else.
        if ("1.25x".equalsIgnoreCase(audioSpeed)) {
            return AudioSpeed.X_125;
        } else if ("1.5x".equalsIgnoreCase(audioSpeed)) {
            return AudioSpeed.X_15;
        } else if ("1.75x".equalsIgnoreCase(audioSpeed)) {
            return AudioSpeed.X_175;
        } else if ("2x".equalsIgnoreCase(audioSpeed)) {
            return AudioSpeed.X_2;
        } else if ("2.5x".equalsIgnoreCase(audioSpeed)) {
            return AudioSpeed.X_25;
        } else {
            return AudioSpeed.X_1;
        }
    }
}
