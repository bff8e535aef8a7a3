/*
 * String type identifiers for non-standard extension modules, compared with the value returned by
 * Module.getExModuleType.
 */
package com.newland.sdk.mtype;

/**
 * 厂商自定义拓展模块类型<br>
 *  在使用自定义的拓展模块时提供一个唯一的type字符串标识。另外需要提供一个模块基本描述。
 */
public class ExModuleType {
    public final static String BUZZER="EXTERNAL_BUZZER";// 蜂鸣器

    public final static String PINPAD="EXTERNAL_PINPAD";// 密码键盘

    /**
     * Unlike most constants here, this value has no EXTERNAL_ prefix, as with RFCARD and CASHBOX.
     */
    public final static String SIGNATURE="SIGNATURE";// 签字版

    public final static String CARDREADER="EXTERNAL_CARDREADER";// 读卡器

    /**
     * The value differs from the field name, so compare against the constant rather than typing
     * the name.
     */
    public final static String MAGCARD="EXTERNAL_MAGIC_CARD";// 磁条卡

    public final static String ICCARD="EXTERNAL_ICCARD";//  IC卡

    public final static String RFCARD="RFCARD";// 射频卡

    public final static String KEYBOARD="EXTERNAL_KEYBOARD";// 扩展键盘

    public final static String SCANNER="EXTERNAL_SCANNER";// 扫描器

    public final static String CASHBOX="CASHBOX";// 钱箱

    public final static String LIGHT="EXTERNAL_LIGHT";// 照明设备

}
