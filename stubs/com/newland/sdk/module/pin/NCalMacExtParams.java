// Stand-in for the device SDK's extra parameters of NPinpadModule.calculateMac (a type only here).
package com.newland.sdk.module.pin;

public class NCalMacExtParams {
}
