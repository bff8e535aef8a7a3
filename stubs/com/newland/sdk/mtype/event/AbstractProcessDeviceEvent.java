// Stand-in for the device SDK's base class of device events (a type bound only here).
package com.newland.sdk.mtype.event;

public abstract class AbstractProcessDeviceEvent {
}
