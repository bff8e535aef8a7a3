// Stand-in for the device SDK's key types; the oversea index is the key-type byte of the
// SP_OVERSEAS key commands (PIN 0, MAC 1, track 2, master 3; 4 is the DUKPT key).
package com.newland.sdk.module.pin;

public enum KeyType {
    MASTER_KEY(3), PIN_KEY(0), MAC_KEY(1), TRACK_KEY(2);

    private final int overseaIndex;

    KeyType(int overseaIndex) {
        this.overseaIndex = overseaIndex;
    }

    public int getOverseaIndex() {
        return overseaIndex;
    }
}
