/*
 * Mutable holder for an RSA private and public key; both fields start null.
 */
package com.newland.sdk.module.sm;

import com.newland.smmanager.assistant.ST_RSA_PRIVATE_KEY;
import com.newland.smmanager.assistant.ST_RSA_PUBLIC_KEY;

/**
 * RSA密钥信息
 */
public class RSAKeyPair {
    public ST_RSA_PRIVATE_KEY prikey;
    public ST_RSA_PUBLIC_KEY pubkey;
}
