/*
 * Printer error kinds, each carrying a fixed English description. toString returns that
 * description instead of the constant name, so printing or concatenating a value yields, for
 * example, "Out of paper." rather than OUTOF_PAPER.
 */
package com.newland.sdk.module.printer;

/**
 * 打印机错误编码
 *
 */
public enum ErrorCode {
    /**
     * 打印失败
     */
    FAILED("Print failed."),
    /**
     * 参数错误
     */
    PARAM_ERROR("Invalid parameter."),
    /**
     * 路径不合法
     */
    INVALID_FILE_PATH("Invalid file path."),
    /**
     * 繁忙状态
     */
    BUSY("Printer is busy."),
    /**
     * 缺纸状态
     */
    OUTOF_PAPER("Out of paper."),
    /**
     * 过热
     */
    HEAT_LIMITED("Heat limit exceeded."),
    /**
     * 电压异常
     */
    ABNORMAL_VOLTAGE("abnormal voltage."),
    /**
     * 损坏
     */
    DESTROYED("Printer is destroyed."),
    /**
     * 卷筒故障
     */
    PPSERR("The printing roller is not in the correct position."),
    /**
     * 裁切刀故障
     */
    CUTTER_ERROR("The cutter is not work."),
    /**
     * 字库错误
     */
    FONT_FILE_ERROR("FONT_FILE_ERROR");

    private String description;

    ErrorCode(String description) {
        this.description = description;
    }

    /**
     * This overrides Enum.toString, so name() is the way to get the constant identifier. valueOf
     * still expects the name, not this description.
     */
    public String toString() {
        return this.description;
    }
}
