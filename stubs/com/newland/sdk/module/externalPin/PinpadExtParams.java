// Stand-in for the device SDK's extra PIN entry parameters: the PIN length range and account use.
package com.newland.sdk.module.externalPin;

import com.newland.sdk.module.pin.AccountInputType;

public class PinpadExtParams {
    private final AccountInputType acctInputType;
    private final int inputMinLen;
    private final int inputMaxLen;
    private byte[] pwdRange;
    private byte[] tipMsg;
    private boolean usePinKey;

    public PinpadExtParams(int inputMinLen, int inputMaxLen) {
        this(AccountInputType.UNUSE_ACCOUNT, inputMinLen, inputMaxLen);
    }

    public PinpadExtParams(AccountInputType acctInputType, int inputMinLen, int inputMaxLen) {
        this.acctInputType = acctInputType;
        this.inputMinLen = inputMinLen;
        this.inputMaxLen = inputMaxLen;
    }

    public AccountInputType getAcctInputType() {
        return acctInputType;
    }

    public int getInputMinLen() {
        return inputMinLen;
    }

    public int getInputMaxLen() {
        return inputMaxLen;
    }

    public byte[] getPwdRange() {
        return pwdRange;
    }

    public byte[] getTipMsg() {
        return tipMsg;
    }

    public boolean getUsePinKey() {
        return usePinKey;
    }
}
