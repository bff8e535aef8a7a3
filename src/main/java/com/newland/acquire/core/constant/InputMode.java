/*
 * Entry-mode codes are stored as two-character strings rather than numbers, so leading zeros are
 * kept. The nested PinMode holds single-character flags that tell whether a PIN keypad is present.
 */
package com.newland.acquire.core.constant;

/**
 * 输入方式
 */

public class InputMode {
    public static final String HAND = "01";
    public static final String SWIPE = "02";
    public static final String QRCODE = "03";
    public static final String STANDARD_IC = "05";
    public static final String QPBOC_OR_SIMPLE = "07";
    public static final String STANDARD_RF = "98";
    public static final String MSD = "91";
    public static final String CHIP = "95";
    public static final String MOBILE_CHIP = "96";

    //交易密码类型

    public static class PinMode {
        /**
         * 拥有密码输入键盘
         */
        public static final char HAS_PIN = '1';

        /**
         * 没有密码输入键盘
         */
        public static final char NO_PIN = '2';
    }
}
