package com.newland.sdk.module.settings;

import java.security.cert.X509Certificate;

/**
 * Device settings facade. Brightness takes 0 to 100. The home key and status bar drop-down start
 * enabled. setNavigationKeyValid returns false both when every key is already disabled and when
 * home is enabled, so a false result alone does not mean the call failed. setBatteryPercentVisible
 * and setMobileDataValid return nothing, so their outcome can only be checked afterwards, with
 * getMobileDataStatus for data.
 */
public interface SettingsModule {

    /**
     * Query device information
     * @param infoItem item
     * @return the queried information
     */
    String getInfo(InfoItem infoItem);

    /**
     * set the navigation key enable; navigation key includes "home"（Return to the desktop） ,and others. The "home"（Return to the desktop）key is enable by default.
     * @param navigationKey navigation key.
     * @param enable true:enable。false：disable
     * @return false if all has been disable or home is enable
     */
    boolean setNavigationKeyValid(NavigationKey navigationKey, boolean enable);

    /**
     * set boolean of status bar has drop down or not, the defalat is true
     * @param valid <true：enable status bar.（defalt）; false：disable status bar.>
     * @return  true if operation successful
     */
    boolean setStatusBarDropDown(boolean valid);

    /**
     * set the brightness of the screen
     * @param brightness （0-100）
     * @return  true if operation successful
     */
    boolean setScreenBrightness(int brightness);

    /**
     * Set the switch of the battery percentage
     * @param visible （True to display，false not to display）
     */
    void setBatteryPercentVisible(boolean visible);

    /**
     * true：Enable network data（defalt）; false：Disable
     * @param enable (true：Enable network data（defalt）; false：Disable)
     */
    void setMobileDataValid(boolean enable);

    /**
     * Whether the query network data can be used
     * @return  true：Enable network data（defalt）; false：Disable
     */
    boolean getMobileDataStatus();

    /**
     * apn management utility
     * @return apn utility
     */
    ApnUtil getApnUtil();

    /**
     * Show or hide the specified component
     * @param items Component
     * @param visible (True to display，false not to display）
     */
    void setSettingsItemsVisible(SettingsItems[] items, boolean visible);

    /**
     * Obtain certificate information
     * @return  Certificate information
     */
    X509Certificate getCertificateInfo();
}
