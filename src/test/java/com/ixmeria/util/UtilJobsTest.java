/*
 * Runs the formatting helpers on sample values and writes a small monochrome BMP, then reads its
 * pixel bytes back. It also has UsbHid read an input report from a simulated USB HID device under
 * Robolectric. The ShadowHidDevice registered in @Config replaces UsbDeviceConnection.bulkTransfer
 * for the whole class.
 */
package com.ixmeria.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;

/**
 * The jobs of FormatUtils, BitmapUtils and UsbHid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UtilJobsTest.ShadowHidDevice.class)
public class UtilJobsTest {
    /**
     * Eight bytes, the same as the max packet size given to both test endpoints.
     */
    private static final byte[] REPORT = {0x02, 0x00, 0x1E, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Plays the HID device: Robolectric's connection only records outgoing data, so this hands
     * the device's input report to a read on an IN endpoint.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowHidDevice extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // OUT transfers fail with -1, so only a read on an IN endpoint yields data.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return -1;
            }
            // Fills the caller's buffer whatever length and timeout it asked for, and reports 8
            // bytes read.
            System.arraycopy(REPORT, 0, buffer, 0, REPORT.length);
            return REPORT.length;
        }
    }

    @Test
    public void formatsAmountsCardsPhonesAndDates() {
        // Amounts are in cents: 1234567 gives 12,345.67 with grouping, and the form with 0 keeps
        // no decimals.
        assertEquals("12,345.67", FormatUtils.formatAmount(1234567));
        assertEquals("123,456,789", FormatUtils.formatAmount(123456789, 0));
        // Under one unit, a leading zero is kept: 5 cents is 0.05.
        assertEquals("0.05", FormatUtils.formatAmount(5));
        // formatMount takes a digit string and places the decimal point two digits from the end.
        assertEquals("123.45", FormatUtils.formatMount("12345"));
        // A non-digit string gives an empty string rather than an exception.
        assertEquals("", FormatUtils.formatMount("12a"));
        assertEquals("6222 0212 3456 7890 123", FormatUtils.formatCardNoWithSpace("6222021234567890123"));
        // Keeps the first six and last four of 16 digits and stars the middle six.
        assertEquals("622202******7890", FormatUtils.formatCardNoWithStar("6222021234567890"));
        assertEquals("138 1234 5678", FormatUtils.formatPhoneNo("13812345678"));
        // Keeps three leading and three trailing digits of 11 and stars the five between.
        assertEquals("138*****678", FormatUtils.formatPhoneNumberWithStar("13812345678"));
        assertEquals("2024/01/31 12:34:56", FormatUtils.timeFormat("20240131123456"));
        // Month and day are taken from the formatted time.
        assertEquals("0131", FormatUtils.getDate("2024/01/31 12:34:56"));
        assertEquals("€", FormatUtils.getCurrencyIdentify("978"));
        assertEquals("USD", FormatUtils.getCurrencySymbol("502"));
        // Currency codes map to display names as well as symbols.
        assertEquals("港元", FormatUtils.getCurrencyUnit("110"));
        assertEquals("丹麦克朗", FormatUtils.getCurrencyUnit("302"));
    }

    @Test
    public void writesAndReadsAMonochromeBitmapFile() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // One black pixel at the top-left, and the rest white.
        bitmap.setPixel(0, 0, Color.BLACK);
        File file = File.createTempFile("logo", ".bmp");
        file.deleteOnExit();
        BitmapUtils.saveBmp(bitmap, file.getPath());

        // A 62-byte header and palette, then two rows of 4 bytes each, since a 10-pixel row needs
        // 2 bytes and rows are padded to 4.
        assertEquals(62 + 8, file.length());
        // rows bottom-up, 4 bytes each (2 of pixels, white bits set, then 0xFF padding)
        assertEquals("FFC0FFFF7FC0FFFF", BytesUtils.bcdToString(BitmapUtils.readBmp1(file)));
    }

    @Test
    public void readsTheMatchingUsbDevice() {
        // 0x81 has the IN direction bit set and 0x01 does not.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Two HID devices with different ids and endpoint order are registered with permission
        // granted (the true argument), so init has to pick one among them.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 1060, 40448, in, out), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 6790, 57382, out, in), true);

        UsbHid usbHid = new UsbHid();
        assertTrue(usbHid.init(context, null, null));
        // start() returns what the shadow copied into the read buffer.
        assertArrayEquals(REPORT, usbHid.start());
    }

    private static UsbDevice device(String name, int vendorId, int productId, UsbEndpoint... endpoints) {
        // A HID-class interface holding the given endpoints in the given order.
        UsbInterface usbInterface = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "hid", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // Each device has one configuration wrapping that interface.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
}
