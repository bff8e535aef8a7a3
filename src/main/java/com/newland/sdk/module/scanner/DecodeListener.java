package com.newland.sdk.module.scanner;

/**
 * 扫码结果监听
 */
public interface DecodeListener {
    /**
     * 扫描成功
     *
     * @param result
     */
    void onResult(byte[] result);

    /**
     * 扫描出错
     *
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    void onError(int errCode, String errMsg);
}
