/*
 * Writes each event string to the system log at info level under one fixed tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * 记录用户及系统事件
 */
public class ActionLogger {

    private static final String logTag = "ActionLogger";

    public static void logEvent(String event) {
        Log.i(logTag, event);
    }
}
