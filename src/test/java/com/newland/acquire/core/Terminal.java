package com.newland.acquire.core;

import com.ixmeria.util.BytesUtils;
import com.ixmeria.util.ISO8583;
import com.newland.acquire.core.db.DbUtils;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.core.utils.DukptMacUtils;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plays a POS terminal in the tests: frames requests (length, TPDU, message) signed with the
 * host's current keys, and reads the host's replies.
 */
public final class Terminal {
    public static final String TPDU = "6000030000";
    /** A KSN for the DUKPT key types, in field 57. */
    public static final String KSN = "FFFF9876543210E00001";

    private Terminal() {
    }

    /**
     * A request frame from "n=value" fields; a field 64 entry is replaced by the MAC.
     */
    public static byte[] frame(String... fields) throws Exception {
        ISO8583 iso = new ISO8583();
        for (String field : fields) {
            int eq = field.indexOf('=');
            iso.setField(Integer.parseInt(field.substring(0, eq)), field.substring(eq + 1));
        }
        byte[] body = iso.packBytes();
        if (iso.getField(64) != null) {
            byte[] data = Arrays.copyOf(body, body.length - 8);
            body = BytesUtils.merge(data, BytesUtils.hexToBytes(mac(data, iso.getField(57))));
        }
        return framed(body);
    }

    /**
     * A message behind its TPDU and length prefix.
     */
    public static byte[] framed(byte[] body) {
        byte[] tpduAndBody = BytesUtils.merge(BytesUtils.hexToBytes(TPDU), body);
        return BytesUtils.merge(BytesUtils.intToBytes(tpduAndBody.length, 2), tpduAndBody);
    }

    /**
     * The fields of a reply frame, after checking its length prefix, its TPDU and, when it
     * carries field 64, its MAC (under the request's KSN for the DUKPT key types).
     */
    public static Map<Integer, String> reply(byte[] frame) throws Exception {
        if (BytesUtils.bytesToInt(Arrays.copyOf(frame, 2)) != frame.length - 2
                || !TPDU.equals(BytesUtils.bcdToString(Arrays.copyOfRange(frame, 2, 7)))) {
            throw new AssertionError("bad frame " + BytesUtils.bcdToString(frame));
        }
        byte[] body = Arrays.copyOfRange(frame, 7, frame.length);
        ISO8583 iso = new ISO8583();
        iso.unpack(body);
        Map<Integer, String> fields = new TreeMap<>();
        for (int n = 0; n <= 64; n++) {
            if (iso.getField(n) != null) {
                fields.put(n, iso.getField(n));
            }
        }
        if (fields.containsKey(64)) {
            String ksn = iso.getField(57) == null ? KSN : iso.getField(57);
            String mac = mac(Arrays.copyOf(body, body.length - 8), ksn);
            if (!mac.equals(fields.get(64))) {
                throw new AssertionError("reply MAC " + fields.get(64) + ", expected " + mac);
            }
        }
        return fields;
    }

    /**
     * The MAC that a terminal holding the host's keys makes, for the key type in _TYPE.
     */
    public static String mac(byte[] data, String ksn) {
        int type = ParamsUtils.getInt("_TYPE", 0);
        if (type == 0) {
            return DukptMacUtils.softMacX919(BytesUtils.hexToBytes(ParamsUtils.getString("MAC_KEY")), data,
                    ParamsUtils.getBoolean("IS_SM4"));
        }
        String ipek = type == 1 ? DukptMacUtils.obtainIpek(ParamsUtils.getString("BDK_KEY"), ksn)
                : ParamsUtils.getString("IPEK_KEY");
        String key = DukptMacUtils.getDiverKey(BytesUtils.hexToBytes(ksn), BytesUtils.hexToBytes(ipek));
        return DukptMacUtils.getDukptMacX919(key, data);
    }

    /**
     * Forgets what an earlier test left in the process: the database of its application and
     * sticky events.
     */
    public static void reset() throws Exception {
        Field db = DbUtils.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
        EventBus.getDefault().removeAllStickyEvents();
    }
}
