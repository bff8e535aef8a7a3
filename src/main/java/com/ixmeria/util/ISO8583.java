package com.ixmeria.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * ISO 8583 packer and unpacker in China UnionPay's POS layout. A message is the message type
 * (field 0, n4 in 2 BCD bytes), the 8-byte bitmap of fields 2 to 64, then the fields in order.
 * Values are strings: digits for numeric fields (BCD), hex with D as the separator nibble for the
 * tracks, upper-case hex for binary fields and text for an/ans fields (one byte a character).
 */
public class ISO8583 {
    /**
     * The field table: number, LL or LLL for a variable length (BCD, counting digits for BCD
     * fields and bytes otherwise), the kind (n numeric, z track, a text, b binary) and the fixed
     * or largest length; "<" marks a fixed odd numeric field left-aligned in its bytes.
     */
    private static final String FORMATS = "0:n4 2:LLn19 3:n6 4:n12 11:n6 12:n6 13:n4 14:n4 15:n4"
            + " 22:n3< 23:n3 24:n3 25:n2 26:n2 32:LLn11 35:LLz37 36:LLLz104 37:a12 38:a6 39:a2"
            + " 41:a8 42:a15 44:LLa25 48:LLLn322 49:a3 52:b8 53:n16 54:LLLa20 55:LLLb255"
            + " 57:LLLb512 58:LLLa100 59:LLLb600 60:LLLn17 61:LLLn29 62:LLLb512 63:LLLa163 64:b8";
    private static final char[] KIND = new char[65];
    private static final int[] MAX = new int[65];
    private static final int[] VAR = new int[65];
    private static final boolean[] LEFT = new boolean[65];

    static {
        for (String f : FORMATS.split(" ")) {
            int n = Integer.parseInt(f.substring(0, f.indexOf(':')));
            String format = f.substring(f.indexOf(':') + 1);
            VAR[n] = format.lastIndexOf('L') + 1;
            LEFT[n] = format.endsWith("<");
            KIND[n] = format.charAt(VAR[n]);
            MAX[n] = Integer.parseInt(format.substring(VAR[n] + 1).replace("<", ""));
        }
    }

    private static final ISO8583 DEFAULT = new ISO8583();

    private final Map<Integer, String> fields = new TreeMap<>();
    private byte[] in;
    private int pos;

    /**
     * The one instance that the request and reply packets share.
     */
    public static ISO8583 getDefault() {
        return DEFAULT;
    }

    /**
     * Clears all fields.
     */
    public void initPack() {
        fields.clear();
    }

    public String getField(int n) {
        return fields.get(n);
    }

    /**
     * A null value leaves the field out.
     */
    public void setField(int n, String value) {
        if (value == null) {
            fields.remove(n);
        } else {
            fields.put(n, value);
        }
    }

    /**
     * The message as upper-case hex text.
     */
    public String pack() throws ISO8583Exception {
        return BytesUtils.bcdToString(packBytes());
    }

    /**
     * The message bytes. A missing message type, a field outside the table, a value too long or
     * of the wrong characters throws.
     */
    public byte[] packBytes() throws ISO8583Exception {
        if (!fields.containsKey(0)) {
            throw new ISO8583Exception(0, "no message type");
        }
        byte[] bitmap = new byte[8];
        for (int n : fields.keySet()) {
            if (n < 0 || n > 64 || KIND[n] == 0) {
                throw new ISO8583Exception(n, "field " + n + " is not in the table");
            }
            if (n > 0) {
                bitmap[(n - 1) / 8] |= 0x80 >> ((n - 1) % 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> field : fields.entrySet()) {
            byte[] bytes = encode(field.getKey(), field.getValue());
            out.write(bytes, 0, bytes.length);
            if (field.getKey() == 0) {
                out.write(bitmap, 0, bitmap.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Reads a message into the fields, after clearing them. A message that ends early or goes on
     * after its last field, a secondary bitmap, a field outside the table, a length over the
     * field's largest or a numeric field that is not BCD throws.
     */
    public void unpack(byte[] data) throws ISO8583Exception {
        initPack();
        in = data;
        pos = 0;
        setField(0, decode(0));
        byte[] bitmap = take(1, 8);
        for (int n = 1; n <= 64; n++) {
            if ((bitmap[(n - 1) / 8] & (0x80 >> ((n - 1) % 8))) == 0) {
                continue;
            }
            if (KIND[n] == 0) {
                throw new ISO8583Exception(n, "field " + n + " is not in the table");
            }
            setField(n, decode(n));
        }
        if (pos != data.length) {
            throw new ISO8583Exception(data.length - pos + " bytes after the last field");
        }
    }

    private static byte[] encode(int n, String value) throws ISO8583Exception {
        boolean fixed = VAR[n] == 0;
        byte[] body;
        int count;
        if (KIND[n] == 'a') {
            // fixed text is right-padded with spaces
            body = (fixed ? String.format("%-" + MAX[n] + "s", value) : value).getBytes(StandardCharsets.ISO_8859_1);
            count = body.length;
        } else if (KIND[n] == 'b') {
            check(n, value, "([0-9A-Fa-f]{2})*");
            body = BytesUtils.hexToBytes(value);
            // fixed binary is padded with zero bytes, as 64 set to "00" before its MAC is made
            count = fixed ? Math.max(body.length, MAX[n]) : body.length;
            body = Arrays.copyOf(body, count);
        } else {
            check(n, value, KIND[n] == 'n' ? "[0-9]*" : "[0-9A-Fa-f]*");
            // fixed numbers get leading zeros; variable ones and "<" fields are left-aligned
            if (fixed && value.length() < MAX[n]) {
                value = String.format("%" + MAX[n] + "s", value).replace(' ', '0');
            }
            count = value.length();
            body = BytesUtils.str2bcd(value, fixed && !LEFT[n]);
        }
        if (count > MAX[n]) {
            throw new ISO8583Exception(n, "field " + n + " is longer than " + MAX[n]);
        }
        if (fixed) {
            return body;
        }
        return BytesUtils.merge(BytesUtils.str2bcd(String.format("%0" + VAR[n] + "d", count), true), body);
    }

    private static void check(int n, String value, String regex) throws ISO8583Exception {
        if (!value.matches(regex)) {
            throw new ISO8583Exception(n, "field " + n + " holds bad characters: " + value);
        }
    }

    private String decode(int n) throws ISO8583Exception {
        int count = MAX[n];
        if (VAR[n] > 0) {
            String len = BytesUtils.bcdToString(take(n, (VAR[n] + 1) / 2));
            if (!len.matches("[0-9]+") || (count = Integer.parseInt(len)) > MAX[n]) {
                throw new ISO8583Exception(n, "field " + n + " has a bad length " + len);
            }
        }
        if (KIND[n] == 'a') {
            return new String(take(n, count), StandardCharsets.ISO_8859_1);
        }
        if (KIND[n] == 'b') {
            return BytesUtils.bcdToString(take(n, count));
        }
        String digits = BytesUtils.bcdToString(take(n, (count + 1) / 2));
        digits = VAR[n] == 0 && !LEFT[n] ? digits.substring(digits.length() - count) : digits.substring(0, count);
        if (KIND[n] == 'n' && !digits.matches("[0-9]*")) {
            throw new ISO8583Exception(n, "field " + n + " is not BCD: " + digits);
        }
        return digits;
    }

    private byte[] take(int n, int len) throws ISO8583Exception {
        if (pos + len > in.length) {
            throw new ISO8583Exception(n, "the message ends inside field " + n);
        }
        pos += len;
        return Arrays.copyOfRange(in, pos - len, pos);
    }
}
