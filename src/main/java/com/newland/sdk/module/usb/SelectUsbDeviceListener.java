package com.newland.sdk.module.usb;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;

/**
 * Implementations return one device chosen from the map of all connected devices.
 */
public interface  SelectUsbDeviceListener{

     /**
      * select UsbDevice from deviceAll list
      * @param deviceAll all connect UsbDevice
      * @return (UsbDevice has been selected)
      */
     UsbDevice onSelect(HashMap<String, UsbDevice> deviceAll);

}
