/*
 * Renders and maintains the weather home-screen widget. updateWidget builds the full view from a
 * WeatherSetModel, taken from a WEATHER_UPDATE broadcast or from WeatherDataManager's cache in
 * onUpdate, and pushes it to every instance with its buttons bound to WeatherClientService
 * intents. Other actions only merge partial changes through partiallyUpdate: swapping the corner
 * button and body click when the main app comes or goes, reapplying the stored background, and
 * showing a spinner for five seconds after a refresh click. onEnabled and onUpdate start the
 * PeriodicRefreshReceiver cycle, and onDisabled stops the service and cancels it.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.ActionLogger;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.WidgetStatus;
import com.brinedor.weather.widget.util.ColorUtils;
import com.brinedor.weather.widget.util.PrefsStore;
import com.brinedor.weather.widget.util.DateFormatter;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 天气Widget 的AppWidgetProvider，用于接受Widget生命周期，以及定义的事件的处理
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * 是否已显示过天气数据
     */
    private boolean weatherLoaded = false;

    /**
     * Written by applyBackground each time it reads the stored background path.
     */
    private String backgroundPath;

    /**
     * 从主天气app获取到数据后发送，携带WeatherSetModel
     */
    public static final String WEATHER_UPDATE = "com.weather.widget.localweather.ACTION_UPDATE_WEATHER";

    /**
     * 主app激活
     */
    public static final String APP_INSTALLED_ACTION = "com.weather.widget.localweather.INSTALLED_MAINAPP";
    /**
     * 主app移除
     */
    public static final String APP_DELETED_ACTION = "com.weather.widget.localweather.REMOVE_MAINAPP";


    /**
     * Widget点击
     */
    public static final String WIDGET_CLICK = "com.weather.widget.localweather.CLICK_WIDGET";
    /**
     * 更换皮肤按钮点击
     */
    public static final String WIDGET_CHANGE_BACKGROUND_CLICK = "com.weather.widget.localweather.CLICK_SKIN";
    /**
     * 刷新按钮点击
     */
    public static final String WIDGET_REFRESH_CLICK = "com.weather.widget.localweather.CLICK_REFRESH";
    /**
     * 设置按钮点击
     */
    public static final String WIDGET_SETTINGS = "com.weather.widget.localweather.CLICK_SETTING";


    /**
     * 发送广播
     */
    public static void sendAction(Context context, String action) {
        // The intent carries only an action, with no component or package, so it reaches whichever
        // receivers register for that action; a failed send is printed and ignored.
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the given views into what every instance of this provider already shows.
     */
    private static void partiallyUpdate(Context context, RemoteViews remoteViews) {
        // The ids cover every instance of this provider, and a partial update merges the given
        // actions into each one's current views, so views not touched keep their content.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(
                new ComponentName(context, WidgetProvider.class)), remoteViews);
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs first so the base class still dispatches the lifecycle broadcasts to onUpdate,
        // onEnabled, onDisabled and onDeleted; those actions then match no case here.
        super.onReceive(context, intent);

        switch (intent.getAction()) {

            case WEATHER_UPDATE: {

                // A missing extra yields null, on which updateWidget returns without changes; the
                // -1 id is passed, but updateWidget pushes to every instance regardless.
                WeatherSetModel model = intent.getParcelableExtra("INTENT_KEY_DATA");

                updateWidget(context, -1, model);

                break;
            }

            case APP_INSTALLED_ACTION: {
                ActionLogger.logEvent("激活天气主app");

                // The corner icon and click target are merged into every instance of this
                // provider; the rest of the widget stays.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                setSettingsButton(context, remoteViews);

                setWidgetClick(context, remoteViews);
                partiallyUpdate(context, remoteViews);
                break;
            }

            case APP_DELETED_ACTION: {

                ActionLogger.logEvent("移除主天气app");
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                // With the main app gone, the corner shows the logo, and both it and the widget
                // body send WIDGET_CLICK to WeatherClientService.
                setLogoButton(context, remoteViews);
                setWidgetClickHandler(context, remoteViews);
                partiallyUpdate(context, remoteViews);
                break;
             }

            case WIDGET_CHANGE_BACKGROUND_CLICK :{
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                // If no background path is stored, applyBackground adds nothing and this partial
                // update changes nothing visible.
                applyBackground(context, remoteViews);
                partiallyUpdate(context, remoteViews);
                break;
            }

            case WIDGET_REFRESH_CLICK: {
                ActionLogger.logEvent("点击刷新按钮");
                // Shows the spinner and, through scheduleRefresh, requests new data at once.
                startRefreshAnimation(context);
                break;
            }

        }
    }

    private void applyBackground(Context context, RemoteViews remoteViews){
        final String KEY_LASTEST_WIDGET_BACKGROUND = "KEY_LASTEST_WIDGET_BACKGROUND";
        // A null or empty path leaves the current background as it is; otherwise the file is
        // loaded, blurred by BitmapUtils with the value 2, and set on widget_background in the
        // caller's views.
        backgroundPath = PrefsStore.getString(context, KEY_LASTEST_WIDGET_BACKGROUND, null);

        if(backgroundPath == null || backgroundPath.equals("")){

            return;
        }

        Bitmap background = BitmapUtils.loadBitmap(backgroundPath);

        Bitmap blur = BitmapUtils.blur(background, 2);

        remoteViews.setImageViewBitmap(R.id.widget_background, blur);
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Every host update also requests weather at once and restarts the 30-minute alarm.
        PeriodicRefreshReceiver.scheduleRefresh(context);

        // 尚未显示过天气时，使用已缓存的天气数据更新界面
        if (!weatherLoaded) {

             WeatherSetModel model = WeatherDataManager.getInstance(context).getCachedWeather();
            if (model != null) {
                // The cache fills the widget until the first real model arrives; a null cache
                // leaves the widget as it is.
                updateWidget(context, 0, model);
            }
        }

    }

    @Override
    public void onEnabled(Context context) {

        super.onEnabled(context);


        ActionLogger.logEvent("添加桌面小部件");

        // The first instance placed starts both the immediate fetch and the alarm before any data
        // is shown.
        PeriodicRefreshReceiver.scheduleRefresh(context);
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {

        ActionLogger.logEvent("移除桌面小部件");

        // When the last instance is removed, the service is stopped and the alarm cancelled before
        // the base call runs.
        WeatherClientService.stop(context);

        PeriodicRefreshReceiver.cancelRefresh(context);
        super.onDisabled(context);
    }

    /**
     * 开始刷新动画.
     */
    private void startRefreshAnimation(final Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // INVISIBLE rather than GONE keeps the refresh icon's space in the layout while the
        // progress view shows.
        rv.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        rv.setViewVisibility(R.id.progress, View.VISIBLE);
        // Requests data at once and restarts the 30-minute cycle; the spinner does not wait for
        // that data to arrive.
        PeriodicRefreshReceiver.scheduleRefresh(context);

        final Timer timer = new Timer();
        TimerTask restoreIconTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

                rv.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                rv.setViewVisibility(R.id.progress, View.GONE);

                partiallyUpdate(context, rv);
                timer.cancel();
            }
        };

        // After 5,000 ms the icon returns whether or not new data has arrived. The task runs on
        // the Timer's own thread; each click creates a new Timer, which ends once the task has run.
        timer.schedule(restoreIconTask, 5 * PeriodicRefreshReceiver.secondMillis);

        // The restore task is scheduled before the spinner is pushed; both updates are merged into
        // every instance.
        partiallyUpdate(context, rv);
    }

    @SuppressWarnings("ConstantConditions")
    public void updateWidget(Context context, int wid,
                                WeatherSetModel model) {

        // A null set, or a set without current weather, leaves the widget untouched.
        if (model == null) {

            return;
        }
        WeatherModel weatherModel = model.getWeatherModel();

        if (weatherModel == null) {
            return;
        }

        // Set as soon as current weather exists and before the config check, so onUpdate stops
        // using the cache even if the config check below returns.
        weatherLoaded = true;
        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();

        if (weatherConfig == null) {

            return;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // The weather icon and body are shown and the error view hidden, so the error view stays
        // hidden once data is displayed.
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        //设置城市名
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());

        //设置天气描述
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        //设置背景
        applyBackground(context, remoteViews);

        // Pixel size of the text drawn into the temperature bitmap.
        int tempFontSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIcon(weatherModel
                .getWeatherIconID()));

        //设置当前气温
        if (weatherConfig.getTemperatureUnit() == 0) {
            // Unit 0 selects getCurrentTemp and any other value the Fahrenheit getter. The number
            // is drawn into a bitmap, and the int cast truncates toward zero, so 23.7 shows "23°"
            // and -3.8 shows "-3°"; Locale.ENGLISH keeps the digits ASCII.
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context,String.format
                    (Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()),  ColorUtils.getTemperatureColor(),
                    tempFontSize, Color.WHITE));
        } else {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context,String.format
                    (Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()) ,  ColorUtils.getTemperatureColor(),
                    tempFontSize, Color.WHITE));
        }

        //绑定点击事件
        bindClickIntents(context, remoteViews);

        WeatherDailyModel dailyModel = model.getDailyModel();
        List<WeatherDailyModel.WeatherDailyInfo> weathers;

        if (dailyModel != null && dailyModel.getWeathers() != null) {

            // At most five days are used: seven entries give indices 0–4, where index 0 fills the
            // max_min header and 1–4 each become one added row. subList is a view over the model's
            // own list.
            if (dailyModel.getWeathers().size() > 5) {
                weathers = dailyModel.getWeathers().subList(0, 5);
            } else {
                weathers = dailyModel.getWeathers();
            }
            // Clears rows from earlier updates before adding, so they do not pile up; without
            // daily data this step is skipped and no rows are added.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < weathers.size(); i++) {

                WeatherDailyModel.WeatherDailyInfo weatherDailyInfo = weathers.get(i);
                if (i == 0) {
                    // Same unit rule as the current temperature: 0 uses the plain getters and
                    // anything else the Fahrenheit ones.
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                                (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo
                                        .getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                                (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo
                                        .getTempMinFah()));
                    }
                } else {

                    final RemoteViews addWeatherLayout = new RemoteViews(context.getPackageName(),
                            R.layout.item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        addWeatherLayout.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                                (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo
                                        .getTempMin()));
                    } else {
                        addWeatherLayout.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                                (int) weatherDailyInfo.getTempMaxFah(),
                                (int) weatherDailyInfo.getTempMinFah()));
                    }
                    // The weekday label comes from DateFormatter applied to the entry's dt value.
                    addWeatherLayout.setTextViewText(R.id.item_week,
                            DateFormatter.formatWeekday(weatherDailyInfo.getDt()));
                    addWeatherLayout.setImageViewResource(R.id.item_weather, getWeatherIcon
                            (weatherDailyInfo.getWeatherIconID()));

                    // Each day is a separate item layout nested into linearLayout in list order.
                    remoteViews.addView(R.id.linearLayout, addWeatherLayout);
                }
            }

        }

        // One push of all views to every instance, the corner button, click targets and background
        // included.
        AppWidgetManager.getInstance(context).updateAppWidget(
                new ComponentName(context, WidgetProvider.class), remoteViews);
    }

    /**
     * 获取天气图标
     *
     * @param iconId 图标ID
     * @return 天气图标
     */
    public int getWeatherIcon(int iconId) {
        // Id 0, and any id outside 0–19, keeps this default. Several ids share one icon: 6 and 7
        // broken clouds, 8 and 9 fog, 11–14 and 19 rain, and 15, 17 and 18 snow.
        int iconRes = R.mipmap.clear; //default Clear icon is day style

        switch (iconId) {
            case 0: {

                break;
            }

            case 1: {
                iconRes = R.mipmap.nt_clear;
                break;
            }


            case 2: {
                iconRes = R.mipmap.fewclouds;
                break;
            }

            case 3: {
                iconRes = R.mipmap.nt_fewclouds;
                break;
            }


            case 4: {
                iconRes = R.mipmap.scatteredclouds;
                break;
            }

            case 5: {
                iconRes = R.mipmap.nt_scatteredclouds;
                break;
            }

            case 6: {
                iconRes = R.mipmap.brokenclouds;
                break;
            }

            case 7: {
                iconRes = R.mipmap.brokenclouds;
                break;
            }

            case 8: {
                iconRes = R.mipmap.fog;
                break;
            }

            case 9: {
                iconRes = R.mipmap.fog;
                break;
            }

            case 10: {
                iconRes = R.mipmap.hazy;
                break;
            }

            case 11: {
                iconRes = R.mipmap.rain;
                break;
            }
            case 12: {
                iconRes = R.mipmap.rain;
                break;
            }
            case 13: {
                iconRes = R.mipmap.rain;
                break;
            }
            case 14: {
                iconRes = R.mipmap.rain;
                break;
            }
            case 15: {
                iconRes = R.mipmap.snow;
                break;
            }
            case 16: {
                iconRes = R.mipmap.tstorms;
                break;
            }
            case 17: {
                iconRes = R.mipmap.snow;
                break;
            }
            case 18: {
                iconRes = R.mipmap.snow;
                break;
            }
            case 19: {
                iconRes = R.mipmap.rain;
                break;
            }
        }

        return iconRes;
    }

    /**
     * 启动主app
     *
     * @param context
     */
    public void launchMainApp(Context context) {
        try {
             // A package with no launch intent ends in the exception path, which prints the error
             // and returns without launching.
             Intent mainAppIntent = context.getPackageManager().
                    getLaunchIntentForPackage("com.brinedor.temperature.weather");
            mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            context.startActivity(mainAppIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置Logo图标
     *
     * @param context
     */
    public void setLogoButton(Context context, RemoteViews remoteViews) {
        // The logo and the settings icon share iv_setting, so whichever setter runs last decides
        // both the image and its click.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // Every PendingIntent in this class uses request code 0 on WeatherClientService, so
            // they stay distinct only by action; FLAG_UPDATE_CURRENT reuses an existing one with
            // the same action.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).
                            setAction(WidgetProvider.WIDGET_CLICK), PendingIntent
                            .FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置设置图标
     *
     * @param context
     */
    public void setSettingsButton(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).
                        setAction(WidgetProvider.WIDGET_SETTINGS), PendingIntent
                        .FLAG_UPDATE_CURRENT);

        // A settings click sends WIDGET_SETTINGS to WeatherClientService rather than opening a
        // screen directly.
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);

    }

    public void setWidgetClickHandler(Context context, RemoteViews remoteViews) {
        try {
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).
                            setAction(WidgetProvider.WIDGET_CLICK), PendingIntent
                            .FLAG_UPDATE_CURRENT);

            // Same intent and target as setWidgetClick; only the exception handling differs.
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置Widget 点击事件
     *
     * @param context
     */
    public void setWidgetClick(Context context, RemoteViews remoteViews) {

        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).
                        setAction(WidgetProvider.WIDGET_CLICK), PendingIntent
                        .FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);

    }


    /**
     * The corner button and all click targets go into the passed remoteViews, and they reach the
     * widget with the caller's update.
     */
    private void bindClickIntents(Context context, RemoteViews remoteViews) {

        // Main-app state is checked on every full update, so each one also corrects the corner
        // button and the body click.
        if (!WidgetStatus.isMainAppInstalled(context)) {
            setLogoButton(context, remoteViews);
        } else {
            setSettingsButton(context, remoteViews);
        }

        // Both branches bind the same WIDGET_CLICK intent to relativeLayout.
        if (!WidgetStatus.isMainAppInstalled(context)) {
            setWidgetClickHandler(context, remoteViews);
        } else {
            setWidgetClick(context, remoteViews);
        }


        // The skin and refresh buttons also go to WeatherClientService, each under its own action.
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction(WidgetProvider.WIDGET_CHANGE_BACKGROUND_CLICK);
        remoteViews.setOnClickPendingIntent(R.id.iv_skin,
                PendingIntent.getService(context, 0, skinIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT));

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction(WidgetProvider.WIDGET_REFRESH_CLICK);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh,
                PendingIntent.getService(context, 0, refreshIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT));
    }
}
