// Stand-in for the device SDK's handle of the connected device.
package com.newland.sdk.mtypex;

import com.newland.sdk.mtype.Device;

public interface DeviceHandle extends Device {
}
