/*
 * Extra scan options: a single-scan flag, a StartStopCapability mode and a DefaultScannerLayout,
 * with both object fields null until set.
 */
package com.newland.sdk.module.scanner;

public class ScannerExtParams {
    /**
     * Starts true and is separate from DefaultScannerLayout.isOnce, and neither setter updates the
     * other.
     */
    private boolean isOnce = true;

    private StartStopCapability startStopCapability;

    private DefaultScannerLayout defaultScannerLayout;

    public DefaultScannerLayout getDefaultScannerLayout() {
        return defaultScannerLayout;
    }

    public StartStopCapability getStartStopCapability() {
        return startStopCapability;
    }

    public boolean isOnce() {
        return isOnce;
    }

    public void setDefaultScannerLayout(DefaultScannerLayout defaultScannerLayout) {
        this.defaultScannerLayout = defaultScannerLayout;
    }

    public void setOnce(boolean once) {
        isOnce = once;
    }

    public void setStartStopCapability(StartStopCapability startStopCapability) {
        this.startStopCapability = startStopCapability;
    }
}
