/*
 * Drives the transaction host end to end. Each test builds a framed ISO 8583 request with Terminal
 * and passes it to CupParser.handle. Terminal then checks the reply's frame and MAC, and the test
 * checks the message type, the response code in field 39 and other fields. Tests chain requests by
 * carrying the RRN in field 37 or the auth code in field 38 from one reply into the next, so
 * stored transactions are found again. setUp clears the cached database and sticky events and
 * selects key type 0 before each test. Handlers that CupParser does not reach are run directly
 * through TransFactory and TransExecutor.
 */
package com.newland.acquire.core;

import static com.newland.acquire.core.Terminal.frame;
import static com.newland.acquire.core.Terminal.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixmeria.crypto.DesUtils;
import com.ixmeria.crypto.Sm4Utils;
import com.ixmeria.util.BytesUtils;
import com.newland.acquire.core.db.DbUtils;
import com.newland.acquire.core.exception.ParseException;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.core.trans.AbstractTrans;
import com.newland.acquire.core.trans.ClientPacket;
import com.newland.acquire.core.trans.TransBean;
import com.newland.acquire.core.trans.TransExecutor;
import com.newland.acquire.core.trans.TransFactory;
import com.newland.acquire.core.utils.EmvUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Each request type answered through CupParser, as SocketServer hands frames to it, on the real
 * database and parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class TransHostTest {
    /**
     * 19 digits, odd, so field 2 carries a padding nibble.
     */
    private static final String PAN = "6222021234567890123";
    /** A magnetic-stripe card with a PIN, at this terminal and merchant. */
    private static final String[] CARD = {"2=" + PAN, "22=021", "25=00", "41=TERM0001", "42=MERCHANT0000001",
            "49=156", "52=1122334455667788", "64=00"};
    /**
     * A sale of 1000 with processing code 000000 and trace 000001.
     */
    private static final String[] SALE = {"0=0200", "3=000000", "4=1000", "11=000001"};

    @Before
    public void setUp() throws Exception {
        // Drops the database handle and sticky events an earlier test left in this process.
        Terminal.reset();
        // Key type 0 makes Terminal sign with the plain MAC key.
        ParamsUtils.setString("_TYPE", "0");
    }

    private static String[] join(String[] a, String... b) {
        // Appends b after a; frame sets fields in order, so a later entry for a field overwrites
        // the earlier one.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** A card request: the card fields, then these (a later value of a field wins). */
    private static Map<Integer, String> send(String... fields) throws Exception {
        return sendRaw(join(CARD, fields));
    }

    private static Map<Integer, String> sendRaw(String... fields) throws Exception {
        // handle() returns the whole reply frame, which reply() checks and splits into fields.
        return reply(new CupParser().handle(frame(fields)));
    }

    /** A handler reached only through TransFactory.getTrans(n), run as CupParser runs one. */
    private static Map<Integer, String> direct(int type, String... fields) throws Exception {
        // frame signs the request as the terminal would.
        byte[] request = frame(fields);
        ClientPacket packet = new ClientPacket();
        // Offset 7 skips the 2-byte length and the 5-byte TPDU.
        packet.unpack(Arrays.copyOfRange(request, 7, request.length));
        // The executor returns a bare message, so it is framed again before reply() checks it.
        return reply(Terminal.framed(new TransExecutor(TransFactory.getTrans(type)).execute(packet)));
    }

    private static void assertApproved(String msgType, Map<Integer, String> r) {
        assertEquals(msgType, r.get(0));
        assertEquals("00", r.get(39));
    }

    @Test
    public void balance() throws Exception {
        // A balance enquiry is a 0100 with processing code 310000, and the balance comes back in
        // field 4.
        Map<Integer, String> r = send("0=0100", "3=310000", "11=000001");
        assertApproved("0110", r);
        assertEquals("000001000000", r.get(4));
    }

    @Test
    public void sale() throws Exception {
        Map<Integer, String> r = send(SALE);
        assertApproved("0210", r);
        assertEquals(PAN, r.get(2));
        // The stored record is looked up by the reply's RRN in field 37 and must be of type 1.
        assertEquals(1, DbUtils.getWaterDao().findByRRN(r.get(37)).getTransType());
    }

    @Test
    public void cashBack() throws Exception {
        // Processing code 090000 on a 0200 is cash back.
        assertApproved("0210", send("0=0200", "3=090000", "4=5000", "11=000001"));
    }

    @Test
    public void voidSaleRemovesTheSale() throws Exception {
        String rrn = send(SALE).get(37);
        String[] voidSale = {"0=0200", "3=020000", "4=1000", "11=000002", "37=" + rrn};
        assertApproved("0210", send(voidSale));
        // The same void again answers 25, since the first void removed the sale.
        assertEquals("25", send(voidSale).get(39));
    }

    @Test
    public void instalmentSaleAndItsVoid() throws Exception {
        // An instalment sale (008000) whose RRN the void (028000) then names.
        String rrn = send("0=0200", "3=008000", "4=120000", "11=000001").get(37);
        assertApproved("0210", send("0=0200", "3=028000", "4=120000", "11=000002", "37=" + rrn));
    }

    @Test
    public void refundBySaleReference() throws Exception {
        String rrn = send(SALE).get(37);
        String[] refund = {"0=0220", "3=200000", "11=000002", "37=" + rrn};
        // 1001 against a sale of 1000 is refused with 30; the exact amount is approved as a 0230.
        assertEquals("30", send(join(refund, "4=1001")).get(39));
        assertApproved("0230", send(join(refund, "4=1000")));
        // An RRN that matches no sale gives 25.
        assertEquals("25", send("0=0220", "3=200000", "4=1", "11=000003", "37=000000000000").get(39));
    }

    @Test
    public void preAuthItsVoidCompletionAndTheCompletionsVoid() throws Exception {
        String[] preAuth = {"0=0100", "3=300000", "4=8000", "11=000001", "25=06"};
        String auth = send(preAuth).get(38);
        // the void's own field 22 is checked, not the stored pre-auth's
        String[] noEntryMode = Arrays.stream(CARD).filter(f -> !f.startsWith("22=")).toArray(String[]::new);
        // With field 22 missing, the void is refused with 30 although it names a valid pre-auth.
        assertEquals("30", sendRaw(join(noEntryMode, "0=0100", "3=020000", "4=8000", "11=000002", "25=06", "38=" + auth)).get(39));
        assertApproved("0110", send("0=0100", "3=020000", "4=8000", "11=000002", "25=06", "38=" + auth));

        // A new pre-auth supplies the auth code for the completion path.
        auth = send(preAuth).get(38);
        String[] completion = {"0=0220", "3=000000", "4=8000", "11=000003", "25=06", "38=" + auth};
        assertApproved("0230", send(completion));
        // Repeating the completion answers 25.
        assertEquals("25", send(completion).get(39));
        // Processing code 020000 on a 0220 voids the completion, found through the same auth code.
        assertApproved("0230", send("0=0220", "3=020000", "4=8000", "11=000004", "25=06", "38=" + auth));
    }

    @Test
    public void reversalOfTheLastRequest() throws Exception {
        send(SALE);
        String[] reversal = {"0=0400", "3=000000", "4=1000"};
        // A reversal whose trace differs from the last request's trace gets 25. Trace 000001
        // matches the sale and reverses it.
        assertEquals("25", send(join(reversal, "11=000009")).get(39));
        assertApproved("0410", send(join(reversal, "11=000001")));
    }

    @Test
    public void settlementAndBatchUpload() throws Exception {
        // Settlement and batch upload carry no card fields, so sendRaw sends only terminal,
        // merchant, trace and the MAC placeholder.
        String[] batch = {"41=TERM0001", "42=MERCHANT0000001", "11=000010", "64=00"};
        assertApproved("0510", sendRaw(join(batch, "0=0500", "3=920000", "63=001")));
        assertApproved("0330", sendRaw(join(batch, "0=0320", "4=1000")));
    }

    /** Field 57 holds each working key under the main key, then its 3-byte check value. */
    @Test
    public void signOnSendsWorkingKeysUnderTheMainKey() throws Exception {
        String[] signOn = {"0=0800", "11=000001", "41=TERM0001", "42=MERCHANT0000001"};
        byte[] main = BytesUtils.hexToBytes(ParamsUtils.getString("MAIN_KEY"));
        byte[] pin = BytesUtils.hexToBytes(ParamsUtils.getString("PIN_KEY"));
        byte[] mac = BytesUtils.hexToBytes(ParamsUtils.getString("MAC_KEY"));
        byte[] tdk = BytesUtils.hexToBytes(ParamsUtils.getString("TDK_KEY"));
        byte[] zero = new byte[16];

        Map<Integer, String> r = sendRaw(signOn);
        assertApproved("0810", r);
        byte[] keys = BytesUtils.hexToBytes(r.get(57));
        // 38 bytes: the PIN key in 16 bytes plus 3 check bytes, then the MAC key in 16 plus 3.
        assertEquals(38, keys.length);
        assertArrayEquals(pin, DesUtils.softUndes(main, Arrays.copyOfRange(keys, 0, 16)));
        // The check value is the first 3 bytes of zeros encrypted under the clear key.
        assertArrayEquals(Arrays.copyOf(DesUtils.softDes(pin, zero), 3), Arrays.copyOfRange(keys, 16, 19));
        assertArrayEquals(mac, DesUtils.softUndes(main, Arrays.copyOfRange(keys, 19, 35)));

        ParamsUtils.setBoolean("IS_SM4", true);
        ParamsUtils.setBoolean("USE_TDK", true);
        // With SM4 and the track key on, the keys are wrapped with SM4.
        keys = BytesUtils.hexToBytes(sendRaw(signOn).get(57));
        // 57 bytes: the 38 above plus the TDK in 16 bytes and its 3 check bytes.
        assertEquals(57, keys.length);
        assertArrayEquals(mac, Sm4Utils.decrypt(main, Arrays.copyOfRange(keys, 19, 35)));
        assertArrayEquals(tdk, Sm4Utils.decrypt(main, Arrays.copyOfRange(keys, 38, 54)));
        assertArrayEquals(Arrays.copyOf(Sm4Utils.encrypt(tdk, zero), 3), Arrays.copyOfRange(keys, 54, 57));
    }

    @Test
    public void qrPaymentsRefundAndQueryByOrderNumber() throws Exception {
        String[] qr = {"41=TERM0001", "42=MERCHANT0000001", "25=00", "4=2000", "64=00"};
        // A scan payment (072000) with the customer's code in field 60; the reply's field 61 is
        // the order number used below.
        Map<Integer, String> scan = sendRaw(join(qr, "0=0700", "3=072000", "11=000001", "60=6225881234567890"));
        assertApproved("0710", scan);
        String order = scan.get(61);
        // A query (078000) by order number returns the same order in field 61.
        assertEquals(order, sendRaw(join(qr, "0=0700", "3=078000", "11=000002", "61=" + order)).get(61));
        String[] refund = join(qr, "0=0700", "3=074000", "11=000003", "61=" + order);
        // The refund (074000) succeeds once; repeating it gives 25.
        assertApproved("0710", sendRaw(refund));
        assertEquals("25", sendRaw(refund).get(39));

        // the pay code in field 60: the time and four digits
        Map<Integer, String> code = sendRaw(join(qr, "0=0700", "3=076000", "11=000004"));
        assertApproved("0710", code);
        assertEquals(16, code.get(60).length());
    }

    @Test
    public void managementHandlersReachedThroughTheFactory() throws Exception {
        String[] term = {"41=TERM0001", "42=MERCHANT0000001", "11=000001"};
        // Type 9 answers a 0820 with an approved 0830.
        assertApproved("0830", direct(9, join(term, "0=0820")));

        // status upload from the client's count 0: every AID's first TLV, every key's RID, index and expiry
        String aid = EmvUtils.getAid(0);
        // The first 22 characters of the stored AID record are its first TLV, which the AID
        // download request names.
        String firstTlv = aid.substring(0, 22);
        // Status replies in field 62 begin with 31 ahead of the records.
        assertTrue(direct(15, join(term, "0=0820", "62=313030")).get(62).startsWith("31" + firstTlv));
        assertEquals("31" + aid, direct(16, join(term, "0=0800", "62=" + firstTlv)).get(62));
        String capk = EmvUtils.getCapk(0);
        // The first 24 characters of the stored key record hold its RID and index.
        String ridAndIndex = capk.substring(0, 24);
        assertTrue(direct(18, join(term, "0=0820", "62=313030")).get(62).startsWith("31" + ridAndIndex));
        assertEquals("31" + capk, direct(19, join(term, "0=0800", "62=" + ridAndIndex)).get(62));
        // Replacing 9F2201 with 9F2209 names a key index that is not stored, so field 62 is just
        // 30.
        assertEquals("30", direct(19, join(term, "0=0800", "62=" + ridAndIndex.replace("9F2201", "9F2209"))).get(62));
        for (int type : new int[]{17, 20, 22}) {
            // These types only need an approved 0810.
            assertApproved("0810", direct(type, join(term, "0=0800")));
        }
        // Type 21 must return some field 62.
        assertNotNull(direct(21, join(term, "0=0800")).get(62));
        for (int type : new int[]{26, 27}) {
            // Types 26 and 27 answer 30 for this field 62.
            assertEquals("30", direct(type, join(term, "0=0800", "62=31")).get(62));
        }
    }

    @Test
    public void macUnderEachKeyType() throws Exception {
        // 0 with SM4, 1 DUKPT from the BDK and the KSN in field 57, 2 DUKPT from the fixed IPEK
        String[][] settings = {{"0", "1"}, {"1", "0"}, {"2", "0"}};
        for (String[] setting : settings) {
            ParamsUtils.setString("_TYPE", setting[0]);
            // The flag is stored as "1" or "0" through setString.
            ParamsUtils.setString("IS_SM4", setting[1]);
            // The KSN in field 57 drives the DUKPT MAC on both the request and Terminal's check of
            // the reply.
            assertApproved("0210", send(join(SALE, "57=" + Terminal.KSN)));
        }
    }

    /** The last 8 bytes before a track's final byte travel under the track key. */
    private static String encryptTrack(String track) {
        // Byte count of the hex track, rounding an odd length up: PAN plus D25121010000012345 is
        // 37 characters, so 19 bytes.
        int dataLen = (track.length() + 1) / 2;
        // For 19 bytes, from = (19 - 1 - 8) * 2 = 20 and to = 36, so characters 20 to 35 are
        // encrypted and the last byte stays clear.
        int from = (dataLen - 1 - 8) * 2;
        int to = (dataLen - 1) * 2;
        byte[] tdk = BytesUtils.hexToBytes(ParamsUtils.getString("TDK_KEY"));
        // The 16 hex characters become one 8-byte DES block.
        byte[] block = DesUtils.softDes(tdk, BytesUtils.str2bcd(track.substring(from, to), false));
        return track.substring(0, from) + BytesUtils.bcdToString(block) + track.substring(to);
    }

    @Test
    public void tracksUnderTheTrackKey() throws Exception {
        ParamsUtils.setBoolean("USE_TDK", true);
        String track2 = encryptTrack(PAN + "D25121010000012345");
        String track3 = encryptTrack("99" + PAN + "D1561560000000000000000000000");
        // Field 2 is emptied and the entry mode is 022, so the host must take the PAN from the
        // decrypted track 2 and return it.
        Map<Integer, String> r = send(join(SALE, "2=", "22=022", "35=" + track2, "36=" + track3));
        assertApproved("0210", r);
        assertEquals(PAN, r.get(2));
        // the same track sent in clear no longer reads as a track
        assertEquals("30", send(join(SALE, "22=022", "35=" + PAN + "D25121010000012345")).get(39));
    }

    @Test
    public void icDataMustCarryTheCheckedTags() throws Exception {
        String icData = "9F2608A1B2C3D4E5F60718" + "9F270180" + "9F100701010103A00000" + "9F37041A2B3C4D"
                + "9F360200A1" + "95050000000000" + "9A03261216" + "9C0100" + "9F0206000000001000"
                + "5F2A020156" + "82027C00" + "9F1A020156" + "9F0306000000000000" + "9F3303E0F1C8";
        // Entry mode 051 with card sequence 001 and the full IC data is approved.
        assertApproved("0210", send(join(SALE, "22=051", "23=001", "55=" + icData)));
        // Dropping the first TLV (22 characters, tag 9F26) and field 23 gets 30.
        assertEquals("30", send(join(SALE, "22=051", "55=" + icData.substring(22))).get(39));
    }

    @Test
    public void oneTlvSplitsIntoTagValueAndRest() {
        String[][] parts = new String[3][];
        String value = String.join("", Collections.nCopies(256, "AB"));
        // An anonymous subclass reaches the protected parseOneTlv from its initializer, and parser
        // is stubbed since it is never run.
        new AbstractTrans() {
            {
                // After one TLV, the rest of the string is returned as the third part.
                parts[0] = parseOneTlv("9F1A020156" + "9C0100");
                // Length 81 03 is the long form with one length byte, so the value is 3 bytes.
                parts[1] = parseOneTlv("9F1F8103414243");
                // Length 82 0100 uses two length bytes for 256 value bytes; nothing follows, so
                // the rest is empty.
                parts[2] = parseOneTlv("DF01820100" + value);
            }

            @Override
            protected byte[] parser(TransBean transBean) {
                return null;
            }
        };
        assertArrayEquals(new String[]{"9F1A", "0156", "9C0100"}, parts[0]);
        assertArrayEquals(new String[]{"9F1F", "414243", ""}, parts[1]);
        assertArrayEquals(new String[]{"DF01", value, ""}, parts[2]);
    }

    @Test
    public void frameErrorsEndInParseException() throws Exception {
        byte[] sale = frame(join(CARD, SALE));
        // One extra byte makes the length prefix disagree with the frame's size.
        byte[] longer = Arrays.copyOf(sale, sale.length + 1);
        // Processing code 990000 matches no transaction type.
        byte[] unknown = frame(join(CARD, "0=0200", "3=990000", "4=1000", "11=000001"));
        // A length of 7 covers the TPDU and 0200 but no bitmap, so unpacking fails.
        byte[] undecodable = BytesUtils.hexToBytes("0007" + Terminal.TPDU + "0200");
        Object[][] cases = {{longer, R.string.parser_packet_length_error},
                {new byte[]{0, 0}, R.string.parser_packet_length_error},
                {BytesUtils.hexToBytes("0003600003"), R.string.parser_tpdu_length_error},
                {undecodable, R.string.parser_unpack_to_8583_error},
                {unknown, R.string.parser_type_error}};
        for (Object[] c : cases) {
            try {
                new CupParser().handle((byte[]) c[0]);
                throw new AssertionError("no ParseException");
            } catch (ParseException e) {
                // The exception message must equal the app's string resource for that error.
                assertEquals(BaseApplication.getInstance().getString((Integer) c[1]), e.getMessage());
            }
        }
    }

    @Test
    public void fieldErrorsAnswerTheRequestWithCode30AndWrongMacA0() throws Exception {
        // no terminal id: the request's own fields come back as a 0210 with code 30 and a new MAC
        Map<Integer, String> r = send(join(SALE, "41="));
        assertEquals("0210", r.get(0));
        assertEquals("30", r.get(39));
        assertEquals(PAN, r.get(2));
        assertEquals("000000001000", r.get(4));

        // Built now and corrupted below, after the track-2 case.
        byte[] request = frame(join(CARD, SALE));
        // a track 2 cut short after the separator is an invalid track
        assertEquals("30", send(join(SALE, "35=6225880000000001D25")).get(39));

        // Flipping one bit in the last MAC byte makes the host's MAC check fail, answered A0.
        request[request.length - 1] ^= 1;
        assertEquals("A0", reply(new CupParser().handle(request)).get(39));
    }

    @Test
    public void versionOneDatabaseIsMigrated() throws Exception {
        // Creates the version-1 schema by hand so DbUtils has to migrate it on open.
        android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                BaseApplication.getInstance().getDatabasePath("transPlateform.db"), null);
        v1.execSQL("CREATE TABLE `water` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transType` INTEGER NOT NULL,"
                + " `pan` TEXT, `amount` TEXT, `time` TEXT, `date` TEXT, `expDate` TEXT, `inputMode` TEXT, `cardSn` TEXT,"
                + " `serviceCode` TEXT, `track2` TEXT, `track3` TEXT, `referenceNum` TEXT, `authCode` TEXT,"
                + " `terminalId` TEXT, `merchantId` TEXT, `currencyCode` TEXT, `trace` TEXT, `batchNum` TEXT, `cardOrg` TEXT)");
        v1.execSQL("CREATE TABLE `reversal_water` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pan` TEXT,"
                + " `processCode` TEXT, `amount` TEXT, `trace` TEXT, `expDate` TEXT, `inputMode` TEXT, `cardSn` TEXT,"
                + " `serviceCode` TEXT, `authCode` TEXT, `terminalId` TEXT, `merchantId` TEXT, `currencyCode` TEXT, `funcCode` TEXT)");
        v1.execSQL("INSERT INTO `water` (`transType`, `referenceNum`) VALUES (?, ?)", new Object[]{1, "261216000000"});
        v1.setVersion(1);
        v1.close();
        // The row written under version 1 must still be found by its RRN after migration.
        assertEquals(1, DbUtils.getWaterDao().findByRRN("261216000000").getTransType());
    }
}
