/*
 * Runs one request through the handler chosen for it and returns the reply bytes. execute wraps
 * the packet in a TransBean and then, for nine card and scan payment handler types, deletes the
 * first stored reversal record and inserts one built from this request before parser runs. When
 * parser throws FieldException, the packet is reloaded from the request's hex and packError turns
 * it into an error reply, rewriting the message type and response code and, if field 64 is
 * present, the MAC. Any other exception from parser is not caught here.
 */
package com.newland.acquire.core.trans;

import com.newland.acquire.core.db.DbUtils;
import com.newland.acquire.core.db.dao.ReversalDao;
import com.newland.acquire.core.db.entity.ReversalWater;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.trans.finance.AuthSale;
import com.newland.acquire.core.trans.finance.EppSale;
import com.newland.acquire.core.trans.finance.Sale;
import com.newland.acquire.core.trans.finance.VoidAuthSale;
import com.newland.acquire.core.trans.finance.VoidEpp;
import com.newland.acquire.core.trans.finance.VoidSale;
import com.newland.acquire.core.trans.mobile.ScanPay;
import com.newland.acquire.core.trans.preauth.PreAuth;
import com.newland.acquire.core.trans.preauth.VoidPreAuth;
import com.ixmeria.util.BytesUtils;
import com.ixmeria.util.StringUtils;

import java.util.List;

public class TransExecutor {
    /**
     * Handler for every request this executor runs. It is fixed at construction and used both for
     * parsing and, on error, for the reply message type and MAC.
     */
    private AbstractTrans mTrans;

    public TransExecutor(AbstractTrans trans) {
        this.mTrans = trans;
    }

    public byte[] execute(ClientPacket clientIso8583) {
        TransBean transBean = new TransBean(clientIso8583);
        // Only these handler types get a reversal record, and it is written before parser runs, so
        // it exists whatever parser does. Balance, CashBack, Refund and the management types skip
        // this step.
        if (mTrans instanceof Sale || mTrans instanceof VoidSale
                || mTrans instanceof ScanPay
                || mTrans instanceof EppSale || mTrans instanceof VoidEpp
                || mTrans instanceof PreAuth || mTrans instanceof VoidPreAuth
                || mTrans instanceof AuthSale || mTrans instanceof VoidAuthSale) {
            saveReversalWater(transBean);
        }
        byte[] response = null;
        try {
            response = mTrans.parser(transBean);
        } catch (FieldException e) {
            e.printStackTrace();
            try {
                // The packet is reset from the request's hex in transBean.oriData before packError
                // edits it. If that unpack fails, the error is only printed and packError works on
                // the packet as it stands.
                clientIso8583.unpack(BytesUtils.hexToBytes(transBean.oriData));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            response = packError(e.responseCode, clientIso8583);
        }
        // Null when packError itself fails.
        return response;
    }

    /**
     * deleteReversalWater removes one earlier record before this insert. All other values are
     * copied from the request as they are, including nulls.
     */
    private void saveReversalWater(TransBean transBean) {
        deleteReversalWater();
        ReversalDao reversalDao = DbUtils.getReversalDao();
        ReversalWater reversalWater = new ReversalWater();
        // The PAN comes from field 2 when present, otherwise from track 2 up to the first 'D',
        // e.g. "1234D5678" gives "1234". With no field 2, no track 2 or no 'D', the record gets no
        // PAN.
        if (StringUtils.isEmpty(transBean.pan)) {
            if (!StringUtils.isEmpty(transBean.track2)) {
                if (transBean.track2.contains("D")) {
                    int index = transBean.track2.indexOf("D");
                    reversalWater.setPan(transBean.track2.substring(0, index));
                }
            }
        } else {
            reversalWater.setPan(transBean.pan);
        }
        reversalWater.setProcessCode(transBean.processCode);
        reversalWater.setAmount(transBean.amount);
        reversalWater.setTrace(transBean.trace);
        reversalWater.setExpDate(transBean.expDate);
        reversalWater.setInputMode(transBean.inputMode);
        reversalWater.setCardSn(transBean.cardSn);
        reversalWater.setServiceCode(transBean.serviceCode);
        reversalWater.setAuthCode(transBean.authCode);
        reversalWater.setTerminalId(transBean.terminalId);
        reversalWater.setMerchantId(transBean.merchantId);
        reversalWater.setCurrencyCode(transBean.currencyCode);
        reversalDao.insert(reversalWater);
    }

    /**
     * Removes only the first record that getAll returns. A null or empty list leaves the store
     * untouched.
     */
    private void deleteReversalWater() {
        ReversalDao reversalDao = DbUtils.getReversalDao();
        List<ReversalWater> list = reversalDao.getAll();
        if (list == null || list.size() == 0) {
            return;
        }
        reversalDao.delete(list.get(0));
    }

    /**
     * Edits the request packet in place into an error reply. An empty code becomes "30", field 0
     * gets the handler's reply message type and field 39 gets the code. Any exception makes this
     * return null.
     */
    private byte[] packError(String responseCode, ClientPacket client8583) {
        if (StringUtils.isEmpty(responseCode)) {
            responseCode = "30";
        }
        try {
            //修改消息类型
            String msgId = mTrans.calMsgId(client8583.getField(0));
            client8583.setField(0, msgId);
            //修改应答码
            client8583.setField(39, responseCode);
            //修改MAC
            if (client8583.getField(64) != null) {
                // The MAC is redone only when the request carried field 64, passing field 57 where
                // parser passes transBean.ksn.
                return mTrans.replaceMac(client8583.packBytes(), client8583.getField(57));
            }
            return client8583.packBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
