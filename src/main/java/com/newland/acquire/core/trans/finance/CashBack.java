/*
 * Handles a cash-back purchase, sent as a 0200 request with processing code 090000 and condition
 * code 00. parser checks the request in field order and copies accepted fields into the reply. It
 * adds time-based fields, a next-day settlement date and response code 00, and throws
 * FieldException with 30 for a bad field or A0 for a bad MAC. Once the reply packs, the request is
 * saved as a transaction record under the TRANS_SALE type code. TransExecutor does not save a
 * reversal record before this handler runs.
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

public class CashBack extends AbstractTrans {
    @Override
    public byte[] parser(TransBean transBean) throws FieldException {
        LoggerUtils.i("处理类型：消费");
        iso8583.initPack();
        //0消息类型
        if (emptyOrUnenqual(transBean.msgId, "0200")) {
            throw new FieldException("30", getString(R.string.field_0_error));
        } else {
            String msgId = calMsgId(transBean.msgId);
            iso8583.setField(0, msgId);
        }
        //2主账号
        if (!StringUtils.isEmpty(transBean.pan)) {
            iso8583.setField(2, transBean.pan);
        } else {
            // When field 2 is empty, the PAN is whatever getPanByTrack extracts from track 2.
            iso8583.setField(2, getPanByTrack(transBean.track2));
        }
        //3处理码
        if (emptyOrUnenqual(transBean.processCode, "090000")) {
            throw new FieldException("30", getString(R.string.field_3_error));
        } else {
            iso8583.setField(3, transBean.processCode);
        }
        //4交易金额
        if (emptyOrParseInt0(transBean.amount)) {
            throw new FieldException("30", getString(R.string.field_4_error));
        } else {
            iso8583.setField(4, transBean.amount);
        }
        //11受卡方系统跟踪号
        if (emptyOrParseInt0(transBean.trace)) {
            throw new FieldException("30", getString(R.string.field_11_error));
        } else {
            iso8583.setField(11, transBean.trace);
        }
        //12受卡方所在地时间
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss",
                Locale.getDefault());
        String time = formatter.format(new Date());
        iso8583.setField(12, time);
        //13受卡方所在地日期
        formatter = new SimpleDateFormat("MMdd",
                Locale.getDefault());
        String date = formatter.format(new Date());
        iso8583.setField(13, date);
        //14卡有效期
        if (!StringUtils.isEmpty(transBean.expDate)) {
            iso8583.setField(14, transBean.expDate);
        }
        //15清算日期  取下一天的日期
        formatter = new SimpleDateFormat("MMdd", Locale.getDefault());
        // The settlement date is tomorrow as MMdd. Calendar rolls over the month and year, so on
        // the last day of December it gives 0101.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        Date dAfter = calendar.getTime();
        String settleDate = formatter.format(dAfter);
        iso8583.setField(15, settleDate);
        //22服务点输入方式码
        if (StringUtils.isEmpty(transBean.inputMode)) {
            throw new FieldException("30", getString(R.string.field_22_error));
        } else {
            iso8583.setField(22, transBean.inputMode);
        }
        //23卡片序列号
        if (!StringUtils.isEmpty(transBean.cardSn)) {
            iso8583.setField(23, transBean.cardSn);
        }
        //24nii
        iso8583.setField(24, transBean.nii);
        //25服务点条件码
        if (emptyOrUnenqual(transBean.serviceCode, "00")) {
            // Only condition code 00 is accepted, the value TransUtils needs to route 090000 here.
            throw new FieldException("30", getString(R.string.field_25_error));
        } else {
            iso8583.setField(25, transBean.serviceCode);
        }
        //35磁道2
        if (transBean.track2 != null) {
            // Track 2 is validated only for entry modes starting with 02. For other modes any
            // non-null value passes.
            if (!StringUtils.isEmpty(transBean.inputMode) && transBean.inputMode.startsWith("02") && FieldInspector.invalidTrack2(transBean.track2)) {
                throw new FieldException("30", getString(R.string.field_35_error));
            }
        }
        //36磁道3
        if (transBean.track3 != null) {
            if (FieldInspector.invalidTrack3(transBean.track3)) {
                throw new FieldException("30", getString(R.string.field_36_error));
            }
        }
        //37系统检索参考号
        formatter = new SimpleDateFormat("yyMMddHHmmss",
                Locale.getDefault());
        iso8583.setField(37, formatter.format(new Date()));
        //38授权码
        formatter = new SimpleDateFormat("HHmmss",
                Locale.getDefault());
        // The authorization code is the current local time as HHmmss.
        iso8583.setField(38, formatter.format(new Date()));
        //39应答码
        iso8583.setField(39, "00");
        //41受卡机终端标识码
        if (StringUtils.isEmpty(transBean.terminalId)) {
            throw new FieldException("30", getString(R.string.field_41_error));
        } else {
            iso8583.setField(41, transBean.terminalId);
        }
        //42受卡方标识码
        if (StringUtils.isEmpty(transBean.merchantId)) {
            throw new FieldException("30", getString(R.string.field_42_error));
        } else {
            iso8583.setField(42, transBean.merchantId);
        }
        //49交易货币代码
        if (StringUtils.isEmpty(transBean.currencyCode)) {
            // Currency is mandatory here, while Balance copies field 49 without checking it.
            throw new FieldException("30", getString(R.string.field_49_error));
        } else {
            iso8583.setField(49, transBean.currencyCode);
        }
        //52个人标识码PIN
        if ('1' == transBean.inputMode.charAt(2)) {
            if (FieldInspector.invalidPin(transBean.pin)) {
                throw new FieldException("30", getString(R.string.field_52_error));
            }
        }
        //55 ic卡磁条数据
        if (transBean.inputMode.startsWith("05") || transBean.inputMode.startsWith("07")) {
            if (FieldInspector.invalidICData(transBean.icData)) {
                throw new FieldException("30", getString(R.string.field_55_error));
            }
        }
        //64MAC
        if (FieldInspector.invalidMac(transBean)) {
            throw new FieldException("A0", getString(R.string.field_64_error));
        }
        // Placeholder so field 64 is present when packing. replaceMac then builds the final reply
        // with transBean.ksn.
        iso8583.setField(64, "00");
        try {
            // The record is saved only after packing succeeds and before replaceMac. An exception
            // from any of the three becomes FieldException 30, which TransExecutor turns into an
            // error reply.
            byte[] pack = iso8583.packBytes();
            saveWater(TransType.TRANS_SALE, transBean);
            return replaceMac(pack, transBean.ksn);
        } catch (Exception e) {
            throw new FieldException("30", e.getMessage());
        }
    }
}
