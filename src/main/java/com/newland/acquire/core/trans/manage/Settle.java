/*
 * Builds a 0500 settlement message as ISO 8583 bytes through the inherited iso8583 packer. Fields
 * are checked and set in order, and the first failure throws a FieldException coded "30". A failed
 * MAC check throws code "A0" instead. Field 64 is set to "00" so that the packed message holds a
 * MAC field, and the packed bytes then go with the request KSN to replaceMac. Its result is what
 * the caller receives.
 */
package com.newland.acquire.core.trans.manage;

import com.newland.acquire.core.R;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.FieldInspector;
import com.newland.acquire.core.trans.TransBean;
import com.ixmeria.util.LoggerUtils;
import com.ixmeria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Settle extends AbstractTrans{

    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：结算");
        iso8583.initPack();

        //0-消息类型
        if(emptyOrUnenqual(transBean.msgId, "0500"))
            throw new FieldException("30", getString(R.string.field_0_error));
        String msgId = calMsgId(transBean.msgId);
        iso8583.setField(0, msgId);

        //3-处理码
        if(emptyOrUnenqual(transBean.processCode, "920000")
                && emptyOrUnenqual(transBean.processCode, "960000"))
            throw new FieldException("30", getString(R.string.field_3_error));
        iso8583.setField(3, transBean.processCode);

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

        //24-NII
        if(!StringUtils.isNullOrEmpty(transBean.nii))
            iso8583.setField(24, transBean.nii);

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

        //63域必填
        if(StringUtils.isEmpty(transBean.field63))
            throw new FieldException("30", getString(R.string.field_63_error));

        // The MAC check runs only after every field check has passed, so a request with a bad
        // field and a bad MAC reports "30", not "A0".
        if(FieldInspector.invalidMac(transBean))
            throw new FieldException("A0", getString(R.string.field_64_error));

        // Field 64 needs some value before packing, so that the packed message has a MAC field.
        iso8583.setField(64, "00");

        try {
            byte[] pack = iso8583.packBytes();
            // replaceMac receives the whole packed message plus the KSN from the request.
            return replaceMac(pack,transBean.ksn);
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
