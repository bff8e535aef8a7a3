/*
 * Chooses whether an operation switches a scanner light on or off.
 */
package com.newland.sdk.module.scanner;

public enum LightOperType {
    /**
     * 打开
     */
    OPEN,
    /**
     * 关闭
     */
    CLOSE;
}
