// Stand-in for the device SDK's device that owns the modules.
package com.newland.sdk.mtype;

public interface Device {
}
