package com.newland.sdk.mtype;

/**
 * 设备事务状态，标识设备当前是否处于事务过程中或者未处于事务过程中。
 */
public enum TransactionStatus {
    /**
     * 事务过程中
     */
    HOLD,

    /**
     * 不在事务中
     */
    NOT_IN;

}
