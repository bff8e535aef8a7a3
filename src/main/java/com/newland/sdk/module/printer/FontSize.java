package com.newland.sdk.module.printer;

/**
 * 字体大小枚举
 *
 */
public enum FontSize {
    /**
     * 小号字体
     */
    SMALL,
    /**
     * 普通字体
     */
    NORMAL,
    /**
     * 大号字体
     */
    LARGE,
    /**
     * 超大号字体
     */
    SUPER_LARGE;
}
