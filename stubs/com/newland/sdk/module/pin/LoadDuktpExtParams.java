// Stand-in for the device SDK's extra parameters of DUKPT key loading: the index of the key-encrypting key.
package com.newland.sdk.module.pin;

public class LoadDuktpExtParams {
    private final int kekIndex;

    public LoadDuktpExtParams(int kekIndex) {
        this.kekIndex = kekIndex;
    }

    public int getKekIndex() {
        return kekIndex;
    }
}
