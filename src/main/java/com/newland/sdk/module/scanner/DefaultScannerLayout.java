/*
 * Three on/off flags for the default scan screen, which reach the scanner through
 * ScannerExtParams.setDefaultScannerLayout.
 */
package com.newland.sdk.module.scanner;

public class DefaultScannerLayout {
    private boolean enablePreview;

    private boolean enableSound;

    /**
     * All three flags start false, whereas ScannerExtParams has its own isOnce that starts true.
     */
    private boolean isOnce;

    public boolean isEnablePreview() {
        return enablePreview;
    }

    public boolean isEnableSound() {
        return enableSound;
    }

    public boolean isOnce() {
        return isOnce;
    }

    public void setEnablePreview(boolean enablePreview) {
        this.enablePreview = enablePreview;
    }

    public void setEnableSound(boolean enableSound) {
        this.enableSound = enableSound;
    }

    public void setOnce(boolean once) {
        isOnce = once;
    }
}
