package com.newland.sdk.module.scanner;

/**
 * Results arrive as byte[][], unlike ScannerListener, which delivers String[]. Error codes follow
 * ScanExceptionCode.
 */
public interface ScanListener {
    /**
     * 扫码成功返回结果
     *
     * @param result 返回结果
     */
    void onResponse(byte[][] result);
    /**
     * 扫码流程结束回调
     */
    void onFinish();

    /**
     * 扫描超时时的回调
     */
    void onTimeout();

    /**
     * 用户主动取消调用时的回调
     */
    void onCancel();

    /**
     * 可捕获的错误回调
     *
     * @param errcode 返回错误码，参考ScanExceptionCode
     * @param msg     错误信息
     */
    void onError(int errcode, String msg);
}
