/*
 * Four-character message type codes, held as strings.
 */
package com.newland.acquire.core.constant;

/**
 * 报文类型
 *
 */

public class MsgType {
    //前一字符表示报文功能或者类型，后三个字符，决定该报文属于哪个基本类别的报文
    public static final String PRE_AUTH = "0100";
    public static final String FINANCE = "0200";
    public static final String REVERSAL = "0400";
    public static final String SETTLE = "0500";
    public static final String BATCH_UP = "0320";
    public static final String SCRIPT = "0620";
    public static final String REFUND = "0220";
    public static final String SCAN = "0700";
    /**
     * One code serves both login and parameter requests, and the next serves both logout and
     * status, so the type alone cannot tell these apart.
     */
    public static final String LOGIN_OR_PARAMS = "0800";
    public static final String LOGOUT_OR_STATUS = "0820";


}
