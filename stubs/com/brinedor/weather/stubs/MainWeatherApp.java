package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the main weather app (com.brinedor.temperature.weather), another program that
 * can't be had here. It installs itself under Robolectric as that app would be installed (its
 * package with a launcher activity, its provider for com.brinedor.temperature.weather.data) and
 * answers the widget's "weather" and "config" calls with the models its caller hands it.
 */
public class MainWeatherApp extends ContentProvider {

    public static final String PACKAGE = "com.brinedor.temperature.weather";

    public WeatherSetModel weather;

    public WeatherConfig config;

    public static MainWeatherApp install(WeatherSetModel weather, WeatherConfig config) throws Exception {
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        MainWeatherApp app = Robolectric.setupContentProvider(MainWeatherApp.class, PACKAGE + ".data");
        app.weather = weather;
        app.config = config;
        return app;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        switch (method) {
            case "weather":
                answer.putParcelable("INTENT_KEY_DATA", weather);
                return answer;
            case "config":
                answer.putSerializable("config", config);
                return answer;
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
