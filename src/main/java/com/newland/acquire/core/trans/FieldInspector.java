/*
 * Static checks on request fields; each returns true when the field is invalid, so callers reject
 * on true. Track checks first decrypt the track with the TDK through undesTrack when USE_TDK is
 * set. The MAC check recomputes the MAC over the raw request under the configured algorithm. The
 * IC-data check requires every tag listed in a bundled asset file, loaded once when the class
 * initialises. Keys and flags are read from ParamsUtils on every call.
 */
package com.newland.acquire.core.trans;

import com.newland.acquire.core.BaseApplication;
import com.newland.acquire.core.FileConst;
import com.newland.acquire.core.constant.AlgorithmType;
import com.newland.acquire.core.params.ParamsConst;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.core.utils.DukptMacUtils;
import com.ixmeria.crypto.DesUtils;
import com.ixmeria.crypto.Sm4Utils;
import com.ixmeria.util.BytesUtils;
import com.ixmeria.util.LoggerUtils;
import com.ixmeria.util.StringUtils;
import com.ixmeria.util.TLVUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 域检查器，需要借助密钥组件
 */
public class FieldInspector {
    /**
     * Required IC tag prefixes; filled once by the static block and only read afterwards.
     */
    private static final List<String> IC_CHECK_TAG = new ArrayList<>();


