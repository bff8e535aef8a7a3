// Stand-in for the device SDK's key algorithms; the oversea index is the algorithm byte of the
// SP_OVERSEAS key commands (AES 1, DES 2, SM4 3).
package com.newland.sdk.module.pin;

public enum AlgorithmMode {
    DES(2), SM4(3), AES(1);

    private final int overseaIndex;

    AlgorithmMode(int overseaIndex) {
        this.overseaIndex = overseaIndex;
    }

    public int getOverseaIndex() {
        return overseaIndex;
    }
}
