// Stand-in for the device SDK's barcode print format (a type only here).
package com.newland.sdk.module.printer;

public class BarcodeFormat {
}
