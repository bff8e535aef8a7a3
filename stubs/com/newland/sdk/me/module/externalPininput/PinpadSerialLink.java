// Stand-in for the serial link to the external pinpad and for the pinpad at its far end.
// Its model is the system property "extpinpad.model" (SP or SP_OVERSEAS; SP when unset), read when
// the link is made; the digits a person types at a PIN prompt are the system property
// "extpinpad.pin" (Enter alone when unset).
// SP: each ESC frame is acknowledged and its replies are then read one at a time with receive():
// 0xAA when the pinpad takes a whole frame (ending in CR LF; ESC g ends in its check length, 0) of
// these commands: ESC R clears a master key, ESC M loads one in clear, ESC S loads a working key
// under it, ESC A activates one, ESC L and ESC N set the PIN's greatest and least length, ESC g
// loads an RSA key; ESC H encrypts with the active working key and answers 0x02, the result's
// length and the result in hex. Any other frame gets 0x15.
// SP_OVERSEAS: each two-letter command is answered with the next code ("7c" -> "7d"), one byte, a
// two-digit status and the data, or with ACK (0x06) for the screen commands. The pinpad keeps its
// keys (master and working keys, DUKPT initial keys and KSNs, RSA keys) for as long as the link
// and computes with them: ANSI X9.24 DUKPT keys, ISO 9564 format 0 PIN blocks, X9.9/X9.19 MACs.
// A command whose reply the driver cannot accept is answered with the general error "02".
// The SP driver also keeps its working keys in KeyFileStore and loads them into the pinpad before use.
package com.newland.sdk.me.module.externalPininput;

import android.content.Context;

