// Stand-in for the device SDK's extra parameters of master key loading: the index of the key-encrypting key.
package com.newland.sdk.module.pin;

public class LoadMKExtParams {
    private final int kekIndex;

    public LoadMKExtParams(int kekIndex) {
        this.kekIndex = kekIndex;
    }

    public int getKekIndex() {
        return kekIndex;
    }
}
