/*
 * Maps an integer transaction type to a newly built handler, so no handler object is shared
 * between requests. getTrans is one switch over the TransType constants. Financial,
 * pre-authorization, management, parameter download, BIN download and scan-pay types each get
 * their own class. The contact and contactless EMV download steps share three classes, told apart
 * by a boolean argument. Any type without a case gives null, which a caller has to check before
 * handing the result to TransExecutor, whose execute calls parser on it.
 */
package com.newland.acquire.core.trans;

import com.newland.acquire.core.constant.TransType;
import com.newland.acquire.core.trans.finance.AuthSale;
import com.newland.acquire.core.trans.finance.Balance;
import com.newland.acquire.core.trans.finance.CashBack;
import com.newland.acquire.core.trans.finance.EppSale;
import com.newland.acquire.core.trans.finance.Refund;
import com.newland.acquire.core.trans.finance.Reversal;
import com.newland.acquire.core.trans.finance.Sale;
import com.newland.acquire.core.trans.finance.VoidAuthSale;
import com.newland.acquire.core.trans.finance.VoidEpp;
import com.newland.acquire.core.trans.finance.VoidSale;
import com.newland.acquire.core.trans.manage.BatchUp;
import com.newland.acquire.core.trans.manage.EmvDownEnd;
import com.newland.acquire.core.trans.manage.EmvDownLoad;
import com.newland.acquire.core.trans.manage.EmvStatusSend;
import com.newland.acquire.core.trans.manage.LoadBinB;
import com.newland.acquire.core.trans.manage.LoadBinC;
import com.newland.acquire.core.trans.manage.Login;
import com.newland.acquire.core.trans.manage.Logout;
import com.newland.acquire.core.trans.manage.RfParamsDownEnd;
import com.newland.acquire.core.trans.manage.RfParamsDownload;
import com.newland.acquire.core.trans.manage.Settle;
import com.newland.acquire.core.trans.mobile.CodePay;
import com.newland.acquire.core.trans.mobile.OrderQuery;
import com.newland.acquire.core.trans.mobile.ScanPay;
import com.newland.acquire.core.trans.mobile.ScanRefund;
import com.newland.acquire.core.trans.preauth.PreAuth;
import com.newland.acquire.core.trans.preauth.VoidPreAuth;

/**
 * 交易工厂
 */
public class TransFactory {
    /**
     * Each call builds a new instance, so a handler can keep its packing state in fields without
     * other requests seeing it.
     */
    public static AbstractTrans getTrans(int transType) {
        switch (transType) {
            case TransType.TRANS_BALANCE://余额查询
                return new Balance();
            case TransType.TRANS_SALE://消费
                return new Sale();
            case TransType.TRANS_VOID_SALE://消费撤销
                return new VoidSale();
            case TransType.TRANS_REFUND://退货
                return new Refund();
            case TransType.TRANS_PREAUTH://预授权
                return new PreAuth();
            case TransType.TRANS_AUTHSALE://授权完成
                return new AuthSale();
            case TransType.TRANS_VOID_PREAUTH://预授权撤销
                return new VoidPreAuth();
            case TransType.TRANS_VOID_AUTHSALE://授权完成撤销
                return new VoidAuthSale();
            // TransUtils.getTransType maps every 0800 request here, whatever its processing code.
            // It never returns TRANS_LOGOUT, so Logout is reached only when that constant is
            // passed in directly.
            case TransType.TRANS_LOGIN:
                return new Login();
            case TransType.TRANS_LOGOUT:
                return new Logout();
            case TransType.TRANS_REVERSAL://冲正
                return new Reversal();
            case TransType.TRANS_SETTLE:
                return new Settle();
            case TransType.TRANS_BATCHUP:
                return new BatchUp();
            // true selects the contact IC flow for EmvStatusSend, EmvDownLoad and EmvDownEnd, and
            // false the contactless one. The status, download and end steps of one family all get
            // the same flag.
            case TransType.TRANS_AID_STATUS:
                //接触式IC下载状态码
                return new EmvStatusSend(true);
            case TransType.TRANS_LOAD_AID:
                //接触式IC下载
                return new EmvDownLoad(true);
            case TransType.TRANS_LOAD_AID_END:
                //接触式IC下载完成
                return new EmvDownEnd(true);
            case TransType.TRANS_CAPK_STATUS:
                //非接式IC下载状态码
                return new EmvStatusSend(false);
            case TransType.TRANS_LOAD_CAPK:
                //非接式IC下载
                return new EmvDownLoad(false);
            case TransType.TRANS_LOAD_CAPK_END:
                //非接式IC下载完成
                return new EmvDownEnd(false);
            // RF parameter download uses its own two classes instead of a flag on the EMV ones.
            case TransType.TRANS_RF_PARAM_LOAD:
                //非接参数下载
                return new RfParamsDownload();
            case TransType.TRANS_RF_PARAM_END:
                //非接参数下载完成
                return new RfParamsDownEnd();
            case TransType.TRANS_SCAN_PAY:
                //被扫支付
                return new ScanPay();
            case TransType.TRANS_SCAN_CODE:
                //主扫支付
                return new CodePay();
            case TransType.TRANS_SCAN_REFUND:
                //扫码退货
                return new ScanRefund();
            case TransType.TRANS_UPDATE_BIN_B:
                //借记BIN下载
                return new LoadBinB();
            case TransType.TRANS_UPDATE_BIN_C:
                //贷记BIN下载
                return new LoadBinC();
            // Reached from getTransType for a 0200 request with processing code 090000 and
            // condition code 00.
            case TransType.TRANS_CASHBACK:
                return new CashBack();
            // Reached from getTransType for a 0700 request with processing code 078000 and
            // condition code 00.
            case TransType.TRANS_QUERY_SCAN:
                return new OrderQuery();
            // Reached from getTransType for a 0200 request with processing code 008000 and
            // condition code 00.
            case TransType.TRANS_EPP_SALE:
                return new EppSale();
            // Reached from getTransType for a 0200 request with processing code 028000 and
            // condition code 00.
            case TransType.TRANS_EPP_VOID:
                return new VoidEpp();
        }
        // Reached for any type without a case above, including a TransType constant added later
        // without one here.
        return null;
    }
}
