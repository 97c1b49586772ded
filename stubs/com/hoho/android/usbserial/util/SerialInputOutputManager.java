// Stand-in for usb-serial-for-android (com.hoho.android.usbserial): the reader loop that hands
// everything the driver reads to a listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable
{
	public interface Listener
	{
		void onNewData(byte[] data);

		void onRunError(Exception e);
	}

	private final UsbSerialDriver mDriver;
	private final Listener mListener;
	private volatile boolean mRunning = true;

	public SerialInputOutputManager(UsbSerialDriver driver, Listener listener)
	{
		mDriver = driver;
		mListener = listener;
	}

	/**
	 * The loop ends after the read under way; closing the driver ends that read.
	 */
	public void stop()
	{
		mRunning = false;
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[4096];
		try {
			while (mRunning) {
				int n = mDriver.read(buffer, 0);
				if (n > 0 && mRunning) mListener.onNewData(Arrays.copyOf(buffer, n));
			}
		} catch (Exception e) {
			if (mRunning) mListener.onRunError(e);
		}
	}
}
