/*
 * Keeps a static reference to the Application and, once per process in onCreate, creates or starts
 * the app-wide singletons: AppState, model names, stored connections, mute settings, the
 * connection monitor and the firmware updater, and finally FlicManager.
 */
package com.norrano.alpconnect.application;

import android.app.Application;

import state.AppState;

import ble.protocol.AppUtils;

import app.storage.ConnectionStore;

import app.alert.MuteSettings;

import device.ConnectionMonitor;

import firmware.FirmwareUpdater;

import flic.FlicManager;

public class MyApplication extends Application
{
	private static MyApplication instance;

	public static MyApplication getInstance()
	{
		return instance;
	}

	public void initServices()
	{
		AppState.getInstance();
		AppUtils.initModelNames();

		//store
		ConnectionStore.getInstance().load();
		MuteSettings.initialize();
		ConnectionMonitor.getInstance().start();
		FirmwareUpdater.getInstance();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The instance is assigned before initServices, so any getInstance call made during
		// initialization returns this object rather than null.
		instance = this;
		initServices();
		FlicManager.init();
	}
}
