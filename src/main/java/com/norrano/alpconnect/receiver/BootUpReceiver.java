/*
 * When the boot-completed broadcast arrives, reloads the stored connections, starts the connection
 * monitor, and then starts BleService as a foreground service. The service is started only if
 * start-on-boot is not switched off and a stored connected device exists and is enabled. Any other
 * action, and a null action, is ignored.
 */
package com.norrano.alpconnect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.norrano.alpconnect.service.BleService;

import device.DeviceState;
import device.ConnectionMonitor;

import app.storage.ConnectionStore;
import app.storage.DeviceEntry;

public class BootUpReceiver extends BroadcastReceiver
{
	public static final String TAG = BootUpReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action == null) return;
		if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			ConnectionStore connectionStore = ConnectionStore.getInstance();
			connectionStore.load();

			ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
			connectionMonitor.start();
			DeviceState deviceState = connectionMonitor.getState();
			// A null state does not block the start; only an explicit value of 0 from
			// getStartOnBoot stops it.
			if ((deviceState != null) && (deviceState.getStartOnBoot() == 0))
			{
				Log.e(TAG, "BOOT: BOOT option is disabled!!!");
				return;
			}

			DeviceEntry connectedDevice = connectionStore.getConnectedDevice();
			if ((connectedDevice == null) || !connectedDevice.isEnabled())
			{
				Log.e(TAG, "BOOT: There is no data for re-connectable device!!!");
				return;
			}

			//reconnect to previous connected device
			Intent serviceIntent = new Intent(context, BleService.class);
			// A start made from the background at boot must be a foreground-service start on
			// Android 8 and later, and the service must then call startForeground promptly.
			ContextCompat.startForegroundService(context, serviceIntent);
		}
	}
}
