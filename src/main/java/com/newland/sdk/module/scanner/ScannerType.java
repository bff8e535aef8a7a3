package com.newland.sdk.module.scanner;

/**
 * 条码扫描仪（扫码器）（背面扫码\前置扫码）
 */
public enum ScannerType {
	/**
	 * 前置扫码
	 */
	FRONT,
	/**
	 * 背面扫码
	 */
	BACK,
	/**
	 * 用小显的扫描枪
	 */
	CUSTOMER_DISPLAY;
}
