/*
 * Base for transaction handlers: a subclass turns a request TransBean into response bytes in
 * parser, building reply fields in its own ServerPacket. The helpers record a finished transaction
 * as a Water row and find earlier rows by trace, reference number, QR order or auth code. They
 * also fetch the pending reversal record and re-sign a packed message with a fresh MAC. Others
 * read PAN, TLV or QR-tag data out of request fields. Keys and the algorithm choice are read from
 * ParamsUtils on every call, so a setting change takes effect on the next transaction.
 */
package com.newland.acquire.core.trans;

import android.util.ArrayMap;

import com.newland.acquire.core.BaseApplication;
import com.newland.acquire.core.constant.AlgorithmType;
import com.newland.acquire.core.constant.TransType;
import com.newland.acquire.core.db.DbUtils;
import com.newland.acquire.core.db.dao.ReversalDao;
import com.newland.acquire.core.db.dao.WaterDao;
import com.newland.acquire.core.db.entity.ReversalWater;
import com.newland.acquire.core.db.entity.Water;
import com.newland.acquire.core.exception.FieldException;
import com.newland.acquire.core.params.ParamsConst;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.core.utils.DukptMacUtils;
import com.ixmeria.util.BytesUtils;
import com.ixmeria.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class AbstractTrans {
    protected final static String ACQUIRE_CODE = "00093900";
    /**
     * Per-handler reply fields; initPack must run before any getField or setField here, because
     * the field map is only created there.
     */
    protected ServerPacket iso8583 = new ServerPacket();

    /**
     * Builds the response bytes for one request; a subclass throws FieldException with the
     * response code when a request field fails its check.
     */
    protected abstract byte[] parser(TransBean transBean) throws FieldException;

    /**
     * 保存交易流水
     */
    protected void saveWater(int transType, TransBean transBean) {
        // Request values win; pan, time, date, reference number and auth code fall back to reply
        // fields 2, 12, 13, 37 and 38 only when the request left them null or empty. For example,
        // a request without field 37 stores the reference number set into the reply.
        WaterDao waterDao = DbUtils.getWaterDao();
        Water water = new Water();
        water.setTransType(transType);
        if (StringUtils.isEmpty(transBean.pan)) {
            water.setPan(iso8583.getField(2));
        } else {
            //TODO 这里默认客户端给的数据都是有意义的
            water.setPan(transBean.pan);
        }
        water.setAmount(transBean.amount);
        if (StringUtils.isEmpty(transBean.time)) {
            water.setTime(iso8583.getField(12));
        } else {
            water.setTime(transBean.time);
        }
        if (StringUtils.isEmpty(transBean.date)) {
            water.setDate(iso8583.getField(13));
        } else {
            water.setDate(transBean.date);
        }
        water.setExpDate(transBean.expDate);
        water.setInputMode(transBean.inputMode);
        water.setCardSn(transBean.cardSn);
        water.setServiceCode(transBean.serviceCode);
        water.setTrack2(transBean.track2);
        water.setTrack3(transBean.track3);
        if (StringUtils.isEmpty(transBean.referenceNum)) {
            water.setReferenceNum(iso8583.getField(37));
        } else {
            water.setReferenceNum(transBean.referenceNum);
        }
        if (StringUtils.isEmpty(transBean.authCode)) {
            water.setAuthCode(iso8583.getField(38));
        } else {
            water.setAuthCode(transBean.authCode);
        }
        water.setTerminalId(transBean.terminalId);
        water.setMerchantId(transBean.merchantId);
        water.setCurrencyCode(transBean.currencyCode);
        water.setTrace(transBean.trace);
        // The request's field 62 is stored as the batch number.
        water.setBatchNum(transBean.field62);
        //这几类交易额外保存61域中的二维码订单号
        if (transType == TransType.TRANS_SCAN_PAY || transType == TransType.TRANS_SCAN_REFUND || transType == TransType.TRANS_QUERY_SCAN) {
            // Taken from reply field 61, not from the request's field61.
            water.setQrOrder(iso8583.getField(61));
        }
        waterDao.insert(water);
    }

    protected Water findWaterByTrace(String trace) {
        WaterDao waterDao = DbUtils.getWaterDao();
        return waterDao.findByTrace(trace);
    }

    protected Water findWaterByRRN(String referenceNum) {
        WaterDao waterDao = DbUtils.getWaterDao();
        return waterDao.findByRRN(referenceNum);
    }

    protected Water findWaterByQrOrder(String qrOrder) {
        WaterDao waterDao = DbUtils.getWaterDao();
        return waterDao.findByQrOrder(qrOrder);
    }

    protected Water findWaterByAuth(String authCode) {
        WaterDao waterDao = DbUtils.getWaterDao();
        return waterDao.findWaterByAuth(authCode);
    }

    protected ReversalWater getReversalWater() {
        ReversalDao reversalDao = DbUtils.getReversalDao();
        // Returns the first row from getAll, in DAO order, or null when the DAO returns null or no
        // rows; any further rows are ignored.
        List<ReversalWater> list = reversalDao.getAll();
        if (list == null || list.size() == 0) {
            return null;
        } else {
            return list.get(0);
        }
    }

    protected void deleteWater(Water water) {
        WaterDao waterDao = DbUtils.getWaterDao();
        waterDao.delete(water);
    }

    /**
     * 从资源文件获取字符串
     */
    protected String getString(int resId) {
        return BaseApplication.getInstance().getString(resId);
    }

    /**
     * True when src is null or empty, or differs from rightValue under case-sensitive equals.
     */
    protected boolean emptyOrUnenqual(String src, String rightValue) {
        return StringUtils.isEmpty(src) || !src.equals(rightValue);
    }

    /**
     * True for empty, non-digit or zero-valued strings, e.g. "000000000000" gives true and
     * "000000000100" false. Parsing as a long lets twelve-digit amounts through; a digit string
     * too large for a long throws NumberFormatException.
     */
    protected boolean emptyOrParseInt0(String src) {
        return StringUtils.isEmpty(src) || !StringUtils.isDigital(src) || Long.parseLong(src) == 0;

    }

    /**
     * Re-signs a packed message: the last 8 bytes are taken as the old MAC and dropped, a MAC is
     * computed over the rest, and its hex form is decoded and appended. ksn is only used by the
     * two DUKPT types.
     */
    protected byte[] replaceMac(byte[] bytes8583, String ksn) {
        byte[] data = Arrays.copyOf(bytes8583, bytes8583.length - 8);
        String mac = null;

        // An unset ALGORITHM_TYPE defaults to DES, which uses the stored MAC key directly with the
        // IS_SM4 flag passed through.
        int type = ParamsUtils.getInt(ParamsConst.ALGORITHM_TYPE, AlgorithmType.DES);
        if (type == AlgorithmType.DES) {
            boolean isSm4 = ParamsUtils.getBoolean(ParamsConst.IS_SM4);
            byte[] macKey = BytesUtils.str2bcd(ParamsUtils.getString(ParamsConst.MAC_KEY), false);
            mac = DukptMacUtils.softMacX919(macKey, data, isSm4);
        } else if (type == AlgorithmType.DUKPT_BDK) {
            String bdk = ParamsUtils.getString(ParamsConst.BDK_KEY);
            String ipek = DukptMacUtils.obtainIpek(bdk, ksn);
            String pek = DukptMacUtils.getDiverKey(BytesUtils.hexToBytes(ksn), BytesUtils.hexToBytes(ipek));
            mac = DukptMacUtils.getDukptMacX919(pek, data);
        } else if (type == AlgorithmType.DUKPT_IPEK) {
            String ipekKey = ParamsUtils.getString(ParamsConst.IPEK_KEY);
            String pek = DukptMacUtils.getDiverKey(BytesUtils.hexToBytes(ksn), BytesUtils.hexToBytes(ipekKey));
            mac = DukptMacUtils.getDukptMacX919(pek, data);
        }
        return BytesUtils.merge(data, BytesUtils.hexToBytes(mac));
    }


    /**
     * Returns the characters before the first 'D', decrypting the track first when USE_TDK is set;
     * null when the track is empty or has no 'D'. For example, "6222021234567890D2512..." gives
     * "6222021234567890".
     */
    protected String getPanByTrack(String track) {
        if (ParamsUtils.getBoolean(ParamsConst.USE_TDK)) {
            track = FieldInspector.undesTrack(track);
        }

        if (StringUtils.isEmpty(track)) {
            return null;
        }
        if (!track.contains("D")) {
            return null;
        } else {
            int index = track.indexOf("D");
            return track.substring(0, index);
        }
    }

    /**
     * 计算应答msgId
     */
    protected String calMsgId(String msgId) {
        // Setting bit 0x10 of the second byte turns a request type into its response type. For
        // example, "0200" gives bytes 02 00, the second byte becomes 0x10, and the result is
        // "0210"; "0800" gives "0810". The input needs at least four hex characters.
        byte[] bMsg = BytesUtils.hexToBytes(msgId);
        bMsg[1] |= 0b010000;
        return BytesUtils.bcdToString(bMsg);
    }


    /**
     * Splits the first TLV element off a hex string and returns tag, value and the remaining hex,
     * so a caller can loop by passing the remainder back in.
     */
    protected String[] parseOneTlv(String tlv) {
        byte[] data = BytesUtils.hexToBytes(tlv);
        int tagLen = 1;
        // A first tag byte with its low five bits all set means the tag continues, and a second
        // byte with its top bit set adds a third. For example, 9F starts a two-byte tag and 5A is
        // a one-byte tag.
        if ((data[0] & 0b11111) == 0b11111) {
            tagLen++;
            if ((data[1] & 0b10000000) == 0b10000000) {
                tagLen++;
            }
        }
        int lenValue = 0;
        int lenLen = 1;
        // With the top bit set the length is in long form: the low seven bits count the length
        // bytes that follow. Counts 1 to 3 are read, and any other count leaves lenValue at 0. For
        // example, 81 FF means one length byte and a value of 255 bytes.
        if ((data[tagLen] & 0b10000000) == 0b10000000) {
            int tmpLen = data[tagLen] & 0b1111111;
            lenLen += tmpLen;
            switch (tmpLen) {
                case 1:
                    lenValue = data[tagLen + 1] & 0xFF;
                    break;
                case 2:
                    lenValue = ((data[tagLen + 1] & 0xFF) << 8) | (data[tagLen + 2] & 0xFF);
                    break;
                case 3:
                    lenValue = ((data[tagLen + 1] & 0xFF) << 16) | ((data[tagLen + 2] & 0xFF) << 8) | (data[tagLen + 3] & 0xFF);
                    break;
            }
        } else {
            lenValue = data[tagLen] & 0b11111111;
        }
        // tagLen, lenLen and lenValue count bytes; the string holds two hex characters a byte.
        int valueStart = (tagLen + lenLen) * 2;
        // For example, "9F0206000000000100AB" gives tagLen 2, length byte 06 and valueStart 6,
        // returning "9F02", "000000000100" and "AB". A declared length past the end of the string
        // throws StringIndexOutOfBoundsException.
        return new String[]{tlv.substring(0, tagLen * 2), tlv.substring(valueStart, valueStart + lenValue * 2), tlv.substring(valueStart + lenValue * 2)};
    }


    /**
     * Reads field 59 as hex-encoded text made of entries: a two-character tag, a three-digit
     * decimal length, then that many characters. For example, the text "A2005hello" maps "A2" to
     * "hello". Returns null for empty input. On any parse error the exception is printed and the
     * entries read so far are returned, or null if there were none.
     */
    protected Map<String, String> pareserUnionQrTlv(String field59) {
        if (StringUtils.isEmpty(field59))
            return null;
        // Created lazily, so input that decodes to no entries yields null rather than an empty
        // map.
        Map<String, String> values = null;
        try {
            String tmp = StringUtils.hexToStr(field59);
            int index = 0;
            while (index < tmp.length()) {
                String tag = tmp.substring(index, index + 2);
                int len = Integer.parseInt(tmp.substring(index + 2, index + 2 + 3));
                if (values == null) {
                    values = new ArrayMap<>();
                }
                values.put(tag, tmp.substring(index + 2 + 3, index + 2 + 3 + len));
                index = index + 2 + 3 + len;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Builds a string of len digits, each from Random.nextInt(9); len 0 gives an empty string. A
     * new Random is created on each call.
     */
    protected String getRandom(int len) {
        StringBuilder r = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < len; i++) {
            r.append(random.nextInt(9));
        }
        return r.toString();
    }


}
