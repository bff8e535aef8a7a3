// Stand-in for the device SDK's extra display parameters (none are read here).
package com.newland.sdk.module.externalPin;

public class MessageExtParams {
}
