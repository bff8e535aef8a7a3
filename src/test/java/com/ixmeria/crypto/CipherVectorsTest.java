/*
 * Runs single DES, triple DES and SM4 against fixed known-answer vectors. Each vector is
 * encrypted, then the result is decrypted back to the input. A last test checks that input of the
 * wrong size returns null instead of throwing.
 */
package com.ixmeria.crypto;

import static com.ixmeria.util.BytesUtils.bcdToString;
import static com.ixmeria.util.BytesUtils.hexToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.newland.acquire.core.utils.DesUtil;

import org.junit.Test;

/**
 * The ciphers against published sample vectors, both ways, and their failure value.
 */
public class CipherVectorsTest {

    @Test
    public void desMatchesFips81Sample() {
        // An 8-byte key takes the single-DES path of softDes.
        byte[] key = hexToBytes("0123456789ABCDEF");
        // "Now is t"
        assertEquals("3FA40E8A984D4815", bcdToString(DesUtils.softDes(key, hexToBytes("4E6F772069732074"))));
        assertEquals("4E6F772069732074", bcdToString(DesUtils.softUndes(key, hexToBytes("3FA40E8A984D4815"))));
    }

    @Test
    public void tripleDesGivesThePublishedCheckValue() {
        // check value 08D7B4 of the common test key: zeros encrypted under it
        byte[] key = hexToBytes("0123456789ABCDEFFEDCBA9876543210");
        // A 16-byte key takes the two-key triple-DES path. The block is eight zero bytes, so the
        // result is the key's check value.
        assertEquals("08D7B4FB629D0885", bcdToString(DesUtils.softDes(key, new byte[8])));
        assertEquals("0000000000000000", bcdToString(DesUtils.softUndes(key, hexToBytes("08D7B4FB629D0885"))));
    }

    @Test
    public void sm4MatchesTheStandardSample() {
        byte[] sample = hexToBytes("0123456789ABCDEFFEDCBA9876543210");
        // The same 16 bytes serve as both key and plaintext.
        assertEquals("681EDF34D206965E86B3E94F536E4246", bcdToString(Sm4Utils.encrypt(sample, sample)));
        assertEquals("0123456789ABCDEFFEDCBA9876543210",
                bcdToString(Sm4Utils.decrypt(sample, hexToBytes("681EDF34D206965E86B3E94F536E4246"))));
    }

    @Test
    public void dataOrKeyOfTheWrongSizeGivesNull() {
        // One argument is 5 bytes, not a whole 8-byte DES block, so the call returns null.
        assertNull(DesUtil.encryptDes(new byte[8], new byte[5]));
        // SM4 needs 16-byte key and block, and an 8-byte argument gives null.
        assertNull(Sm4Utils.encrypt(new byte[8], new byte[16]));
    }
}
