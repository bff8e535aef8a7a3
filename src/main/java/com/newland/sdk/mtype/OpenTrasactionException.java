/*
 * Exception from beginning or ending a device transaction, built with fixed code -108 by both
 * constructors.
 */
package com.newland.sdk.mtype;

/**
 * 事务开启时发生异常抛出此异常。
 *
 * @see com.newland.sdk.mtype.DeviceTransationManager#beginTransaction(long, java.util.concurrent.TimeUnit)
 * @see com.newland.sdk.mtype.DeviceTransationManager#endTransaction()
 */
public class OpenTrasactionException extends DeviceException {
	private static final long serialVersionUID = 2865916512858536738L;

	/**
	 * Both constructors use -108, so the code alone does not tell a failed begin from a failed
	 * end.
	 */
	public OpenTrasactionException(String message) {
		super(-108, message);
	}

	public OpenTrasactionException(String message, Throwable cause) {
		super(-108, message, cause);
	}
}
