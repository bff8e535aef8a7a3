// Stand-in for the device SDK's standard module type (no standard module is made here).
package com.newland.sdk.mtype;

public class ModuleType {
}
