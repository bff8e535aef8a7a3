package com.newland.acquire.core.utils;

import static org.junit.Assert.assertEquals;

import com.ixmeria.util.BytesUtils;

import org.junit.Test;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DukptMacUtilsTest {
    private static final String IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";

    @Test
    public void obtainIpekMatchesAnsiX924() {
        assertEquals(IPEK, DukptMacUtils.obtainIpek("0123456789ABCDEFFEDCBA9876543210", "FFFF9876543210E00000"));
        // the counter bits are cleared first, so a counter from 0x10000 on gives the same IPEK
        assertEquals(IPEK, DukptMacUtils.obtainIpek("0123456789ABCDEFFEDCBA9876543210", "FFFF9876543210E10000"));
    }

    /**
     * ANSI X9.24 sample: the IPEK above and counter 1 give key 042666B49184CFA368DE9628D0397BC9,
     * whose MAC variant is 042666B4918430A368DE9628D03984C9; the MAC is X9.19 under that variant.
     */
    @Test
    public void derivesTheTransactionKeyAndMacsWithIt() throws Exception {
        String key = DukptMacUtils.getDiverKey(BytesUtils.hexToBytes("FFFF9876543210E00001"), BytesUtils.hexToBytes(IPEK));
        assertEquals("042666B49184CFA368DE9628D0397BC9", key);

        byte[] message = "4012345678909".getBytes("US-ASCII");
        assertEquals(x919("042666B4918430A368DE9628D03984C9", message), DukptMacUtils.getDukptMacX919(key, message));
    }

    /**
     * X9.19 by the JDK's ciphers: DES CBC under the left half over the zero-padded blocks, the
     * last block under triple DES.
     */
    private static String x919(String key, byte[] message) throws Exception {
        byte[] k = BytesUtils.hexToBytes(key);
        byte[] data = Arrays.copyOf(message, (message.length + 7) / 8 * 8);
        byte[] chain = new byte[8];
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 8), "DES"));
        for (int i = 0; i < data.length - 8; i += 8) {
            chain = des.doFinal(BytesUtils.xor(chain, Arrays.copyOfRange(data, i, i + 8)));
        }
        Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
        tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BytesUtils.merge(k, Arrays.copyOf(k, 8)), "DESede"));
        return BytesUtils.bcdToString(tdes.doFinal(BytesUtils.xor(chain, Arrays.copyOfRange(data, data.length - 8, data.length))));
    }
}
