package com.newland.sdk.module.serialport;

/**
 * 串口校验位
 */
public enum CheckBit {
    /**
     * 无较验
     */
    NO_CHECK,
    /**
     * 偶校验
     */
    EVEN_CHECK,
    /**
     * 奇校验
     */
    ODD_CHECK,
}
