package com.newland.sdk.module.printer;

/**
 * 打印监听
 *
 */
public interface PrintListener {
    /**
     * 打印成功
     */
    void onSuccess();

    /**
     * 打印出错
     *
     * @param error
     *            错误类型
     * @param msg
     *            错误消息
     */
    void onError(ErrorCode error, String msg);
}
