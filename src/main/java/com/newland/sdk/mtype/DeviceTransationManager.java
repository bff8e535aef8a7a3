package com.newland.sdk.mtype;

import java.util.concurrent.TimeUnit;

/**
 * 设备事务管理器，用来开启设备事务，以及获取设备事务状态。
 */
public interface DeviceTransationManager {
	/**
	 * 打开设备事务，在设备事务期间，所有其他业务将不可以执行。
	 * 
	 * @param timeout
	 *            打开设备事务超时时间
	 * @param timeunit
	 *            时间单位。
	 * @throws OpenTrasactionException
	 *             打开设备事务出现任何异常，均抛出此异常。
	 */
	public void beginTransaction(long timeout, TimeUnit timeunit) throws OpenTrasactionException;

	/**
	 * 结束设备事务, 结束设备事务。
	 * 
	 * @throws OpenTrasactionException
	 *             设备事务结束时如果出现任何异常，抛出此异常。
	 */
	public void endTransaction() throws OpenTrasactionException;

	/**
	 * 获取设备的事务状态。
	 * 
	 * @return 返回事务的状态。
	 */
	public TransactionStatus getTransactionStatus();
	
	/** 判断设备是否在事务中 */
	public boolean isBusy();

}
