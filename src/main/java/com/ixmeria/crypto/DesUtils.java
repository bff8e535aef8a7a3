package com.ixmeria.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DES with an 8-byte key, triple DES with a 16-byte key (K1 K2 K1), in ECB mode without padding:
 * the data must be whole 8-byte blocks. A key or data that does not fit gives null.
 */
public class DesUtils {

    public static byte[] softDes(byte[] key, byte[] data) {
        return ecb(engine(key), true, key, data);
    }

    public static byte[] softUndes(byte[] key, byte[] data) {
        return ecb(engine(key), false, key, data);
    }

    private static BlockCipher engine(byte[] key) {
        return key != null && key.length == 8 ? new DESEngine() : new DESedeEngine();
    }

    /**
     * Runs the cipher over each block of data on its own (ECB). Null when the key or the data do
     * not fit the cipher.
     */
    static byte[] ecb(BlockCipher cipher, boolean encrypt, byte[] key, byte[] data) {
        try {
            cipher.init(encrypt, new KeyParameter(key));
            int size = cipher.getBlockSize();
            if (data.length % size != 0) {
                return null;
            }
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i += size) {
                cipher.processBlock(data, i, out, i);
            }
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
