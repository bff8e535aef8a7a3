/*
 * Carries fixed code -101; only a message constructor exists, so no cause can be attached.
 */
package com.newland.sdk.mtype;

/**
 * 在SDK发送指令后长时间未获取结果返回，认为其执行超时所抛出的异常。
 * <p>
 * 此异常为运行时异常，避免上层无法处理时的大量try-catch。
 */
public class ProcessTimeoutException extends DeviceRTException {
	private static final long serialVersionUID = 2489279709641553886L;

	public String msg;

	public ProcessTimeoutException(String message) {
		super(-101, message);
	}

}
