package com.newland.sdk.module.pin;

/**
 * 工作密钥类型
 *
 */
public enum WorkingKeyType {
    /**
     * 磁道密钥
     */
    TRACK,
    /**
     * PIN密钥
     */
    PIN,
    /**
     * MAC密钥
     */
    MAC,
    /**
     * 数据加密密钥
     */
    DATA_ENC_ONLY
}
