/*
 * Validates a request to void an authorisation completion and builds the packed ISO 8583 reply for
 * it. parser looks up the stored Water record by the request's auth code and rejects with code 25
 * unless that record is a TRANS_AUTHSALE. It then checks each request field against a fixed value
 * or the record and writes accepted values into the inherited iso8583 packer. Any failed check
 * throws FieldException with code 30, or A0 for the MAC, before packing. On success the reply is
 * packed, the record deleted and the MAC slot filled through replaceMac with the request's KSN.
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
 * 完成请求撤销
 */
public class VoidAuthSale extends AbstractTrans {
    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：授权完成撤销");
        Water water = findWaterByAuth(transBean.authCode);
        if (water == null || water.getTransType() != TransType.TRANS_AUTHSALE) {
            throw new FieldException("25", getString(R.string.no_record));
        }

        // Starts a fresh pack before any field is set; every check below throws before packBytes,
        // so a rejected request never reaches packing or deletion.
        iso8583.initPack();
        if (emptyOrUnenqual(transBean.msgId, "0220")) {
            throw new FieldException("30", getString(R.string.field_0_error));
        }
        // The request type must be 0220; the reply type is whatever calMsgId derives from it.
        String msgId = calMsgId(transBean.msgId);
        iso8583.setField(0, msgId);

        // Field 2 is filled from the stored record, not the request; the request PAN is only
        // format-checked, and only when it is present.
        iso8583.setField(2, water.getPan());
        if (transBean.pan != null && FieldInspector.invalidPan(transBean.pan)) {
            throw new FieldException("30", getString(R.string.field_2_error));
        }

        if (emptyOrUnenqual(transBean.processCode, "020000")) {
            throw new FieldException("30", getString(R.string.field_3_error));
        }
        iso8583.setField(3, transBean.processCode);

        if (emptyOrUnenqual(transBean.amount, water.getAmount())) {
            throw new FieldException("30", getString(R.string.field_4_error));
        }
        iso8583.setField(4, transBean.amount);

        if (emptyOrParseInt0(transBean.trace)) {
            throw new FieldException("30", getString(R.string.field_11_error));
        }
        iso8583.setField(11, transBean.trace);

        // Fields 12 and 13 come from this device's clock when the reply is built, not from the
        // request.
        SimpleDateFormat fmt1 = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String time = fmt1.format(new Date());
        iso8583.setField(12, time);

        SimpleDateFormat fmt2 = new SimpleDateFormat("MMdd", Locale.getDefault());
        String date = fmt2.format(new Date());
        iso8583.setField(13, date);

        // Settlement date is tomorrow as MMdd; Calendar rolls the month and year, so a reply built
        // on 31 December carries 0101.
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        Date tomorrow = c.getTime();
        String settleDate = sdf.format(tomorrow);
        iso8583.setField(15, settleDate);

        // Entry mode is required though it is not echoed, because later checks read its prefix and
        // its third character; this guard must stay ahead of them.
        if (StringUtils.isEmpty(transBean.inputMode)) {
            throw new FieldException("30", getString(R.string.field_22_error));
        }

        if (!StringUtils.isEmpty(transBean.cardSn)) {
            iso8583.setField(23, transBean.cardSn);
        }

        if (emptyOrUnenqual(transBean.serviceCode, "06")) {
            throw new FieldException("30", getString(R.string.field_25_error));
        }
        iso8583.setField(25, transBean.serviceCode);

        // Track 2 is format-checked only when the entry mode starts with 02, track 3 whenever
        // present; neither is copied into the reply.
        if (transBean.track2 != null && transBean.inputMode.startsWith("02") && FieldInspector.invalidTrack2(transBean.track2)) {
            throw new FieldException("30", getString(R.string.field_35_error));
        }
        if (transBean.track3 != null && FieldInspector.invalidTrack3(transBean.track3)) {
            throw new FieldException("30", getString(R.string.field_36_error));
        }

        // The auth code is optional here; when given it must equal the record's and is echoed in
        // field 38.
        if (!StringUtils.isEmpty(transBean.authCode)) {
            if (!transBean.authCode.equals(water.getAuthCode())) {
                throw new FieldException("30", getString(R.string.field_38_error));
            }
            iso8583.setField(38, transBean.authCode);
        }

        // Response code 00 is set unconditionally, since every rejection has already thrown.
        iso8583.setField(39, "00");

        if (emptyOrUnenqual(transBean.terminalId, water.getTerminalId())) {
            throw new FieldException("30", getString(R.string.field_41_error));
        }
        iso8583.setField(41, transBean.terminalId);

        if (emptyOrUnenqual(transBean.merchantId, water.getMerchantId())) {
            throw new FieldException("30", getString(R.string.field_42_error));
        }
        iso8583.setField(42, transBean.merchantId);

        // A third entry-mode character of 1, as in 021, requires a valid PIN block.
        if ('1' == transBean.inputMode.charAt(2) && FieldInspector.invalidPin(transBean.pin)) {
            throw new FieldException("30", getString(R.string.field_52_error));
        }

        // IC data is checked only for entry modes starting with 05 or 07.
        if (transBean.inputMode.startsWith("05") || transBean.inputMode.startsWith("07")) {
            if (FieldInspector.invalidICData(transBean.icData)) {
                throw new FieldException("30", getString(R.string.field_55_error));
            }
        }

        // A MAC failure uses its own response code, A0, instead of 30.
        if (FieldInspector.invalidMac(transBean)) {
            throw new FieldException("A0", getString(R.string.field_64_error));
        }
        // Field 64 holds a placeholder so the packed bytes carry a MAC slot, which replaceMac
        // overwrites using the KSN.
        iso8583.setField(64, "00");

        // The record is deleted only after packBytes succeeds but before replaceMac, so a
        // replaceMac failure leaves it deleted; any exception here becomes code 30 carrying its
        // message.
        try {
            byte[] packed = iso8583.packBytes();
            deleteWater(water);
            return replaceMac(packed, transBean.ksn);
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
