/*
 * Builds a 0700 request for a generated payment code as ISO 8583 bytes through the inherited
 * iso8583 packer. It checks and sets type, processing code 076000, amount, trace, service code
 * "00", and terminal and merchant IDs. A failed check throws a FieldException coded "30". It then
 * adds a generated pay code in field 60 and a timestamp in field 61. After the MAC check, which
 * throws "A0", it packs the message, records a TRANS_SCAN_PAY transaction record, and returns the
 * result of replaceMac on the packed bytes.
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
import java.util.Date;
import java.util.Locale;

public class CodePay extends AbstractTrans {

    @Override
    protected byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：生成二维码");
        iso8583.initPack();
        //0-消息类型
        if(emptyOrUnenqual(transBean.msgId, "0700"))
            throw new FieldException("30", getString(R.string.field_0_error));
        String msgId = calMsgId(transBean.msgId);
        iso8583.setField(0, msgId);

        //3-处理码
        if(emptyOrUnenqual(transBean.processCode, "076000"))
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

        //60-付款码:交易时间(yyMMddHHmmss) + 4位随机数
        SimpleDateFormat refFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        // Math.random lies in [0,1), so (r*9+1)*1000 lies in [1000,10000) and the cast gives a
        // four-digit suffix; for example, r=0.5 gives 5500. The pay code is therefore 16 digits.
        String payCode = refFormat.format(new Date()) + (int)((Math.random() * 9 + 1) * 1000);
        iso8583.setField(60, payCode);

        //61-序号 交易时间
        iso8583.setField(61, refFormat.format(new Date()));


        if(FieldInspector.invalidMac(transBean))
            throw new FieldException("A0", getString(R.string.field_64_error));

        iso8583.setField(64, "00");

        try {
            byte[] pack = iso8583.packBytes();
            // The record is saved only after packBytes succeeds, so a packing failure leaves
            // nothing stored.
            saveWater(TransType.TRANS_SCAN_PAY, transBean);
            return replaceMac(pack, transBean.ksn);
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
