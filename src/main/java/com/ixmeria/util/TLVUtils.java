package com.ixmeria.util;

import java.util.ArrayList;
import java.util.List;

/**
 * BER-TLV helpers for EMV data in hex text.
 */
public class TLVUtils {

    /**
     * Splits hex BER-TLV text into its TLVs, each whole (tag, length and value) in the given text,
     * for example "9F02020100" + "5A0162" gives those two. A tag whose low five bits are all set
     * goes on while its next bytes have the high bit set; a length byte 0x81 to 0x84 is followed
     * by that many length bytes. A TLV that runs past the end throws.
     */
    public static String[] getTLVList(String tlv) {
        byte[] data = BytesUtils.hexToBytes(tlv);
        List<String> list = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            int start = pos;
            if ((data[pos++] & 0x1F) == 0x1F) {
                while ((data[pos++] & 0x80) != 0) {
                    // more tag bytes
                }
            }
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int count = len & 0x7F;
                for (len = 0; count > 0; count--) {
                    len = len << 8 | (data[pos++] & 0xFF);
                }
            }
            pos += len;
            if (pos > data.length) {
                throw new IllegalArgumentException("TLV runs past the end: " + tlv.substring(start * 2));
            }
            list.add(tlv.substring(start * 2, pos * 2));
        }
        return list.toArray(new String[0]);
    }
}
