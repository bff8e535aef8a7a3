/*
 * Packs a 0200 request field by field and compares it with the expected hex, showing how each
 * field type is padded and aligned. The same bytes are then unpacked and packed again. Malformed
 * messages and an oversized fixed field must raise ISO8583Exception. TLVUtils must split a string
 * of TLVs into whole elements and throw on a truncated one.
 */
package com.ixmeria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * The ISO 8583 field rules and TLV splitting.
 */
public class RulesTest {
    /**
     * A 0200 request: bitmap 7020068020C09211, then LL BCD field 2 (odd, right nibble padded),
     * fixed BCD 3, 4 (leading zeros), 11, 22 (left-aligned), 23 (right-aligned), 25, LL track 35
     * with D, ASCII 41 and 42 (space padded), 49, binary 52, LLL binary 55, LLL BCD 60 and MAC 64
     * ("00" padded to 8 bytes).
     */
    private static final String REQUEST = "0200" + "7020068020C09211"
            + "19" + "62220212345678901230" + "000000" + "000000001000" + "123456" + "0210" + "0001" + "00"
            + "21" + "6222021234567890D25120"
            + "5445524D30303031" + "4D45524348414E543031" + "2020202020" + "313536"
            + "1122334455667788" + "0011" + "9F2608AABBCCDDEEFF0011" + "0011" + "220000010000"
            + "0000000000000000";

    @Test
    public void iso8583RequestRoundTrip() throws Exception {
        // getDefault() returns a shared instance, so initPack() clears whatever an earlier use
        // left in it.
        ISO8583 iso = ISO8583.getDefault();
        iso.initPack();
        iso.setField(0, "0200");
        iso.setField(2, "6222021234567890123");
        iso.setField(3, "000000");
        // Field 4 is a fixed 12 digits, so "1000" is left-padded to 000000001000.
        iso.setField(4, "1000");
        iso.setField(11, "123456");
        // Field 22 is left-aligned: "021" packs as 0210.
        iso.setField(22, "021");
        // Field 23 is right-aligned: "1" packs as 0001 and reads back as "001".
        iso.setField(23, "1");
        // A null value keeps field 24 out of the bitmap.
        iso.setField(24, null);
        iso.setField(25, "00");
        iso.setField(35, "6222021234567890D2512");
        // 8 characters fill field 41 exactly, while "MERCHANT01" in field 42 gets five trailing
        // spaces to reach 15.
        iso.setField(41, "TERM0001");
        iso.setField(42, "MERCHANT01");
        iso.setField(49, "156");
        iso.setField(52, "1122334455667788");
        iso.setField(55, "9F2608AABBCCDDEEFF0011");
        iso.setField(60, "22000001000");
        // Only one byte of MAC is given, and packing pads it with "00" bytes to 8.
        iso.setField(64, "00");
        assertEquals(REQUEST, iso.pack());

        byte[] bytes = iso.packBytes();
        iso.initPack();
        // initPack() first, so only unpack fills the fields read below.
        iso.unpack(bytes);
        assertEquals("0200", iso.getField(0));
        assertEquals("6222021234567890123", iso.getField(2));
        assertEquals("000000001000", iso.getField(4));
        assertEquals("021", iso.getField(22));
        assertEquals("001", iso.getField(23));
        assertEquals(null, iso.getField(24));
        assertEquals("6222021234567890D2512", iso.getField(35));
        // Unpacking keeps field 42's trailing pad spaces.
        assertEquals("MERCHANT01     ", iso.getField(42));
        assertEquals("9F2608AABBCCDDEEFF0011", iso.getField(55));
        assertEquals("22000001000", iso.getField(60));
        // Field 64 reads back as its full 8 padded bytes.
        assertEquals("0000000000000000", iso.getField(64));
        // Repacking the unpacked message gives the identical bytes.
        assertArrayEquals(bytes, iso.packBytes());
    }

    @Test
    public void badMessagesThrow() {
        ISO8583 iso = ISO8583.getDefault();
        byte[] request = BytesUtils.hexToBytes(REQUEST);
        // cut short, one byte too many, field 3 not BCD, field 2 longer than 19, field 5 not in the table
        for (String bad : new String[]{REQUEST.substring(0, REQUEST.length() - 2), REQUEST + "00",
                "0200" + "2000000000000000" + "0A0000", "0200" + "4000000000000000" + "20" + "62220212345678901234",
                "0200" + "0800000000000000" + "00"}) {
            // The bad hex string is the assertion's message, naming the case that failed.
            assertThrows(bad, ISO8583Exception.class, () -> iso.unpack(BytesUtils.hexToBytes(bad)));
        }
        iso.initPack();
        iso.setField(0, "0200");
        iso.setField(41, "TERMINAL9");
        // "TERMINAL9" is 9 characters, one more than fixed field 41 holds, so packing throws.
        assertThrows(ISO8583Exception.class, iso::packBytes);
    }

    @Test
    public void tlvListSplitsWholeTlvs() {
        // Tag 70 uses the long length form 81 03: one length byte follows, giving 3 value bytes.
        assertArrayEquals(new String[]{"9F2608AABBCCDDEEFF0011", "820400007C00", "5F340101", "70810301AB02"},
                TLVUtils.getTLVList("9F2608AABBCCDDEEFF0011" + "820400007C00" + "5F340101" + "70810301AB02"));
        // 9F26 declares 8 value bytes but only one follows, so splitting throws.
        assertThrows(RuntimeException.class, () -> TLVUtils.getTLVList("9F260801"));
    }
}
