package com.newland.sdk.module.printer;

/**
 * 纸张尺寸
 *
 */
public enum PaperSize {
    /**
     * 2英寸纸
     */
    SIZE_2INCH,
    /**
     * 3英寸纸
     */
    SIZE_3INCH;
}
