package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the part of the Android system that Robolectric leaves to its caller: it runs each
 * service that the app started, as Android would, and delivers the broadcasts that follow; and,
 * as the widget host, applies a provider-wide widget update to each placed widget of that provider
 * and, as the system does, merges a partial update into what it keeps of the widget, which a full
 * update replaces.
 */
public class AndroidSystem {

    /**
     * Registered in robolectric.properties.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {

        /** What the system keeps of each widget: the last full update with later partial ones merged in. */
        private final Map<Integer, RemoteViews> cached = new HashMap<>();

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            cached.put(appWidgetId, views);
            super.updateAppWidget(appWidgetId, views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                RemoteViews merged = cached.get(id);
                if (merged == null) {
                    merged = views;
                } else {
                    merged.mergeRemoteViews(views);
                }
                updateAppWidget(id, merged);
            }
        }
    }

    public static void runStartedServices() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