    static {
        // The file holds one tag per line; blank lines and lines starting with '#' are skipped,
        // and the rest are trimmed. An IOException is printed and leaves whatever was read,
        // possibly nothing. With an empty list, invalidICData only checks that the data is present
        // and parsable.
        try {
            InputStream inputStream = BaseApplication.getInstance().getAssets().open(FileConst.CUP_IC_CHECK_TAG);
            InputStreamReader is = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(is);
            String temp;
            while ((temp = bufferedReader.readLine()) != null) {
                if (StringUtils.isEmpty(temp) || temp.trim().startsWith("#"))
                    continue;
                IC_CHECK_TAG.add(temp.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查pan域是否有效
     *
     * @return true:pan域无效
     */
    public static boolean invalidPan(String pan) {
        // A PAN longer than 19 characters is rejected; its characters are not checked for digits.
        if (StringUtils.isEmpty(pan) || pan.length() > 19) {
            return true;
        }
        return false;
    }

    public static boolean invalidPan(String pan, String oldPan) {
        // Adds the rule that pan must equal oldPan exactly, so a null oldPan always makes it
        // invalid.
        if (StringUtils.isEmpty(pan) || pan.length() > 19 || !pan.equals(oldPan)) {
            return true;
        }
        return false;
    }

    /**
     * Decrypts the block just before the track's last byte and splices the plain text back in
     * place; the last byte and everything before the block are kept as they are.
     */
    static String undesTrack(String track) {
        byte[] tdk = BytesUtils.str2bcd(ParamsUtils.getString(ParamsConst.TDK_KEY), false);
        // dataLen counts bytes, rounding an odd hex length up, and dataIdx is the hex offset of
        // the last byte. For example, 37 characters give dataLen 19 and dataIdx 36. DES takes 8
        // bytes, so tdbIdx is 10 and the block is hex 20 to 36; SM4 takes 16 bytes, so tdbIdx is 2
        // and the block is hex 4 to 36.
        int dataLen = (track.length() + 1) / 2;
        int dataIdx = (dataLen - 1) * 2;
        int tdbIdx;
        if (ParamsUtils.getBoolean(ParamsConst.IS_SM4)) {
            tdbIdx = dataLen - 1 - 16;
        } else {
            tdbIdx = dataLen - 1 - 8;
        }
        // Tracks shorter than 17 hex characters, or 33 with SM4, make tdbIdx negative, and
        // substring then throws.
        byte[] data = BytesUtils.str2bcd(track.substring(tdbIdx * 2, dataIdx), false);
        byte[] rawData;
        if (ParamsUtils.getBoolean(ParamsConst.IS_SM4)) {
            rawData = Sm4Utils.decrypt(tdk, data);
        } else {
            rawData = DesUtils.softUndes(tdk, data);
        }
        return track.substring(0, tdbIdx * 2) + BytesUtils.bcdToString(rawData) + track.substring(dataIdx);
    }

    /**
     * 检查track2是否有效
     */
    public static boolean invalidTrack2(String track2) {
        if (ParamsUtils.getBoolean(ParamsConst.USE_TDK)) {
            track2 = undesTrack(track2);
        }
        // The PAN is the part before the first 'D' and must be 1 to 19 characters. The four
        // characters after 'D' must be digits forming a real yyMM. For example, "D2512" passes,
        // while "D2513" fails at month 13 because leniency is off. A track with no 'D' is invalid.
        int index = track2.indexOf("D");
        if (index == -1)
            return true;

        String pan = track2.substring(0, index);
        if (StringUtils.isEmpty(pan) || pan.length() > 19 || track2.length() < index + 1 + 4) {
            return true;
        }

        String expDate = track2.substring(index + 1, index + 1 + 4);

        if (!StringUtils.isDigital(expDate)) {
            return true;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMM", Locale.getDefault());
        simpleDateFormat.setLenient(false);
        try {
            simpleDateFormat.parse(expDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * 检查track3是否有效
     */
    public static boolean invalidTrack3(String track3) {
        if (ParamsUtils.getBoolean(ParamsConst.USE_TDK)) {
            track3 = undesTrack(track3);
        }
        // Track 3 must contain 'D' and start with "99"; the PAN runs from after those two
        // characters up to 'D' and must be 1 to 19 long.
        int index = track3.indexOf("D");
        if (index == -1)
            return true;

        if (!track3.startsWith("99"))
            return true;
        String pan = track3.substring(2, index);
        if (StringUtils.isEmpty(pan) || pan.length() > 19) {
            return true;
        }

        // A 'D' before position 2, or fewer than seven characters after it, makes substring throw
        // instead of returning.
        track3 = track3.substring(index + 1);
        String expDate = track3.substring(0, 3);
        String serviceCode = track3.substring(3, 6);
        String pinMax = track3.substring(6, 7);
        return false;
    }

    /**
     * 检查pin密码是否有效
     */
    public static boolean invalidPin(String pin) {
        // Only presence is checked, not length or format.
        if (StringUtils.isEmpty(pin)) {
            return true;
        }
        return false;
    }

    /**
     * 检查ic55域
     */
    public static boolean invalidICData(String icData) {
        if (StringUtils.isEmpty(icData)) {
            return true;
        }
        try {
            // Each required tag must be a prefix of at least one TLV item from getTLVList; a
            // single missing tag, or any exception while splitting, makes the data invalid.
            String[] tlvs = TLVUtils.getTLVList(icData);
            //检查emv上送的data字符串
            for (String check : IC_CHECK_TAG) {
                boolean succ = false;
                for (String tlv : tlvs) {
                    if (tlv.startsWith(check)) {
                        succ = true;
                        break;
                    }
                }
                if (!succ) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * 使用57域中的ksn计算mac，并与客户端上送的mac比较
     */
    public static boolean invalidMac(TransBean transBean) {
        String oriData = transBean.oriData;
        boolean isInvalid = false;
        // The last 16 hex characters of oriData are the client's 8-byte MAC. The rest is decoded
        // to bytes and signed the same way replaceMac does, with field 57 supplying the KSN.
        byte[] data = BytesUtils.str2bcd(oriData.substring(0, oriData.length() - 16), false);
        String mac = null;
        int type = ParamsUtils.getInt(ParamsConst.ALGORITHM_TYPE, AlgorithmType.DES);
        if (type == AlgorithmType.DES) {
            boolean isSm4 = ParamsUtils.getBoolean(ParamsConst.IS_SM4);
            byte[] macKey = BytesUtils.str2bcd(ParamsUtils.getString(ParamsConst.MAC_KEY), false);
            mac = DukptMacUtils.softMacX919(macKey, data, isSm4);
        } else if (type == AlgorithmType.DUKPT_BDK) {
            String bdk = ParamsUtils.getString(ParamsConst.BDK_KEY);
            String ipek = DukptMacUtils.obtainIpek(bdk, transBean.ksn);
            String pek = DukptMacUtils.getDiverKey(BytesUtils.hexToBytes(transBean.ksn), BytesUtils.hexToBytes(ipek));
            mac = DukptMacUtils.getDukptMacX919(pek, data);
        } else if (type == AlgorithmType.DUKPT_IPEK) {
            String ipekKey = ParamsUtils.getString(ParamsConst.IPEK_KEY);
            String pek = DukptMacUtils.getDiverKey(BytesUtils.hexToBytes(transBean.ksn), BytesUtils.hexToBytes(ipekKey));
            mac = DukptMacUtils.getDukptMacX919(pek, data);
        }
        // Comparison is exact string equality, so the letter case of the hex MAC matters; an empty
        // client MAC is always invalid.
        if (StringUtils.isEmpty(transBean.mac) || !transBean.mac.equals(mac)) {
            isInvalid = true;
        }
        if (isInvalid) {
            // The raw data and both MACs are logged only on a mismatch.
            LoggerUtils.d("origin data:" + transBean.oriData);
            LoggerUtils.d("client Mac:" + transBean.mac);
            LoggerUtils.d("server result Mac:" + mac);
        }
        return isInvalid;
    }
}
