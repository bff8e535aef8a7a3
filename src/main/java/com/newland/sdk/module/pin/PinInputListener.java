package com.newland.sdk.module.pin;

/**
 * PIN按键监听,每一次按键都会回调`onKeyPress`或`onBackspace`方法,需要根据业务进行计数和显示。
 */
public interface PinInputListener {
	/**
	 * 密码输入结束获取到结果[PINBLOCK]时会回调此方法，需要保存运算结果。
	 * 
	 * @param pinBlock
	 * 		PIN密文
	 */
	void onFinish(int status, byte[] pinBlock, byte[] ksn);

	/**
	 * 当按下某个数字键时回调此方法,需要保存或显示已经输入的密码。
	 */
	void onKeyPress();

	/**
	 * 当按下退格键时回调此方法,需要保存或显示已经输入的密码。
	 */
	void onBackspace();

	/**
	 * 当按下取消按键退出时会回调此方法，需要处理取消按键的业务逻辑。
	 */
	void onCancel();

	/**
	 * 当发生错误时回调此方法，需要通过errorCode变量来判断错误类型
	 *
	 * @param errorCode
	 * 		错误代码
	 * @param errorMsg
	 * 		错误代码描述
	 */
	void onError(int errorCode, String errorMsg);

	/**
	 * 当超时时回调此方法
	 */
	 void onTimeout();
}
