/*
 * Fetches the main weather app's current weather and settings by calling its content provider, and
 * keeps the last weather it received. Callers get the one manager through getInstance.
 * requestWeather and getWeatherConfig each make a provider call through call, which turns any
 * failure into null. Only a non-null weather answer replaces the cache, so getCachedWeather keeps
 * the last good answer after later failures.
 */
package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * The widget's client of the main weather app, which answers through its content provider.
 */
public class WeatherDataManager {

    private static final Uri MAIN_APP_URI = Uri.parse("content://com.brinedor.temperature.weather.data");

    /**
     * Replaced by a new manager with an empty cache whenever getInstance sees a different
     * application context.
     */
    private static WeatherDataManager instance;

    private final Context context;

    /**
     * 最近一次从主app获取的天气
     */
    private WeatherSetModel cachedWeather;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    public static synchronized WeatherDataManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // One manager per application object.
        if (instance == null || instance.context != appContext) {
            instance = new WeatherDataManager(appContext);
        }
        return instance;
    }

    /**
     * Null until the first successful requestWeather; nothing refreshes it on its own.
     */
    public WeatherSetModel getCachedWeather() {
        return cachedWeather;
    }

    /**
     * 向主app请求天气，无应答时为null；有应答时同时作为缓存
     */
    public WeatherSetModel requestWeather() {
        Bundle result = call("weather");
        WeatherSetModel model = result == null ? null : result.getParcelable("INTENT_KEY_DATA");
        // A failed or empty answer leaves the previous cache in place.
        if (model != null) {
            cachedWeather = model;
        }
        return model;
    }

    public WeatherConfig getWeatherConfig() {
        Bundle result = call("config");
        return result == null ? null : (WeatherConfig) result.getSerializable("config");
    }

    private Bundle call(String method) {
        // A device throws IllegalArgumentException when no provider has the authority.
        try {
            Bundle result = context.getContentResolver().call(MAIN_APP_URI, method, null, null);
            if (result != null) {
                // Without this class loader, reading the parcelable out of the bundle could not
                // resolve WeatherSetModel.
                result.setClassLoader(WeatherSetModel.class.getClassLoader());
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
