/*
 * Finds one USB device through Android's UsbManager, opens it, and reads single packets from one
 * of its interrupt endpoints. init() runs the steps in a fixed order: pick the device, pick the
 * interface, open the device and claim the interface, then choose endpoints. Each step stops init
 * with false when it fails. The ICheck callbacks decide which device, interface and endpoints are
 * chosen, and LogListener receives all log output; callers can replace either one. start() reads
 * through the connection and IN endpoint that init stored, so it needs a successful init first.
 */
package com.ixmeria.util;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.HashMap;

public class UsbHid {
	/**
	 * The default ICheck accepts a device only when it has this first vendor and product pair.
	 */
	private static final int VENDOR_ID = 6790;
    private static final int PRODUCT_ID = 57382;
    private static final int VENDOR_ID2 = 1060;
    private static final int PRODUCT_ID2 = 40448;

    /**
     * Set by assignEndpoint; a field stays null when no endpoint passes its check.
     */
    private UsbEndpoint epIn, epOut;

    private UsbDeviceConnection usbDeviceConnection;

    /**
     * Default selection rules, used when init is given no ICheck of its own.
     */
    private ICheck mICheck = new ICheck() {

        /**
         * 检测设备
         */
        public boolean checkDevice(UsbDevice usbDevice, int index) {
            // Both IDs must match; the first device that matches in the map's iteration order is
            // the one used.
            if (usbDevice.getVendorId() == VENDOR_ID
                    && usbDevice.getProductId() == PRODUCT_ID) {
                UsbHid.this.mLogListener.printLogI("usb device fetch succ ! ");
                return true;
            } else {
                return false;
            }
        }

        // Accepts every interface, so findInterface takes interface 0 whenever the device has at
        // least one.
        @Override
        public boolean checkInterface(UsbInterface usbInterface, int index) {
            return true;
        }

        @Override
        public boolean checkEndpointIn(UsbEndpoint usbEndpoint, int index) {
            // Direction has only the values USB_DIR_IN and USB_DIR_OUT, so "not OUT" means IN.
            return usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                    && usbEndpoint.getDirection() != UsbConstants.USB_DIR_OUT;// IN
        }

        @Override
        public boolean checkEndpointOut(UsbEndpoint usbEndpoint, int index) {
            return usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                    && usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT;// OUT
        }

    };
    /**
     * 日志
     */
    private LogListener mLogListener = new LogListener() {

        @Override
        public void printLogI(String log) {
            LoggerUtils.i(log);
        }

        @Override
        public void printLogE(String log) {
            LoggerUtils.e(log);
        }
    };

    

    /**
     * Each method gets the candidate and its position in its list, and returns true to select it.
     */
    public interface ICheck {

        boolean checkDevice(UsbDevice usbDevice, int index);

        boolean checkInterface(UsbInterface usbInterface, int index);

        boolean checkEndpointIn(UsbEndpoint usbEndpoint, int index);

        boolean checkEndpointOut(UsbEndpoint usbEndpoint, int index);

    }
    /**
     * 日志
     * 
     * 
     */
    public interface LogListener {

        public void printLogI(String log);

        public void printLogE(String log);

    }

    /**
     * Null arguments keep the current listener or checker, so defaults survive partial
     * configuration. Returns true only when every step up to endpoint assignment succeeds.
     */
    public boolean init(Context context, LogListener _logListener,
                        ICheck _checkListener) {
        /**
         * 设置日志回调
         */
        if (null != _logListener) {
            mLogListener = _logListener;
        }
        /**
         * 设置用户接口
         */
        if (null != _checkListener) {
            mICheck = _checkListener;
        }
        // Without the USB system service nothing can be enumerated, so init stops here.
        final UsbManager usbManager = (UsbManager) context
                .getSystemService(Context.USB_SERVICE);
        if (null == usbManager) {
            mLogListener.printLogE("USB_SERVICE is null");
            return false;
        }
        /**
         * 枚举设备
         */
        UsbDevice usbDevice = enumerateDevice(usbManager);
        if (usbDevice == null) {
            return false;
        }
        //获得接口
        UsbInterface usbInterface = findInterface(usbDevice);
        if (usbInterface == null) {
            return false;
        }
        //打开设备，获得设备连接
        usbDeviceConnection = openDevice(usbManager, usbDevice, usbInterface);
        if (null == usbDeviceConnection) {
            return false;
        }
        //分配端点
        return assignEndpoint(usbInterface);
    }

