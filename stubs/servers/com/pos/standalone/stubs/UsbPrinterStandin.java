// Stand-in for the USB receipt printer (and the cash drawer, which is kicked through the printer):
// a USB device with one printer-class interface and a BULK-OUT endpoint, attached through
// Robolectric's ShadowUsbManager with permission granted, so api/device/AndroidUsbBridge finds it
// and prints for real. The Connection shadow (register it with @Config(shadows = ...)) keeps every
// bulk transfer, and printed() gives the bytes back.
package com.pos.standalone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

public final class UsbPrinterStandin {

    public static final int VID = 0x0FE6;
    public static final int PID = 0x811E;

    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    private UsbPrinterStandin() { }

    /** Plugs the printer in and grants the app access to it. */
    public static UsbDevice attach(Context ctx) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface itf = new UsbInterface(0, 0, "printer", 7, 1, 2);
        itf.setEndpoints(new Parcelable[]{out});
        UsbConfiguration cfg = new UsbConfiguration(1, "default", 0, 50);
        cfg.setInterfaces(new Parcelable[]{itf});
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", VID, PID, 0, 0, 0, "Standin",
                "小票打印机（替身）", "1.0", new UsbConfiguration[]{cfg}, "SN-STANDIN",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "SN-STANDIN"; }
                });
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        return dev;
    }

    /** Everything sent to the printer so far. */
    public static byte[] printed() {
        synchronized (PRINTED) { return PRINTED.toByteArray(); }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            synchronized (PRINTED) { PRINTED.write(buffer, 0, length); }
            return length;
        }
    }
}
