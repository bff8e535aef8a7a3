/*
 * Exception built with fixed code -102 by both constructors, with or without a cause.
 */
package com.newland.sdk.mtype;

/**
 * 系统调用时抛出此异常，在处理时应当外抛。可以被上层应用所处理。
 */
public class DeviceOutofLineException extends DeviceRTException {

	private static final long serialVersionUID = 6713752942107693804L;

	public DeviceOutofLineException(String message) {

		super(-102, message);
	}

	public DeviceOutofLineException(String message, Throwable cause) {

		super(-102, message, cause);
	}

}
