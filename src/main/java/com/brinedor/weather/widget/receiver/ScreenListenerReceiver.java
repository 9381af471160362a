/*
 * Refreshes weather when the screen turns on, at most once per ten minutes, using a timestamp kept
 * in PrefsStore; screen-off broadcasts are ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.WidgetStatus;
import com.brinedor.weather.widget.util.PrefsStore;

/**
 * 亮屏时刷新天气
 */

public class ScreenListenerReceiver extends BroadcastReceiver {

    private final static String logTag = "ScreenListenerReceiver";

    /**
     * 刷新间隔 10分钟
     */
    private final static long refreshIntervalMillis = 10 * PeriodicRefreshReceiver.minuteMillis;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null || intent.getAction() == null){
            return;
        }

        switch (intent.getAction()){
            case Intent.ACTION_SCREEN_OFF:{
                break;
            }

            case Intent.ACTION_SCREEN_ON:{
                refreshOnScreenOn(context);
                break;
            }
        }
    }

    /**
     * The last accepted time is stored under "screen_on" and defaults to 0, so the first screen-on
     * always passes; 300,000 ms since the last one is under 600,000 and returns, and so does a
     * negative difference after the wall clock moves back.
     */
    private void refreshOnScreenOn(Context context){
        final String PREFS_SCREEN_ON = "screen_on";

        long lastScreenOnMillis = PrefsStore.getLong(context, PREFS_SCREEN_ON, 0L);

        long currentMillis = System.currentTimeMillis();

        if(currentMillis - lastScreenOnMillis < refreshIntervalMillis){
            return;
        }

        // The time is saved before acting, so the next ten minutes are suppressed whichever branch
        // runs below.
        PrefsStore.putLong(context, PREFS_SCREEN_ON, currentMillis);

        if (WidgetStatus.isMainAppInstalled(context)) {
            // 主app已安装时调度一次天气刷新，否则通知Widget刷新
            PeriodicRefreshReceiver.scheduleRefresh(context);
        }else{
            WidgetProvider.sendAction(context,WidgetProvider.WIDGET_REFRESH_CLICK);
        }
    }
}
