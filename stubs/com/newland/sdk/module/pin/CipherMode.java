// Stand-in for the device SDK's cipher modes.
package com.newland.sdk.module.pin;

public enum CipherMode {
    CBC, ECB
}
