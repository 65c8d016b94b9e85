package com.evlemex.festyvent.model.event;

/**
 * The newest published app version, from the theme's app settings, e.g. {"android": "2.4.1"}.
 */
public class AppVersion {

    private String android;

    public String getAndroid() {
        return android;
    }
}
