/*
 * Validates a plain sale request held in a TransBean and packs it as an ISO 8583 message through
 * the inherited iso8583 packer. Each field is checked against the request and set in ascending
 * order, with FieldException code 30 for a bad field and A0 for a failed MAC check. The clock
 * supplies the transmission time and date, settlement date, reference number and auth code. A
 * successful pack is saved under TRANS_SALE, the record type Refund later looks up by reference
 * number.
 */
package com.newland.acquire.core.trans.finance;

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
 * 消费
 */
public class Sale extends AbstractTrans {

    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：消费");

        iso8583.initPack();

        // msgId must be 0200; the packed field 0 is whatever calMsgId derives from it.
        if (emptyOrUnenqual(transBean.msgId, "0200")) {
            throw new FieldException("30", getString(R.string.field_0_error));
        }

        String msgId = calMsgId(transBean.msgId);

        iso8583.setField(0, msgId);

        // Field 2 takes the explicit PAN, or the one derived from track 2 when the PAN is empty.
        if(!StringUtils.isEmpty(transBean.pan)){
            iso8583.setField(2, transBean.pan);
        }else {
            iso8583.setField(2, getPanByTrack(transBean.track2));
        }

        // A plain sale needs processing code 000000.
        if (emptyOrUnenqual(transBean.processCode, "000000")) {
            throw new FieldException("30", getString(R.string.field_3_error));
        }

        iso8583.setField(3, transBean.processCode);

        // Amount and trace each fail when emptyOrParseInt0 flags them.
        if (emptyOrParseInt0(transBean.amount)) {
            throw new FieldException("30", getString(R.string.field_4_error));
        }

        iso8583.setField(4, transBean.amount);

        if (emptyOrParseInt0(transBean.trace)) {
            throw new FieldException("30", getString(R.string.field_11_error));
        }

        iso8583.setField(11, transBean.trace);

        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss",Locale.getDefault());
        String time = sdfTime.format(new Date());
        iso8583.setField(12, time);

        SimpleDateFormat sdfDate = new SimpleDateFormat("MMdd",Locale.getDefault());
        String date = sdfDate.format(new Date());
        iso8583.setField(13, date);

        if(!StringUtils.isEmpty(transBean.expDate)){
            iso8583.setField(14, transBean.expDate);
        }

        SimpleDateFormat sdfSettle = new SimpleDateFormat("MMdd",Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // Adding one day rolls over month ends, so a sale on 0430 settles as 0501.
        calendar.add(Calendar.DAY_OF_MONTH, +1);
        Date dAfter = calendar.getTime();
        String settleDate = sdfSettle.format(dAfter);
        iso8583.setField(15, settleDate);

        // inputMode is required because the track 2, PIN and IC checks below read its prefix and
        // third character.
        if(StringUtils.isEmpty(transBean.inputMode)){
            throw new FieldException("30", getString(R.string.field_22_error));
        }

        iso8583.setField(22, transBean.inputMode);

        if(!StringUtils.isEmpty(transBean.cardSn)) {
            iso8583.setField(23, transBean.cardSn);
        }

        // NII is packed as given, with no check.
        iso8583.setField(24, transBean.nii);

        if (emptyOrUnenqual(transBean.serviceCode, "00")) {
            throw new FieldException("30", getString(R.string.field_25_error));
        }

        iso8583.setField(25, transBean.serviceCode);

        // Track 2 is checked only when present and the mode starts 02, and track 3 whenever
        // present. Neither is packed.
        if (transBean.track2 != null && transBean.inputMode.startsWith("02") &&
                FieldInspector.invalidTrack2(transBean.track2)) {
            throw new FieldException("30", getString(R.string.field_35_error));
        }

        if (transBean.track3 != null && FieldInspector.invalidTrack3(transBean.track3)) {
            throw new FieldException("30", getString(R.string.field_36_error));
        }

        // Reference number uses yyMMddHHmmss and auth code uses HHmmss, so field 38 repeats the
        // time portion of field 37.
        SimpleDateFormat sdfRef = new SimpleDateFormat("yyMMddHHmmss",Locale.getDefault());
        iso8583.setField(37, sdfRef.format(new Date()));

        SimpleDateFormat sdfAuth = new SimpleDateFormat("HHmmss",Locale.getDefault());
        iso8583.setField(38, sdfAuth.format(new Date()));

        iso8583.setField(39, "00");

        if (StringUtils.isEmpty(transBean.terminalId)) {
            throw new FieldException("30", getString(R.string.field_41_error));
        }

        iso8583.setField(41, transBean.terminalId);

        if (StringUtils.isEmpty(transBean.merchantId)) {
            throw new FieldException("30", getString(R.string.field_42_error));
        }

        iso8583.setField(42, transBean.merchantId);

        if (StringUtils.isEmpty(transBean.currencyCode)) {
            throw new FieldException("30", getString(R.string.field_49_error));
        }

        iso8583.setField(49, transBean.currencyCode);

        // Entry mode 051 requires a valid PIN and 052 does not. Any mode starting 05 or 07 also
        // needs valid IC data.
        if ('1' == transBean.inputMode.charAt(2) && FieldInspector.invalidPin(transBean.pin)) {
            throw new FieldException("30", getString(R.string.field_52_error));
        }

        if ((transBean.inputMode.startsWith("05") || transBean.inputMode.startsWith("07")) &&
                FieldInspector.invalidICData(transBean.icData)) {
            throw new FieldException("30", getString(R.string.field_55_error));
        }

        if (FieldInspector.invalidMac(transBean)) {
            throw new FieldException("A0", getString(R.string.field_64_error));
        }

        iso8583.setField(64, "00");

        // saveWater runs only after packBytes succeeds, so a failed pack stores no record. Every
        // exception here becomes code 30.
        try {
            byte[] body = iso8583.packBytes();
            saveWater(TransType.TRANS_SALE, transBean);
            return replaceMac(body, transBean.ksn);
        } catch (Exception ex) {
            throw new FieldException("30", ex.getMessage());
        }
    }
}
