package com.brimevia.services.utils;

/**
 * Logging of the services library, written to the Android log.
 */
public class Log {
    /**
     * Info level only; the tag and message pass through unchanged.
     */
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
