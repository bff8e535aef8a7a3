/*
 * Exception for failed system calls, always built with code -103, optionally carrying a native
 * code string that is appended to the localized message.
 */
package com.newland.sdk.mtype;

/**
 * 系统调用抛出此异常，在处理时应当外抛。
 */
public class DeviceInvokeException extends DeviceRTException {
	private static final long serialVersionUID = 6506097048218911579L;
	private String nativeCode;

	public DeviceInvokeException(String message) {
		super(-103, message);
	}

	public DeviceInvokeException(String nativeCode,String message) {
		super(-103, message);
		this.nativeCode=nativeCode;
	}

	public DeviceInvokeException(String message, Throwable cause) {
		super(-103, message, cause);
	}

	/**
	 * With no native code set, the result ends in ",nativeCode:null", e.g. "read
	 * failed,nativeCode:null" if the parent returns "read failed".
	 */
	@Override
	public String getLocalizedMessage() {
		return super.getLocalizedMessage() + ",nativeCode:" + nativeCode;
	}

	public String getNativeCode() {
		return nativeCode;
	}
}
