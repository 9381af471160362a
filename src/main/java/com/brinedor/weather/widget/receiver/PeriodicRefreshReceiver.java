/*
 * Drives timed weather refreshes. scheduleRefresh asks WeatherClientService for data at once and
 * sets an inexact alarm repeating every 30 minutes, and cancelRefresh removes that alarm.
 * onReceive forwards periodicAlarmAction as the same data request. The alarm's PendingIntent
 * targets WeatherClientService rather than this receiver, and both methods build it from the same
 * component, action and request code 0, so the cancel matches what was scheduled.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.WidgetStatus;
import com.brinedor.weather.widget.SdkVersionCheck;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 用于周期性刷新.
 */

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    /**
     * 周期性刷新的Alarm Intent的action.
     */
    public static final String periodicAlarmAction = "com.weather.widget.localweather.receiver" + ".action" +
            ".widget.PERIODIC_ALARM";

    /**
     * 一秒的毫秒数
     */
    public static final int secondMillis = 1000;
    /**
     * 一分的毫秒数
     */
    public static final int minuteMillis = 60000;

    /**
     * 一小时的毫秒数
     */
    public static final int hourMillis = 60 * minuteMillis;


    /**
     * 一百万毫秒
     */
    public static final long millionMillis = 1000000;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Nothing is requested when the SDK check fails or WidgetStatus reports refresh as
        // disabled; these checks run before the intent is looked at.
        if (!SdkVersionCheck.isSupportedVersion() || !WidgetStatus.isRefreshEnabled(context)) {
            return;
        }

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (action == null) {
            return;
        }

        switch (action) {

            // Any other action falls through the switch and is ignored.
            case periodicAlarmAction: {
                 WeatherClientService.sendAction(context, WeatherClientService.REQUEST_WEATHER_DATA);
                break;
            }

        }
    }

    /**
     * 添加一个周期性的刷新 Alarm
     *
     * @param context
     */
    public static void scheduleRefresh(Context context) {

        // An unsupported SDK version gets neither the immediate request nor the alarm.
        if (!SdkVersionCheck.isSupportedVersion()) {
            return;
        }

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        /**
         * 立即执行一次
         */

         WeatherClientService.sendAction(context, WeatherClientService.REQUEST_WEATHER_DATA);

        // 周期性的刷新
        PendingIntent refreshIntent = PendingIntent.getService(context, 0, new Intent(context,
                WeatherClientService.class).setAction(periodicAlarmAction), PendingIntent
                .FLAG_UPDATE_CURRENT);

        // 每30分钟刷新一次
        alarmMgr.cancel(refreshIntent);
        // The first trigger is 1,800,000 ms (30 × 60,000) after now on the elapsed-time clock,
        // which keeps counting during sleep and wakes the device. The cancel above makes each call
        // restart the cycle from the current time. Being inexact, deliveries may be shifted by the
        // system to batch them.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
                30 * minuteMillis, 30 * minuteMillis, refreshIntent);
    }

    /**
     * 取消 Alarm
     *
     * @param context
     */
    public static void cancelRefresh(Context context) {

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Component, action and request code match those in scheduleRefresh, so this finds its
        // alarm; unlike scheduling, cancelling does not check the SDK version.
        PendingIntent refreshIntent = PendingIntent.getService(context, 0, new Intent(context,
                WeatherClientService.class).setAction(periodicAlarmAction), PendingIntent
                .FLAG_CANCEL_CURRENT);

        alarmMgr.cancel(refreshIntent);
    }
}
