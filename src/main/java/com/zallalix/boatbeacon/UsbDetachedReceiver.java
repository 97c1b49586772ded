package com.zallalix.boatbeacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the host's USB detach to CloudService, which closes the receiver it has open.
 */
public class UsbDetachedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (CloudService.sDriver != null)
			CloudService.triggerStart(context, CloudService.FLAG_USB_DEVICE_DETACHED, null);
	}
}
