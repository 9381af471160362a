/*
 * Handles widget work that arrives as start commands. sendAction starts the service with an
 * action, onStartCommand handles it, and stop ends the service. A weather request asks
 * WeatherDataManager and, when there is an answer, broadcasts it under
 * WidgetProvider.WEATHER_UPDATE. Taps and settings open the main app, while refresh, background
 * and alarm actions go back to WidgetProvider.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;

/**
 * 处理Widget的点击、周期刷新及向主天气app请求天气
 */
public class WeatherClientService extends Service {

    /**
     * 请求天气数据
     */
    public static final String REQUEST_WEATHER_DATA = "com.weather.widget.localweatherservice.REQUEST_WEATHER_DAT";

    public static void sendAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart can deliver a null intent; with nothing to do, the service asks not to be
        // restarted.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        switch (intent.getAction()) {
            case REQUEST_WEATHER_DATA: {
                WeatherSetModel model = WeatherDataManager.getInstance(this).requestWeather();
                // No answer means no broadcast, so the widget keeps what it already shows.
                if (model != null) {
                    // Uses the same key the manager reads from the provider's bundle.
                    sendBroadcast(new Intent(WidgetProvider.WEATHER_UPDATE).putExtra("INTENT_KEY_DATA", model));
                }
                break;
            }

            case WidgetProvider.WIDGET_CLICK:
            case WidgetProvider.WIDGET_SETTINGS: {
                new WidgetProvider().launchMainApp(this);
                break;
            }

            // The receivers registered for these actions decide what happens.
            case PeriodicRefreshReceiver.periodicAlarmAction:
            case WidgetProvider.WIDGET_CHANGE_BACKGROUND_CLICK:
            case WidgetProvider.WIDGET_REFRESH_CLICK: {
                WidgetProvider.sendAction(this, intent.getAction());
                break;
            }
        }
        // Any action not listed above is ignored.
        return START_NOT_STICKY;
    }
}
