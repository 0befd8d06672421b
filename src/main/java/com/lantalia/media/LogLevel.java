/*
 * Each constant carries an int priority, read through value(), for comparison with
 * android.util.Log priorities.
 */
package com.lantalia.media;

/**
 * Log levels of MediaLog; SILENT lies above every android.util.Log priority.
 */
public enum LogLevel {
    SILENT(android.util.Log.ASSERT + 1);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
