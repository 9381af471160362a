/*
 * Reports whether the main weather app's package is installed and whether any WidgetProvider
 * widget is placed.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

/**
 * 主app及Widget的状态
 */
public class WidgetStatus {

    public static boolean isMainAppInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which
            // becomes false.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 至少放置了一个Widget时才刷新
     */
    public static boolean isRefreshEnabled(Context context) {
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // Null or an empty array both mean no widget is placed, so refreshing is off.
        return ids != null && ids.length > 0;
    }
}
