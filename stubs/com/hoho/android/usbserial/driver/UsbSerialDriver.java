// Stand-in for usb-serial-for-android (com.hoho.android.usbserial): a serial port on the
// framework's USB host API, without chip-specific drivers. It reads the first bulk IN endpoint
// and sets the line (CDC ACM SET_LINE_CODING) when the device has a CDC communication interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialDriver
{
	private static final int SET_LINE_CODING = 0x20;
	private final UsbDevice mDevice;
	private final UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mReadEndpoint;
	private volatile UsbRequest mRequest;

	UsbSerialDriver(UsbDevice device, UsbDeviceConnection connection)
	{
		mDevice = device;
		mConnection = connection;
	}

	/**
	 * Claims the interface holding the first bulk IN endpoint (interface 0, endpoint 0 when no
	 * interface has one) and sets up the read request on it.
	 */
	public void open() throws IOException
	{
		for (int i = 0; i < mDevice.getInterfaceCount() && mReadEndpoint == null; i++) {
			UsbInterface iface = mDevice.getInterface(i);
			for (int j = 0; j < iface.getEndpointCount() && mReadEndpoint == null; j++) {
				UsbEndpoint ep = iface.getEndpoint(j);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) {
					mInterface = iface;
					mReadEndpoint = ep;
				}
			}
		}
		if (mReadEndpoint == null && mDevice.getInterfaceCount() > 0 && mDevice.getInterface(0).getEndpointCount() > 0) {
			mInterface = mDevice.getInterface(0);
			mReadEndpoint = mInterface.getEndpoint(0);
		}
		if (mReadEndpoint == null) throw new IOException("No endpoint to read from on " + mDevice.getDeviceName());
		if (!mConnection.claimInterface(mInterface, true)) throw new IOException("Cannot claim USB interface");
		UsbRequest request = new UsbRequest();
		if (!request.initialize(mConnection, mReadEndpoint)) throw new IOException("Cannot set up USB read");
		mRequest = request;
	}

	/**
	 * Ends a read under way and releases the device.
	 */
	public void close() throws IOException
	{
		UsbRequest request = mRequest;
		mRequest = null;
		if (request != null) {
			request.cancel();
			request.close();
		}
		if (mInterface != null) mConnection.releaseInterface(mInterface);
		mConnection.close();
	}

	/**
	 * stopBits: 1, 2, or 3 for 1.5; parity: 0 none, 1 odd, 2 even, 3 mark, 4 space.
	 */
	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException
	{
		for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
			UsbInterface iface = mDevice.getInterface(i);
			if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_COMM) continue;
			byte[] coding = { (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
					(byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0), (byte) parity, (byte) dataBits };
			int type = UsbConstants.USB_TYPE_CLASS | 0x01 | UsbConstants.USB_DIR_OUT;
			if (mConnection.controlTransfer(type, SET_LINE_CODING, 0, iface.getId(), coding, coding.length, 5000) < 0)
				throw new IOException("Setting line coding failed");
			return;
		}
	}

	/**
	 * Reads at most one packet into dest and returns the byte count. timeoutMillis 0 waits until
	 * data comes (a queued UsbRequest); above 0 it is a bulkTransfer that gives 0 on timeout.
	 */
	public int read(byte[] dest, int timeoutMillis) throws IOException
	{
		int max = mReadEndpoint.getMaxPacketSize();
		int length = max > 0 ? Math.min(dest.length, max) : dest.length;
		if (timeoutMillis > 0) {
			return Math.max(mConnection.bulkTransfer(mReadEndpoint, dest, length, timeoutMillis), 0);
		}
		UsbRequest request = mRequest;
		ByteBuffer buffer = ByteBuffer.wrap(dest, 0, length);
		if (request == null || !request.queue(buffer) || mConnection.requestWait() == null)
			throw new IOException("USB read failed");
		return buffer.position();
	}
}
