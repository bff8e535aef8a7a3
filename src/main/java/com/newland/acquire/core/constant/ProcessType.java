/*
 * Six-character processing codes held as strings; PRE_AUTH and SETTLE here have different values
 * from the MsgType constants of the same names.
 */
package com.newland.acquire.core.constant;

/**
 * 处理码
 */

public class ProcessType {
    public static final String PAY = "000000";
    public static final String VOID = "020000";
    public static final String RETURNS = "200000";
    public static final String PRE_AUTH = "300000";
    public static final String BALANCE = "310000";
    public static final String SETTLE = "920000";
    public static final String SETTLE_COMPLETION = "960000";
    /**
     * EPP and VOID_EPP differ from PAY and VOID only in the fourth character, 8 instead of 0, and
     * all four scan codes begin with 07.
     */
    public static final String EPP = "008000";
    public static final String VOID_EPP = "028000";
    public static final String CASHBACK = "090000";
    //扫码于费
    public static final String SCAN_CODE = "076000";
    //扫一扫
    public static final String SCAN_PAY = "072000";
    //扫码退货
    public static final String SCAN_REFUND = "074000";
    //扫码查询
    public static final String SCAN_INQUIRE = "078000";
}
