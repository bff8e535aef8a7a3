// Stand-in for the device SDK's image print format (a type only here).
package com.newland.sdk.module.printer;

public class ImageFormat {
}
