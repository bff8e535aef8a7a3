package com.newland.sdk.module.serialport;

/**
 * 停止位
 */
public enum StopBit {
    /**
     * 2个停止位
     */
    STOP_BIT_TWO,
    /**
     * 1.5个停止位
     */
    STOP_BIT_ONE_POINT_FIVE,
    /**
     * 一个停止位
     */
    STOP_BIT_ONE,
}
