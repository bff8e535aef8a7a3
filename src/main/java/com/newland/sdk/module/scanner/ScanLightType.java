/*
 * Picks which of three scanner lights an operation targets.
 */
package com.newland.sdk.module.scanner;

public enum ScanLightType {
    /**
     * led_light
     */
    LED_LIGHT,

    /**
     * red_light
     */
    RED_LIGHT,

    /**
     * flash_light
     */
    FLASH_LIGHT;
}
