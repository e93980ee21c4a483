package com.telrorix.widget.model;

/**
 * What the home-screen widget needs from the app: the activity its taps open, the deep link prefix,
 * the theme colours and the logo.
 */
public class WidgetConfiguration {

    /**
     * The data source stores each field under a key spelled like the field's name.
     */
    public final String activityName;
    public final String deepLinkPrefix;
    public final int accentColor;
    public final int backgroundColor;
    public final int logoResId;

    /**
     * Nothing is checked here; the values are stored exactly as given.
     */
    public WidgetConfiguration(String activityName, String deepLinkPrefix, int accentColor,
                               int backgroundColor, int logoResId) {
        this.activityName = activityName;
        this.deepLinkPrefix = deepLinkPrefix;
        this.accentColor = accentColor;
        this.backgroundColor = backgroundColor;
        this.logoResId = logoResId;
    }
}
