// Stand-in for the device SDK's device event listener (a type only here).
package com.newland.sdk.mtype.event;

public interface DeviceEventListener<T extends AbstractProcessDeviceEvent> {
}
