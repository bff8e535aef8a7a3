/*
 * Derives and uses DUKPT-style keys with single DES and SM4 block operations. obtainIpek builds a
 * 16-byte initial key from a base key and a KSN. getDiverKey walks the KSN's transaction counter
 * from that initial key to the current key. getDukptMacX919 applies a key variant and computes an
 * ANSI X9.19 MAC through softMacX919. softMacX919 in turn runs the chained block MAC of
 * softMacX99. The class keeps no state; the byte helpers and, or and shiftRight support the key
 * walk.
 */
package com.newland.acquire.core.utils;

import com.ixmeria.crypto.Sm4Utils;
import com.ixmeria.util.BytesUtils;
import com.ixmeria.util.LoggerUtils;

import java.math.BigInteger;
import java.util.Arrays;

public class DukptMacUtils {
    /**
     * 获取动态工作密钥
     *
     * @param ksn  ksn
     * @param ipek ipek
     * @return 动态密钥
     */
    public static String getDiverKey(byte[] ksn, byte[] ipek) {
        // Keeps only the low 21 bits of a 10-byte KSN as the counter. It then takes bytes 2 to 9
        // so the counter lines up with the 8-byte register. A KSN of another length makes and
        // return null.
        byte[] initEC = and(ksn, BytesUtils.hexToBytes("000000000000001FFFFF"));
        initEC = Arrays.copyOfRange(initEC, 2, 10);
        System.out.println("ceshi initEC:" + BytesUtils.bcdToString(initEC));
        byte[] initKsn = Arrays.copyOfRange(ksn, 2, 10);
        // The register starts as the right 8 KSN bytes with the counter bits cleared.
        byte[] ksnReg = and(initKsn, BytesUtils.hexToBytes("FFFFFFFFFFE00000"));

        // ec starts at counter bit 20 and moves one bit right per pass. After 21 passes shiftRight
        // yields all zeros and the loop ends.
        byte[] ec = BytesUtils.hexToBytes("0000000000100000");
        byte[] zero = {0, 0, 0, 0, 0, 0, 0, 0};

        while (!Arrays.equals(zero, ec)) {
            byte[] temp = and(ec, initEC);
            // Each set counter bit is added to the register, and the key is replaced by a new one
            // derived from it. A counter of 3 therefore causes two derivations, at bits 1 and 0.
            if (!Arrays.equals(temp, zero)) {
                System.out.println("ceshi3:" + BytesUtils.bcdToString(ec));
                ksnReg = or(ksnReg, ec);
                //ksn 异或加密
                byte[] pek = Arrays.copyOfRange(ipek, 0, 8);
                byte[] pek_R = Arrays.copyOfRange(ipek, 8, 16);
                byte[] pek_R_XOR_ksn = BytesUtils.xor(pek_R, ksnReg);
                byte[] enPek_R_XOR_ksn = DesUtil.encryptDes(pek, pek_R_XOR_ksn);
                byte[] enPek_R = BytesUtils.xor(enPek_R_XOR_ksn, pek_R);

                //密钥变种异或加密
                String strXor = "C0C0C0C000000000C0C0C0C000000000";
                // The left half is made the same way but from the key XORed with the variant
                // constant.
                byte[] IPEKs = BytesUtils.xor(ipek, BytesUtils.hexToBytes(strXor));
                //密钥变种异或加密后 重新分组数据
                byte[] Left_IPEKs = Arrays.copyOfRange(IPEKs, 0, 8);
                byte[] Right_IPEKs = Arrays.copyOfRange(IPEKs, 8, 16);

                byte[] Right_IPEKs_R = BytesUtils.xor(Right_IPEKs, ksnReg);
                byte[] Right_IPEKs_R_enc = DesUtil.encryptDes(Left_IPEKs, Right_IPEKs_R);
                byte[] Right_IPEKs_R_enc_x = BytesUtils.xor(Right_IPEKs_R_enc, Right_IPEKs);

                // The variant result goes first, then the plain result; this pair is the key for
                // the next set bit.
                ipek = BytesUtils.merge(Right_IPEKs_R_enc_x, enPek_R);
            }
            ec = shiftRight(ec, 1);
        }
        return BytesUtils.bcdToString(ipek);
    }

    /**
     * 获取IPek
     *
     * @param keyComponent /
     * @param ksn          /
     * @return /
     */
    public static String obtainIpek(String keyComponent, String ksn) {
        String left = "";
        String right = "";
        // Clears the low five bits of the KSN's eighth byte, so "FF" there becomes "E0". The KSN
        // must have at least 16 hex characters.
        ksn = ksn.substring(0, 14) + String.format("%02X", Integer.parseInt(ksn.substring(14, 16), 16) & 0xE0);
        // The 8-byte masked KSN is repeated to make 16 bytes of data for the triple-DES call.
        ksn = ksn.substring(0, 16) + ksn.substring(0, 16);
        String s = DesUtil.encrype3DES(keyComponent, ksn);
        left = s.substring(0, 16);
        String strXor = "C0C0C0C000000000C0C0C0C000000000";
        // The right half is the same encryption under the base key XORed with the variant
        // constant.
        byte[] bytes = BytesUtils.xor(BytesUtils.hexToBytes(strXor), BytesUtils.hexToBytes(keyComponent));
        s = DesUtil.encrype3DES(BytesUtils.bcdToString(bytes), ksn);
        right = s.substring(0, 16);
        return left + right;
    }

