package com.newland.sdk.module.pin;

/**
 * 简单PIN按键扩展监听,比原有的多了`onNotifyStep`回调。
 */
public interface PinInputExtListener extends PinInputListener {
	/**
	 * 按键回调时会先调用此方法 将步骤编号返给给主应用。
	 * 
	 * @param stepNo
	 *            按键步骤编号
	 */
	void onNotifyStep(byte stepNo);
}
