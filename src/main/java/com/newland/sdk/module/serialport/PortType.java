package com.newland.sdk.module.serialport;

/**
 * 串口类型
 */
public enum PortType {

    /**
     * rs232 串口
     */
    RS232,


    /**
     * min usb 与 pinpad
     */
    MIN_USB,
    /**
     * Shares the comment above with MIN_USB, which covers both.
     */
    PINPAD,

    /**
     * usb 串口
     */
    USB,

    /**
     * 蓝牙底座 usb
     */
    BLEBASE_USB2,
    BLEBASE_USB1

}
