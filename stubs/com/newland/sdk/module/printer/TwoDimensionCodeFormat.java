// Stand-in for the device SDK's QR code print format (a type only here).
package com.newland.sdk.module.printer;

public class TwoDimensionCodeFormat {
}
