/*
 * Signals device use without an open transaction; both constructors pass fixed code -109, with or
 * without a cause.
 */
package com.newland.sdk.mtype;

/**
 * 需要打开事务但是未打开事务直接对设备操作则抛出异常
 */
public class TransactionNeededException extends DeviceRTException {

	private static final long serialVersionUID = 5338445597290910164L;

	public TransactionNeededException(String message) {

		super(-109, message);
	}

	public TransactionNeededException(String message, Throwable cause) {

		super(-109, message, cause);
	}

}
