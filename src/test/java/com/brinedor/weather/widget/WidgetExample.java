/*
 * Drives the widget end to end under Robolectric, then prints and draws what it shows. The test
 * installs weather for a sample city and places one widget. It then runs the service starts the
 * placement recorded, so the weather request is answered. Finally it reads the text views, lays
 * the widget out 400 pixels wide and saves it as a PNG.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.stubs.AndroidSystem;
import com.brinedor.weather.stubs.MainWeatherApp;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Runs the widget in its host: the main weather app stand-in holds a sample city's weather, the
 * widget is placed, and what it shows is printed and drawn to target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    @Test
    public void showWidget() throws Exception {
        // Start of the first forecast day in Unix seconds; each later day adds one day's worth of
        // seconds.
        long monday = 1797249600L;
        long day = 24 * 3600L;
        // Config 0 selects Celsius, so the widget shows these values truncated to whole degrees.
        MainWeatherApp.install(new WeatherSetModel(new WeatherModel("Lisbon", "Scattered clouds", 4, 17.6),
                new WeatherDailyModel(Arrays.asList(
                        new WeatherDailyInfo(monday, 19.4, 11.2, 4),
                        new WeatherDailyInfo(monday + day, 16.8, 10.5, 11),
                        new WeatherDailyInfo(monday + 2 * day, 15.1, 9.9, 16),
                        new WeatherDailyInfo(monday + 3 * day, 18.0, 8.7, 0),
                        new WeatherDailyInfo(monday + 4 * day, 14.3, 7.2, 8)))),
                new WeatherConfig(0));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        // Runs the service starts the placement recorded, including the weather request, before
        // the view is read.
        AndroidSystem.runStartedServices();

        View view = widgets.getViewFor(id);
        System.out.println(text(view, R.id.city) + ": " + text(view, R.id.weather_des)
                + ", today " + text(view, R.id.max_min));
        // Holds one child row per forecast day shown, each with its own weekday and temperature
        // views.
        ViewGroup rows = view.findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println(text(rows.getChildAt(i), R.id.item_week) + " " + text(rows.getChildAt(i), R.id.item_temp));
        }

        // Exactly 400 pixels wide with an unspecified height, so the layout picks the height it
        // needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        // FileOutputStream needs the target directory to exist; PNG ignores the quality value 100.
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/widget.png");
    }

    /**
     * Throws if the id is missing from the view or is not a TextView.
     */
    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
