/*
 * Checks the widget's behaviour under Robolectric: placing, refreshing, clicks, package install
 * and removal, screen-on, and removal of the last widget. It then checks the rules those rest on:
 * icon mapping, parcelling, blurring and text drawing. Helpers place widgets, run recorded service
 * starts, deliver broadcasts on the main looper, and rebuild the view from what the system keeps.
 * That way assertions see the state after the whole chain of receivers and services. Tests change
 * the weather and config fields of the installed MainWeatherApp to alter its later answers.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.stubs.AndroidSystem;
import com.brinedor.weather.stubs.MainWeatherApp;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test runs with a fresh application, so WeatherDataManager.getInstance sees a new context
 * and starts with an empty cache.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final String REQUEST = WeatherClientService.REQUEST_WEATHER_DATA;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** Six days from Monday; today 19.4°/-3.6°. */
    private static WeatherSetModel weather(String city) {
        List<WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Day i: base time plus i days, high 19.4 - i, low -3.6 + i, icon id i. Day 1 is
            // 18.4/-2.6, the first row the widget lists.
            days.add(new WeatherDailyInfo(1797249600L + i * 86400L, 19.4 - i, -3.6 + i, i));
        }
        return new WeatherSetModel(new WeatherModel(city, "Light rain", 11, 17.6), new WeatherDailyModel(days));
    }

    private static MainWeatherApp installMainApp() throws Exception {
        // Config 0 is Celsius.
        return MainWeatherApp.install(weather("Lisbon"), new WeatherConfig(0));
    }

    private View place() throws Exception {
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.weather_widget);
        // Runs the service starts the placement recorded, such as the weather request, before the
        // view is returned.
        AndroidSystem.runStartedServices();
        return shadowOf(widgets).getViewFor(id);
    }

    private static void click(View widget, int id) throws Exception {
        widget.findViewById(id).performClick();
        // Clicks arrive as service starts, so they are run before the caller asserts.
        AndroidSystem.runStartedServices();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to its receivers before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivered to the receiver as the system does; an app update sends both, flagged as replacing. */
    private void packageEvent(String action, String packageName, boolean replacing) {
        // The package name travels as a package: data URI, the form the system uses. The intent
        // goes to InstallationReceiver explicitly.
        broadcast(new Intent(action, Uri.parse("package:" + packageName)).setClass(app, InstallationReceiver.class)
                .putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    /** The widget as the host rebuilds it from what the system keeps of it, as after a rotation. */
    private View rebuilt() {
        // Takes the first placed widget; with none placed, the array index fails.
        int id = widgets.getAppWidgetIds(new ComponentName(app, WidgetProvider.class))[0];
        // The rebuilt view shows whether a change was kept in the widget's stored state or only
        // applied to the live view.
        shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(id);
        return shadowOf(widgets).getViewFor(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Bitmap image(View widget, int id) {
        // Assumes the image view holds a BitmapDrawable; otherwise the cast throws.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    private boolean shows(View widget, int id, int mipmap) {
        // sameAs compares size, config and pixels against the mipmap's bitmap.
        return image(widget, id).sameAs(((BitmapDrawable) app.getDrawable(mipmap)).getBitmap());
    }

    private String startedPackage() {
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getPackageName();
    }

    // Jobs

    @Test
    public void placingTheWidgetStartsTheRefreshCycleAndShowsCachedWeather() throws Exception {
        MainWeatherApp mainApp = installMainApp();
        // The first placement fills the cache with Lisbon.
        place();
        // From here the main app has no weather to give, so Lisbon on the second widget can only
        // come from the cache.
        mainApp.weather = null;

        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.weather_widget);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Exactly one start is expected, and it is the weather request.
        assertEquals(1, started.size());
        assertEquals(REQUEST, started.get(0).getAction());
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The refresh alarm repeats every 30 * 60000 = 1,800,000 ms, thirty minutes.
        assertEquals(30 * 60000L, alarm.getIntervalMs());
        assertEquals(PeriodicRefreshReceiver.periodicAlarmAction, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals("Lisbon", text(shadowOf(widgets).getViewFor(id), R.id.city));
    }

    @Test
    public void weatherUpdateShowsTheWeatherTruncatedInTheMainAppsUnit() throws Exception {
        MainWeatherApp mainApp = installMainApp();
        View widget = place();
        assertEquals("Lisbon", text(widget, R.id.city));
        assertEquals("Light rain", text(widget, R.id.weather_des));
        // The loading/error view hides once weather is shown.
        assertEquals(View.GONE, widget.findViewById(R.id.loading_error).getVisibility());
        // The current temperature is drawn as a bitmap, not as text.
        assertTrue(image(widget, R.id.temp).getWidth() > 0);
        // Truncation goes toward zero: 19.4 gives 19 and -3.6 gives -3, not -4.
        assertEquals("19°/-3°", text(widget, R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        // Six forecast days give four rows, starting with day 1; day 0's 19/-3 is in max_min.
        assertEquals(4, rows.getChildCount());
        assertEquals("Tue", text(rows.getChildAt(0), R.id.item_week));
        // Day 1: 18.4 and -2.6 truncate to 18 and -2.
        assertEquals("18°/-2°", text(rows.getChildAt(0), R.id.item_temp));

        // Unit 1 is Fahrenheit, and the next update picks it up.
        mainApp.config = new WeatherConfig(1);
        broadcast(new Intent(WidgetProvider.WEATHER_UPDATE).putExtra("INTENT_KEY_DATA", mainApp.weather));
        // 19.4 gives 66.92, shown as 66; -3.6 gives 25.52, shown as 25.
        assertEquals("66°/25°", text(widget, R.id.max_min));
        // Still four rows, so an update replaces the rows instead of adding to them.
        assertEquals(4, rows.getChildCount());
        // 18.4 gives 65.12 and -2.6 gives 27.32, shown as 65 and 27.
        assertEquals("65°/27°", text(rows.getChildAt(0), R.id.item_temp));
    }

    @Test
    public void weatherRequestAsksTheMainAppAndTheWidgetShowsItsAnswer() throws Exception {
        View widget = place();
        // With no main app, the first request gets null and the widget keeps its loading/error
        // view.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.loading_error).getVisibility());

        installMainApp();
        // After installing, an explicit request is answered and broadcast.
        WeatherClientService.sendAction(app, REQUEST);
        AndroidSystem.runStartedServices();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.relativeLayout).getVisibility());
        assertEquals("Lisbon", text(widget, R.id.city));
    }

    @Test
    public void refreshAlarmBringsNewWeatherOnlyWhileAWidgetIsPlaced() throws Exception {
        MainWeatherApp mainApp = installMainApp();
        // Before any widget is placed, the alarm action brings no weather: the cache stays empty
        // even though the main app could answer.
        WeatherClientService.sendAction(app, PeriodicRefreshReceiver.periodicAlarmAction);
        AndroidSystem.runStartedServices();
        assertNull(WeatherDataManager.getInstance(app).getCachedWeather());

        View widget = place();
        // Changing the main app's weather shows which answer the alarm brought.
        mainApp.weather = weather("Porto");
        // Fires the alarm that placing the widget scheduled.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        AndroidSystem.runStartedServices();
        assertEquals("Porto", text(widget, R.id.city));
    }

    @Test
    public void refreshButtonShowsTheSpinnerRequestsWeatherAndRestoresTheIcon() throws Exception {
        MainWeatherApp mainApp = installMainApp();
        View widget = place();
        mainApp.weather = weather("Porto");

        click(widget, R.id.iv_refresh);
        // Right after the click, the spinner replaces the refresh icon and the new weather is
        // already shown.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals("Porto", text(widget, R.id.city));

        // Waits six real seconds for the widget to put the refresh icon back.
        Thread.sleep(6000);
        assertEquals(View.GONE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        // The rebuilt view still shows Porto, so restoring the icon did not drop the weather.
        assertEquals("Porto", text(rebuilt(), R.id.city));
    }

    @Test
    public void skinButtonAppliesTheSavedBackground() throws Exception {
        installMainApp();
        View widget = place();
        // A 40x20 all-blue bitmap; blurring one uniform colour keeps that colour, so the centre
        // pixel can be checked.
        Bitmap saved = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.BLUE);
        File file = new File(app.getFilesDir(), "background.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // commit stores the value synchronously, before the click reads it.
        app.getSharedPreferences(PrefsStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("KEY_LASTEST_WIDGET_BACKGROUND", file.getPath()).commit();

        click(widget, R.id.iv_skin);
        Bitmap shown = image(widget, R.id.widget_background);
        // A width of 40 shows the background keeps the saved image's size.
        assertEquals(40, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(20, 10));
        // Changing the background must keep the weather in the stored widget.
        assertEquals("Lisbon", text(rebuilt(), R.id.city));

        // A later weather update must keep the background as well.
        WeatherClientService.sendAction(app, REQUEST);
        AndroidSystem.runStartedServices();
        assertEquals(Color.BLUE, image(rebuilt(), R.id.widget_background).getPixel(20, 10));
    }

    @Test
    public void widgetTapOpensTheMainAppAndNothingWhenItIsAbsent() throws Exception {
        View widget = place();
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, MainWeatherApp.PACKAGE, false);
        click(widget, R.id.relativeLayout);
        // With the main app absent, a tap starts no activity.
        assertNull(startedPackage());

        installMainApp();
        click(widget, R.id.relativeLayout);
        // Once the app is installed, the same tap launches the main app's package.
        assertEquals(MainWeatherApp.PACKAGE, startedPackage());
    }

    @Test
    public void settingsButtonOpensTheMainApp() throws Exception {
        installMainApp();
        click(place(), R.id.iv_setting);
        assertEquals(MainWeatherApp.PACKAGE, startedPackage());
    }

    @Test
    public void mainAppInstalledBindsSettingsLaunchesItAndSchedulesRefresh() throws Exception {
        View widget = place();
        // Installed with no weather, so only the install handling is observed.
        MainWeatherApp.install(null, new WeatherConfig(0));

        // Another package's install is ignored: no activity, no service, and the logo stays on the
        // settings button.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.other", false);
        assertNull(startedPackage());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shows(widget, R.id.iv_setting, R.mipmap.weather_logo));

        // The main app's own install launches it, asks for weather and switches the button to the
        // settings icon.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE, false);
        assertEquals(MainWeatherApp.PACKAGE, startedPackage());
        assertEquals(REQUEST, shadowOf(app).getNextStartedService().getAction());
        assertTrue(shows(widget, R.id.iv_setting, R.mipmap.icon_settings));
        widget.findViewById(R.id.iv_setting).performClick();
        // After that switch, clicking the button sends WIDGET_SETTINGS.
        assertEquals(WidgetProvider.WIDGET_SETTINGS, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void mainAppRemovedBindsTheLogoButton() throws Exception {
        installMainApp();
        place();
        assertTrue(shows(rebuilt(), R.id.iv_setting, R.mipmap.icon_settings));
        // A removal and an addition flagged as replacing form an update and change nothing; no
        // activity is launched.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, MainWeatherApp.PACKAGE, true);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE, true);
        assertNull(startedPackage());

        // A real removal switches the button back to the logo while keeping the weather shown.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, MainWeatherApp.PACKAGE, false);
        View widget = rebuilt();
        assertTrue(shows(widget, R.id.iv_setting, R.mipmap.weather_logo));
        assertEquals("Lisbon", text(widget, R.id.city));
        widget.findViewById(R.id.iv_setting).performClick();
        // With the main app gone, the logo sends WIDGET_CLICK instead of WIDGET_SETTINGS.
        assertEquals(WidgetProvider.WIDGET_CLICK, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void screenOnRefreshesAtMostOncePerTenMinutes() throws Exception {
        installMainApp();
        // The receiver App registered at start-up gets this, and the first screen-on starts a
        // weather request.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(REQUEST, shadowOf(app).getNextStartedService().getAction());
        // A second screen-on right away falls within ten minutes and starts nothing.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndCancelsTheAlarm() throws Exception {
        place();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // ACTION_APPWIDGET_DISABLED is what the system sends when the last widget is removed.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WidgetProvider.class));
        assertEquals(WeatherClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The refresh alarm is cancelled as well.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    // Rules the jobs rest on

    @Test
    public void weatherIconsByIdWithClearForUnknownIds() {
        // The expected icon for each id from 0 to 19, with the array index equal to the id;
        // several ids share an icon.
        int[] icons = {R.mipmap.clear, R.mipmap.nt_clear, R.mipmap.fewclouds, R.mipmap.nt_fewclouds,
                R.mipmap.scatteredclouds, R.mipmap.nt_scatteredclouds, R.mipmap.brokenclouds, R.mipmap.brokenclouds,
                R.mipmap.fog, R.mipmap.fog, R.mipmap.hazy, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain,
                R.mipmap.snow, R.mipmap.tstorms, R.mipmap.snow, R.mipmap.snow, R.mipmap.rain};
        WidgetProvider provider = new WidgetProvider();
        for (int id = 0; id < icons.length; id++) {
            assertEquals("icon " + id, icons[id], provider.getWeatherIcon(id));
        }
        // An id past the table falls back to clear.
        assertEquals(R.mipmap.clear, provider.getWeatherIcon(20));
    }

    @Test
    public void weatherSetModelSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        weather("Lisbon").writeToParcel(parcel, 0);
        // Rewinds to the start; after writing, the position sits at the end, where there is
        // nothing to read.
        parcel.setDataPosition(0);
        WeatherSetModel copy = WeatherSetModel.CREATOR.createFromParcel(parcel);
        assertEquals("Lisbon", copy.getWeatherModel().getCity());
        assertEquals(17.6, copy.getWeatherModel().getCurrentTemp(), 0);
        assertEquals(6, copy.getDailyModel().getWeathers().size());
        // Day 1's time survives the round trip: the base time plus 86400 seconds.
        assertEquals(1797249600L + 86400L, copy.getDailyModel().getWeathers().get(1).getDt());
    }

    @Test
    public void blurSoftensASharpEdge() {
        // An 8x8 bitmap whose left four columns are black and right four white.
        Bitmap sharp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        sharp.eraseColor(Color.BLACK);
        for (int x = 4; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                sharp.setPixel(x, y, Color.WHITE);
            }
        }
        // Factor 2 shrinks the bitmap to 4x4 and back, mixing the columns around the edge.
        Bitmap blurred = BitmapUtils.blur(sharp, 2);
        // Pixel (3, 4) sits just left of the edge, so its red channel must land strictly between
        // black's 0 and white's 255.
        int edge = Color.red(blurred.getPixel(3, 4));
        assertTrue(edge > 0 && edge < 255);
    }

    @Test
    public void textBitmapPaintsTheText() {
        Bitmap text = BitmapUtils.createTextBitmap(app, "21°", Color.RED, 40, Color.WHITE);
        boolean painted = false;
        for (int x = 0; x < text.getWidth(); x++) {
            for (int y = 0; y < text.getHeight(); y++) {
                // Anti-aliasing and the shadow alter many pixels, so the test only needs one pixel
                // of exact red.
                painted |= text.getPixel(x, y) == Color.RED;
            }
        }
        assertTrue(painted);
    }

    @Test
    public void weatherDataManagerGivesNullWithoutTheMainApp() {
        // No provider is installed here, so each provider call fails inside call and comes back as
        // null.
        WeatherDataManager manager = WeatherDataManager.getInstance(app);
        assertNull(manager.requestWeather());
        assertNull(manager.getWeatherConfig());
    }
}
