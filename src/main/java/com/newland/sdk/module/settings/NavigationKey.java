/*
 * Navigation keys that SettingsModule can enable or disable, each carrying readable text.
 */
package com.newland.sdk.module.settings;

/**
 * navigation keys
 */
public enum NavigationKey {
    /**
     * home key to home menu
     */
    HOME("Home key to return to the home screen.");

    private String description;

    NavigationKey(String description){
        this.description =description;
    }

    /**
     * Printing gives the description sentence; name() still returns HOME.
     */
    @Override
    public String toString() {
        return description;
    }
}
