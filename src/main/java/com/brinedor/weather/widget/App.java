/*
 * Keeps a static reference to the running application, registers the screen on/off receiver at
 * start-up, and exposes the main app's settings through WeatherDataManager. getInstance returns
 * null until onCreate has run.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

/**
 * Widget 的 Application.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before registering the receiver, so anything the receiver triggers can already reach
        // the application.
        instance = this;

        // The system delivers screen on/off only to receivers registered in code.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenListenerReceiver(), filter);
    }

    /**
     * 主天气app的设置，主app无法应答时为null
     */
    public WeatherConfig getWeatherConfig() {
        // Makes a new provider call on every use; the result is not cached.
        return WeatherDataManager.getInstance(this).getWeatherConfig();
    }
}
