package com.newland.sdk.module.scanner;

/**
 * String counterpart of ScanListener, with the same five callbacks and results as String[].
 */
public interface ScannerListener {
	
	/**
	 * 扫码成功回调
	 * @param scanResult 扫码结果字符串
	 */
	void onResponse(String[] scanResult);

	/**
	 * 扫码流程结束回调
	 */
	void onFinish();

	/**
	 * 扫取超时时的回调
	 */
	void onTimeout();

	/**
	 * 用户手动取消扫码时的回调
	 */
	void onCancel();

	/**
	 * 扫码出错时的回调
	 * @param code 错误码,请参考@see ScanExceptionCode
	 * @param message 错误信息
	 */
	void onError(int code, String message);
}
