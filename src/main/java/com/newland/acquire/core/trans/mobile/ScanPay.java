/*
 * Builds a 0700 scan-payment request with processing code 072000 as ISO 8583 bytes through the
 * inherited iso8583 packer. It checks and sets the required fields and adds the clock fields 12,
 * 13, 15 and 61. Optional fields 22 and 49 are set only when the request has them. A failed check
 * throws a FieldException coded "30", and a failed MAC check throws "A0". After packing, it saves
 * a TRANS_SCAN_PAY transaction record and returns replaceMac applied to the packed bytes with the
 * request KSN.
 */
package com.newland.acquire.core.trans.mobile;

import com.newland.acquire.core.R;
import com.newland.acquire.core.constant.TransType;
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

public class ScanPay extends AbstractTrans {

    @Override
    protected byte[] parser(TransBean transBean) throws FieldException {

        LoggerUtils.i("处理类型：银联扫码");

        // Reset first because the packer is a shared inherited field.
        iso8583.initPack();
        //0-消息类型
        if(emptyOrUnenqual(transBean.msgId, "0700"))
            throw new FieldException("30", getString(R.string.field_0_error));
        String msgId = calMsgId(transBean.msgId);
        iso8583.setField(0, msgId);

        //3-处理码
        if(emptyOrUnenqual(transBean.processCode, "072000"))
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
        if(StringUtils.isEmpty(transBean.terminalId))
            throw new FieldException("30", getString(R.string.field_41_error));
        iso8583.setField(41, transBean.terminalId);

        //42-商户号
        if(StringUtils.isEmpty(transBean.merchantId))
            throw new FieldException("30", getString(R.string.field_42_error));
        iso8583.setField(42, transBean.merchantId);

        //49-货币代码
        if(!StringUtils.isEmpty(transBean.currencyCode))
            iso8583.setField(49, transBean.currencyCode);

        //64-MAC
        if(FieldInspector.invalidMac(transBean))
            throw new FieldException("A0", getString(R.string.field_64_error));

        //60域必填
        if(StringUtils.isNullOrEmpty(transBean.field60))
            throw new FieldException("30", getString(R.string.field_60_error));

        //61-序号: 交易时间
        SimpleDateFormat refFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        iso8583.setField(61, refFormat.format(new Date()));

        iso8583.setField(64, "00");

        try {
            byte[] pack = iso8583.packBytes();
            // The record is saved only when packing succeeds, and before replaceMac runs.
            saveWater(TransType.TRANS_SCAN_PAY, transBean);
            return replaceMac(pack, transBean.ksn);
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
