/*
 * Reacts to install and removal broadcasts for the main weather app's package, skipping in-place
 * updates. On install it broadcasts APP_INSTALLED_ACTION, opens the main app's launcher activity
 * and starts the refresh cycle through PeriodicRefreshReceiver.scheduleRefresh. On removal it
 * broadcasts APP_DELETED_ACTION.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.ActionLogger;
import com.brinedor.weather.widget.util.WidgetStatus;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {

        // Package broadcasts carry the package as a package: URI in the data, so without data
        // there is nothing to compare.
        if(intent == null || intent.getData() == null) {
            return;
        }

        // Updating a package sends removed and then added, both flagged as replacing; the package
        // stays installed, so there is nothing to react to.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }

        String action = intent.getAction();

        // For a package: URI the scheme-specific part is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {

                    ActionLogger.logEvent("激活天气主app");

                    WidgetProvider.sendAction(context, WidgetProvider.APP_INSTALLED_ACTION);
                    // The install broadcast alone does not start the refresh; WidgetStatus must
                    // also report the app as installed.
                    if (WidgetStatus.isMainAppInstalled(context)) {
                        PackageManager manager = context.getPackageManager();
                        try {
                            Intent mainAppIntent = manager.
                                    getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            // NEW_TASK is required because a receiver's context is not an
                            // activity; CLEAR_TOP with SINGLE_TOP brings an already running
                            // launcher activity forward instead of stacking another copy.
                            mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            context.startActivity(mainAppIntent);
                        } catch (Exception e) {
                        }
                        // Any failure to launch, including a package with no launch intent, is
                        // swallowed above, so scheduling still runs and also requests weather data
                        // at once.
                        PeriodicRefreshReceiver.scheduleRefresh(context);
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    ActionLogger.logEvent("移除主天气app");
                    WidgetProvider.sendAction(context, WidgetProvider.APP_DELETED_ACTION);
                }
                break;

        }
    }
}
