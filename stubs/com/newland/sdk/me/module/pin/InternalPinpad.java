// Stand-in for the device's internal pinpad, that is its key store. It keeps, in memory, the
// master keys, the working keys (given under their master key, decrypted with it and checked
// against the given check value: the first bytes of the clear key encrypting zeros) and the DUKPT
// initial keys with their KSN, at each index, and answers true or false as the device does.
// The external pinpad stand-in (PinpadSerialLink) keeps its keys in one of these too.
package com.newland.sdk.me.module.pin;

import com.newland.sdk.module.pin.AlgorithmMode;
import com.newland.sdk.module.pin.LoadDuktpExtParams;
import com.newland.sdk.module.pin.LoadKeyMode;
import com.newland.sdk.module.pin.LoadMKExtParams;
import com.newland.sdk.module.pin.LoadWKMode;
import com.newland.sdk.module.pin.PinpadModule;
import com.newland.sdk.module.pin.WorkingKeyType;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class InternalPinpad implements PinpadModule {
    private static final Provider SM4_PROVIDER = new BouncyCastleProvider();

    /** A stored key: its algorithm, its clear value and, for a DUKPT initial key, its KSN. */
    public static class Key {
        public final AlgorithmMode algorithm;
        public final byte[] value;
        public final byte[] ksn;

        Key(AlgorithmMode algorithm, byte[] value, byte[] ksn) {
            this.algorithm = algorithm;
            this.value = value;
            this.ksn = ksn;
        }
    }

    /** Keys by type ("MASTER", a WorkingKeyType name, "DUKPT") and index. */
    private final Map<String, Key> keys = new HashMap<>();

    @Override
    public synchronized boolean loadMasterKey(LoadKeyMode mode, AlgorithmMode algorithm, int index, byte[] key,
                                              byte[] checkValue, LoadMKExtParams extParams) {
        // only keys given in clear: this store holds no key-encrypting keys
        return mode == LoadKeyMode.PLAIN && put("MASTER", index, algorithm, key, checkValue, null);
    }

    @Override
    public synchronized boolean loadWorkingKey(LoadWKMode mode, AlgorithmMode algorithm, WorkingKeyType type,
                                               int masterIndex, int index, byte[] key, byte[] checkValue,
                                               byte[] extParams) {
        Key master = keys.get("MASTER" + masterIndex);
        if (master == null || master.algorithm != algorithm || key == null) {
            return false;
        }
        return put(type.name(), index, algorithm, crypt(algorithm, master.value, key, false, null), checkValue, null);
    }

    @Override
    public synchronized boolean loadIPEK(LoadKeyMode mode, int index, byte[] ksn, byte[] ipek,
                                         LoadDuktpExtParams extParams) {
        return mode == LoadKeyMode.PLAIN && ksn != null && ksn.length == 10 && ipek != null && ipek.length == 16
                && put("DUKPT", index, AlgorithmMode.DES, ipek, null, ksn.clone());
    }

    public synchronized Key get(String type, int index) {
        return keys.get(type + index);
    }

    public synchronized boolean remove(String type, int index) {
        return keys.remove(type + index) != null;
    }

    public synchronized void clear() {
        keys.clear();
    }

    private boolean put(String type, int index, AlgorithmMode algorithm, byte[] value, byte[] checkValue,
                        byte[] ksn) {
        byte[] check = value == null ? null : crypt(algorithm, value, new byte[16], true, null);
        if (check == null || checkValue != null
                && !Arrays.equals(checkValue, Arrays.copyOf(check, checkValue.length))) {
            return false;
        }
        keys.put(type + index, new Key(algorithm, value.clone(), ksn));
        return true;
    }

    /**
     * Encrypts or decrypts whole blocks with DES (8-byte key), 3DES (16 or 24 bytes), SM4 or AES,
     * in ECB, or in CBC when iv is given; null when the key or data do not fit.
     */
    public static byte[] crypt(AlgorithmMode algorithm, byte[] key, byte[] data, boolean encrypt, byte[] iv) {
        try {
            String name = algorithm == AlgorithmMode.SM4 ? "SM4" : algorithm == AlgorithmMode.AES ? "AES"
                    : key.length == 8 ? "DES" : "DESede";
            if (name.equals("DESede") && key.length == 16) {
                key = Arrays.copyOf(key, 24);
                System.arraycopy(key, 0, key, 16, 8);
            }
            String transformation = name + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding");
            Cipher cipher = algorithm == AlgorithmMode.SM4 ? Cipher.getInstance(transformation, SM4_PROVIDER)
                    : Cipher.getInstance(transformation);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, name),
                    iv == null ? null : new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
