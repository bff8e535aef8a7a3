/*
 * Builds the 0800 parameter-download request as ISO 8583 bytes through the inherited iso8583
 * packer. After resetting the packer, it checks and sets field 0, stamps fields 12, 13 and 37 from
 * the clock, fixes field 39 at "00", and requires terminal and merchant IDs. It then adds a fixed
 * field 62 payload that does not depend on the request bean. Any failed check or packing error
 * becomes a FieldException coded "30".
 */
package com.newland.acquire.core.trans.manage;

import com.newland.acquire.core.R;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.TransBean;
import com.ixmeria.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RfParamsDownload extends AbstractTrans{
    @Override
    protected byte[] parser(TransBean transBean) throws FieldException {

        // The packer is an inherited field, so it is reset first so that no field from a previous
        // build stays in this message.
        iso8583.initPack();
        //0-消息类型
        if(emptyOrUnenqual(transBean.msgId, "0800"))
            throw new FieldException("30", getString(R.string.field_0_error));
        // Only a request type of 0800 gets this far; calMsgId turns it into the value written to
        // field 0.
        String msgId = calMsgId(transBean.msgId);
        iso8583.setField(0, msgId);

        //12-时间:hhmmss
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String time = formatter.format(new Date());
        iso8583.setField(12, time);

        //13-日期:MMdd
        formatter = new SimpleDateFormat("MMdd", Locale.getDefault());
        String date = formatter.format(new Date());
        iso8583.setField(13, date);

        //37-检索参考号：交易时间格式yyMMddHHmmss
        SimpleDateFormat refFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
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

        // The field 62 content is a fixed literal converted by StringUtils.strToHex before it is
        // set; no value from the request bean affects it, so changing what is requested means
        // editing this string.
        String params = "FF803A003010FF803C003060FF8059012000000030000FF80540011FF80550011FF80560010FF80570010FF805D0010FF8058012000000030000FF805A0011";
        iso8583.setField(62, StringUtils.strToHex(params));

        // Packing errors are rethrown as FieldException coded "30" carrying the underlying
        // message.
        try {
            return iso8583.packBytes();
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
