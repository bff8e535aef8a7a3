/*
 * Builds an outgoing logout message of type 0820 as ISO 8583 bytes by filling the inherited
 * iso8583 packer one field at a time. Each request value is checked just before its field is set,
 * and the first failed check stops the build with a FieldException coded "30". Fields 12, 13 and
 * 37 come from the device clock, field 39 is fixed at "00", and field 32 takes the inherited
 * ACQUIRE_CODE.
 */
package com.newland.acquire.core.trans.manage;

import com.newland.acquire.core.R;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.TransBean;
import com.ixmeria.util.LoggerUtils;
import com.ixmeria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logout extends AbstractTrans {

    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：签退");

        // The packer is an inherited field shared by every build on this instance, so it is reset
        // before any field is set; otherwise values from an earlier message could carry over.
        iso8583.initPack();

        //0-消息类型
        if(emptyOrUnenqual(transBean.msgId, "0820"))
            throw new FieldException("30", getString(R.string.field_0_error));
        // The check above passes only for request type 0820; calMsgId derives the value written to
        // field 0 from it.
        String msgId = calMsgId(transBean.msgId);
        iso8583.setField(0, msgId);

        //11-系统流水号
        if(emptyOrParseInt0(transBean.trace))
            throw new FieldException("30", getString(R.string.field_11_error));
        iso8583.setField(11, transBean.trace);

        //12-时间:hhmmss
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss", Locale.getDefault());
        // Fields 12, 13 and 37 each format their own new Date, so each reflects the moment its own
        // line runs.
        String time = formatter.format(new Date());
        iso8583.setField(12, time);

        //13-日期:MMdd
        formatter = new SimpleDateFormat("MMdd", Locale.getDefault());
        String date = formatter.format(new Date());
        iso8583.setField(13, date);

        //32-受理机构标识码：固定值
        iso8583.setField(32, ACQUIRE_CODE);

        //37-检索参考号：交易时间格式yyMMddHHmmss
        SimpleDateFormat refFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        // The retrieval reference is twelve digits: two each for year, month, day, hour, minute
        // and second.
        iso8583.setField(37, refFormat.format(new Date()));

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

        // Any packing failure is rethrown as a FieldException coded "30" with the original
        // message, so callers handle only FieldException.
        try {
            return iso8583.packBytes();
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
