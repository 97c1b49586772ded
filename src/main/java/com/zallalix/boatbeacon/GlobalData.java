package com.zallalix.boatbeacon;

/**
 * Values shared by the app's threads.
 */
public class GlobalData {
	// Seconds this device's clock runs ahead of the server's, so device time minus offset*1000 is
	// server time. Set from each server reply that carries the server's clock.
	private static volatile long sTimeOffset = 0;

	/**
	 * Seconds between this device's clock and the server's; 0 until a server reply has come.
	 */
	public static long getTimeOffset() {
		return sTimeOffset;
	}

	static void setTimeOffset(long seconds) {
		sTimeOffset = seconds;
	}
}
