/*
 * Response codes kept as two-character strings, including the alphanumeric A0.
 */
package com.newland.acquire.core.constant;

/**
 * 响应码
 *
 */

public class ResponseCode {
	public static final String CODE_25 = "25";
	public static final String CODE_A0 ="A0";
	public static final String CODE_30 ="30";
}
