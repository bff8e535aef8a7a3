// Stand-in for the device SDK's contactless power-on result (a type only here).
package com.newland.sdk.module.rfcard;

public class RFResult {
}
