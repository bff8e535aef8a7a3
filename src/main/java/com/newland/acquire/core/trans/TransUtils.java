/*
 * Decides the transaction type of a request from three fields: message type (field 0), processing
 * code (field 3) and condition code (field 25). getTransType switches on the message type. For
 * 0100, 0200, 0220 and 0700 it then needs an exact pair of processing and condition codes. For
 * 0320, 0400, 0500 and 0800 the message type alone decides. An empty message type or any unmatched
 * pair gives null.
 */
package com.newland.acquire.core.trans;

import com.newland.acquire.core.constant.TransType;
import com.ixmeria.util.StringUtils;

public class TransUtils {
    /**
     * 根据请求报文获得交易类型
     *
     * @param clientPacket 交易请求报文
     * @return 返回交易类型
     */
    public static Integer getTransType(ClientPacket clientPacket) {
        // An empty field 0 is the only early exit. Fields 3 and 25 may be null, and the
        // constant-first equals calls then just fail to match.
        String msgType = clientPacket.getField(0);
        if (StringUtils.isEmpty(msgType)) {
            return null;
        }
        String processCode = clientPacket.getField(3);
        String serviceCode = clientPacket.getField(25);
        // One processing code can mean different things under different message types. For
        // example, 020000 with 00 under 0200 is a sale void, while 020000 with 06 is a pre-auth
        // void under 0100 and an auth-completion void under 0220.
        switch (msgType) {
            case "0100":
                //预授权:300000 06
                if ("300000".equals(processCode) && "06".equals(serviceCode)) {
                    return TransType.TRANS_PREAUTH;
                }
                //预授权撤销:020000 06
                if ("020000".equals(processCode) && "06".equals(serviceCode)) {
                    return TransType.TRANS_VOID_PREAUTH;
                }
                //余额查询
                if ("310000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_BALANCE;
                }
                // A 0100 request matching none of the three pairs leaves the switch and yields
                // null.
                break;
            case "0200":
                //消费:000000 00
                if ("000000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_SALE;
                }
                if ("090000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_CASHBACK;
                }
                //消费撤销:020000 00
                if ("020000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_VOID_SALE;
                }
                //分期付款
                if ("008000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_EPP_SALE;
                }
                //分期付款撤销
                if ("028000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_EPP_VOID;
                }
                break;
            case "0220":
                //退货:200000 00
                if ("200000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_REFUND;
                }
                //授权完成:000000 06
                if ("000000".equals(processCode) && "06".equals(serviceCode)) {
                    return TransType.TRANS_AUTHSALE;
                }
                //授权完成撤销:020000 06
                if ("020000".equals(processCode) && "06".equals(serviceCode)) {
                    return TransType.TRANS_VOID_AUTHSALE;
                }
                break;
            // Batch upload, reversal, settlement and login ignore fields 3 and 25 entirely.
            case "0320":
                //批上送
                return TransType.TRANS_BATCHUP;
            case "0400":
                //冲正
                return TransType.TRANS_REVERSAL;
            case "0500":
                //结算
                return TransType.TRANS_SETTLE;
            case "0800":
                //签到
                return TransType.TRANS_LOGIN;
            // Scan requests all need condition code 00. The processing code then picks the type:
            // 072000 pay, 074000 refund, 076000 code pay, 078000 order query.
            case "0700":
                if ("072000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_SCAN_PAY;
                }
                if ("074000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_SCAN_REFUND;
                }
                if ("076000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_SCAN_CODE;
                }
                if ("078000".equals(processCode) && "00".equals(serviceCode)) {
                    return TransType.TRANS_QUERY_SCAN;
                }
                break;
        }
        // Also reached when a known message type carries an unknown code pair, so callers get the
        // same null as for an empty message type.
        return null;
    }
}
