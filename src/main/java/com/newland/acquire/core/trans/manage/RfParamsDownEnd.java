/*
 * Builds the 0800 message for this parameter-download step as ISO 8583 bytes through the inherited
 * iso8583 packer. It follows the same order as the download request: reset the packer, check and
 * set field 0, stamp the clock fields 12, 13 and 37, fix field 39 at "00", then require terminal
 * and merchant IDs. Any failed check or packing error becomes a FieldException coded "30". Unlike
 * the download request, it sends no field 62.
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

public class RfParamsDownEnd extends AbstractTrans {

    @Override
    protected byte[] parser(TransBean transBean) throws FieldException {
        // The reset comes first because the packer is a shared inherited field and would otherwise
        // keep fields from the previous message.
        iso8583.initPack();
        //0-消息类型
        if(emptyOrUnenqual(transBean.msgId, "0800"))
            throw new FieldException("30", getString(R.string.field_0_error));
        // The request type must pass the 0800 check before calMsgId derives field 0 from it.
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

        // Packing errors are wrapped so the caller always sees a FieldException coded "30".
        try {
            return iso8583.packBytes();
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
