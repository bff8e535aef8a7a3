/*
 * Validates a refund request against the stored sale it refers to and packs it as an ISO 8583
 * message. parser first looks up the original record by reference number and fails with code 25
 * unless it exists and is a TRANS_SALE; only then does it reset the packer. The PAN comes from
 * that record. The reference number, auth code, terminal ID and merchant ID must match it, and the
 * amount may not exceed it. Unlike the sale flows, nothing is saved after packing; the bytes from
 * replaceMac are returned.
 */
package com.newland.acquire.core.trans.finance;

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

/**
 * 退货
 */
public class Refund extends AbstractTrans {

    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：退货");

        Water water = findWaterByRRN(transBean.referenceNum);

        // An EPP sale record also fails here, since only TRANS_SALE counts. The lookup precedes
        // initPack, so a missing record never touches the packer.
        if (water == null || water.getTransType() != TransType.TRANS_SALE) {
            throw new FieldException("25", getString(R.string.no_record));
        }

        iso8583.initPack();

        // Refunds arrive as msgId 0220 with processing code 200000.
        if (emptyOrUnenqual(transBean.msgId, "0220")) {
            throw new FieldException("30", getString(R.string.field_0_error));
        }

        String msgId = calMsgId(transBean.msgId);

        iso8583.setField(0, msgId);

        iso8583.setField(2, water.getPan());

        if (emptyOrUnenqual(transBean.processCode, "200000")) {
            throw new FieldException("30", getString(R.string.field_3_error));
        }

        iso8583.setField(3, transBean.processCode);

        // The amount must be all digits before parseLong reads it below.
        if (!StringUtils.isDigital(transBean.amount)) {
            throw new FieldException("30", getString(R.string.field_4_error));
        }

        //退货金额不能大于原交易金额
        if (water.getAmount() != null &&
                Long.parseLong(transBean.amount) > Long.parseLong(water.getAmount())) {
            // For example, 000000015000 against an original 000000010000 lands here because 15000
            // > 10000. A stored record without an amount skips this check.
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
        calendar.add(Calendar.DAY_OF_MONTH, +1);
        Date dAfter = calendar.getTime();
        String settleDate = sdfSettle.format(dAfter);
        iso8583.setField(15, settleDate);

        // inputMode is required because the track 2, PIN and IC checks below read it.
        if (StringUtils.isEmpty(transBean.inputMode)) {
            throw new FieldException("30", getString(R.string.field_22_error));
        }

        if(!StringUtils.isEmpty(transBean.cardSn)) {
            iso8583.setField(23, transBean.cardSn);
        }

        if (emptyOrUnenqual(transBean.serviceCode, "00")) {
            throw new FieldException("30", getString(R.string.field_25_error));
        }

        iso8583.setField(25, transBean.serviceCode);

        if (transBean.track2 != null && transBean.inputMode.startsWith("02") &&
                FieldInspector.invalidTrack2(transBean.track2)) {
            throw new FieldException("30", getString(R.string.field_35_error));
        }

        if (transBean.track3 != null && FieldInspector.invalidTrack3(transBean.track3)) {
            throw new FieldException("30", getString(R.string.field_36_error));
        }

        // The request must name the original's reference number, but field 37 is packed with a
        // fresh clock value in yyMMddHHmmss form, not that number.
        if (emptyOrUnenqual(transBean.referenceNum, water.getReferenceNum())) {
            throw new FieldException("30", getString(R.string.field_37_error));
        }

        SimpleDateFormat sdfRef = new SimpleDateFormat("yyMMddHHmmss",Locale.getDefault());
        iso8583.setField(37, sdfRef.format(new Date()));

        // Auth code is optional. When given, it must equal the original's and is echoed as field
        // 38; otherwise field 38 is left unset.
        if(!StringUtils.isEmpty(transBean.authCode)) {
            if (!transBean.authCode.equals(water.getAuthCode())) {
                throw new FieldException("30", getString(R.string.field_38_error));
            }

            iso8583.setField(38, transBean.authCode);
        }

        iso8583.setField(39, "00");

        // Terminal and merchant IDs must both match those stored with the original sale.
        if (emptyOrUnenqual(transBean.terminalId, water.getTerminalId())) {
            throw new FieldException("30", getString(R.string.field_41_error));
        }

        iso8583.setField(41, transBean.terminalId);

        if (emptyOrUnenqual(transBean.merchantId, water.getMerchantId())) {
            throw new FieldException("30", getString(R.string.field_42_error));
        }

        iso8583.setField(42, transBean.merchantId);

        // A third entry-mode character of 1 demands a valid PIN, and prefixes 05 and 07 demand
        // valid IC data.
        if ('1' == transBean.inputMode.charAt(2) && FieldInspector.invalidPin(transBean.pin)) {
            throw new FieldException("30", getString(R.string.field_52_error));
        }

        if ((transBean.inputMode.startsWith("05") || transBean.inputMode.startsWith("07")) &&
                FieldInspector.invalidICData(transBean.icData)) {
            throw new FieldException("30", getString(R.string.field_55_error));
        }

        // MAC failure is reported as A0. Any exception while packing or in replaceMac becomes code
        // 30 carrying its message.
        if (FieldInspector.invalidMac(transBean)) {
            throw new FieldException("A0", getString(R.string.field_64_error));
        }

        iso8583.setField(64, "00");

        try {
            byte[] body = iso8583.packBytes();

            return replaceMac(body, transBean.ksn);
        } catch (Exception ex) {
            throw new FieldException("30", ex.getMessage());
        }
    }
}
