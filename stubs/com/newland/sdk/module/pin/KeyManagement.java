// Stand-in for the device SDK's key management systems.
package com.newland.sdk.module.pin;

public enum KeyManagement {
    MKSK, DUKPT, IBM3624
}
