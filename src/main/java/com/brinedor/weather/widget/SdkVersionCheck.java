package com.brinedor.weather.widget;

import android.os.Build;

/**
 * The widget talks to the main app through ContentResolver.call, which needs API 11.
 */
public class SdkVersionCheck {

    public static boolean isSupportedVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
