// Stand-in for usb-serial-for-android (com.hoho.android.usbserial): finds the serial device.
// Takes the first attached USB device and opens it through the framework's UsbManager.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Iterator;

public class UsbSerialProber
{
	/**
	 * Returns a driver for the first device in usbManager.getDeviceList(), or null when no device
	 * is attached or it cannot be opened.
	 */
	public static UsbSerialDriver acquire(UsbManager usbManager)
	{
		Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
		if (!devices.hasNext()) return null;
		UsbDevice device = devices.next();
		UsbDeviceConnection connection = usbManager.openDevice(device);
		return connection == null ? null : new UsbSerialDriver(device, connection);
	}
}
