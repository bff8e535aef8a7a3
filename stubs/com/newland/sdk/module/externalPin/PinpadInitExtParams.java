// Stand-in for the device SDK's extra pinpad init parameters: whether the pinpad takes the newer
// command set.
package com.newland.sdk.module.externalPin;

public class PinpadInitExtParams {
    private final boolean restructureCommand;

    public PinpadInitExtParams(boolean restructureCommand) {
        this.restructureCommand = restructureCommand;
    }

    public boolean isRestructureCommand() {
        return restructureCommand;
    }
}
