/*
 * Only two values exist, so any switch on it needs both cases.
 */
package com.newland.sdk.module.serialport;

/**
 * 指示连接pinpad输键盘类型
 */
public enum PinpadModel {
    SP,

    SP_OVERSEAS
}
