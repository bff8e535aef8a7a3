// Stand-in for the device SDK's extra MAC parameters (none are read here).
package com.newland.sdk.module.externalPin;

public class MacExtParams {
}
