/*
 * Integer identifiers for transaction kinds, numbered 0 to 32 with no gaps or repeats, so the next
 * free value is 33.
 */
package com.newland.acquire.core.constant;

public class TransType {
    public static final int TRANS_BALANCE = 0;
    public static final int TRANS_SALE = 1;
    public static final int TRANS_VOID_SALE = 2;
    public static final int TRANS_REFUND = 3;
    public static final int TRANS_PREAUTH = 4;
    public static final int TRANS_AUTHSALE = 5;
    public static final int TRANS_VOID_PREAUTH = 6;
    public static final int TRANS_VOID_AUTHSALE = 7;
    //登陆
    public static final int TRANS_LOGIN = 8;
    //签退
    public static final int TRANS_LOGOUT = 9;
    /**
     * Reversal, settlement and batch upload take 10 to 12, between logout and the status and
     * parameter transfers.
     */
    public static final int TRANS_REVERSAL = 10;
    public static final int TRANS_SETTLE = 11;
    public static final int TRANS_BATCHUP = 12;
    public static final int TRANS_STATUS_SEND = 13;
    public static final int TRANS_PARAM_TRANSFER = 14;
    /**
     * The downloads come as status, load and end steps, with AID at 15 to 17 and CAPK at 18 to 20,
     * followed by RF parameters as a load and end pair.
     */
    public static final int TRANS_AID_STATUS = 15;
    public static final int TRANS_LOAD_AID = 16;
    public static final int TRANS_LOAD_AID_END = 17;
    public static final int TRANS_CAPK_STATUS = 18;
    public static final int TRANS_LOAD_CAPK = 19;
    public static final int TRANS_LOAD_CAPK_END = 20;
    public static final int TRANS_RF_PARAM_LOAD = 21;
    public static final int TRANS_RF_PARAM_END = 22;
    //扫码
    public static final int TRANS_SCAN_PAY = 23;
    //扫码费
    public static final int TRANS_SCAN_CODE = 24;
    //扫码退货
    public static final int TRANS_SCAN_REFUND = 25;
    public static final int TRANS_UPDATE_BIN_B = 26;
    public static final int TRANS_UPDATE_BIN_C = 27;
    //黑名单
    public static final int TRANS_BLACKLIST = 28;
    //现金返回
    public static final int TRANS_CASHBACK = 29;
    //查询扫码交易
    public static final int TRANS_QUERY_SCAN = 30;
    /**
     * The EPP sale and void take the last two values, 31 and 32.
     */
    public static final int TRANS_EPP_SALE = 31;
    public static final int TRANS_EPP_VOID = 32;
}
