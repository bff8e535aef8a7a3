// Stand-in for the device SDK's working-key loading modes: the key under its master key.
package com.newland.sdk.module.pin;

public enum LoadWKMode {
    ENCRYPT
}