    /**
     * Blocks for at most the timeout and returns the bytes of one read, or null when the read
     * fails, times out or gets no data; init must have returned true, or the connection is null.
     */
    public byte[] start() {
        final int MAX_USB_PACKAGE = 1024;
        // Timeout for the read, in milliseconds.
        final int timeout = 100;

        /**
         * 读取数据
         */
        byte[] bytes = new byte[MAX_USB_PACKAGE];
        // The read uses epIn, so a read can only succeed if assignEndpoint found an IN endpoint.
        int received = usbDeviceConnection.bulkTransfer(epIn, bytes, bytes.length,
                timeout);
        if (received <= 0) {
            return null;
        }
        // Trims the buffer to the length received, e.g. 8 bytes received gives an 8-byte array.
        byte[] data = Arrays.copyOf(bytes, received);
        mLogListener.printLogI("usb data：" + BytesUtils.bcdToString(data));
        return data;
    }

    /**
     * 枚举设备
     * 
     * @param usbManager
     * @return
     */
    private UsbDevice enumerateDevice(UsbManager usbManager) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // An empty device list skips the loop and logs only the general failure below.
        if (!deviceList.isEmpty()) {
            mLogListener.printLogI("enumerate usb device……");
            int idx = 0;
            for (UsbDevice device : deviceList.values()) {
                mLogListener.printLogI("vendor id: " + device.getVendorId());
                mLogListener.printLogI("produc id: " + device.getProductId());
                mLogListener.printLogI("interface count: "
                        + device.getInterfaceCount());
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = device.getInterface(i);
                    mLogListener.printLogI("\n usbInterface index:" + i);
                    mLogListener.printLogI("usbInterface end point count: "
                            + usbInterface.getEndpointCount());
                    mLogListener.printLogI("usbInterface interface class: "
                            + usbInterface.getInterfaceClass());
                    mLogListener.printLogI("usbInterface interface protocol: "
                            + usbInterface.getInterfaceProtocol());
                    mLogListener.printLogI("usbInterface interface subclass: "
                            + usbInterface.getInterfaceSubclass());
                    mLogListener.printLogI("\n");
                }
                // Every device's interfaces are logged before it is checked, so logs show devices
                // that were passed over too.
                if (mICheck.checkDevice(device, idx)) {
                    return device;
                }
                idx++;
            }
            // Logged when devices exist but none matched; the general failure below follows it.
            mLogListener.printLogE("usb device is null");
        }
        mLogListener.printLogE("enumerate Device fail !");
        return null;
    }

    /**
     * 获取接口
     * 
     * @param usbDevice
     * @return
     */
    private UsbInterface findInterface(UsbDevice usbDevice) {
        if (null != usbDevice) {
            UsbInterface usbInterface = null;
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                usbInterface = usbDevice.getInterface(i);
                if (mICheck.checkInterface(usbInterface, i)) {
                    mLogListener
                            .printLogI("find usb interface succ ! >> index:" + i);
                    return usbInterface;
                }
            }
        }

        mLogListener.printLogE("find usb interface fail");
        return null;
    }

    /**
     * 获取设备连接
     * 
     * @param usbManager
     * @param usbDevice
     * @return
     */
    private UsbDeviceConnection openDevice(UsbManager usbManager,
                                           UsbDevice usbDevice, UsbInterface usbInterface) {
        UsbDeviceConnection usbDeviceConnection = null;
        // openDevice is only called when the app already has permission for the device; without it
        // the method returns null.
        if (usbManager.hasPermission(usbDevice)) {
            usbDeviceConnection = usbManager.openDevice(usbDevice);
        }
        if (null == usbDeviceConnection) {
            mLogListener.printLogE("usb device connection is null !");
            return null;
        }
        // Passing true forces the claim, detaching any kernel driver bound to the interface.
        if (usbDeviceConnection.claimInterface(usbInterface, true)) {
            mLogListener.printLogI("open device succ !");
            return usbDeviceConnection;
        } else {
            // Closes the connection when the claim fails, so a failed open does not leave it open.
            usbDeviceConnection.close();
            mLogListener.printLogE("open device fail !");
            return null;
        }

    }

    /**
     * 分配端点
     * 
     * @param usbInterface
     * @return
     */
    private boolean assignEndpoint(UsbInterface usbInterface) {
        //获得端点
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            // When several endpoints pass a check, the last one wins; an endpoint accepted as IN
            // is not tested as OUT.
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            mLogListener.printLogI("UsbEndpoint type: " + ep.getType());
            if (mICheck.checkEndpointIn(ep, i)) {
                mLogListener.printLogI("assign end point in succ !");
                this.epIn = ep;
            } else if (mICheck.checkEndpointOut(ep, i)) {
                mLogListener.printLogI("assign end point out succ !");
                this.epOut = ep;
            }

        }
        mLogListener.printLogI("assign end point finish !");
        // Returns true even when no endpoint matched, so callers cannot tell from init whether
        // epIn or epOut was set.
        return true;
    }


}
