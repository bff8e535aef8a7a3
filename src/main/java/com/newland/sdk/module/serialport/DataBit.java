package com.newland.sdk.module.serialport;

/**
 * 数据位
 */
public enum DataBit {
    /**
     * 8位数据位
     */
    DATA_BIT_8,
    /**
     * 7数据位
     */
    DATA_BIT_7,
    /**
     * 6数据位
     */
    DATA_BIT_6,
    /**
     * 5数据位
     */
    DATA_BIT_5,
}
