/*
 * Callback interface that receives one PrinterStatus value per onStatus call.
 */
package com.newland.sdk.module.printer;

/**
 * 打印机状态监听器
 */
public interface PrinterStatusListener {
    void onStatus(PrinterStatus status);
}
