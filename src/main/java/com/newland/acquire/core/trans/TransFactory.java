package com.newland.acquire.core.trans;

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
     * Maps the number from TransUtils.getTransType to a new handler instance on every call.
     * Unlisted codes such as 13, 14 and 28 return null, so callers must check before building a
     * TransExecutor. getTransType never yields 9, 15 to 22, 26 or 27; those are reached only by
     * passing the number directly.
     */
    public static AbstractTrans getTrans(int transType) {
        switch (transType) {
            case 0://余额查询
                return new Balance();
            case 1://消费
                return new Sale();
            case 2://消费撤销
                return new VoidSale();
            case 3://退货
                return new Refund();
            case 4://预授权
                return new PreAuth();
            case 5://授权完成
                return new AuthSale();
            case 6://预授权撤销
                return new VoidPreAuth();
            case 7://授权完成撤销
                return new VoidAuthSale();
            // Type 8 is reached from message type 0800. Type 9 has no message type mapping to it.
            case 8:
                return new Login();
            case 9:
                return new Logout();
            case 10://冲正
                return new Reversal();
            case 11:
                return new Settle();
            case 12:
                return new BatchUp();
            case 15:
                //接触式IC下载状态码
                return new EmvStatusSend(true);
            case 16:
                //接触式IC下载
                return new EmvDownLoad(true);
            case 17:
                //接触式IC下载完成
                return new EmvDownEnd(true);
            case 18:
                //非接式IC下载状态码
                return new EmvStatusSend(false);
            case 19:
                //非接式IC下载
                return new EmvDownLoad(false);
            case 20:
                //非接式IC下载完成
                return new EmvDownEnd(false);
            case 21:
                //非接参数下载
                return new RfParamsDownload();
            case 22:
                //非接参数下载完成
                return new RfParamsDownEnd();
            case 23:
                //被扫支付
                return new ScanPay();
            case 24:
                //主扫支付
                return new CodePay();
            case 25:
                //扫码退货
                return new ScanRefund();
            case 26:
                //借记BIN下载
                return new LoadBinB();
            case 27:
                //贷记BIN下载
                return new LoadBinC();
            // Type 29 is the 0200 request with process code 090000.
            case 29:
                return new CashBack();
            case 30:
                return new OrderQuery();
            // Types 31 and 32 are the 0200 requests with process codes 008000 and 028000, which
            // are the instalment sale and its void.
            case 31:
                return new EppSale();
            case 32:
                return new VoidEpp();
        }
        return null;
    }
}