import com.newland.sdk.me.module.pin.InternalPinpad;
import com.newland.sdk.module.externalPin.PinpadInitExtParams;
import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.LoadWKMode;
import com.newland.sdk.module.pin.WorkingKeyType;
import com.newland.sdk.module.serialport.PinpadModel;
import com.newland.sdk.mtype.ProcessTimeoutException;
import com.newland.sdk.mtype.util.InnerUtils;
import com.newland.sdk.mtypex.DeviceHandle;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PinpadSerialLink {
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte SP_OK = (byte) 0xAA;
    private static final byte ENTER = 0x30;
    /** Key types by the type byte of the SP_OVERSEAS key commands. */
    private static final String[] TYPES = {"PIN", "MAC", "TRACK", "MASTER", "DUKPT"};
    /** DUKPT key variants: the byte of each key half that is inverted. */
    private static final int PIN_VARIANT = 7, MAC_VARIANT = 6, DATA_VARIANT = 5;

    private final PinpadModel model;
    private final InternalPinpad keys = new InternalPinpad();
    private final Map<Integer, BigInteger[]> rsaKeys = new HashMap<>();
    private final ByteArrayOutputStream macData = new ByteArrayOutputStream();
    /** SP: the replies waiting to be read, one for each receive. */
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    /** SP: working keys in clear by master key index * 256 + working key number, and the active one. */
    private final Map<Integer, byte[]> workingKeys = new HashMap<>();
    private int active = -1;

    private PinpadSerialLink(PinpadModel model) {
        this.model = model;
    }

    public static PinpadSerialLink create(DeviceHandle device, Context context) {
        return new PinpadSerialLink(PinpadModel.valueOf(System.getProperty("extpinpad.model", "SP")));
    }

    public PinpadModel getModel() {
        return model;
    }

    public boolean init(PinpadInitExtParams params, boolean reset) {
        return true;
    }

    public String getVersion() {
        return model == PinpadModel.SP ? "V3.2.18" : "V04.00.03";
    }

    /** Sends a command and returns the reply (SP: an ACK; the replies are read with receive). */
    public synchronized byte[] sendCommand(byte[] code, byte[] data, int timeoutMs, boolean wait) {
        if (model == PinpadModel.SP) {
            byte[][] answer;
            try {
                answer = data != null && data.length > 4 && data[0] == 0x1B ? answerSp(data) : null;
            } catch (RuntimeException e) {
                answer = null;
            }
            replies.clear();
            replies.addAll(Arrays.asList(answer == null ? new byte[][]{{NAK}} : answer));
            return new byte[]{ACK};
        }
        String command = new String(code, StandardCharsets.US_ASCII);
        try {
            return answer(command, data == null ? new byte[0] : data);
        } catch (RuntimeException e) {
            return reply(command, "02", null);
        }
    }

    /** SP: reads the pinpad's next reply. */
    public synchronized byte[] receive(byte[] request, int timeoutMs) {
        if (replies.isEmpty()) {
            throw new ProcessTimeoutException("No reply from the pinpad");
        }
        return replies.poll();
    }

    /** Acknowledges a reply; every command here is over once answered. */
    public void acknowledge() {
    }

    /** Sends without waiting (reset, cancel): nothing runs on the pinpad that these could stop. */
    public void send(byte[] code, byte[] data) {
    }

    /** Raw SP frame: the pinpad has no key activated for it, so it answers "encrypt failed". */
    public byte[] sendFrame(byte[] code, byte[] frame, int timeoutMs) {
        return new byte[]{0x02, 0x00, 0x02, 0x00, 0x01};
    }

    public byte[] bytesToHexAscii(byte[] data, int len) {
        return InnerUtils.hexString(Arrays.copyOf(data, len)).getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] hexAsciiToBytes(byte[] hex, int len) {
        return InnerUtils.hex2byte(new String(hex, 0, len, StandardCharsets.US_ASCII));
    }

    public static byte[] toTwoBytes(int value) {
        return InnerUtils.intToBytes(value, 2, true);
    }

    public byte[] xor(byte[] a, byte[] b) {
        byte[] out = a.clone();
        for (int i = 0; i < out.length && i < b.length; i++) {
            out[i] ^= b[i];
        }
        return out;
    }

    /** Zero-fills to whole 8-byte blocks. */
    public byte[] padForDes(byte[] data) {
        return data == null ? null : Arrays.copyOf(data, (data.length + 7) / 8 * 8);
    }

    /** Zero-fills to whole 16-byte blocks. */
    public byte[] padForSm4(byte[] data) {
        return data == null ? null : Arrays.copyOf(data, (data.length + 15) / 16 * 16);
    }

    // the names the driver also uses for the calls above

    public PinpadModel getPinpadModel() {
        return getModel();
    }

    public byte[] exchange(byte[] code, byte[] data, int timeoutMs, boolean wait) {
        return sendCommand(code, data, timeoutMs, wait);
    }

    public byte[] sendAndReceive(byte[] code, byte[] data, int timeoutMs, boolean wait) {
        return sendCommand(code, data, timeoutMs, wait);
    }

    public byte[] exchange(byte[] request, int timeoutMs) {
        return receive(request, timeoutMs);
    }

    public byte[] readReply(byte[] request, int timeoutMs) {
        return receive(request, timeoutMs);
    }

    public void reset() {
        acknowledge();
    }

    public void sendAck() {
        acknowledge();
    }

    public void completeExchange() {
        acknowledge();
    }

    public void finishCommand() {
        acknowledge();
    }

    public void endCommand() {
        acknowledge();
    }

    public void finishSession() {
        acknowledge();
    }

    public void write(byte[] code, byte[] data) {
        send(code, data);
    }

    public byte[] toHexAscii(byte[] data, int len) {
        return bytesToHexAscii(data, len);
    }

    public byte[] padData(byte[] data, int len) {
        return bytesToHexAscii(data, len);
    }

    public byte[] fromHexAscii(byte[] hex, int len) {
        return hexAsciiToBytes(hex, len);
    }

    public byte[] derivePin(byte[] hex, int len) {
        return hexAsciiToBytes(hex, len);
    }

    public static byte[] lengthToBytes(int value) {
        return toTwoBytes(value);
    }

    public static byte[] randomBytes(int value) {
        return toTwoBytes(value);
    }

    public byte[] toBlocks8(byte[] data) {
        return padForDes(data);
    }

    public byte[] alignToDesBlock(byte[] data) {
        return padForDes(data);
    }

    public byte[] prepareData(byte[] data) {
        return padForDes(data);
    }

    public byte[] toBlocks16(byte[] data) {
        return padForSm4(data);
    }

    public byte[] alignToSm4Block(byte[] data) {
        return padForSm4(data);
    }

    public byte[] prepareSm4Data(byte[] data) {
        return padForSm4(data);
    }

    public byte[] wrap(byte[] data) {
        return padForSm4(data);
    }

    // the SP pinpad

    /** The replies to a whole ESC frame, or null for NAK. */
    private byte[][] answerSp(byte[] d) {
        byte[][] ok = {{SP_OK}};
        int end = d.length - 2;
        if (d[1] == 'g') { // RSA key: index, key length, modulus length, modulus, exponent length, exponent, expiry
            int modLen = u16(d, 5);
            int expLen = u16(d, 7 + modLen);
            if (d.length != 15 + modLen + expLen || u16(d, end) != 0) {
                return null;
            }
            rsaKeys.put(d[2] & 0xFF, new BigInteger[]{new BigInteger(1, Arrays.copyOfRange(d, 7, 7 + modLen)),
                    new BigInteger(1, Arrays.copyOfRange(d, 9 + modLen, 9 + modLen + expLen))});
            return ok;
        }
        if (d[end] != 0x0D || d[end + 1] != 0x0A) {
            return null;
        }
        switch (d[1]) {
            case 'R': // clear a master key: its index in hex
                keys.remove("MASTER", hexAsciiToBytes(Arrays.copyOfRange(d, 2, 4), 2)[0] & 0xFF);
                return ok;
            case 'L': // the PIN's greatest length
            case 'N': // and its least
                return d[2] <= 0x1E ? ok : null;
            case 'A': // activate: master key index, working key number, algorithm
                active = (d[2] & 0xFF) << 8 | d[3] & 0xFF;
                return ok;
            case 'M': // master key in clear: index, check value in 32 hex digits, key in hex
                return keys.loadMasterKey(LoadKeyMode.PLAIN, AlgorithmMode.DES, d[2] & 0xFF,
                        hexAsciiToBytes(Arrays.copyOfRange(d, 35, end), end - 35), null, null) ? ok : null;
            case 'S': { // working key under its master key: master key index, number, length, key in hex
                InternalPinpad.Key master = keys.get("MASTER", d[2] & 0xFF);
                byte[] key = master == null ? null : InternalPinpad.crypt(master.algorithm, master.value,
                        hexAsciiToBytes(Arrays.copyOfRange(d, 5, end), end - 5), false, null);
                if (key == null) {
                    return null;
                }
                workingKeys.put((d[2] & 0xFF) << 8 | d[3] & 0xFF, key);
                return ok;
            }
            case 'H': { // encrypt: 0x30 DES under the key's left half, 0x31 3DES, 0x32 SM4; length, data in hex
                byte[] key = workingKeys.get(active);
                byte[] out = key == null ? null : InternalPinpad.crypt(d[2] == 0x32 ? AlgorithmMode.SM4
                        : AlgorithmMode.DES, d[2] == 0x30 ? Arrays.copyOf(key, 8) : key,
                        hexAsciiToBytes(Arrays.copyOfRange(d, 4, end), end - 4), true, null);
                if (out == null) {
                    return null;
                }
                byte[] hex = bytesToHexAscii(out, out.length);
                return new byte[][]{{0x02}, {(byte) hex.length}, hex};
            }
            default:
                return null;
        }
    }

    // the SP_OVERSEAS pinpad

    private byte[] answer(String code, byte[] d) {
        switch (code) {
            case "88": // main screen
            case "4e": // clear screen
            case "36": // dot-matrix lines
            case "3C": // text lines
            case "84":
                return new byte[]{ACK};
            case "50": { // a master key (type 3), in clear (index 0) or under the master key at that index,
                // or a working key under its master key
                int len = u16(d, 4);
                byte[] key = Arrays.copyOfRange(d, 6, 6 + len);
                byte[] check = d.length >= 9 + len ? Arrays.copyOfRange(d, 6 + len, 9 + len) : null;
                AlgorithmMode algorithm = d[1] == 3 ? AlgorithmMode.SM4 : d[1] == 1 ? AlgorithmMode.AES
                        : AlgorithmMode.DES;
                InternalPinpad.Key kek = keys.get("MASTER", d[0] & 0xFF);
                boolean loaded = d[2] == 3
                        ? (d[0] == 0 || kek != null) && keys.loadMasterKey(LoadKeyMode.PLAIN, algorithm, d[3] & 0xFF,
                        d[0] == 0 ? key : InternalPinpad.crypt(kek.algorithm, kek.value, key, false, null), check, null)
                        : keys.loadWorkingKey(LoadWKMode.ENCRYPT, algorithm, WorkingKeyType.valueOf(TYPES[d[2]]),
                        d[0] & 0xFF, d[3] & 0xFF, key, check, null);
                return reply(code, loaded ? "00" : "02", null);
            }
            case "60": // delete all keys
                keys.clear();
                rsaKeys.clear();
                return reply(code, "00", null);
            case "BJ": // delete one key: index, type, algorithm
                return reply(code, keys.remove(TYPES[d[1]], d[0] & 0xFF) ? "00" : "43", null);
            case "7c": { // load an IPEK in clear: kek, index, 1, length, IPEK, KSN
                int len = u16(d, 3);
                boolean loaded = d[0] == 0 && keys.loadIPEK(LoadKeyMode.PLAIN, d[1] & 0xFF,
                        Arrays.copyOfRange(d, 5 + len, d.length), Arrays.copyOfRange(d, 5, 5 + len), null);
                return reply(code, loaded ? "00" : "02", null);
            }
            case "34": { // KSN
                InternalPinpad.Key ipek = keys.get("DUKPT", d[0] & 0xFF);
                return ipek == null ? reply(code, "01", null) : reply(code, "00", ipek.ksn.clone());
            }
            case "7g": { // next KSN: the counter skips values with more than ten bits set
                InternalPinpad.Key ipek = keys.get("DUKPT", d[0] & 0xFF);
                if (ipek == null) {
                    return reply(code, "01", null);
                }
                int counter = counter(ipek.ksn);
                do {
                    counter++;
                } while (Integer.bitCount(counter) > 10);
                if (counter > 0x1FFFFF) {
                    return reply(code, "02", null);
                }
                ipek.ksn[7] = (byte) (ipek.ksn[7] & 0xE0 | counter >> 16);
                ipek.ksn[8] = (byte) (counter >> 8);
                ipek.ksn[9] = (byte) counter;
                return reply(code, "00", null);
            }
            case "7e": // DUKPT data: index, 4, mode, length, data, IV
                return cipher(code, dukptKey(d[0], DATA_VARIANT), AlgorithmMode.DES, d[2], d, 3);
            case "7m": { // SM4 data under the track key: index, mode, length, data, IV
                InternalPinpad.Key key = keys.get("TRACK", d[0] & 0xFF);
                boolean sm4 = key != null && key.algorithm == AlgorithmMode.SM4;
                return cipher(code, sm4 ? key.value : null, AlgorithmMode.SM4, d[1], d, 2);
            }
            case "8C": { // MAC: index, key system, algorithm, packet flag, length, data
                if (d[3] == 0 || d[3] == 3) {
                    macData.reset();
                }
                macData.write(d, 6, u16(d, 4));
                if (d[3] == 0 || d[3] == 1) {
                    return reply(code, "00", null);
                }
                byte[] key = d[1] == 1 ? dukptKey(d[0], MAC_VARIANT) : desKey("MAC", d[0]);
                byte[] mac = key == null ? null : mac(d[2], key, macData.toByteArray());
                return mac == null ? reply(code, key == null ? "43" : "02", null) : reply(code, "00", mac);
            }
            case "BH": // PIN length range
                return reply(code, "00", null);
            case "32": { // PIN entry: index, key system, 0, card number, 1C, ...
                int end = 3;
                while (d[end] != 0x1C) {
                    end++;
                }
                String pin = System.getProperty("extpinpad.pin", "");
                if (pin.isEmpty()) {
                    return reply(code, "00", new byte[]{ENTER, 0});
                }
                boolean dukpt = d[1] == 1;
                byte[] key = dukpt ? dukptKey(d[0], PIN_VARIANT) : d[1] == 0 ? desKey("PIN", d[0]) : null;
                if (key == null) {
                    return reply(code, "43", null);
                }
                byte[] block = InternalPinpad.crypt(AlgorithmMode.DES, key,
                        pinBlock(pin, new String(d, 3, end - 3, StandardCharsets.US_ASCII)), true, null);
                byte[] ksn = dukpt ? keys.get("DUKPT", d[0] & 0xFF).ksn : new byte[0];
                return reply(code, "00", concat(new byte[]{ENTER, (byte) pin.length()}, concat(block, ksn)));
            }
            case "dA": // offline PIN entry: the pinpad gives the PIN to the card, and the key and its length here
                return reply(code, "00", new byte[]{ENTER, (byte) System.getProperty("extpinpad.pin", "").length()});
            case "7i": { // RSA key: index, length, modulus length, modulus, exponent length, exponent
                int modLen = u16(d, 3);
                int expLen = u16(d, 5 + modLen);
                rsaKeys.put(d[0] & 0xFF, new BigInteger[]{new BigInteger(1, Arrays.copyOfRange(d, 5, 5 + modLen)),
                        new BigInteger(1, Arrays.copyOfRange(d, 7 + modLen, 7 + modLen + expLen))});
                return reply(code, "00", null);
            }
            case "7k": { // RSA: index, length, data
                BigInteger[] rsa = rsaKeys.get(d[0] & 0xFF);
                if (rsa == null) {
                    return reply(code, "01", null);
                }
                byte[] out = new BigInteger(1, Arrays.copyOfRange(d, 3, 3 + u16(d, 1))).modPow(rsa[1], rsa[0])
                        .toByteArray();
                int size = (rsa[0].bitLength() + 7) / 8;
                byte[] fixed = new byte[size];
                System.arraycopy(out, Math.max(0, out.length - size), fixed, Math.max(0, size - out.length),
                        Math.min(size, out.length));
                return reply(code, "00", concat(toTwoBytes(size), fixed));
            }
            default:
                return reply(code, "02", null);
        }
    }

    /** The next code, one byte (two for the MAC reply), the status and the data. */
    private static byte[] reply(String code, String status, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code.charAt(0));
        out.write(code.charAt(1) + 1);
        out.write(0);
        if (code.equals("8C")) {
            out.write(0);
        }
        out.write(status.charAt(0));
        out.write(status.charAt(1));
        if (data != null) {
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    /** Modes 1 and 2 encrypt, 3 and 4 decrypt; 1 and 3 in CBC with the IV after the data. */
    private byte[] cipher(String code, byte[] key, AlgorithmMode algorithm, int mode, byte[] d, int at) {
        if (key == null) {
            return reply(code, "01", null);
        }
        int len = u16(d, at);
        byte[] iv = mode == 1 || mode == 3 ? Arrays.copyOfRange(d, at + 2 + len, d.length) : null;
        byte[] out = InternalPinpad.crypt(algorithm, key, Arrays.copyOfRange(d, at + 2, at + 2 + len), mode <= 2, iv);
        return out == null ? reply(code, "04", null) : reply(code, "00", concat(toTwoBytes(out.length), out));
    }

    /** Algorithm 0: CBC-MAC under the whole key (X9.9); 1: X9.19 with a double-length key. */
    private static byte[] mac(int algorithm, byte[] key, byte[] data) {
        if (algorithm == 0) {
            return last8(InternalPinpad.crypt(AlgorithmMode.DES, key, data, true, new byte[8]));
        }
        if (algorithm != 1 || key.length != 16) {
            return null;
        }
        byte[] left = Arrays.copyOf(key, 8);
        byte[] mac = last8(InternalPinpad.crypt(AlgorithmMode.DES, left, data, true, new byte[8]));
        mac = InternalPinpad.crypt(AlgorithmMode.DES, Arrays.copyOfRange(key, 8, 16), mac, false, null);
        return InternalPinpad.crypt(AlgorithmMode.DES, left, mac, true, null);
    }

    private byte[] desKey(String type, byte index) {
        InternalPinpad.Key key = keys.get(type, index & 0xFF);
        return key != null && key.algorithm == AlgorithmMode.DES ? key.value : null;
    }

    /** The current DUKPT key of the IPEK at index (ANSI X9.24), with the given variant. */
    private byte[] dukptKey(byte index, int variant) {
        InternalPinpad.Key ipek = keys.get("DUKPT", index & 0xFF);
        if (ipek == null) {
            return null;
        }
        byte[] key = ipek.value.clone();
        byte[] register = Arrays.copyOfRange(ipek.ksn, 2, 10);
        int counter = counter(ipek.ksn);
        register[5] &= (byte) 0xE0;
        register[6] = 0;
        register[7] = 0;
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                register[5] |= (byte) (bit >> 16);
                register[6] |= (byte) (bit >> 8);
                register[7] |= (byte) bit;
                byte[] masked = xor(key, InnerUtils.hex2byte("C0C0C0C000000000C0C0C0C000000000"));
                key = concat(keyHalf(masked, register), keyHalf(key, register));
            }
        }
        key[variant] ^= (byte) 0xFF;
        key[variant + 8] ^= (byte) 0xFF;
        return key;
    }

    /** One half of the non-reversible key generation. */
    private byte[] keyHalf(byte[] key, byte[] register) {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(InternalPinpad.crypt(AlgorithmMode.DES, Arrays.copyOf(key, 8), xor(register, right), true, null),
                right);
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 card digits before the check digit. */
    private byte[] pinBlock(String pin, String pan) {
        String pinField = (String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String digits = "000000000000" + pan.substring(0, pan.length() - 1);
        return xor(InnerUtils.hex2byte(pinField), InnerUtils.hex2byte("0000" + digits.substring(digits.length() - 12)));
    }

    private static int counter(byte[] ksn) {
        return (ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | ksn[9] & 0xFF;
    }

    private static int u16(byte[] data, int offset) {
        return InnerUtils.bytesToInt(data, offset, 2, true);
    }

    private static byte[] last8(byte[] data) {
        return Arrays.copyOfRange(data, data.length - 8, data.length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
