// Stand-in for the device SDK's extra serial-port parameters (a type only here).
package com.newland.sdk.module.serialport;

public class SerialExtParams {
}
