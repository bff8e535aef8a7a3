/*
 * Validates a reversal request against the stored record returned by getReversalWater and packs it
 * as an ISO 8583 message. The record must exist, or the call fails with code 25, and it supplies
 * the PAN. The processing code, amount, trace and service code must each match it, as must the
 * card sequence number when one is sent. Clock-derived fields and the fixed response code 00
 * follow the sale flows, and the bytes from replaceMac are returned without saving anything.
 */
package com.newland.acquire.core.trans.finance;

import com.newland.acquire.core.R;
import com.newland.acquire.core.db.entity.ReversalWater;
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
 * 冲正
 */
public class Reversal extends AbstractTrans {

    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：冲正");

        ReversalWater reversalWater = getReversalWater();

        // The record check precedes initPack, so a missing record fails before the packer is
        // touched.
        if (reversalWater == null) {
            throw new FieldException("25", getString(R.string.no_record));
        }

        iso8583.initPack();

        // Only msgId 0400 is accepted.
        if (emptyOrUnenqual(transBean.msgId, "0400")) {
            throw new FieldException("30", getString(R.string.field_0_error));
        }

        String msgId = calMsgId(transBean.msgId);

        iso8583.setField(0, msgId);

        iso8583.setField(2, reversalWater.getPan());

        if (emptyOrUnenqual(transBean.processCode, reversalWater.getProcessCode())) {
            throw new FieldException("30", getString(R.string.field_3_error));
        }

        iso8583.setField(3, transBean.processCode);

        if (emptyOrUnenqual(transBean.amount, reversalWater.getAmount())) {
            throw new FieldException("30", getString(R.string.field_4_error));
        }

        iso8583.setField(4, transBean.amount);

        // A trace mismatch reports code 25, like a missing record, rather than the 30 used for
        // other field mismatches.
        if (emptyOrUnenqual(transBean.trace, reversalWater.getTrace())) {
            throw new FieldException("25", getString(R.string.field_11_error));
        }

        iso8583.setField(11, transBean.trace);

        SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss",Locale.getDefault());
        String time = sdfTime.format(new Date());
        iso8583.setField(12, time);

        SimpleDateFormat sdfDate = new SimpleDateFormat("MMdd",Locale.getDefault());
        String date = sdfDate.format(new Date());
        iso8583.setField(13, date);

        SimpleDateFormat sdfSettle = new SimpleDateFormat("MMdd",Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // Settlement date is tomorrow, so a reversal made on 1231 packs 0101.
        calendar.add(Calendar.DAY_OF_MONTH, +1);
        Date dAfter = calendar.getTime();
        String settleDate = sdfSettle.format(dAfter);
        iso8583.setField(15, settleDate);

        // Card sequence number is optional; when sent, it must equal the stored one before being
        // packed as field 23.
        if(!StringUtils.isEmpty(transBean.cardSn)) {
            if (!transBean.cardSn.equals(reversalWater.getCardSn())) {
                throw new FieldException("30", getString(R.string.field_23_error));
            }

            iso8583.setField(23, transBean.cardSn);
        }

        if (emptyOrUnenqual(transBean.serviceCode, reversalWater.getServiceCode())) {
            throw new FieldException("30", getString(R.string.field_25_error));
        }

        iso8583.setField(25, transBean.serviceCode);

        // Reference number and auth code are fresh clock values, not copied from the record; at
        // 09:30:00, for example, field 38 is 093000.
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

        // For entry modes starting with 05 or 07, IC data only has to be non-empty. No PIN or track checks are
        // made, and a null inputMode simply skips this check.
        if (transBean.inputMode != null && (transBean.inputMode.startsWith("05") || transBean.inputMode.startsWith("07"))) {
            if (StringUtils.isEmpty(transBean.icData)) {
                throw new FieldException("30", getString(R.string.field_55_error));
            }
        }

        // MAC failure is A0. The 00 in field 64 is packed, and the body then goes with the KSN to
        // replaceMac.
        if (FieldInspector.invalidMac(transBean)) {
            throw new FieldException("A0", getString(R.string.field_64_error));
        }

        iso8583.setField(64, "00");

        try {
            byte[] body = iso8583.packBytes();

            return replaceMac(body, transBean.ksn);
        } catch (Exception ex) {
            // Packing errors surface as code 30, carrying the exception's message.
            throw new FieldException("30", ex.getMessage());
        }
    }
}
