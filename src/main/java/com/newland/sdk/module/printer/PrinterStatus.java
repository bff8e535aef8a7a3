/*
 * Printer states, each with an English description that toString returns instead of the constant
 * name. Several share names and texts with the printer error codes but are a separate type.
 */
package com.newland.sdk.module.printer;

/**
 * 打印机状态
 * 
 */
public enum PrinterStatus {
    /**
     * 正常状态
     */
    NORMAL("Printer is available."),
    /**
     * 缺纸状态
     */
    OUTOF_PAPER("Out of paper."),
    /**
     * 过热状态
     */
    OVER_HEAT("Over heat."),
    /**
     * 电量低电压
     */
    LOW_VOLTAGE("Low voltage."),
    /**
     * 繁忙状态
     */
    BUSY("Printer is busy."),
    /**
     * 不可用状态
     */
    DESTROYED("Printer is destroyed."),
    /**
     * 卷筒故障
     */
    PPSERR("The printing roller is not in the correct position."),
    /**
     * 裁切刀故障
     */
    CUTTER_ERROR("The cutter is not work.");

    private String description;

    PrinterStatus(String description) {
        this.description = description;
    }

    /**
     * Returns the description; for example, NORMAL gives "Printer is available."
     */
    public String toString() {
        return this.description;
    }
}
