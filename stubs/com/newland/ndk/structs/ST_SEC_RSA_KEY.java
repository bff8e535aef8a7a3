// Stand-in for the native security library's RSA public key struct.
package com.newland.ndk.structs;

public class ST_SEC_RSA_KEY {
    public int usBits;
    public byte[] sExponent;
    public byte[] sModulus;
}
