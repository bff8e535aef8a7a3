// Stand-in for the device SDK's MAC type of NPinpadModule (a type only here).
package com.newland.sdk.module.pin;

public class MacType {
}
