/*
 * Builds a 0700 scan-refund request with processing code 074000 as ISO 8583 bytes for an earlier
 * scan transaction. It first finds the stored transaction record by the QR order in request field
 * 61, failing with "25" if none exists or its type is not scan-pay or scan-code. The request's
 * terminal and merchant IDs must match that record. The remaining fields follow the scan-payment
 * layout, including the next-day settlement date in field 15. After packing succeeds, the stored
 * record is deleted, and replaceMac's result on the packed bytes is returned.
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
import com.ixmeria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScanRefund extends AbstractTrans {

    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：扫码退货");

        // The lookup runs before initPack, so a missing or wrong-type record fails with "25"
        // before any field is built.
        Water water = findWaterByQrOrder(transBean.field61);
        boolean noRecord = false;
        if(water == null)
            noRecord = true;
        // noRecord and these two debug lines only log the lookup result; they do not change the
        // flow.
        LoggerUtils.d("ceshi:"+noRecord);
        if(water != null)
            LoggerUtils.d("ceshi333:"+water.getTransType());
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
        if(emptyOrUnenqual(transBean.processCode, "074000"))
            throw new FieldException("30", getString(R.string.field_3_error));
        iso8583.setField(3, transBean.processCode);

        //4-交易金额
        if (emptyOrParseInt0(transBean.amount))
            throw new FieldException("30", getString(R.string.field_4_error));
        iso8583.setField(4, transBean.amount);

        //11-系统流水号
        if(emptyOrParseInt0(transBean.trace))
            throw new FieldException("30", getString(R.string.field_11_error));
        iso8583.setField(11, transBean.trace);

        //12-时间:hhmmss
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String time = formatter.format(new Date());
        iso8583.setField(12, time);

        //13-日期:MMdd
        formatter = new SimpleDateFormat("MMdd", Locale.getDefault());
        String date = formatter.format(new Date());
        iso8583.setField(13, date);

        //15-清算日期 清算日期为交易日期之后的第一日
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        Date dAfter = calendar.getTime();
        String settleDate = simpleDateFormat.format(dAfter);
        iso8583.setField(15,settleDate);

        //22-POS输入方式码
        if(!StringUtils.isEmpty(transBean.inputMode))
            iso8583.setField(22, transBean.inputMode);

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

        //49-货币代码
        if(!StringUtils.isEmpty(transBean.currencyCode))
            iso8583.setField(49, transBean.currencyCode);

        //61-序号：交易时间
        SimpleDateFormat refFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        // Outgoing field 61 is the current timestamp, unlike the lookup, which read the QR order
        // from request field 61.
        iso8583.setField(61, refFormat.format(new Date()));

        //64-MAC
        if(FieldInspector.invalidMac(transBean))
            throw new FieldException("A0", getString(R.string.field_64_error));

        iso8583.setField(64, "00");

        try {
            byte[] pack = iso8583.packBytes();
            // The original record is deleted only after packBytes succeeds, so a packing failure
            // leaves it in place for a retry.
            deleteWater(water);
            return replaceMac(pack, transBean.ksn);
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
