/*
 * Chooses between the fully manual and transitional manual start/stop modes.
 */
package com.newland.sdk.module.scanner;

public enum StartStopCapability {
    /**
     * 完全手动模式
     */
    ENABLE,
    /**
     * 过渡版手动模式
     */
    DISENABLE
;
}
