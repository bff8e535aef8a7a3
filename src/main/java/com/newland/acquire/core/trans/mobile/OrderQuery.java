/*
 * Builds a 0700 query for an earlier scan transaction as ISO 8583 bytes. First it looks up the
 * stored transaction record by the QR order in request field 61, and it fails with code "25" when
 * there is none or its type is not scan-pay or scan-code. The request must then carry processing
 * code 078000, amount, trace and service code "00". Its terminal and merchant IDs must match the
 * stored record. Failed checks throw "30", and a failed MAC check throws "A0". The packed bytes
 * are returned through replaceMac with the request KSN.
 */
package com.newland.acquire.core.trans.mobile;

import com.newland.acquire.core.R;
import com.newland.acquire.core.constant.TransType;
import com.newland.acquire.core.db.entity.Water;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.FieldInspector;
import com.newland.acquire.core.trans.TransBean;
import com.ixmeria.util.LoggerUtils;

public class OrderQuery extends AbstractTrans {

    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：扫码查询");

        // The lookup comes before initPack, so an unknown order fails without touching the packer.
        Water water = findWaterByQrOrder(transBean.field61);
        if(water == null
                || (water.getTransType() != TransType.TRANS_SCAN_PAY && water.getTransType() != TransType.TRANS_SCAN_CODE))
            throw new FieldException("25", getString(R.string.no_record));

        iso8583.initPack();
        //0-消息类型
        if(emptyOrUnenqual(transBean.msgId, "0700"))
            throw new FieldException("30", getString(R.string.field_0_error));
        String msgId = calMsgId(transBean.msgId);
        iso8583.setField(0, msgId);

        //3-处理码
        if(emptyOrUnenqual(transBean.processCode, "078000"))
            throw new FieldException("30", getString(R.string.field_3_error));
        iso8583.setField(3, transBean.processCode);

        //4-交易金额
        if(emptyOrParseInt0(transBean.amount))
            throw new FieldException("30", getString(R.string.field_4_error));
        iso8583.setField(4, transBean.amount);

        //11-系统流水号
        if(emptyOrParseInt0(transBean.trace))
            throw new FieldException("30", getString(R.string.field_11_error));
        iso8583.setField(11, transBean.trace);

        //25-服务点条件码
        if(emptyOrUnenqual(transBean.serviceCode, "00"))
            throw new FieldException("30", getString(R.string.field_25_error));
        iso8583.setField(25, transBean.serviceCode);

        //39-应答码
        iso8583.setField(39, "00");

        //41-终端号
        if(emptyOrUnenqual(transBean.terminalId, water.getTerminalId()))
            throw new FieldException("30", getString(R.string.field_41_error));
        iso8583.setField(41, transBean.terminalId);

        //42-商户号
        if(emptyOrUnenqual(transBean.merchantId, water.getMerchantId()))
            throw new FieldException("30", getString(R.string.field_42_error));
        iso8583.setField(42, transBean.merchantId);

        //61-原交易二维码订单号
        iso8583.setField(61, water.getQrOrder());

        if(FieldInspector.invalidMac(transBean))
            throw new FieldException("A0", getString(R.string.field_64_error));

        iso8583.setField(64, "00");

        try {
            // Packing or MAC replacement errors surface as FieldException code "30".
            byte[] pack = iso8583.packBytes();
            return replaceMac(pack,transBean.ksn);
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
