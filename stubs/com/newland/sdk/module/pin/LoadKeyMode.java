// Stand-in for the device SDK's key loading modes: the key in clear, or under a key-encrypting key.
package com.newland.sdk.module.pin;

public enum LoadKeyMode {
    PLAIN, CUSTOM_ENCRYPT
}