    /**
     * 软件算法：MAC计算ANSI X99模式
     *
     * @param key      数据密钥,ANSI X99为8个指字节,ANSI X919为16个字节
     * @param pData    原始数据,不足分组长度倍数则补0x00
     * @param isSm4 是否SM4算法
     * @return 如果成功返回MAC, 否则返回null
     */
    public static byte[] softMacX99(byte[] key, byte[] pData, boolean isSm4) {
        byte[] calcBuf;
        int posMac, lenMac, i;
        int algBlock = 8;
        // Empty input returns the same empty array, so the caller gets no MAC bytes.
        if (pData.length == 0) {
            return pData;
        }
        if (isSm4) {
            algBlock = 16;
        }
        lenMac = pData.length;
        // Zero-pads to a whole block; 10 bytes with 8-byte blocks gives a remainder of 2 and a
        // length of 16.
        posMac = pData.length % algBlock;
        if (posMac != 0) {
            pData = Arrays.copyOf(pData, lenMac + (algBlock - posMac));
        }
        calcBuf = new byte[algBlock];
        for (i = 0; i < pData.length; i++) {
            // Because the block size is 8 or 16, (algBlock - 1) & i equals i % algBlock; i = 9
            // with 8-byte blocks gives 1. Each completed block is encrypted in place, chaining
            // into the next.
            calcBuf[(algBlock - 1) & i] ^= pData[i];
            if ((i + 1) % algBlock == 0) {
                if (isSm4) {
                    calcBuf = Sm4Utils.encrypt(key, calcBuf);
                } else {
                    calcBuf = DesUtil.encryptDes(key, calcBuf);
                }
                // A null from the cipher ends the MAC with null.
                if (calcBuf == null) {
                    return null;
                }
            }
        }
        return calcBuf;
    }

    /**
     * 软件算法：MAC计算ANSI X919模式
     *
     * @param key      数据密钥,ANSI X99为8个指字节,ANSI X919为16个字节
     * @param pData    原始数据,不足分组长度倍数则补0x00
     * @param isSm4 是否SM4算法
     * @return 如果成功返回MAC, 否则返回null
     */
    public static String softMacX919(byte[] key, byte[] pData, boolean isSm4) {
        if (isSm4) {
            // SM4 chains the whole 16-byte key over 16-byte blocks; field 64 takes the first 8 bytes.
            return BytesUtils.bcdToString(Arrays.copyOf(softMacX99(key, pData, true), 8));
        }
        // DES path: chains under the left 8 key bytes, then finishes with the right and left
        // halves.
        byte[] left = Arrays.copyOfRange(key, 0, 8);
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        byte[] datas = softMacX99(left, pData, isSm4);
        datas = DesUtil.decryptDes(right, datas);//用密钥的右一半对上次运算的结果进行解密
        datas = DesUtil.encryptDes(left, datas);//用密钥的左一半对上次运算结果进行加密
        LoggerUtils.d("ceshi:" + datas);
        return BytesUtils.bcdToString(datas);
    }

    /**
     * DUKPT 计算mac
     *
     * @param ipek ipek密钥
     * @param data 消息报文明文
     * @return /
     */
    public static String getDukptMacX919(String ipek, byte[] data) {
        String strXor = "000000000000FF00000000000000FF00";
        //密钥变种异或
        byte[] mackey = BytesUtils.xor(BytesUtils.hexToBytes(ipek), BytesUtils.hexToBytes(strXor));
        return DukptMacUtils.softMacX919(mackey, data, false);
    }

    /**
     * 或运算，两位中有一位为1 时取1 ，当两位上值都为0 时，结果取0
     *
     * @param b1 /
     * @param b2 /
     * @return /
     */
    private static byte[] or(byte[] b1, byte[] b2) {
        // Null, empty or different-length inputs give null rather than an exception.
        if (b1 == null || b2 == null || b1.length == 0 || b2.length == 0
                || b1.length != b2.length) {
            return null;
        }
        byte[] temp = new byte[b1.length];
        for (int i = 0; i < b1.length; i++) {
            temp[i] = (byte) (b1[i] | b2[i]);
        }
        return temp;
    }

    /**
     * 与操作，两位都为1 时取1 ，当两位上值有一位为0 时，结果取0
     *
     * @param b1 /
     * @param b2 /
     * @return /
     */
    private static byte[] and(byte[] b1, byte[] b2) {
        if (b1 == null || b2 == null || b1.length == 0 || b2.length == 0
                || b1.length != b2.length) {
            return null;
        }
        byte[] temp = new byte[b1.length];
        for (int i = 0; i < b1.length; i++) {
            temp[i] = (byte) (b1[i] & b2[i]);
        }
        return temp;
    }


    /**
     * 按大整数右移，结果按原长度左补0；结果不短于原长度时返回全0数组
     */
    public static byte[] shiftRight(byte[] value, int places) {
        byte[] result = new byte[value.length];
        // value is read as a signed big-endian number. toByteArray returns the shortest form, so
        // results are left-padded with zeros to the original length. The value zero gives a
        // one-byte array, which pads to all zeros.
        BigInteger intFromOfArray = new BigInteger(value);
        byte[] resultarr = intFromOfArray.shiftRight(places).toByteArray();
        if (resultarr.length < result.length) {
            int x = result.length - resultarr.length;

            for (int i = 0; i < x; i++)
                result[i] = 0x00;
            for (int i = x, j = 0; i < result.length; i++, j++)
                result[i] = resultarr[j];
        }
        return result;
    }
}
