/*
 * Validates a pre-authorisation request held in a TransBean, builds the ISO 8583 reply in the
 * shared iso8583 packer, records the transaction and returns the packed bytes. parser checks each
 * field in message order. An invalid field stops it at once with a FieldException: code "30" for
 * field errors and "A0" for a MAC error. The time, date, settlement date, reference number and
 * authorisation code come from the device clock. The PAN and the fixed response code "00" are
 * filled in here. Only after packing succeeds is the record saved and the bytes passed, with the
 * KSN, to replaceMac.
 */
package com.newland.acquire.core.trans.preauth;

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

/**
 * 预授权
 *
 * */
public class PreAuth extends AbstractTrans {

    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：预授权");
        // Runs before any setField, so every field set below goes into a freshly initialised pack.
        iso8583.initPack();
        // 0消息类型
        if (emptyOrUnenqual(transBean.msgId, "0100")) {
            throw new FieldException("30", getString(R.string.field_0_error));
        }
        // The request type is accepted only as "0100"; field 0 holds whatever calMsgId derives
        // from it, not the request value itself.
        String msgId = calMsgId(transBean.msgId);
        iso8583.setField(0, msgId);
        // 2主账号
        if (!StringUtils.isEmpty(transBean.inputMode)
                && transBean.inputMode.startsWith("01") && FieldInspector.invalidPan(transBean.pan)) {
            throw new FieldException("30", getString(R.string.field_2_error));
        } else if (!StringUtils.isEmpty(transBean.pan)) {
            iso8583.setField(2, transBean.pan);
        } else {
            iso8583.setField(2, getPanByTrack(transBean.track2));
        }
        // 3 处理码
        if (emptyOrUnenqual(transBean.processCode, "300000")) {
            throw new FieldException("30", getString(R.string.field_3_error));
        }
        iso8583.setField(3, transBean.processCode);
        // 4交易金额
        if (emptyOrParseInt0(transBean.amount)) {
            throw new FieldException("30", getString(R.string.field_4_error));
        }
        iso8583.setField(4, transBean.amount);
        // 11终端流水号
        if (emptyOrParseInt0(transBean.trace)) {
            throw new FieldException("30", getString(R.string.field_11_error));
        }
        iso8583.setField(11, transBean.trace);
        // 12交易时间
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss",Locale.getDefault());
        String time = formatter.format(new Date());
        iso8583.setField(12, time);
        // 13交易日期
        SimpleDateFormat formatter1 = new SimpleDateFormat("MMdd",Locale.getDefault());
        String date = formatter1.format(new Date());
        iso8583.setField(13, date);
        // 14有效期
        if (!StringUtils.isEmpty(transBean.expDate)) {
            iso8583.setField(14, transBean.expDate);
        }
        // 15清算日期
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("MMdd",Locale.getDefault());
        // The settlement date is one calendar day ahead of the device date, so the last day of a
        // month gives the first day of the next month in MMdd form.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        Date dAfter = calendar.getTime();
        String settleDate = simpleDateFormat.format(dAfter);
        iso8583.setField(15, settleDate);

        // 22服务点输入方式
        if (StringUtils.isEmpty(transBean.inputMode)) {
            throw new FieldException("30", getString(R.string.field_22_error));
        }
        iso8583.setField(22, transBean.inputMode);
        // 23卡序列号
        if (!StringUtils.isEmpty(transBean.cardSn)) {
            iso8583.setField(23, transBean.cardSn);
        }
        // 25银行服务点条件码
        if (emptyOrUnenqual(transBean.serviceCode, "06")) {
            throw new FieldException("30", getString(R.string.field_25_error));
        }
        iso8583.setField(25, transBean.serviceCode);
        // 35二磁道
        if (transBean.track2 != null && transBean.inputMode.startsWith("02")
                && FieldInspector.invalidTrack2(transBean.track2)) {
            throw new FieldException("30", getString(R.string.field_35_error));
        }
        //36三磁道
        if (transBean.track3 != null && FieldInspector.invalidTrack3(transBean.track3)) {
            throw new FieldException("30", getString(R.string.field_36_error));
        }
        //37交易参考号
        SimpleDateFormat refFormat = new SimpleDateFormat("yyMMddHHmmss",Locale.getDefault());
        iso8583.setField(37, refFormat.format(new Date()));
        //38授权码
        SimpleDateFormat authFormat = new SimpleDateFormat("HHmmss",Locale.getDefault());
        iso8583.setField(38,  authFormat.format(new Date()));
        //39应答码
        iso8583.setField(39,  "00");
        //41受卡机终端号
        if (StringUtils.isEmpty(transBean.terminalId)) {
            throw new FieldException("30", getString(R.string.field_41_error));
        }
        iso8583.setField(41, transBean.terminalId);
        //42受卡方标识码
        if (StringUtils.isEmpty(transBean.merchantId)) {
            throw new FieldException("30", getString(R.string.field_42_error));
        }
        iso8583.setField(42, transBean.merchantId);

        //52个人标识码
        if ('1' == transBean.inputMode.charAt(2) && FieldInspector.invalidPin(transBean.pin)) {
            throw new FieldException("30", getString(R.string.field_52_error));
        }

        //55IC卡数据域
        if ((transBean.inputMode.startsWith("05") || transBean.inputMode.startsWith("07")) && FieldInspector.invalidICData(transBean.icData)) {
            throw new FieldException("30", getString(R.string.field_55_error));
        }

        //64报文鉴别码
        if (FieldInspector.invalidMac(transBean)) {
            throw new FieldException("A0", getString(R.string.field_64_error));
        }
        iso8583.setField(64, "00");

        try {
            byte[] bytes = iso8583.packBytes();
            //存储到数据库，交易类型4为预授权
            saveWater(TransType.TRANS_PREAUTH, transBean);

            return replaceMac(bytes, transBean.ksn);
        } catch (Exception e) {
            // Any exception from packing, saving or replaceMac is rethrown as a "30"
            // FieldException carrying its message.
            throw new FieldException("30", e.getMessage());
        }
    }
}
