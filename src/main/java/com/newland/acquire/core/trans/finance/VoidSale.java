/*
 * Validates a request to void a stored sale of type TRANS_SALE and builds the packed ISO 8583
 * reply. parser finds the record by the request's reference number and rejects with code 25 when
 * none matches or its type differs. Each request field is then checked against a fixed value
 * (message type 0200, processing code 020000, service code 00) or against the record, and accepted
 * values are set in the inherited iso8583 packer. A failed check throws FieldException with code
 * 30, or A0 for the MAC. Only after every check passes is the reply packed, the record deleted and
 * the MAC slot filled with the request's KSN.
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
 * 消费撤销
 */
public class VoidSale extends AbstractTrans {
    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：消费撤销");
        // The lookup key is the reference number; field 37 is compared with the record again
        // further down.
        Water water = findWaterByRRN(transBean.referenceNum);
        if (water == null || water.getTransType() != TransType.TRANS_SALE) {
            throw new FieldException("25", getString(R.string.no_record));
        }

        // Clears the packer before fields are set; validation throws before packBytes, so a
        // rejected request deletes nothing.
        iso8583.initPack();
        if (emptyOrUnenqual(transBean.msgId, "0200")) {
            throw new FieldException("30", getString(R.string.field_0_error));
        }
        // The reply message type is derived by calMsgId from the request's 0200.
        String msgId = calMsgId(transBean.msgId);
        iso8583.setField(0, msgId);

        // The empty-mode guard matters because entry mode is only required later; for modes
        // starting with 02 the request PAN is not compared, and field 2 always takes the record's
        // PAN.
        if (!StringUtils.isEmpty(transBean.inputMode) && !transBean.inputMode.startsWith("02") && FieldInspector.invalidPan(transBean.pan, water.getPan())) {
            throw new FieldException("30", getString(R.string.field_2_error));
        }
        iso8583.setField(2, water.getPan());

        // Processing code 020000 is the one this void accepts; the TRANS_EPP_SALE void expects
        // 028000 instead.
        if (emptyOrUnenqual(transBean.processCode, "020000")) {
            throw new FieldException("30", getString(R.string.field_3_error));
        }
        iso8583.setField(3, transBean.processCode);

        if (emptyOrUnenqual(transBean.amount , water.getAmount())) {
            throw new FieldException("30", getString(R.string.field_4_error));
        }
        iso8583.setField(4, transBean.amount);

        if (emptyOrParseInt0(transBean.trace)) {
            throw new FieldException("30", getString(R.string.field_11_error));
        }
        iso8583.setField(11, transBean.trace);

        // Fields 12 and 13 are built from the device clock, not from the request.
        SimpleDateFormat fmt1 = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String time = fmt1.format(new Date());
        iso8583.setField(12, time);

        SimpleDateFormat fmt2 = new SimpleDateFormat("MMdd", Locale.getDefault());
        String date = fmt2.format(new Date());
        iso8583.setField(13, date);

        // Expiry date is optional; when present it must match the record's and is echoed in field
        // 14.
        if (!StringUtils.isEmpty(transBean.expDate)) {
            if (!transBean.expDate.equals(water.getExpDate())) {
                throw new FieldException("30", getString(R.string.field_14_error));
            }
            iso8583.setField(14, transBean.expDate);
        }

        // Settlement date is the next calendar day as MMdd, so 30 April gives 0501.
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        Date tomorrow = c.getTime();
        String settleDate = sdf.format(tomorrow);
        iso8583.setField(15, settleDate);

        // Later checks call startsWith and charAt on inputMode, so this required check must stay
        // before them.
        if (StringUtils.isEmpty(transBean.inputMode)) {
            throw new FieldException("30", getString(R.string.field_22_error));
        }

        if (!StringUtils.isEmpty(transBean.cardSn)) {
            iso8583.setField(23, transBean.cardSn);
        }

        if (emptyOrUnenqual(transBean.serviceCode, "00")) {
            throw new FieldException("30", getString(R.string.field_25_error));
        }
        iso8583.setField(25, transBean.serviceCode);

        // Track 2 is format-checked only for entry modes starting with 02 and track 3 whenever
        // present; neither is echoed.
        if (transBean.track2 != null && transBean.inputMode.startsWith("02") && FieldInspector.invalidTrack2(transBean.track2)) {
            throw new FieldException("30", getString(R.string.field_35_error));
        }
        if (transBean.track3 != null && FieldInspector.invalidTrack3(transBean.track3)) {
            throw new FieldException("30", getString(R.string.field_36_error));
        }

        // The reference number must match the record's and is echoed in field 37.
        if (emptyOrUnenqual(transBean.referenceNum, water.getReferenceNum())) {
            throw new FieldException("30", getString(R.string.field_37_error));
        }
        iso8583.setField(37, transBean.referenceNum);

        // An optional auth code must match the record's when supplied; otherwise field 38 is
        // omitted.
        if (!StringUtils.isEmpty(transBean.authCode)) {
            if (!transBean.authCode.equals(water.getAuthCode())) {
                throw new FieldException("30", getString(R.string.field_38_error));
            }
            iso8583.setField(38, transBean.authCode);
        }

        // Response code 00 is always set, because each failed check has already thrown.
        iso8583.setField(39, "00");

        if (emptyOrUnenqual(transBean.terminalId, water.getTerminalId())) {
            throw new FieldException("30", getString(R.string.field_41_error));
        }
        iso8583.setField(41, transBean.terminalId);

        if (emptyOrUnenqual(transBean.merchantId, water.getMerchantId())) {
            throw new FieldException("30", getString(R.string.field_42_error));
        }
        iso8583.setField(42, transBean.merchantId);

        // A PIN block is required when the third entry-mode character is 1, for example 021.
        if ('1' == transBean.inputMode.charAt(2) && FieldInspector.invalidPin(transBean.pin)) {
            throw new FieldException("30", getString(R.string.field_52_error));
        }

        // IC data is validated only when the entry mode starts with 05 or 07.
        if (transBean.inputMode.startsWith("05") || transBean.inputMode.startsWith("07")) {
            if (FieldInspector.invalidICData(transBean.icData)) {
                throw new FieldException("30", getString(R.string.field_55_error));
            }
        }

        // A MAC failure returns A0, unlike the 30 used for field errors.
        if (FieldInspector.invalidMac(transBean)) {
            throw new FieldException("A0", getString(R.string.field_64_error));
        }
        // Reserves the MAC field with a placeholder that replaceMac overwrites after packing.
        iso8583.setField(64, "00");

        // The record is removed after a successful pack and before replaceMac, so a failure in
        // replaceMac leaves it removed; every exception is mapped to code 30 with its message.
        try {
            byte[] packed = iso8583.packBytes();
            deleteWater(water);
            return replaceMac(packed, transBean.ksn);
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
