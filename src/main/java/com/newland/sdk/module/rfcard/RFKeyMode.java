/*
 * Key A and key B choices for RFCardModule.m1Authenticate.
 */
package com.newland.sdk.module.rfcard;

/**
 * M1卡秘钥模式
 */

public enum RFKeyMode {
    /**
     * 秘钥A
     */
    KEYA_0X60,
    KEYA_0X00,
    /**
     * 秘钥B
     */
    KEYB_0X61,
    KEYB_0X01
}
