/*
 * Provides a process-wide holder that hands out the upcoming-events widget's data source. That
 * data source writes a widget configuration into a private named preferences file under fixed
 * keys.
 */
package com.telrorix.widget.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrorix.widget.model.WidgetConfiguration;

/**
 * Holds the widgets' data sources. The upcoming-events widget reads its configuration from the
 * preferences that its data source writes.
 */
public final class WidgetDataSourceHolder {

    /**
     * Eager singleton created at class load; the holder itself keeps no state.
     */
    private static final WidgetDataSourceHolder INSTANCE = new WidgetDataSourceHolder();

    private WidgetDataSourceHolder() {
    }

    public static WidgetDataSourceHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Makes a new data source on each call, but all of them use the same named private preferences
     * file, so they read and write the same stored values.
     */
    public UpcomingWidgetDataSource getUpcomingWidgetDataSource(Context context) {
        return new UpcomingWidgetDataSource(context.getSharedPreferences(UpcomingWidgetDataSource.PREFERENCES, Context.MODE_PRIVATE));
    }

    public static final class UpcomingWidgetDataSource {
        public static final String PREFERENCES = "upcoming_widget";

        private final SharedPreferences preferences;

        UpcomingWidgetDataSource(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        /**
         * apply updates memory at once and writes to disk in the background, so no error surfaces
         * here; each call overwrites all five keys together.
         */
        public void storeConfiguration(WidgetConfiguration configuration) {
            preferences.edit()
                    .putString("activityName", configuration.activityName)
                    .putString("deepLinkPrefix", configuration.deepLinkPrefix)
                    .putInt("accentColor", configuration.accentColor)
                    .putInt("backgroundColor", configuration.backgroundColor)
                    .putInt("logoResId", configuration.logoResId)
                    .apply();
        }
    }
}
