package com.newland.sdk.module.printer;

/**
 * 排列对齐方式
 *
 */
public enum Alignment {
    /**
     * 左对齐
     */
    LEFT,
    /**
     * 居中
     */
    CENTER,
    /**
     * 右对齐
     */
    RIGHT
}
