/*
 * Runs an Android service that scans for a BLE peripheral, keeps one GATT link to it, and turns
 * its notification packets into sounds, stored alerts, GPS fixes, suppression tracking and
 * EventBus events for the UI. A connection moves through these steps: a scan result or stored
 * device reaches autoConnect, which calls connectGatt. The CONNECTED state schedules service
 * discovery, then a chain of notification-enabling writes runs, a stored PIN is sent, and PIN
 * success marks the link verified (state 4). The first valid data packet then marks it powered
 * (state 5). Most state lives in the AppState singleton and runs on its Handler. UI commands
 * arrive as Command events and each handled command is answered with a ServiceEvent. Disconnects
 * record a reason on the peripheral, and that reason decides later whether to reconnect.
 */
package com.norrano.alpconnect.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.MainActivity;
import com.norrano.alpconnect.application.MyApplication;

import app.alert.AlertCatalog;
import app.alert.MuteSettings;
import app.alert.Notifier;
import app.alert.StatsUploader;
import audio.playback.AudioFocusController;
import audio.playback.SingleGroupTrack;
import audio.playback.SoundBank;
import audio.playback.SoundTrack;
import app.ble.BlePeripheral;
import app.ble.NotifyEnableOperation;
import de.greenrobot.event.EventBus;
import events.AlertEvent;
import events.DeviceStateEvent;
import events.Command;
import events.DeviceCommand;
import events.DevicesEvent;
import events.InformationMessage;
import events.LocationPermissionEvent;
import events.ModeEvent;
import events.PacketEvent;
import events.ShowPageEvent;
import events.PressableEvent;
import events.ExitRequestEvent;
import events.ScanToggleEvent;
import events.SegmentSelectedEvent;
import events.ServiceEvent;
import events.StateEvent;
import events.UserResponseEvent;
import firmware.FirmwareUpdater;
import gps.GpsController;
import logging.AppLogger;
import messages.Alert;
import messages.TransferListener;
import state.AppState;
import pairing.PairingSession;
import pairing.PinEvent;
import ble.protocol.AppUtils;
import ble.protocol.BleUuids;
import ble.protocol.PacketCodec;
import app.radar.AlarmTracker;
import app.radar.PacketSender;
import app.radar.RadarAlarm;
import device.ConnectionMonitor;
import device.DeviceState;
import app.storage.ConnectionStore;
import app.storage.DeviceEntry;
import radar.alarm.DatabaseSyncController;
import radar.alarm.SuppressionTracker;
import radar.alarm.TeachSuppressListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Gets legacy scan results through LeScanCallback and teach-suppress changes through
 * TeachSuppressListener. Because onBind returns null, other components reach it only through
 * EventBus events and the two broadcast receivers.
 */
public class BleService extends Service implements BluetoothAdapter.LeScanCallback, TeachSuppressListener {

	/**
	 * Tag for each AppLogger call in this class and for the wake lock taken in bringAppToFront.
	 */
	public static String ms_TAG = "BleService";

	/**
	 * Shared AppState singleton holding the current peripheral, the scanned peripheral list, scan
	 * mode, device mode and the alert mode/code used to detect repeated packets.
	 */
	private AppState state;
	/**
	 * Taken from AppState in onCreate. GATT connection results, delayed connects, service
	 * discovery, the startup refresh and the disconnect watchdog are all posted here.
	 */
	private Handler handler;
	
	/**
	 * Built lazily by the first updateForegroundNotification and then reused; its actions are
	 * cleared on every update.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Creates and keeps the Alert objects posted in AlertEvents, and is also handed to each
	 * StatsUploader.
	 */
	private TransferListener alertStore;

	/**
	 * These three Runnables are created once in onCreate so the same instances can be cancelled
	 * with removeCallbacks.
	 */
	private Runnable delayedStopTask;
	private Runnable refreshTask;
	private Runnable discoverTask;

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt gatt;

	/**
	 * Decodes type 0x09 radar payloads and exposes the active, all and filtered alarms. The same
	 * instance backs suppressController, arfSender and the alarm PacketEvents.
	 */
	private AlarmTracker alarmDecoder;
	private GpsController gpsController;
	/**
	 * Built on alarmDecoder and fed GPS locations by gpsController. It is paused on CONNECTED and
	 * stopped on DISCONNECTED.
	 */
	private radar.alarm.AlarmTracker suppressController;    // handles suppression
	private PacketSender arfSender;
	private MuteSettings muteController;
	private AudioFocusController soundPlayer;
	private AlertCatalog messageResolver;
	private StatsUploader statsUploader;
	private PairingSession pairingSession;
	private DatabaseSyncController databaseSync;

	/**
	 * Singleton holding the DeviceState settings block; changes made here are persisted with
	 * save().
	 */
	private ConnectionMonitor settingsStore;

	/**
	 * Set when a level 0x46 alarm first plays its sound, so repeated 0x46 packets stay silent
	 * until another response clears the flag.
	 */
	private boolean responsePending;
	/**
	 * Starts true and is updated only by command 12. It gates packet posting in some branches, how
	 * Notifier shows messages, and whether the app is brought to the front.
	 */
	private boolean activityVisible;
	/**
	 * True after a stored PIN was sent by resolveSavedDevice; cleared when the verified state 4 is
	 * reached.
	 */
	private boolean pinPending;
	/**
	 * Set when reconnectLastDevice starts a scan so onLeScan connects to the saved device.
	 * stopLeScan, the CONNECTED state and commands 1 to 3 clear it.
	 */
	private boolean autoConnectPending;
	/**
	 * Both flags are reset on each CONNECTED state. versionReceived is set by a 0x05 version
	 * payload, and basicFirmwareNotified makes DeviceCommand(16) post at most once per connection.
	 */
	private boolean versionReceived;
	private boolean basicFirmwareNotified;

	/**
	 * Progress of the notify-enable chain: 0 after the PIN characteristic write is queued, 1 after
	 * the data characteristic, 2 after the aux characteristic, and 3 once resolveSavedDevice has
	 * run.
	 */
	private int connectStep;
	/**
	 * Counts disconnects with reason 11. It is reset when the verified state 4 is reached or when
	 * it reaches 6.
	 */
	private int bluetoothErrorCount;
	/**
	 * Set by onTeachSuppressChanged and consumed by the next 0x09 radar packet that would
	 * otherwise keep its mute mode, forcing decideMuteMode to run again.
	 */
	private boolean teachSuppressChanged;

	/**
	 * Acquired in bringAppToFront with no timeout. It is released when command 12 reports the
	 * activity visible, on the next bringAppToFront, or in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Both receivers are registered on the application context in onCreate and unregistered from
	 * the same context in onDestroy.
	 */
	private BroadcastReceiver receiver;
	private BroadcastReceiver disconnectReceiver;

	/**
	 * GATT callbacks run on a Bluetooth binder thread, so state changes are posted to the handler
	 * and GATT operations go through the peripheral's queue.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Posted for every connection change, before the new state is applied.
			EventBus.getDefault().post(new DeviceCommand(0));

			Runnable rn = () -> handleConnectionResult(newState);

			// A successful status applies the new state immediately. Any other status delays it by
			// one second; either way setConnectionState runs on the handler, not on the callback
			// thread.
			if(status == BluetoothGatt.GATT_SUCCESS) {
				handler.post(rn);
			} else {
				handler.postDelayed(rn, 1000);
			}
		}
		private void handleConnectionResult(int newState) {

			setConnectionState(newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// Without the expected service nothing is stored on the peripheral and no notify chain
			// starts, so the link stays in CONNECTED without advancing.
			BluetoothGattService service = g.getService(BleUuids.SERVICE);
			if (service == null) {
				return;
			}
			// Each characteristic is looked up by its primary UUID first, then by the alternate
			// UUID.
			BluetoothGattCharacteristic readCharacteristic = service.getCharacteristic(BleUuids.PIN_CHARACTERISTIC);
			if(readCharacteristic == null) {
				readCharacteristic = service.getCharacteristic(BleUuids.PIN_CHARACTERISTIC_ALT);
			}

			// hasWrite, later stored as canWrite, becomes true only when the data characteristic
			// was found under the alternate UUID. With the primary UUID it stays false and the aux
			// lookup below is skipped.
			BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(BleUuids.DATA_CHARACTERISTIC);
			boolean hasWrite = false;
			if(writeCharacteristic == null) {
				writeCharacteristic = service.getCharacteristic(BleUuids.DATA_CHARACTERISTIC_ALT);
				if(writeCharacteristic != null) {
					hasWrite = true;
				}
			}

			// The aux characteristic is looked up only when hasWrite is true. hasAuxWrite, stored
			// as canSend, becomes true only for the alternate aux UUID.
			BluetoothGattCharacteristic auxWriteCharacteristic = null;
			boolean hasAuxWrite = false;
			if(hasWrite) {
				auxWriteCharacteristic = service.getCharacteristic(BleUuids.AUX_CHARACTERISTIC);
				if(auxWriteCharacteristic == null) {
					auxWriteCharacteristic = service.getCharacteristic(BleUuids.AUX_CHARACTERISTIC_ALT);
					if(auxWriteCharacteristic != null) {
						hasAuxWrite = true;
					}
				}
			}

			// Assumes autoConnect already set the current peripheral. The GATT, service and
			// characteristics are stored there for its operation queue to use.
			BlePeripheral peripheral = state.getCurrentPeripheral();

			peripheral.setGatt(g);

			peripheral.bleGattService = service;
			peripheral.pinChar = readCharacteristic;
			peripheral.writeChar = writeCharacteristic;
			peripheral.auxChar = auxWriteCharacteristic;

			peripheral.canWrite = hasWrite;
			peripheral.canSend = hasAuxWrite;

			// Restarts the chain at step 0 and queues the notify enable for the PIN
			// characteristic. Each later step runs from onDescriptorWrite once the previous write
			// has finished.
			connectStep = 0;
			NotifyEnableOperation operation = new NotifyEnableOperation(readCharacteristic);
			peripheral.enqueue(operation);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {

		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {

			// Routes notifications by characteristic UUID. Data packets go through checksum
			// checking into dispatchPacket, aux payloads go raw to FirmwareUpdater, and the PIN
			// characteristic carries a result code.
			if(characteristic.getUuid().equals(BleUuids.DATA_CHARACTERISTIC) || characteristic.getUuid().equals(BleUuids.DATA_CHARACTERISTIC_ALT)) {
				byte[] packet = characteristic.getValue();
				handleChecksumPacket(packet);
			} else if(characteristic.getUuid().equals(BleUuids.AUX_CHARACTERISTIC) || characteristic.getUuid().equals(BleUuids.AUX_CHARACTERISTIC_ALT)) {
				byte[] aux = characteristic.getValue();
				handleAuxPayload(aux);
			} else if(characteristic.getUuid().equals(BleUuids.PIN_CHARACTERISTIC) || characteristic.getUuid().equals(BleUuids.PIN_CHARACTERISTIC_ALT)) {
				// Reads an unsigned 16-bit value at offset 0; getIntValue returns null when the
				// value is too short, and such notifications are ignored.
				Integer result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				if(result != null) {
					handlePinResult(result);
				}
			}
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			// Tells the peripheral's queue that the pending write finished so the next queued
			// operation can start. The status is not checked, and exceptions such as a missing
			// current peripheral are only printed.
			try {
				state.getCurrentPeripheral().onOperationDone();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
		}
		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {

			// A failed descriptor write disconnects with reason 11. In setConnectionState that
			// counts toward bluetoothErrorCount and triggers another autoConnect.
			if(status != BluetoothGatt.GATT_SUCCESS) {
				AppLogger.log(ms_TAG, "onDescriptorWrite ERROR!");
				disconnectWithReason(11);
				return;
			}

			BlePeripheral peripheral = state.getCurrentPeripheral();
			// Clears the operation that just completed before the next notify enable is queued.
			peripheral.clearQueue();

			// At step 0 the PIN characteristic is done, so notifications on the data
			// characteristic (writeChar) are enabled next.
			if(connectStep == 0) {
				// step 0 = notify data characteristic
				connectStep++;

				NotifyEnableOperation operation = new NotifyEnableOperation(peripheral.writeChar);
				peripheral.enqueue(operation);
				return;
			} else if(connectStep == 1) {
				// step 1 = notify aux characteristic
				connectStep = 2;

				// The aux characteristic is enabled only when canWrite is set and it was found.
				// Otherwise control falls through to advanceStep immediately.
				if(peripheral.canWrite) {
					BluetoothGattCharacteristic characteristic = peripheral.auxChar;
					if(characteristic != null) {
						NotifyEnableOperation operation = new NotifyEnableOperation(characteristic);
						peripheral.enqueue(operation);
						return;
					}
				}
			} else if(connectStep != 2) {
				// Steps past 2 are ignored, so any further descriptor writes after the chain has
				// finished do not send the PIN again.
				return;
			}

			// Reached after the aux write finishes (step 2), or from step 1 when there is no aux
			// characteristic to enable.
			advanceStep();
		}
		// Moves connectStep past 2, so later descriptor writes are ignored, and starts the PIN
		// phase.
		private void advanceStep() {

			connectStep++;
			resolveSavedDevice();
		}
		@Override
		public void onReliableWriteCompleted(BluetoothGatt g, int status) {
		}
	};

	// ------------------------------------------------------------------------- //
	// ------------------------------------------------------------------------- //
	// ------------------------------------------------------------------------- //

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound; it is only started, and everything else talks to it through
		// EventBus.
		return null;
	}

	@Override
	public void onCreate() {
		// Order matters here: AppState is initialised before its handler is taken, the handler
		// exists before PacketSender gets it, and the adapter is acquired before the final
		// reconnectLastDevice, which needs it.
		super.onCreate();

		state = AppState.getInstance();
		state.init();

		settingsStore = ConnectionMonitor.getInstance();

		// -- queue
		alertStore = new TransferListener(getApplicationContext());
		alertStore.init();

		// def flags
		responsePending = false;
		versionReceived = false;
		basicFirmwareNotified = false;
		teachSuppressChanged = false;

		// The same Handler is shared with AppState, so tasks posted here and elsewhere in the app
		// run in order on one thread.
		handler = state.getHandler();

		alarmDecoder = new AlarmTracker();
		arfSender = new PacketSender(handler);

		gpsController = new GpsController(this, settingsStore);
		gpsController.setGpsSource(settingsStore.getState().getGpsSource());

		// Wires the suppression tracker to the radar decoder, sets this service as its
		// teach-suppress listener, and gives it GPS locations.
		suppressController = new radar.alarm.AlarmTracker(alarmDecoder);
		suppressController.setListener(this);

		gpsController.setLocationListener(suppressController);

		// Leaves bluetoothAdapter null when Bluetooth is off, which makes scanning and
		// reconnecting return early until STATE_ON arrives.
		initAdapter();

		// deviceMode 3 is the same value set again on disconnect, on a 0x68 response and when
		// pairing stops.
		state.deviceMode = 3;
		state.scanMode = 0;

		// Both profiles stay 0x7F until the device reports them in 0x0D and 0x11 responses.
		state.radarProfile = 0x7F;
		state.defaultProfile = 0x7F;

		state.resetState();

		bluetoothErrorCount = 0;

		muteController = MuteSettings.getInstance();

		soundPlayer = new AudioFocusController(getApplicationContext());
		soundPlayer.onStateChange(settingsStore.getState());

		messageResolver = new AlertCatalog(getApplicationContext());

		activityVisible = true;
		pinPending = false;
		autoConnectPending = false;

		pairingSession = null;
		statsUploader = null;
		databaseSync = new DatabaseSyncController();

		// Each Runnable wraps a method of this service so the handler can run, cancel and repost
		// it by identity.
		delayedStopTask = () -> abortConnect();

		refreshTask = () -> startupRoutine();

		discoverTask = () -> discoverServices();

		// Follows adapter power changes and network changes for as long as the service lives.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action == null) {
					return;
				}

				if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

					BlePeripheral peripheral = state.getCurrentPeripheral();

					switch(adapterState) {
						// While the adapter turns off, the handshake is cancelled and the current
						// link is disconnected with reason 12. That reason is logged as the
						// hardware turned off, and it plays the disconnect voice without
						// reconnecting.
						case BluetoothAdapter.STATE_TURNING_OFF:

							if(peripheral != null) {
								peripheral.cancelHandshake();
							}
							state.setBluetoothEnabled(false);
							EventBus.getDefault().post(new PressableEvent(false));

							if(peripheral != null) {
								disconnectWithReason(12);

								peripheral.reset();

								EventBus.getDefault().post(new DeviceCommand(0));
							}
							break;

						// When Bluetooth comes back on, the adapter is fetched again and a
						// reconnect is attempted with userRequest true. That skips the cached
						// peripherals and starts a fresh scan.
						case BluetoothAdapter.STATE_ON:
							state.setBluetoothEnabled(true);
							EventBus.getDefault().post(new PressableEvent(true));
							if(initAdapter()) {
								reconnectLastDevice(true);
							}
							break;

						// Scanning is stopped while the adapter field is still set, so stopLeScan
						// can still call it; only then is the field cleared.
						case BluetoothAdapter.STATE_OFF:
							stopScanning();
							clearDevices();
							bluetoothAdapter = null;
							break;
					}
				} else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

					// Forwards the no-connectivity flag to FirmwareUpdater, which may need the
					// network for downloads.
					boolean offline = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					FirmwareUpdater.getInstance().onConnectivityChanged(offline);
				}
			}
		};

		// One receiver handles both the adapter state action and the connectivity action.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		MyApplication app = MyApplication.getInstance();
		Context context = app.getApplicationContext();
		context.registerReceiver(receiver, filter);

		// Handles the broadcast sent by the notification's Disconnect action, built in
		// updateForegroundNotification with the same action string. It disconnects with reason 4,
		// logged as a normal disconnect, so no reconnect follows.
		disconnectReceiver  = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action == null) {
					return;
				}
				if(action.equals("com.norrano.alpconnect.disconnect.device")) {
					disconnectWithReason(4);
				}
			}
		};

		// Registered on the application context, like receiver above, so onDestroy must unregister
		// it from that context.
		IntentFilter disconnectFilter = new IntentFilter("com.norrano.alpconnect.disconnect.device");
		context.registerReceiver(disconnectReceiver, disconnectFilter);

		// try
		reconnectLastDevice(false);
	}
	@Override
	public void onDestroy() {
		// Tears down in place: unregisters from EventBus and both receivers, stops GPS, pairing
		// and sound, releases the wake lock, and closes the GATT without a separate disconnect.
		super.onDestroy();

		AppLogger.log(ms_TAG, "onDestroy");

		EventBus bus = EventBus.getDefault();

		if(bus.isRegistered(this)) {
			bus.unregister(this);
		}

		Context context = MyApplication.getInstance().getApplicationContext();
		// Unregistering a receiver that was never registered throws, so this relies on onCreate
		// having registered both.
		context.unregisterReceiver(receiver);
		context.unregisterReceiver(disconnectReceiver);

		gpsController.stopGps();

		if(pairingSession != null) {
			pairingSession.stop();
			pairingSession = null;
		}

		if(soundPlayer != null) {
			soundPlayer.stopAll();
		}

		if(wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		closeGatt();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// EventBus registration happens here rather than in onCreate; the isRegistered guard stops
		// a second start from registering twice.
		super.onStartCommand(intent, flags, startId);

		AppLogger.log(ms_TAG, "onStartCommand");

		EventBus bus = EventBus.getDefault();

		if(!bus.isRegistered(this)) {
			bus.register(this);
		}

		// Removing and reposting the task debounces starts: several onStartCommand calls within
		// 500 ms run startupRoutine only once.
		if(handler != null) {
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, 500);
		}

		try {
			// always resume in FG
			updateForegroundNotification(state.getState());
		} catch(Exception e) {
			e.printStackTrace();
		}

		if(soundPlayer != null) {
			try {
				// Car UI mode turns on ducking in the sound player; any failure while reading the
				// mode turns it off.
				UiModeManager uiModeManager = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
				if(uiModeManager != null) {
					int mode = uiModeManager.getCurrentModeType();
					boolean ducked = (mode == Configuration.UI_MODE_TYPE_CAR);
					soundPlayer.setDucked(ducked);
				}
			} catch(Exception ignored) {
				soundPlayer.setDucked(false);
			}
		}

		// The system will not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}
	/**
	 * Tries to reconnect and republishes the current snapshot: alarms, mute mode and stored alerts
	 * as ServiceEvent 17, plus the current settings block.
	 */
	private void startupRoutine() {

		reconnectLastDevice(false);

		EventBus.getDefault().post(new ServiceEvent(17, alarmDecoder, muteController.getMuteMode(), alertStore.getAlerts()));
		// ... could of started a download
		FirmwareUpdater.getInstance().onNextDownload();
		EventBus.getDefault().post(new DeviceStateEvent(settingsStore.getState()));
	}

	/**
	 * Accepts only devices whose name passes extractDeviceName. A known address just updates its
	 * BluetoothDevice, while a new one is appended; the full list is posted after every accepted
	 * result.
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		AppLogger.log(ms_TAG, "### ON LE SCAN !!!");
		// A null name means the device does not belong to this app, or the name could not be read,
		// so the result is dropped.
		String name = extractDeviceName(device);
		if (name == null) {
			return;
		}

		BlePeripheral peripheral = findDevice(device);
		if (peripheral != null) {
			peripheral.setDevice(device);
		} else {
			peripheral = new BlePeripheral(name, device, this);
			state.peripherals.add(peripheral);
		}

		EventBus.getDefault().post(new DevicesEvent(state.peripherals));

		// With a reconnect pending, the first scanned peripheral whose name equals the saved,
		// enabled device's name stops the scan and is connected with reason 3, which means a
		// 2-second delay and no Android autoConnect.
		if(autoConnectPending) {
			DeviceEntry savedDevice = ConnectionStore.getInstance().getConnectedDevice();
			if (savedDevice != null && savedDevice.isEnabled() && peripheral.getDeviceName().equals(savedDevice.getName())) {
				autoConnectPending = false;
				stopScanning();
				autoConnect(peripheral, 3);
			}
		}
	}


	// -- additional

	private boolean initAdapter() {

		// Returns true only when an adapter exists and is enabled. Otherwise the field is left
		// null, and every scan or connect path checks for that.
		if(bluetoothAdapter != null)
			bluetoothAdapter = null;

		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		if(!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter = null;
			return false;
		}

		return true;
	}
	/**
	 * Pairing counts as active only while a session exists and reports itself active.
	 */
	private boolean isPairingActive() {
		return pairingSession != null && pairingSession.isActive();
	}
	/**
	 * alertMode becomes 6 or 7 after an alarm packet of type 0x06 to 0x09 (0x08 and 0x09 are
	 * folded to 0x06 and 0x07), or when a radar alarm's priority is 6 or 7.
	 */
	private boolean isMuteState() {
		int mode = state.alertMode;
		return mode == 6 || mode == 7;
	}
	/**
	 * The same alertMode set that handleSuppressOnly checks before processing suppression tracks.
	 */
	private boolean isSuppressState() {
		int mode = state.alertMode;
		return mode == 10 || mode == 15 || mode == 110 || mode == 19 || mode == 20;
	}
	/**
	 * Runs 5 seconds after a disconnect with reason 7 if no DISCONNECTED state cancelled it first.
	 * It overwrites the reason with 8, which setConnectionState handles without reconnecting, and
	 * forces the disconnected state.
	 */
	private void abortConnect() {

		BlePeripheral peripheral = state.getCurrentPeripheral();
		cancelStopTask();

		if (peripheral == null) {
			return;
		}

		peripheral.setReason(8);
		setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
	}
	/**
	 * Discovery starts one second after CONNECTED instead of inside the state change.
	 */
	private void scheduleServiceDiscovery() {
		handler.postDelayed(discoverTask, 1000);
	}
	/**
	 * gatt may already be closed by a disconnect during the one-second delay, in which case
	 * discovery is skipped.
	 */
	private void discoverServices() {

		if(gatt == null) {
			return;
		}

		try {
			gatt.discoverServices();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------- //
	// ------------------------------------------------------------------------- //

	// -- connection methods

	private void connectDevice(BlePeripheral peripheral, boolean autoConnect) {
		// Returns without connecting if the device is already GATT-connected, or if the peripheral
		// left the connecting state during the delay after autoConnect, for example because of a
		// disconnect.
		BluetoothDevice device = peripheral.getDevice();

		if (isDeviceConnected(device)) {
			return;
		}
		if (!peripheral.isConnecting()) {
			return;
		}

		try {
			gatt = device.connectGatt(this, autoConnect, gattCallback);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Prepares the peripheral and the shared state for a connection, then posts the actual
	 * connectGatt call. Synchronized like the scan and reconnect methods, since it is called from
	 * scan results, commands and disconnect handling.
	 */
	private synchronized void autoConnect(BlePeripheral device, int reason) {

		if(bluetoothAdapter == null || device == null) {
			return;
		}

		if(device.getDevice() == null) {
			return;
		}

		stopScanning();
		device.reset();
		device.setConnectionState(BluetoothProfile.STATE_CONNECTING);
		device.setReason(reason);

		state.setCurrentPeripheral(device);

		setConnectionState(BluetoothProfile.STATE_CONNECTING);

		// Android autoConnect is used only for the automatic reconnects with reason 2 or 11.
		// Example: a reason 7 disconnect calls autoConnect(current, 2), giving autoConnect true
		// and a 2000 ms delay.
		boolean autoConnect = reason == 11 ||
				reason == 2;

		AppLogger.log(ms_TAG, "AUTO CONNECT: " + autoConnect);

		EventBus.getDefault().post(new DeviceCommand(1, autoConnect ? 1 : 0));

		Runnable rn = () -> launchConnect(device, autoConnect);

		// Reason 1, used when the user picks a device in command 4, connects immediately; every
		// other reason waits 2 seconds.
		if(reason == 1) {
			handler.post(rn);
		} else {
			handler.postDelayed(rn, 2000);
		}
	}
	/**
	 * Runs on the handler after the delay chosen in autoConnect.
	 */
	private void launchConnect(BlePeripheral device, boolean autoConnect) {
		connectDevice(device, autoConnect);
	}

	// ----------------------------------------------------------------- //

	private void buildNotification() {
		// The channel id stays empty below Android O, where channels do not exist and the builder
		// ignores it.
		String notificationChannelId = "";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			notificationChannelId = createNotificationChannel("com.norrano.alpconnect.channel","com.norrano.alpconnect");
		}

		notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);

		Intent pushIntent = new Intent(this, MainActivity.class);
		int pushFlags = 0;

		// From Android S on, a PendingIntent must declare its mutability. The content intent,
		// which opens MainActivity, uses FLAG_MUTABLE.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			pushFlags = PendingIntent.FLAG_MUTABLE;
		}

		PendingIntent pushIntentPI = PendingIntent.getActivity(this, 0, pushIntent, pushFlags);

		notificationBuilder.setSmallIcon(R.drawable.icon_local_notification);
		notificationBuilder.setContentTitle(getString(R.string.app_name));

		notificationBuilder.setContentIntent(pushIntentPI);
	}
	/**
	 * Creates the channel with IMPORTANCE_NONE and returns the given id for the builder.
	 */
	private String createNotificationChannel(String channelId, String channelName){
		NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
		NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		service.createNotificationChannel(chan);
		return channelId;
	}


	/**
	 * The three senders differ only in the PacketEvent constructor used. The alarm variant adds
	 * the decoder and track, and the raw variant adds the unpacked payload.
	 */
	private void sendPacketEvent(byte[] data, Alert alert, int muteMode, int soundMode) {
		PacketEvent event = new PacketEvent(data, alert, muteMode, soundMode);
		EventBus.getDefault().post(event);
	}
	private void sendPacketWithAlarm(byte[] data, Alert alert, int muteMode, int soundMode, AlarmTracker tracker, SuppressionTracker track) {
		PacketEvent event = new PacketEvent(data, alert, muteMode, soundMode, tracker, track);
		EventBus.getDefault().post(event);
	}
	private void sendRawPacketEvent(byte[] data, byte[] parsedPacket, Alert alert, int muteMode, int soundMode) {
		EventBus.getDefault().post(new PacketEvent(data, parsedPacket, alert, muteMode, soundMode));
	}
	/**
	 * Starts from the current mute mode and, for the alarm, picks a new one from its suppression
	 * track and its warning, muted, idle and alert flags. Muted, suppressed or enabled cases give
	 * 3, and cases where mute is on give the mute level. The result is stored and sent to the
	 * device. Example: an idle, unmuted alarm with no track while mute is on at level 1 returns 1
	 * and asks the peripheral for mode 1.
	 */
	private int decideMuteMode(RadarAlarm tempAlarm) {

		int muteMode = muteController.getMuteMode();

		SuppressionTracker track = suppressController.findTrack(tempAlarm);
		if(track != null) {

			if(tempAlarm.isWarning()) {

				if(track.isFrozen()) {
					if (muteController.isMuteOn()) {
						muteMode = muteController.getMuteLevel();
						soundPlayer.resetGroups();
						AppLogger.log(ms_TAG, ">>> CALL 3");
					}
				} else {
					AppLogger.log(ms_TAG, ">>> CALL 4");
					muteMode = 3;
				}
			} else {
				if(tempAlarm.isMuted()) {
					soundPlayer.resetGroups();
					AppLogger.log(ms_TAG, ">>> CALL 5");
					muteMode = 3;
				} else if(tempAlarm.isIdle() || tempAlarm.isAlert()) {
					if(track.isEnabled() || track.isSuppressed()) {
						AppLogger.log(ms_TAG, ">>> CALL 1");
						muteMode = 3;
					} else {
						if (muteController.isMuteOn()) {
							muteMode = muteController.getMuteLevel();
							soundPlayer.resetGroups();
							AppLogger.log(ms_TAG, ">>> CALL 2");
						}
					}
				}
			}
		} else {

			if(!tempAlarm.isMuted()) {
				if(tempAlarm.isIdle() || tempAlarm.isAlert()) {
					if(muteController.isMuteOn()) {
						muteMode = muteController.getMuteLevel();
						soundPlayer.resetGroups();
						AppLogger.log(ms_TAG, ">>> CALL N1");
					}
				} else {
					AppLogger.log(ms_TAG, ">>> CALL N3");
				}
			} else {
				soundPlayer.resetGroups();
				AppLogger.log(ms_TAG, ">>> CALL N2");
				muteMode = 3;
			}
		}

		// The false flag is passed unchanged; after this the device is asked for the same mode the
		// app now holds.
		muteController.setMuteMode(muteMode, false);
		BlePeripheral peripheral = state.getCurrentPeripheral();
		if(peripheral != null) {
			peripheral.requestMode(muteMode);
		}

		return muteMode;
	}
	/**
	 * Clears the PIN held in AppState before sending a stored one, so handlePinResult does not
	 * save a PIN left over from earlier.
	 */
	private void resolveSavedDevice() {
		AppState.getInstance().setPin(-1);

		BlePeripheral peripheral = state.getCurrentPeripheral();
		DeviceEntry device = ConnectionStore.getInstance().findDevice(peripheral);

		// a stored PIN is sent back to the device
		if (device != null && device.getPin() >= 0) {
			pinPending = true;
			// The stored number is sent as its decimal digits; for example, a stored PIN of 1234
			// becomes the string "1234" before decimalStringToBytes.
			byte[] pin = AppUtils.decimalStringToBytes(Integer.toString(device.getPin()));
			sendPin(pin);
		} else {
			// With no stored PIN, ScanToggleEvent(true) is posted, the same event posted after a
			// failed PIN.
			EventBus.getDefault().post(new ScanToggleEvent(true));
		}
	}
	/**
	 * Decodes one device packet by its first three bytes. Func 0x90 carries status responses keyed
	 * by type, 0x91 acknowledges with type 0x01, and any other func carries an unpacked payload
	 * keyed by type. Branches that leave updateState true store type and level as
	 * alertMode/alertCode at the end. The next packet uses these to detect repeats.
	 */
	public void dispatchPacket(byte[] packet) {

		boolean updateState = false;

		// A packet needs at least the func, type and level bytes.
		if(!hasBytes(packet, 3)) {
			return;
		}

		// The bytes are read as unsigned, so values 0x80 to 0xFF compare correctly against the hex
		// constants below.
		int func = PacketCodec.toUnsigned(packet[0]);
		int type = PacketCodec.toUnsigned(packet[1]);
		int level = PacketCodec.toUnsigned(packet[2]);

		// ---------------------------------------------------------------------------- //

		if(func == 0x90) {
			// alarm response !
			handleAlarmChange(type, level);

			// update State
			updateState = true;

			// handleAlarmChange has already run for this packet, so the wait timers, packet count
			// and pending-disconnect flag are current here.
			switch (type) {
				// Stops all sound, returns deviceMode to 3 and posts the packet with sound mode 3.
				case 0x68: {
					soundPlayer.scheduleReset();
					soundPlayer.stopAll();
					state.deviceMode = 3;
					sendPacketEvent(packet, null, 0, 3);
					handleSuppressOnly(1);
				} break;

				// Status without an active alarm. Alarm state and decoded alarms are cleared, and
				// deviceMode is derived from the packet. Example: type 0x03 with level 0x21 has
				// bit 0x20 set and gives 2, level 0x01 gives 1, and type 0x02 always gives 0.
				case 0x02:
				case 0x03: {

					int muteMode = 100;
					int deviceMode = 2;

					state.alertActive = false;
					state.resetAlarmState();

					alarmDecoder.clearAlarms();

					if ((level & 0x20) == 0) {
						deviceMode = 1;
					}
					if (type == 0x02) {
						deviceMode = 0;
					}

					// Only a change from deviceMode 0 to 1 plays cue 105/2, and only when no track
					// is already playing.
					if (state.deviceMode != deviceMode) {
						if (state.deviceMode == 0 && deviceMode == 1) {
							if (!soundPlayer.isPlayingTrack()) {
								soundPlayer.playPrimary(105, 2);
							}
						}
						state.deviceMode = deviceMode;
					}

					// A playing track is allowed to finish its clip. Otherwise, with auto mute on
					// and a level that is neither 0x20 nor 0, primary sound 2/0 plays; for example
					// level 0x21 satisfies both tests.
					if (soundPlayer.isPlayingTrack()) {
						soundPlayer.stopAfterCurrentClip();
					} else {
						boolean stopped = (level != 0x20);
						boolean movement = (level != 0);

						// stopped and movement come straight from the level byte compared with
						// 0x20 and 0.
						if (muteController.isAutoMuteEnabled() && stopped && movement) {
							soundPlayer.playPrimary(2, 0);
						} else {
							soundPlayer.stopAll();
						}
					}

					// When mute is on, the device is told the mute level again on every such
					// status.
					if (muteController.isMuteOn()) {
						muteMode = muteController.getMuteLevel();
						BlePeripheral peripheral = state.getCurrentPeripheral();
						if (peripheral != null) {
							peripheral.requestMode(muteMode);
						}
					}

					if (activityVisible) {
						sendPacketEvent(packet, null, muteMode, state.deviceMode);
					}
					// alertCode for these statuses is stored offset by 230; for example level 0x20
					// (32) is saved as 262 by the updateState step at the end.
					level += 230;

					// handleSuppressOnly still sees the alertMode left by the previous packet,
					// because the update happens after the switch. So a radar alarm whose priority
					// is in the suppress set has its tracks processed when this status ends it.
					responsePending = false;
					handleSuppressOnly(2);
				} break;

				// normal warnings
				case 0x04: {

					// Warning text, a new alert and an AlertEvent are produced only for the listed
					// levels; other levels only update GPS status and post the packet.
					Alert useAlert = null;

					// The listed levels are 1, 2, 3, 5, 8 and 10 to 14.
					if (level == 1 || level == 2 || level == 3 || level == 5 || level == 0x08 || (level >= 10 && level <= 14)) {
						String warning = messageResolver.warningText(level);

						Alert alert = alertStore.createAlert(warning);
						EventBus.getDefault().post(new AlertEvent(alert));

						// do not alter current alert status if an alarm is active
						useAlert = state.alertActive ? null : alert;

						if (!state.alertActive && !soundPlayer.isPlayingTrack()) {
							state.resetAlarmState();

							if (muteController.isAlertsEnabled()) {
								soundPlayer.playPrimary(type, level);
							}
						}
					}

					// GPS status 100 is set for every 0x04 packet, whatever its level.
					state.setGpsStatus(100);

					// While an alarm is active the warning packet is not posted, and suppression
					// is not processed.
					if (!state.alertActive) {
						sendPacketEvent(packet, useAlert, 100, state.deviceMode);
						handleSuppressOnly(5);
					}

					responsePending = false;

				} break;

				// ----- ERROR -------------------------------------------------------------- //
				case 0x05: {

					// Errors always clear responsePending and alarm state. A repeat of the same
					// error code, detected because alertMode/alertCode were stored from the last
					// packet, reuses the repeat alert without a new AlertEvent or notification.
					int muteMode = 100;
					String message = null;
					Alert sendAlert = null;

					state.resetAlarmState();
					responsePending = false;

					// Reads the count that handleAlarmChange increments for each (5, 5) packet;
					// the current packet is already counted here.
					int packetCount = state.getCurrentPeripheral().getPacketCount();

					// The first two error-5 packets are dropped silently by resetState; from the
					// third on they produce alerts and sounds. Example: counts 1 and 2 are
					// ignored, and count 3 shows the error.
					if (level == 5) {
						if (packetCount < 3) {
							state.resetState();
						} else {
							if (state.alertMode == type && state.alertCode == level) {
								sendAlert = alertStore.getRepeatAlert();
							} else {
								message = messageResolver.errorText(level);
								sendAlert = alertStore.createAlert(message);
								EventBus.getDefault().post(new AlertEvent(sendAlert));

								if (muteController.isMuteOn()) {
									muteMode = muteController.getMuteLevel();
								}

								Notifier.show(activityVisible, 5, message);
							}
							if (muteController.isAlertsEnabled()) {
								soundPlayer.playPrimary(type, level);
							}

							sendPacketEvent(packet, sendAlert, muteMode, state.deviceMode);
						}
					} else {
						if (state.alertMode == type && state.alertCode == level) {
							sendAlert = alertStore.getRepeatAlert();
						} else {
							message = messageResolver.errorText(level);
							sendAlert = alertStore.createAlert(message);
							EventBus.getDefault().post(new AlertEvent(sendAlert));

							if (muteController.isMuteOn()) {
								muteMode = muteController.getMuteLevel();
							}

							Notifier.show(activityVisible, 5, message);
						}

						// Error 11 posts Command(5, 6). This service handles it: the stored device
						// is disabled and the link is dropped with reason 6, logged as disengage,
						// so no reconnect follows. Its overlay sound plays even when alerts are
						// off.
						if (level == 11) {
							AppLogger.log(ms_TAG, "ERROR 11 - LOW VOLTAGE OFF !!!");
							Command cmd = new Command(5, 6);
							EventBus.getDefault().post(cmd);

							soundPlayer.startPrimaryOverlay(type, level);
						} else {
							if (muteController.isAlertsEnabled()) {
								soundPlayer.playPrimary(type, level);
							}
						}

						sendPacketEvent(packet, sendAlert, muteMode, state.deviceMode);
					}

					// Runs for every error packet, whichever branch was taken above.
					handleSuppressOnly(4);

				} break;

				// ----- ALARMS ------------------------------------------------------------- //
				case 0x06:
				// Types 0x06 and 0x07 set deviceMode 1, and 0x08 and 0x09 set deviceMode 2.
				// Afterwards 0x08 and 0x09 are folded into 0x06 and 0x07, so the sound, alertMode
				// and wake check see only those two.
				case 0x07:
				case 0x08:
				case 0x09: {

					// Alarm state is cleared and alertActive set before the type is folded and
					// compared.
					state.resetAlarmState();

					int newDeviceMode = 1;
					if (type == 0x08 || type == 0x09)
						newDeviceMode = 2;

					Alert useAlert = null;
					int muteMode = 100;

					state.alertActive = true;
					state.deviceMode = newDeviceMode;

					// The fold changes the local type, and through it the alertMode stored below.
					if (type == 0x08)
						type = 0x06;
					else if (type == 0x09)
						type = 0x07;

					// A new alert, notification, wake check and page switch happen only when the
					// alarm level differs from the stored alertCode. Repeated packets with the
					// same level just update sound and the UI.
					if (state.alertCode != level) {

						state.alertMode = type;
						state.alertCode = level;

						if (muteController.isMuteOn()) {
							muteMode = muteController.getMuteLevel();
						}

						// stop sound before new alert
						soundPlayer.stopAll();

						String text = messageResolver.alarmText(level);
						String locationName = gpsController.getGpsLabel();
						useAlert = alertStore.createAlertWithGps(text, locationName);
						useAlert.setDemo(isPairingActive());
						EventBus.getDefault().post(new AlertEvent(useAlert));
						Notifier.show(activityVisible, 0, useAlert.getTitle());

						// type is 6 or 7 here, so the alarm-wakeup exception for code 9 in
						// requestWakeIfNeeded never applies to these alarms.
						requestWakeIfNeeded(type);

						EventBus.getDefault().post(new ShowPageEvent(1));
					}

					// Level 0x46 plays its sound once, then stays silent while responsePending is
					// set. Any other level clears the flag and plays on every packet.
					if (level == 0x46) {
						if (!responsePending) {
							responsePending = true;

							if (muteController.isAlertsEnabled()) {
								soundPlayer.playPrimary(state.alertMode, level);
							}
						}
					} else {
						responsePending = false;

						if (muteController.isAlertsEnabled()) {
							soundPlayer.playPrimary(state.alertMode, level);
						}
					}

					sendPacketEvent(packet, useAlert, muteMode, state.deviceMode);

					handleSuppressOnly(3);

					// alertMode and alertCode were already set above, so the final update is
					// skipped.
					updateState = false;
				} break;

				// 0x0A and 0x0F keep updateState true, so they only record type and level.
				case 0x0A:
					break;

				// Cancels any running firmware update and stops sound. handleAlarmChange has
				// already handled the pending-disconnect logic for this type.
				case 0x0B: {
					FirmwareUpdater.getInstance().cancelUpdate();
					responsePending = false;
					sendPacketEvent(packet, null, 0, state.deviceMode);

					// if sound playing, stop
					soundPlayer.stopAll();
				} break;

				// Only forwarded to the UI; alertMode is left unchanged.
				case 0x0C: {
					sendPacketEvent(packet, null, 0, state.deviceMode);
					updateState = false;
				} break;

				// --- INFO with BYTE VALUE and question send --------------------------- //
				case 0x0D: {

					// When the report answers requestRadarProfile, cue 102 plays 600 ms late for a
					// long press, or at once otherwise. A report nobody asked for only stores the
					// profile.
					if(state.radarProfileRequested) {
						state.radarProfileRequested = false;

						if(state.radarProfileLongPress) {
							state.radarProfileLongPress = false;
							soundPlayer.scheduleOverlay(102, 0, 600);
						} else {
							soundPlayer.startPrimaryOverlay(102, 0);
						}
					}

					// The level byte carries the radar profile number.
					state.radarProfile = level;
					responsePending = false;

					sendPacketEvent(packet, null, 0, state.deviceMode);
					updateState = false;
				} break;

				case 0x0F:
					break;

				case 0x10: {
					responsePending = false;
					updateState = false;
				} break;

				// Plays cue 102 only when command 21 asked for the profile. Every report loads the
				// matching settings block, posts it and reconfigures the sound player from it.
				case 0x11: {

					if(state.deviceProfileRequested) {
						state.deviceProfileRequested = false;

						soundPlayer.startPrimaryOverlay(102, 0);
					}

					state.defaultProfile = level;
					DeviceState block = settingsStore.getStateByCode(level);
					EventBus.getDefault().post(new DeviceStateEvent(block));

					soundPlayer.onStateChange(block);

					responsePending = false;
					sendPacketEvent(packet, null, 0, state.deviceMode);
					updateState = false;
				} break;

				// Unknown 0x90 types are posted to the UI without touching alertMode.
				default: {
					responsePending = false;
					sendPacketEvent(packet, null, 0, state.deviceMode);
					updateState = false;
				} break;

				// ----------------------------------------------------------------------- //
			}
		} else {
			// A 0x91 acknowledgement sends the version request. If a short wait is running, it is
			// ended and DeviceCommand(4) is posted.
			if(func == 0x91) {
				if(type == 0x01) {
					BlePeripheral peripheral = state.getCurrentPeripheral();
					peripheral.sendVersion();

					if(peripheral.isShortWaitActive()) {
						peripheral.stopShortWait();

						EventBus.getDefault().post(new DeviceCommand(4));
					}
				}

				// 0x91 packets also record type and level as alertMode/alertCode at the end.
				updateState = true;
			} else {

				// Every packet that is neither 0x90 nor 0x91 is handled here on its unpacked
				// payload, and this branch always returns before the updateState step.
				byte[] d = PacketCodec.stripHeaderAndUnpack(packet);

				// Firmware types 0x38 and 0x4E and type 0x01 skip the type chain below and reach
				// the final return.
				if (type == 0x38 || type == 0x4E) {
					FirmwareUpdater.getInstance().onCommandReceived(type, d);
				} else if (type != 0x01) {
					// Version payload: three bytes of firmware version, two of sub-version, and
					// two optional hardware bytes. Example: {2, 1, 7, 0, 3} gives "2.1.7", "0.3"
					// and "2.1.7-0.3", with hardware revision 0.
					if (type == 0x05) {
						if (!hasBytes(d, 5)) {
							return;
						}
						AppLogger.log(ms_TAG, "> Firmware version received!");
						versionReceived = true;

						int major = PacketCodec.toUnsigned(d[0]);
						int minor = PacketCodec.toUnsigned(d[1]);
						int sub = PacketCodec.toUnsigned(d[2]);

						long version = AppUtils.packThreeBytes(major, minor, sub);
						state.setDeviceVersion(version);

						Locale locale = Locale.getDefault();
						String text = String.format(locale, "%d.%d.%d", major, minor, sub);
						state.setVersionString(text);

						// Bytes 3 and 4 form the sub-version string.
						String subText = String.format(locale, "%d.%d", PacketCodec.toUnsigned(d[3]), PacketCodec.toUnsigned(d[4]));
						state.setSubVersion(subText);

						state.setFullVersion(text + "-" + subText);

						// Older payloads without bytes 5 and 6 report hardware revision 0.0.
						if (d.length >= 7) {
							state.setHardwareRev(d[5]);
							state.setHardwareMinor(d[6]);
						} else {
							state.setHardwareRev(0);
							state.setHardwareMinor(0);
						}

						// ARF sending is switched on or off from the firmware version just stored.
						arfSender.updateArfEnabled(state.getFirmwareMajor(), state.getFirmwareMinor());

						EventBus.getDefault().post(new ModeEvent(state.getState(), state.getCurrentPeripheral()));
						sendRawPacketEvent(packet, d, null, 0, state.deviceMode);

						// DeviceCommand(16) is posted at most once per connection, since the flag
						// is reset only on CONNECTED.
						if (!basicFirmwareNotified && state.isBasicFirmware()) {
							basicFirmwareNotified = true;
							EventBus.getDefault().post(new DeviceCommand(16));
						}
						return;
					}
					if (type == 0x06) {

						// -- serial number
						if (!hasBytes(d, 8)) {
							return;
						}
						// The first seven bytes become the serial using the platform default
						// charset.
						String text = new String(d, 0, 7);
						state.setSerialNumber(text);

						sendRawPacketEvent(packet, d, null, 0, state.deviceMode);

						// Byte 7 holds an ASCII digit, so subtracting 48 gives its value; for
						// example, '3' (51) becomes region 3.
						int region = PacketCodec.toUnsigned(d[7]) - 48;
						state.setRegion(region);

						return;
					}
					// Slot messages are passed straight to the suppression tracker.
					if (type == 0x1E || type == 0x1F) {
						suppressController.handleSlotMessage(type, d);
						return;
					} else if (type == 0x28) {

						// Starts a statistics upload from a 4-byte header. A header that arrives
						// while an upload is active is ignored, and a finished uploader is reset
						// and replaced.
						if (!hasBytes(d, 4)) {
							return;
						}

						if (statsUploader != null) {
							if (statsUploader.isActive()) {
								return;
							} else {
								statsUploader.reset();
								statsUploader = null;
							}
						}

						// Both fields are little-endian 16-bit values; for example, d[0] = 0x10
						// and d[1] = 0x02 give size 16 + 512 = 528.
						int size = PacketCodec.toUnsigned(d[0]) + (PacketCodec.toUnsigned(d[1]) << 8);
						int dataType = PacketCodec.toUnsigned(d[2]) + (PacketCodec.toUnsigned(d[3]) << 8);
						statsUploader = new StatsUploader(size, dataType, alertStore);

						statsUploader.sendBlock();
						return;
					} else if (type == 0x29) {
						// Data blocks are dropped when no uploader was created by a 0x28 header.
						if (statsUploader != null) {
							statsUploader.onDataReceived(d);
						}
						return;
					} else if (type == 0x32 || type == 0x33 || type == 0x34 || type == 0x35) {
						FirmwareUpdater.getInstance().onCommandReceived(type, d);
						return;
					} else if (type == 0x08) {
						// GPS payload of 13 bytes: fix status, a big-endian id, two coordinates
						// each built from two signed 16-bit words, and a big-endian unsigned
						// elevation. Example: d[11] = 0x01 and d[12] = 0x2C give elevation 300.
						if (!hasBytes(d, 13)) {
							return;
						}
						int fixStatus = PacketCodec.toUnsigned(d[0]);
						int uid = (PacketCodec.toUnsigned(d[1]) << 8) + PacketCodec.toUnsigned(d[2]);

						double latitude = AppUtils.convertCoordinate((short) ((PacketCodec.toUnsigned(d[3]) << 8) + PacketCodec.toUnsigned(d[4])), (short) ((PacketCodec.toUnsigned(d[5]) << 8) + PacketCodec.toUnsigned(d[6])));
						double longitude = AppUtils.convertCoordinate((short) ((PacketCodec.toUnsigned(d[7]) << 8) + PacketCodec.toUnsigned(d[8])), (short) ((PacketCodec.toUnsigned(d[9]) << 8) + PacketCodec.toUnsigned(d[10])));
						float elev = (PacketCodec.toUnsigned(d[11]) << 8) + PacketCodec.toUnsigned(d[12]);

						// The fix is applied only when the GPS source is 1. Fix status 0 or 1
						// marks no fix (status 2), 2 stores the fix (status 1), and other values
						// leave the state unchanged.
						if (gpsController.getGpsSource() == 1) {
							switch (fixStatus) {
								case 1:
								case 0:
									state.gpsFixed = false;
									state.setGpsStatus(2);
									break;

								case 2:
									state.gpsFixed = true;
									state.setGpsStatus(1);
									gpsController.setFix(uid, latitude, longitude, elev);
									break;
							}
						}

						// The packet is posted with the alarm decoder whenever the activity is
						// visible, whatever the GPS source.
						if (activityVisible) {
							sendPacketWithAlarm(packet, null, muteController.getMuteMode(), state.deviceMode, alarmDecoder, null);
						}
						return;
					} else if (type == 0x0A) {

						if (!hasBytes(d, 2)) {
							return;
						}
						int subType = PacketCodec.toUnsigned(d[0]);
						int mode = PacketCodec.toUnsigned(d[1]);

						// Sub-type 0x16 reports whether device GPS is available. If it is not, the
						// source is forced to 0 and saved, so a later availability report restores
						// the saved source, which is then 0.
						if (subType == 0x16) {
							DeviceState block = settingsStore.getState();

							state.gpsAvailable = (mode == 1);

							if (state.gpsAvailable) {
								gpsController.setGpsSource(block.getGpsSource());
							} else {
								block.setGpsSource(0);
								settingsStore.save();
								gpsController.setGpsSource(0);
							}

							EventBus.getDefault().post(new ServiceEvent(24, 0, mode, gpsController.getGpsSource()));
						}
						return;
					} else if (type == 0x09) {

						// Radar alarm payload. Packets the decoder rejects, or that leave no
						// active alarm, are dropped without touching state.
						if (!alarmDecoder.acceptPacket(d)) {
							return;
						}

						RadarAlarm tempAlarm = alarmDecoder.getActiveAlarm();
						if (tempAlarm == null) {
							return;
						}

						// Tracks are updated from the decoded signals before the decoder's token
						// is cleared.
						suppressController.handleSignals(alarmDecoder.getAlarms());

						alarmDecoder.clearToken();

						boolean isNewAlarm = alarmDecoder.isNewAlarm();

						// An alarm also counts as new when it is hidden for the flags stored from
						// the previous packet.
						if (tempAlarm.isHiddenFor(state.lastFlags)) {
							isNewAlarm = true;
						}

						// skip suppresed
						state.alertActive = !tempAlarm.isMuted();

						/* --------------------------------------------- */

						int newMode = 3;
						// The alarm's priority becomes alertMode at the end of this branch, which
						// isMuteState, isSuppressState and handleSuppressOnly later read.
						int priority = tempAlarm.getPriority();

						int muteMode = muteController.getMuteMode();
						Alert sendAlert = null;

						// When the decoder asks for an audio reset, the sound level restarts at
						// this alarm's priority and sound groups are cleared.
						if (alarmDecoder.isResetAudio()) {
							state.alarmLevel = priority;
							soundPlayer.resetGroups();
						}

						// This block uses the decoder's own new-alarm flag, not the local
						// isNewAlarm that may have been forced above.
						if (alarmDecoder.isNewAlarm()) {

							// A new alarm on the frequency that was muted earlier clears the mute
							// flag.
							if (state.muteFrequency == tempAlarm.getToken()) {
								muteController.clearMuteFlag();
							}

							// A frequency differing from the last packet's creates a new alert. An
							// idle alarm gets a radar alert with AlertEvent, notification and wake
							// check; otherwise a band alert is created without an event.
							if (state.lastFrequency != tempAlarm.getToken()) {
								// New Frequency
								soundPlayer.resetGroups();

								String message = messageResolver.radarBandText(tempAlarm.getToken());

								if (tempAlarm.isIdle()) {
									sendAlert = alertStore.createRadarAlert(message, tempAlarm.getPulseWidth(), gpsController.getGpsLabel(), tempAlarm.getToken());
									sendAlert.setDemo(isPairingActive());
									EventBus.getDefault().post(new AlertEvent(sendAlert));

									Notifier.show(activityVisible, 1, sendAlert.getTitle());

									requestWakeIfNeeded(type);
								} else {
									sendAlert = alertStore.createBandAlert(message, tempAlarm.getPulseWidth(), gpsController.getGpsLabel(), tempAlarm.getToken());
								}
							}

							/* ---------- begin suppress tracking ---------------- */
							if (state.gpsFixed && !suppressController.isEnabled()) {
								// Suppression tracking starts only once GPS has a fix, and it is
								// seeded from the current signals.
								suppressController.enable();
								suppressController.updateFromSignals(alarmDecoder.getAlarms());
							}
							/* ---------------------------------------------------- */
						}

						// Warnings are reported to the mute settings before the mute mode is
						// chosen.
						if (tempAlarm.isWarning()) {
							muteController.applyWarning();
						}

						// A forced mute blinking on the muted frequency wins over every other rule
						// and keeps mode 3.
						if (muteController.isBlinking() && muteController.isMuteForced() && state.muteFrequency == tempAlarm.getToken()) {
							newMode = 3;
							AppLogger.log(ms_TAG, "-----> Mute forced to blinking !!!");
							muteController.startBlinking();
							soundPlayer.resetGroups();
						} else {
							// decideMuteMode runs for a new alarm, a frequency change, a
							// teach-suppress change, or a change in warning or muted flags.
							// Otherwise the current mute mode is kept.
							if (isNewAlarm) {
								state.alarmLevel = priority;

								AppLogger.log(ms_TAG, "-----> Is New Alarm - band changed !!!");
								soundPlayer.resetGroups();
								newMode = decideMuteMode(tempAlarm);
							} else {
								// not a new alarm, but the frequency has changed
								if (alarmDecoder.isFrequencyChanged()) {
									AppLogger.log(ms_TAG, "-----> Same band but frequency changed !!!");
									state.alarmLevel = priority;
									newMode = decideMuteMode(tempAlarm);
								} else {
									// The flag is consumed by only one packet, so a single
									// teach-suppress change recomputes the mode once.
									if (teachSuppressChanged) {
										teachSuppressChanged = false;
										AppLogger.log(ms_TAG, "-----> Teach Suppress - changed !!!");
										newMode = decideMuteMode(tempAlarm);
									} else if (tempAlarm.differsInWarning(state.lastFlags) || tempAlarm.differsInMuted(state.lastFlags)) {
										AppLogger.log(ms_TAG, "-----> Smart Suppress or Red Yellow - changed !!!");
										newMode = decideMuteMode(tempAlarm);
									} else {
										// When the alert mask matches the previous flags, only the
										// sound level is reset to the priority; the mode stays the
										// same.
										if (tempAlarm.matchesAlertMask(state.lastFlags)) {
											AppLogger.log(ms_TAG, "----->  Did become Auto Muted !!!");
											state.alarmLevel = priority;
										}
										newMode = muteMode;
									}
								}
							}
						}

						// ------------------------------------------------------------------------------------------ //

						// send
						if (sendAlert == null) {
							// When no alert was created above, the ongoing radar alert for this
							// band is reused, and a new band alert is made only if none exists.
							String message = messageResolver.radarBandText(tempAlarm.getToken());
							sendAlert = alertStore.getOngoingRadarAlert(message, tempAlarm.getPulseWidth());
							if(sendAlert == null) {
								sendAlert = alertStore.createBandAlert(message, tempAlarm.getPulseWidth(), gpsController.getGpsLabel(), tempAlarm.getToken());
							}
						}

						// Audio levels are refreshed before the packet and its track are posted.
						alarmDecoder.updateAudioLevels();
						sendPacketWithAlarm(packet, sendAlert, newMode, state.deviceMode, alarmDecoder, suppressController.findTrack(tempAlarm));

						// The secondary sound is panned from signal strength. Example: strength 3
						// gives 1530 - 480 = 1050, and strength 0 gives 1530. Muted alarms or
						// disabled alerts let the current clip finish instead.
						if(muteController.isAlertsEnabled() && !tempAlarm.isMuted()) {
							int strength = tempAlarm.getSignalStrength();
							int pan = 1530 - strength*160;

							soundPlayer.playSecondary(state.alarmLevel, tempAlarm.getToken(), pan);
						} else {
							soundPlayer.stopAfterCurrentClip();
						}

						// priority, token and flags are stored for comparison with the next radar
						// packet.
						state.alertMode = priority;
						state.lastFrequency = tempAlarm.getToken();
						state.lastFlags = tempAlarm.getFlags();
						responsePending = false;

						// remove the filtered
						ArrayList<RadarAlarm> filters = alarmDecoder.getFilteredAlarms();
						// Alarms the decoder filtered out lose their suppression tracks.
						if(filters.size() > 0) {
							suppressController.removeTracks(filters);
						}

						return;

					} else if(type == 0x0B) {

						// Each set bit in the status byte adds a clip and a label after the
						// warning text. Example: status 0x05 sets bits 0 and 2, which adds clips 6
						// and 4 and appends ", F3, F1".
						if (!hasBytes(d, 1)) {
							return;
						}
						int status = PacketCodec.toUnsigned(d[0]);

						String text = messageResolver.warningText(1);
						StringBuilder builder = new StringBuilder(text);

						SoundTrack txtGroup = new SingleGroupTrack();
						SoundBank lib = soundPlayer.getSoundBank();

						// Clips 14 and 10 always start the track.
						txtGroup.addItem(lib.findClipById(14));
						txtGroup.addItem(lib.findClipById(10));

						final int[] items = {6, 5, 4, 8, 7};
						final String[] tts = {"F3", "F2", "F1", "R2", "R1"};

						for(int i = 0; i < items.length; i++) {
							if(((1 << i) & status) != 0) {
								txtGroup.addItem(lib.findClipById(items[i]));
								builder.append(", ").append(tts[i]);
							}
						}

						// The spoken track plays only with alerts enabled, but the alert and
						// packet are always produced.
						if(muteController.isAlertsEnabled()) {
							soundPlayer.setOverlayTrack(txtGroup);
						}

						Alert alert = alertStore.createAlert(builder.toString());
						EventBus.getDefault().post(new AlertEvent(alert));

						// The status byte is passed where the other senders pass a mute mode.
						sendPacketEvent(packet, alert, status, state.deviceMode);

						return;
					} else if(type == 0x0C) {
						// Firmware responses are fed to the updater and posted with sound mode 0.
						FirmwareUpdater.getInstance().feedResponse(d);

						sendPacketEvent(packet, null, 0, 0);
						return;
					}

					// Any other type is posted raw with its unpacked payload.
					sendRawPacketEvent(packet, d, null, 0, state.deviceMode);
				}
				return;
			}
		}

		// Reached only by 0x90 and 0x91 packets; cases that returned or cleared updateState leave
		// alertMode and alertCode as they were.
		if(updateState) {
			state.alertMode = type;
			state.alertCode = level;
		}
	}

	/**
	 * Treats null as too short, so callers need no separate null check.
	 */
	private static boolean hasBytes(byte[] data, int count) {
		return data != null && data.length >= count;
	}

	/**
	 * The reason number is only logged. Tracks are processed and cleared only when the stored
	 * alertMode is in the suppress set, usually the priority of the last radar alarm.
	 */
	private void handleSuppressOnly(int reason) {

		int mode = state.alertMode;
		if (mode == 10 || mode == 15 || mode == 110 || mode == 19 || mode == 20) {
			AppLogger.log(ms_TAG, "Process SUPPRESSED points! [" + reason + "]");
			muteController.resetSuppress();
			suppressController.processTracks();
			suppressController.clearTracks();
		}
	}
	/**
	 * Records the reason and moves to DISCONNECTING before posting the GATT disconnect.
	 * setConnectionState reads the reason when DISCONNECTED arrives. The peripheral must be
	 * non-null.
	 */
	public synchronized void disconnectDevice(BlePeripheral peripheral, int reason) {

		// Reason 7 arms a 5-second watchdog. If no DISCONNECTED arrives by then, abortConnect
		// forces the state with reason 8.
		if(reason == 7) {
			cancelStopTask();
			handler.postDelayed(delayedStopTask, 5000);
		}

		stopScanning();

		// Pending GATT operations and peripheral tasks are dropped before disconnecting, so
		// nothing more is written to the device.
		peripheral.clearQueue();
		peripheral.cancelAllTasks();

		peripheral.setConnectionState(BluetoothProfile.STATE_DISCONNECTING);
		peripheral.setReason(reason);
		setConnectionState(BluetoothProfile.STATE_DISCONNECTING);

		// The GATT disconnect runs on the handler after this method returns.
		handler.post(() -> disconnectGatt());
	}
	/**
	 * Does nothing when gatt was already closed.
	 */
	private void disconnectGatt() {

		if(gatt == null) {
			return;
		}

		try {
			gatt.disconnect();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Called on DISCONNECTED and in onDestroy; the field is cleared only when close() succeeds.
	 */
	private void closeGatt() {

		if(gatt == null) {
			return;
		}

		try {
			gatt.close();
			gatt = null;
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disconnects the current peripheral. Exceptions, such as having no current peripheral, are
	 * printed instead of thrown.
	 */
	private void disconnectWithReason(int reason) {
		try {
			disconnectDevice(state.getCurrentPeripheral(), reason);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the count in the stored settings block to 0 and saves it. Nothing is saved or posted
	 * when it is already 0.
	 */
	private void clearAlarm() {

		DeviceState block = settingsStore.getState();
		if (block.getCount() == 0) {
			return;
		}

		/* ------------------------------------- */
		block.setCount(0);
		settingsStore.save();
		/* ------------------------------------- */

		EventBus.getDefault().post(new DeviceStateEvent(block));
	}

	// ---- low lvl ---------------------------------------------------------------- //

	private void handleChecksumPacket(byte[] packet) {

		// Packets shorter than three bytes are ignored.
		if(!hasBytes(packet, 3)) {
			return;
		}

		// while pairing only packets of type 8 pass
		if(pairingSession != null && packet[1] != 8) {
			return;
		}

		BlePeripheral peripheral = state.getCurrentPeripheral();
		if(peripheral != null) {

			// Packets with a bad checksum are logged and dropped. Valid ones restart the
			// peripheral timeout unless a long wait is running.
			boolean result = PacketCodec.verifyChecksum(packet);
			if(result) {

				if(!peripheral.isLongWaitActive()) {
					peripheral.startTimeout();
				}
				// The first valid data packet after PIN verification (state 4) promotes the link
				// to state 5.
				if (peripheral.getConnectionState() == 4) {
					peripheral.setConnectionState(5);
					setConnectionState(5);
				}
				dispatchPacket(packet);
			} else {
				AppLogger.log(ms_TAG, "Checksum failed!!!");
			}
		}
	}
	/**
	 * Aux notifications go to FirmwareUpdater unchecked.
	 */
	private void handleAuxPayload(byte[] packet) {
		FirmwareUpdater.getInstance().onDataReceived(packet);
	}

	/**
	 * Result 1 accepts the PIN. Every other value is treated as a failure.
	 */
	private void handlePinResult(int result) {

		// Success counts only while the current peripheral is still active; a late result after a
		// disconnect is ignored.
		if(result == 1) {
			BlePeripheral peripheral = state.getCurrentPeripheral();
			if(!peripheral.isActiveState()) {
				return;
			}

			// Previous connection flags are cleared before this device is marked selected and
			// connected, so only one stored entry stays connected.
			ConnectionStore store = ConnectionStore.getInstance();
			store.resetConnections();

			// An unknown device gets a new entry keyed by hardware address with no PIN (-1).
			String hwAddress = peripheral.getDevice().getAddress();
			DeviceEntry device = store.findDevice(peripheral);
			if(device == null) {
				String name = peripheral.getDeviceName();
				device = new DeviceEntry(hwAddress, name, -1, false);    // dont mark as connected!!!
				store.addDevice(device);
			}

			device.setEnabled(true);

			store.setSelectedDevice(device);
			device.setConnected(true);

			// Only a PIN stored in AppState is saved, and resolveSavedDevice resets it to -1
			// first.
			int pin = state.getPin();
			if (pin >= 0) {
				device.setPin(pin);
			}

			store.save();

			// Marks the link verified, starts the timeout and keep-alive, queries status and
			// clears the connect reason.
			peripheral.setConnectionState(4);
			setConnectionState(4);

			peripheral.startTimeout();
			peripheral.scheduleKeepAlive();
			peripheral.sendStatusQuery();
			peripheral.resetReason();

			EventBus.getDefault().post(new ScanToggleEvent(false));
		} else {
			// If no stored PIN was being tried, resolveSavedDevice runs again. With no stored PIN
			// that only reposts ScanToggleEvent(true).
			AppLogger.log(ms_TAG, "PIN FAILED !!!");

			// pinPending stays set after a stored PIN fails, so a wrong stored PIN is not resent
			// in a loop.
			if(!pinPending) {
				resolveSavedDevice();
			}

			EventBus.getDefault().post(new ScanToggleEvent(true));
		}
	}

	// ---- peripheral functions -------------------------------------------------- //

	public boolean isDeviceConnected(BluetoothDevice device) {

		// Asks BluetoothManager for the GATT profile state. No manager or a missing permission
		// gives false.
		BluetoothManager manager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
		if(manager == null) {
			return false;
		}
		try {
			int state = manager.getConnectionState(device, BluetoothGatt.GATT);
			return state == BluetoothGatt.STATE_CONNECTED;
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Peripherals match by hardware address, not by name.
	 */
	public BlePeripheral findDevice(BluetoothDevice device) {

		for (BlePeripheral peripheral : state.peripherals) {
			String hwAddressDb = peripheral.getDevice().getAddress();
			String hwAddressIn = device.getAddress();

			if (hwAddressDb.equals(hwAddressIn)) {
				return peripheral;
			}
		}
		return null;
	}
	/**
	 * Public pass-through that resets the decoder's repeat state.
	 */
	public void clearRepeatState() {
		alarmDecoder.resetRepeat();
	}
	/**
	 * Returns the device name if it starts with the fixed prefix. Otherwise it returns the trimmed
	 * name only when the untrimmed name is 17 characters long and the trimmed form parses as a
	 * long. Any other name returns null.
	 */
	private String extractDeviceName(BluetoothDevice device) {

		String name;
		try {
			name = device.getName();
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		}

		// A null name throws here and is caught, so such devices are dropped.
		try {
			if(name.startsWith("NorraNo")) {
				return name;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		// The length is checked before trimming, so surrounding spaces count toward the 17
		// characters.
		if(name.length() != 17) {
			return null;
		}

		// The parse only validates; the trimmed text is returned, not the number.
		try {
			name = name.trim();
			Long.parseLong(name);

			return name;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---- scan methods  --------------------------------------------------------- //

	private void requestRadarProfile(boolean longPress) {

		// Sets the flags the 0x0D response reads, then sends a reset, whose reply reports the
		// radar profile.
		BlePeripheral peripheral = state.getCurrentPeripheral();

		if(peripheral != null) {
			state.radarProfileRequested = true;
			state.radarProfileLongPress = longPress;
			peripheral.sendReset();
		}
	}
	/**
	 * Keeps only peripherals that are active or connecting, and posts the reduced list.
	 */
	private void pruneDevices() {

		ArrayList<BlePeripheral> toRemove = new ArrayList<>();
		for(BlePeripheral peripheral : state.peripherals) {
			if(!peripheral.isActiveState() && !peripheral.isConnecting()) {
				toRemove.add(peripheral);
			}
		}
		for(BlePeripheral peripheral : toRemove) {
			state.peripherals.remove(peripheral);
		}

		toRemove.clear();

		EventBus.getDefault().post(new DevicesEvent(state.peripherals));
	}
	/**
	 * Called when the adapter turns off; the UI gets the empty list.
	 */
	private void clearDevices() {
		state.peripherals.clear();
		EventBus.getDefault().post(new DevicesEvent(state.peripherals));
	}
	/**
	 * Rebuilds the single foreground notification. Connected states add a Disconnect action and
	 * the device name; all other states show the disconnected text.
	 */
	private void updateForegroundNotification(int connectionState) {

		if(notificationBuilder == null) {
			buildNotification();
		}

		// Actions are cleared first so repeated updates do not stack Disconnect buttons.
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.mActions.clear();

		String extraText;

		BlePeripheral peripheral = state.getCurrentPeripheral();
		// CONNECTED and the app's states 4 (verified) and 5 (powered) all count as connected.
		if(connectionState == BluetoothProfile.STATE_CONNECTED ||
				connectionState == 4 ||
				connectionState == 5) {

			Intent intent = new Intent();
			intent.setAction("com.norrano.alpconnect.disconnect.device");
			intent.setPackage(getPackageName());

			int flags = 0;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags = PendingIntent.FLAG_IMMUTABLE;
			}

			// The broadcast is limited to this package and, from Android S, immutable; request
			// code 801 keeps it separate from the content intent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					this, 801, intent, flags);

			notificationBuilder.addAction(R.drawable.icon_bluetooth_white, getString(R.string.disconnect), pendingIntent);

			if(peripheral != null) {
				String name = peripheral.getDeviceName();
				extraText = name + " " + getString(R.string.connected_dot);
			} else {
				extraText = "??? " + getString(R.string.connected_dot);
			}
		} else {
			extraText = getString(R.string.CONN_DISCONNECTED);
		}

		notificationBuilder.setContentText(extraText);
		Notification notification = notificationBuilder.build();

		// FLAG_NO_CLEAR keeps the notification from being swiped away.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// Reusing id 800 replaces the existing notification instead of adding another.
		startForeground(800, notification);
	}
	/**
	 * Stops the scan and tells the UI through ServiceEvent 3, with the current scan mode.
	 */
	private synchronized void stopScanning() {

		stopLeScan();

		EventBus.getDefault().post(new ServiceEvent(3, 0, 1, state.scanMode));
	}
	/**
	 * Cancels any pending auto-connect even when the adapter is gone. Scan mode is reset only when
	 * an adapter exists.
	 */
	private synchronized void stopLeScan() {

		autoConnectPending = false;

		if (bluetoothAdapter == null) {
			return;
		}

		state.scanMode = 0;
		try {
			bluetoothAdapter.stopLeScan(this);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Scans only with an adapter and, from Android S, the BLUETOOTH_SCAN permission; both failures
	 * return quietly and leave scanMode unchanged.
	 */
	private synchronized void startScan() {

		if(bluetoothAdapter == null) {
			AppLogger.log(ms_TAG, "BT adapter is null! No scan!");
			return;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		// scanMode is set before the call. On failure the retry below keeps it at 1.
		state.scanMode = 1;

		// Only devices that advertise the scan service UUID are reported.
		UUID[] uuids = new UUID[1];
		uuids[0] = BleUuids.SCAN_SERVICE;

		try {
			bluetoothAdapter.startLeScan(uuids, this);
			AppLogger.log(ms_TAG, "Starting scan!");

			// From Android Q, the hint shows when the activity is hidden and background location
			// has not been granted.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				AppState.getInstance().showBackgroundLocationHint = !(activityVisible || ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
			} else {
				AppState.getInstance().showBackgroundLocationHint = false;
			}

			EventBus.getDefault().post(new LocationPermissionEvent(AppState.getInstance().showBackgroundLocationHint));

		} catch(Exception e) {
			// After a failure the adapter is fetched again and the scan retried once, without
			// another catch.
			AppLogger.log(ms_TAG, "Scan failed!");
			e.printStackTrace();
			initAdapter();
			if(bluetoothAdapter != null) {
				bluetoothAdapter.startLeScan(uuids, this);
			}
		}
	}
	/**
	 * Cancels the reason-7 disconnect watchdog if it is queued.
	 */
	private void cancelStopTask() {
		handler.removeCallbacks(delayedStopTask);
	}

	// ------------------------------------------------------------------------- //
	// ------------------------------------------------------------------------- //

	// -- packet sending methods

	private int disableStoredDevice() {

		// Disables the stored connected device so reconnectLastDevice ignores it. Returns 1 when
		// an entry existed and 0 otherwise; command 5 uses the result as its reply.
		int sent = 0;

		ConnectionStore store = ConnectionStore.getInstance();
		DeviceEntry device = store.getConnectedDevice();
		if (device != null) {
			device.setEnabled(false);

			/* ------------------------------- */
			store.save();
			/* ------------------------------- */

			sent = 1;
		}

		return sent;
	}
	/**
	 * Ignores a null PIN or a missing peripheral, and prints any exception from sending.
	 */
	public void sendPin(byte[] pin) {
		try {
			BlePeripheral peripheral = state.getCurrentPeripheral();

			if(peripheral == null || pin == null) {
				return;
			}

			peripheral.sendPin(pin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------- //
	// ------------------------------------------------------------------------- //

	private void handleAlarmChange(int type, int level) {

		// Runs for every 0x90 packet before its type switch and updates the wait timers, the
		// error-5 packet count and the pending-disconnect flag.
		BlePeripheral peripheral = state.getCurrentPeripheral();
		if (peripheral == null) {
			return;
		}

		boolean shortWaitActive = peripheral.isShortWaitActive();
		boolean longWaitActive = peripheral.isLongWaitActive();

		boolean pending = peripheral.isPendingDisconnect();

		// During a long wait, a 0x0E report ends it with DeviceCommand(7) for level 0 and
		// DeviceCommand(6) otherwise. A 0x02 or 0x03 status ends it with DeviceCommand(6) once the
		// limit is reached.
		if (longWaitActive) {
			if (type == 0x0E) {
				peripheral.stopLongWait();
				if (level == 0) {
					EventBus.getDefault().post(new DeviceCommand(7));
				} else {
					EventBus.getDefault().post(new DeviceCommand(6));
				}
			} else if ((type == 0x02 || type == 0x03) && peripheral.longWaitLimitReached()) {
				peripheral.stopLongWait();
				EventBus.getDefault().post(new DeviceCommand(6));
			}
		}

		/* -- packet count - update -- */
		if (shortWaitActive && peripheral.shortWaitLimitReached()) {
			// A short wait that reached its limit ends with DeviceCommand(3).
			peripheral.stopShortWait();
			EventBus.getDefault().post(new DeviceCommand(3));
		}

		/* ----------------------------- */
		if (type == 0x05 && level == 0x05) {
			// A (5, 5) packet that arrives before any has been counted, after the firmware version
			// was received, disconnects with reason 10. That reason reconnects automatically.
			// Otherwise the packet is counted.
			if (peripheral.getPacketCount() == 0 && versionReceived) {
				disconnectDevice(peripheral, 10);
				return;
			}

			peripheral.incrementPacketCount();
		}

		// The first 0x0B packet arms a pending disconnect and a second one posts DeviceCommand(8,
		// level). Any other type clears the pending state and posts DeviceCommand(0).
		if (type == 0x0B) {

			if(pending) {
				EventBus.getDefault().post(new DeviceCommand(8, level));
			} else {
				peripheral.setPendingDisconnect(true);
			}

		} else if (pending) {
			peripheral.setPendingDisconnect(false);
			EventBus.getDefault().post(new DeviceCommand(0));
		}
	}

	/**
	 * Marks the active alarm as a fake alarm in the suppression tracker, then recomputes and sends
	 * the mute mode.
	 */
	private void suppressActiveAlarm() {

		RadarAlarm active = alarmDecoder.getActiveAlarm();
		if(active != null) {
			suppressController.handleFakeAlarm(active);
			decideMuteMode(active);
		}
	}
	/**
	 * Runs only while alertMode is 6 or 7. It sets mute mode 3, stops sound and sends the setup
	 * packet.
	 */
	private void disableJamming() {

		if(!isMuteState()) {
			return;
		}

		AppLogger.log(ms_TAG, "Mute - And - Disable - Jamming");

		muteController.setMuteMode(3, false);
		soundPlayer.stopAll();

		BlePeripheral peripheral = state.getCurrentPeripheral();
		if(peripheral != null) {
			peripheral.sendSetup();
		}
	}
	/**
	 * Wakes the screen and opens the launch activity when the activity is not visible. The
	 * previous wake lock is released first, so only one is held.
	 */
	public void bringAppToFront() {

		if(activityVisible) {
			return;
		}

		if(wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
		int flags = PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP;

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(flags, ms_TAG);
		wakeLock.acquire();

		// -- bring the app to the front
		Context c = getApplicationContext();

		PackageManager manager = getPackageManager();
		Intent i = manager.getLaunchIntentForPackage(getPackageName());

		// NEW_TASK is required to start an activity from a service context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
		c.startActivity(i);
	}

	// -------------------------------------------------------------------------- //

	private synchronized void reconnectLastDevice(boolean userRequest) {
		// Synchronized like the scan methods, since it runs from onCreate, startup, adapter-on and
		// commands.
		AppLogger.log(ms_TAG, "### Reconnect function");

		// Without an enabled adapter or an enabled stored device there is nothing to reconnect.
		if(bluetoothAdapter == null) {
			AppLogger.log(ms_TAG, "mBluetoothAdapter == null");
			return;
		}

		ConnectionStore store = ConnectionStore.getInstance();
		DeviceEntry device = store.getConnectedDevice();
		if (device == null || !device.isEnabled()) {
			AppLogger.log(ms_TAG, "### No data for reconnect.");
			return;
		}

		// Skips when the current peripheral is already connecting or active, so a reconnect never
		// interrupts a live link.
		BlePeripheral current = state.getCurrentPeripheral();
		if(current != null && (current.isConnecting() || current.isActiveState())) {
			AppLogger.log(ms_TAG, "### Device connected or is connecting.");
			return;
		}

		// A non-user request first reuses an already-scanned peripheral with the stored name. A
		// user request always goes to the scan below.
		if (!userRequest && state.peripherals.size() > 0) {
			for(BlePeripheral peripheral : state.peripherals) {
				if(!peripheral.getDeviceName().equals(device.getName())) {
					continue;
				}
				AppLogger.log(ms_TAG, "### Reconnect the device!");
				autoConnect(peripheral, 3);
				return;
			}
		}

		// A scan starts only when none is running, and autoConnectPending makes onLeScan connect
		// to the matching device.
		if(state.scanMode == 0) {
			AppLogger.log(ms_TAG, "### No devices, start scan!");
			pruneDevices();
			autoConnectPending = true;
			startScan();
		}
	}
	/**
	 * The parameter shadows the AppState field, so this.state is used for AppState throughout.
	 * Values mix BluetoothProfile states with the app's own 4 (verified) and 5 (powered).
	 */
	public void setConnectionState(int state) {

		// The current peripheral gets the new state before any side effects run.
		BlePeripheral current = this.state.getCurrentPeripheral();
		if(current != null) {
			current.setConnectionState(state);
		}

		// A ModeEvent is posted for every state except DISCONNECTED with the silent reason 5.
		boolean refreshMode = true;

		switch (state) {
			case BluetoothProfile.STATE_DISCONNECTING: {
				AppLogger.log(ms_TAG, "> STATE_DISCONNECTING");
			}
			break;

			case BluetoothProfile.STATE_CONNECTING: {
				AppLogger.log(ms_TAG, "> STATE_CONNECTING");
			}
			break;

			case BluetoothProfile.STATE_CONNECTED: {
				AppLogger.log(ms_TAG, "> STATE_CONNECTED");
				// Per-connection flags are reset so version and firmware notices are handled fresh
				// for this link.
				versionReceived = false;
				basicFirmwareNotified = false;
				teachSuppressChanged = false;

				autoConnectPending = false;

				soundPlayer.playPrimary(105, 0);
				Notifier.show(activityVisible, 3, null);

				// Service discovery starts one second later and leads into the notify-enable chain
				// in the GATT callback.
				scheduleServiceDiscovery();

				gpsController.startGps();
				suppressController.pause();

				EventBus.getDefault().post(new StateEvent(true));
				updateForegroundNotification(state);
			}
			break;

			// Reaching the verified state ends a pending PIN and resets the hardware-error
			// counter.
			case 4: {
				AppLogger.log(ms_TAG, "> STATE_VERIFIED");
				pinPending = false;
				bluetoothErrorCount = 0;
			}
			break;

			case 5: {
				AppLogger.log(ms_TAG, "> STATE_POWERED");
				if(versionReceived) {
					if(this.state.isBasicFirmware()) {
						AppLogger.log(ms_TAG, "IS BASIC FIRMWARE !!!");
					}
				}
			}
			break;

			case BluetoothProfile.STATE_DISCONNECTED: {

				AppLogger.log(ms_TAG, "> STATE_DISCONNECTED");

				// The reason is read before the peripheral is reset, because reset and resetReason
				// clear it.
				int savedReason = current == null ? 0 : current.getReason();

				if(current != null) {
					current.reset();
					current.resetReason();
				}

				// Closing the GATT here is what lets the next connectGatt start from scratch.
				closeGatt();

				gpsController.stopGps();
				suppressController.stop();

				EventBus.getDefault().post(new StateEvent(false));

				updateForegroundNotification(state);
				cancelStopTask();

				// Alarm, connection, GPS and firmware state are all cleared so the next connection
				// starts clean.
				this.state.resetState();
				this.state.resetConnectionData();
				this.state.setGpsStatus(0);

				this.state.deviceMode = 3;
				this.state.alertActive = false;

				this.state.clearAlarmData();

				clearAlarm();

				databaseSync.reset();

				muteController.clearMute();

				FirmwareUpdater firmwareUpdater = FirmwareUpdater.getInstance();
				firmwareUpdater.cancelUpdate();
				firmwareUpdater.getResponseParser().reset();

				// Reasons 0, 12, 8, 6, 9 and 4 only play the disconnect voice. Reasons 7 and 10,
				// and any reason not listed, reconnect with reason 2. Reason 5 is silent.
				boolean disconnectVoice = false;

				// The reason numbers match the labels logged in each case.
				switch (savedReason) {
					case 0:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_NONE");
						disconnectVoice = true;
						break;

					case 12:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_BLUETOOTH_HARDWARE_TURNED_OFF");
						EventBus.getDefault().post(new DeviceCommand(0));
						disconnectVoice = true;
						break;

					// Each hardware-error disconnect reconnects with the same reason until six
					// have accumulated without reaching state 4. The sixth resets the counter and
					// posts DeviceCommand(10) instead.
					case 11:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_DISCONNECT_ON_BLUETOOTH_HARDWARE_ERROR");
						bluetoothErrorCount ++;
						AppLogger.log(ms_TAG, "Bluetooth Error Count = " + bluetoothErrorCount);

						if(bluetoothErrorCount >= 6) {
							bluetoothErrorCount = 0;
							EventBus.getDefault().post(new DeviceCommand(10));
						} else {
							autoConnect(current, savedReason);
						}

						disconnectVoice = true;
						break;

					case 8:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_DISCONNECT_TIMEOUT");
						disconnectVoice = true;
						break;

					// The 5-second watchdog armed for reason 7 was cancelled above, so this
					// reconnect is the only follow-up.
					case 7:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_TIMEOUT_PACKET");
						autoConnect(current, 2);
						disconnectVoice = true;
						break;

					case 6:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_DISENGAGE");
						disconnectVoice = true;
						break;

					case 9:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_ERROR_5");
						disconnectVoice = true;
						break;

					case 10:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_ERROR_5_FAKE");
						autoConnect(current, 2);
						disconnectVoice = true;
						break;

					case 4:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_NORMAL_DISCONNECT");
						disconnectVoice = true;
						break;

					// A silent disconnect plays no voice and also skips the ModeEvent below.
					case 5:
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = REASON_SILENT_DISCONNECT");
						break;

					// autoConnect returns early when current is null, so an unlisted reason
					// without a peripheral does nothing further.
					default: {
						AppLogger.log(ms_TAG, "STATE_DISCONNECTED = default: auto disconnect -> goes to auto connect");
						autoConnect(current, 2);
						disconnectVoice = true;
					}
					break;
				}

				// Every reason except 5 stops sound, plays disconnect cue 105/1 and shows
				// notification 4.
				if(disconnectVoice) {
					soundPlayer.stopAll();
					soundPlayer.playPrimary(105, 1);

					Notifier.show(activityVisible, 4, null);
				}

				refreshMode = disconnectVoice;
			}
		}

		if(refreshMode) {
			ModeEvent event = new ModeEvent(state, current);
			event.setMuteMode(muteController.getMuteMode());

			EventBus.getDefault().post(event);
		}
	}

	/**
	 * Starts the timeout for an active peripheral outside a long wait, then decodes the payload as
	 * a device packet without checksum or pairing checks.
	 */
	public void onEventMainThread(PinEvent event) {
		BlePeripheral peripheral = state.getCurrentPeripheral();
		if(peripheral != null && peripheral.isActiveState() && !peripheral.isLongWaitActive()) {
			peripheral.startTimeout();
		}
		dispatchPacket(event.payload);
	}
	/**
	 * Only sets a flag; the next radar packet that would otherwise keep its mute mode runs
	 * decideMuteMode.
	 */
	@Override
	public void onTeachSuppressChanged() {

		AppLogger.log(ms_TAG, "### Teach Suppress Changed and set to TRUE !!!");
		teachSuppressChanged = true;
	}

	// ---------------------------------------------------------------------------------- //
	// ---------------------------------------------------------------------------------- //


	public void onEventMainThread(Command command) {

		// Each command carries an action, a parameter and an extra. Most cases replace extra with
		// their result before the ServiceEvent reply.
		int cmdType = command.getAction();
		int mode = command.getParam();
		int extra = command.getExtra();

		BlePeripheral peripheral = state.getCurrentPeripheral();
		// accepted turns false only for command 2 with no scan running and for command 28.
		boolean accepted = true;

		switch (cmdType) {
			// Commands 1 to 3 cancel a pending auto-connect. Command 2 stops a running scan, and
			// command 3 toggles scanning and returns the new scan mode as extra.
			case 1:
				autoConnectPending = false;
				break;

			case 2:
				autoConnectPending = false;
				if (state.scanMode == 0) {
					accepted = false;
				} else if (state.scanMode == 1) {
					stopLeScan();
				}
				break;

			case 3:
				autoConnectPending = false;
				if (state.scanMode == 0) {
					pruneDevices();
					startScan();
				} else if (state.scanMode == 1) {
					stopLeScan();
				}
				extra = state.scanMode;
				break;

			// extra is an index into the scanned peripheral list. A selected device that is
			// connected is disconnected with reason 4, and any other is connected with reason 1,
			// which connects immediately.
			case 4: {
				if (state.scanMode == 1) {
					stopScanning();
				}

				// Returns without a reply when a different peripheral is already connected.
				BlePeripheral selected = state.peripherals.get(extra);
				if (peripheral != null && peripheral != selected && isDeviceConnected(peripheral.getDevice())) {
					return;
				}

				if (isDeviceConnected(selected.getDevice())) {
					disconnectDevice(selected, 4);
					extra = 4;
				} else {
					autoConnect(selected, 1);
				}
			} break;

			// Disables the stored device, then disconnects with the reason given as the parameter.
			case 5:
				extra = disableStoredDevice();
				disconnectWithReason(mode);
				break;

			// Parameter 2 disconnects and stops the service; any other value just disconnects with
			// reason 4.
			case 6:
				extra = state.scanMode;
				if (mode == 2) {
					disconnectAndStop();
				} else {
					disconnectWithReason(4);
				}
				break;

			// Toggles the pairing session. Parameter 1 only stops an active one, and extra reports
			// 1 when a session was started and 0 when one was stopped.
			case 7:
				if (mode == 1) {
					if (isPairingActive()) {
						stopPairingSession();
						EventBus.getDefault().post(new StateEvent(false));
						extra = 0;
					}
				} else {
					if (!isPairingActive()) {
						if (pairingSession == null)
							pairingSession = new PairingSession(this);

						pairingSession.start();

						EventBus.getDefault().post(new StateEvent(true));
						extra = 1;
					} else {
						stopPairingSession();
						EventBus.getDefault().post(new StateEvent(false));
						extra = 0;
					}
				}
				break;

			case 8:
				pruneDevices();
				break;

			// Cycles the mute mode. With neither mute nor suppress state, parameter 1 returns
			// without a reply, and other values cycle normally. With one of them active, mode 2
			// cycles and clears the muted frequency, 3 cycles, and any other value jumps to 3.
			case 9: {
				int oldMode = muteController.getMuteMode();
				boolean isMuteOn = isMuteState();
				boolean isSuppressOn = isSuppressState();

				// -- if muting is not active, then it should not toggle
				if (!isMuteOn && !isSuppressOn && mode == 1) {
					return;
				}

				if (!isMuteOn && !isSuppressOn) {
					AppLogger.log(ms_TAG, "Toggle (4): muteMode: " + oldMode);
					extra = muteController.cycleMode();
				} else if (oldMode == 2) {
					AppLogger.log(ms_TAG, "Toggle (1): muteMode: " + oldMode);
					extra = muteController.cycleMode();
					state.muteFrequency = -1;
				} else if (oldMode != 3) {
					// In the suppress state, the last frequency becomes the muted frequency. This
					// assumes an active alarm exists in the decoder.
					AppLogger.log(ms_TAG, "Toggle (3): muteMode: " + 3);

					if (isSuppressOn) {
						RadarAlarm active = alarmDecoder.getActiveAlarm();
						muteController.setMuteMode(3, active.isIdle() || active.isAlert());
						state.muteFrequency = state.lastFrequency;
					} else {
						muteController.setMuteMode(3, false);
					}

					extra = 3;
				} else {
					AppLogger.log(ms_TAG, "Toggle (2): muteMode: " + oldMode);
					extra = muteController.cycleMode();
				}

				// With alerts disabled, sound groups are reset after the change.
				if (!muteController.isAlertsEnabled()) {
					soundPlayer.resetGroups();
				}

				// Parameter 0 plays the cue for the new mode 0, 1 or 2. When command 34 set
				// muteToggle, it plays 400 ms late.
				if (mode == 0) {
					if (state.muteToggle) {
						state.muteToggle = false;

						switch(extra) {
							case 0:
								soundPlayer.scheduleOverlay(105, 12, 400);
								break;

							case 1:
								soundPlayer.scheduleOverlay(105, 11, 400);
								break;

							case 2:
								soundPlayer.scheduleOverlay(105, 10, 400);
								break;
						}
					} else {
						switch(extra) {
							case 0:
								soundPlayer.startPrimaryOverlay(105, 12);
								break;

							case 1:
								soundPlayer.startPrimaryOverlay(105, 11);
								break;

							case 2:
								soundPlayer.startPrimaryOverlay(105, 10);
								break;
						}
					}
				}

				// When leaving the mute state to mode 2 or 3, the setup packet is sent before the
				// device is told the new mode.
				if (peripheral != null) {
					if (isMuteOn && (extra == 2 || extra == 3)) {
						peripheral.sendSetup();
					}

					peripheral.requestMode(extra);
				}
			} break;

			// Sends a PIN typed as decimal digits to the current peripheral.
			case 10:
				peripheral.sendPin(AppUtils.decimalStringToBytes(command.getDigits()));
				break;

			case 11:
				requestRadarProfile(false);
				break;

			// extra 1 means the activity is visible. Becoming visible releases the wake lock and
			// resets sound settings; any pairing session is stopped either way.
			case 12:
				activityVisible = (extra == 1);

				// release the WLOCK
				if(activityVisible && wakeLock != null) {
					wakeLock.release();
					wakeLock = null;
				}

				if(pairingSession != null) {
					stopPairingSession();
				}

				if(activityVisible) {
					soundPlayer.onStateReset(settingsStore.getState());
				}
				break;

			// Commands 13 to 15 act only on an active peripheral and report 1 or 0 as extra. 14
			// and 15 start the long or short wait that handleAlarmChange later ends.
			case 13:
				if(peripheral != null && peripheral.isActiveState()) {
					peripheral.sendStatusQuery();
					extra = 1;
				} else {
					extra = 0;
				}
				break;

			case 14:
				if(peripheral != null && peripheral.isActiveState()) {
					peripheral.startLongWait();
					EventBus.getDefault().post(new DeviceCommand(5));
					extra = 1;
				} else {
					extra = 0;
				}
				break;

			case 15:
				if(peripheral != null && peripheral.isActiveState()) {
					peripheral.startShortWait();
					EventBus.getDefault().post(new DeviceCommand(2));
					extra = 1;
				} else {
					extra = 0;
				}
				break;

			case 16:
				disableJamming();
				break;

			// Raw writes on the data and aux characteristics go out only while the peripheral is
			// active.
			case 18: {
				byte[] raw = command.getBytes();
				if(peripheral != null && peripheral.isActiveState()) {
					peripheral.sendWrite(raw);
				}
			} break;

			case 20: {
				byte[] packet = command.getBytes();
				if(peripheral != null && peripheral.isActiveState()) {
					peripheral.sendAux(packet);
				}
			} break;

			// Starts the handshake and marks the device profile as requested, so the 0x11 reply
			// plays its cue.
			case 21:
				if(peripheral != null) {
					state.deviceProfileRequested = true;
					peripheral.startHandshake();
				}
				break;

			case 22:
				suppressActiveAlarm();
				break;

			case 23:
				suppressController.removePointGroup(command.getPoint());
				break;

			case 25:
				alertStore.clearAlerts();
				break;

			// The parameter is a button id; the restore button requests a restore check, and
			// anything else a backup check.
			case 26:
				if(mode == R.id.buttonBaseRestore) {
					databaseSync.requestRestoreCheck();
				} else {
					databaseSync.requestBackupCheck();
				}
				break;

			case 27:
				suppressController.flushAndReset();
				break;

			// Sends the setting but always replies not accepted.
			case 28:
				if(peripheral != null) {
					peripheral.sendSetting(mode);
				}
				accepted = false;
				break;

			case 33:
				alarmDecoder.clearAlarms();
				break;

			case 34:
				// Parameter 1 reposts command 9 with muteToggle set. Parameter 2 suppresses the
				// active alarm, or if none requests the radar profile with a long press. Parameter
				// 3 connects and shows the app when idle, or disconnects with reason 0 and
				// requests exit.
				if(mode == 1) {
					state.muteToggle = true;
					EventBus.getDefault().post(new Command(9, 0));
				} else if(mode == 2) {
					if(state.alertActive) {
						suppressActiveAlarm();
					} else {
						requestRadarProfile(true);
					}
				} else if(mode == 3) {
					// When not active, reconnection and bringing the app forward are attempted
					// together.
					if (peripheral == null || !peripheral.isActiveState()) {
						reconnectLastDevice(false);
						bringAppToFront();
					} else {
						disconnectWithReason(0);
						EventBus.getDefault().post(new ExitRequestEvent());
					}
				}
				break;

			// When the decoder's frequencies are sent, an info message, an alert and cue 105/10
			// follow.
			case 35:
				if(arfSender.startSending(alarmDecoder.getAlarms())) {
					AppLogger.log(ms_TAG, "# ARF: Frequencies were sent!");
					EventBus.getDefault().post(new InformationMessage(R.string.arf, true));

					Alert alert = alertStore.createAlert(getString(R.string.stored_arf));
					EventBus.getDefault().post(new AlertEvent(alert));

					soundPlayer.startPrimaryOverlay(105, 10);
				}
				break;

			default:
				break;
		}

		// Every command that reaches here is answered, including unknown actions.
		EventBus bus = EventBus.getDefault();
		bus.post(new ServiceEvent(cmdType, mode, accepted?1:0, extra));
	}

	/**
	 * Public; releases and drops the session without stopping it, then reports pairing state -1
	 * through ServiceEvent 7.
	 */
	public void releasePairing() {

		if(pairingSession != null) {
			pairingSession.release();
			pairingSession = null;
		}
		EventBus.getDefault().post(new ServiceEvent(7, -1, -1, 0));
	}

	/**
	 * Requires a non-null session; its callers check isPairingActive or null first. Sound,
	 * deviceMode and AppState are reset afterwards.
	 */
	private void stopPairingSession() {

		pairingSession.stop();
		pairingSession.release();
		pairingSession = null;

		soundPlayer.stopAll();

		state.deviceMode = 3;
		state.resetState();
	}
	/**
	 * The GATT disconnect is only posted to the handler, while onDestroy, which follows stopSelf,
	 * closes the GATT anyway.
	 */
	private void disconnectAndStop() {
		disconnectWithReason(4);
		// just stop the sevice
		stopSelf();
	}

	/**
	 * getStateFor receives the selection event and returns the settings block used below. The view
	 * id decides whether the UI is told, sound is reconfigured, a toast shows, or the GPS source
	 * changes.
	 */
	public void onEventMainThread(SegmentSelectedEvent event) {

		int newValue = event.getSelection();

		// The block is fetched before the view id is checked, so every segment goes through
		// getStateFor.
		DeviceState block = settingsStore.getStateFor(event);

		if(event.getViewId() == R.id.speedMetricSegmentedView || event.getViewId() == R.id.teachSuppressOptionSegmentedView) {

			EventBus.getDefault().post(new DeviceStateEvent(block));

		} else {
			if(event.getViewId() == R.id.voiceAlertsSegmentedView || event.getViewId() == R.id.voicePackSegmentedView || event.getViewId() == R.id.audioOutputSegmentedView) {
				soundPlayer.onStateReset(block);
				soundPlayer.startPrimaryOverlay(101, 0);
			} else {
				if(event.getViewId() == R.id.audioMixSegmentedView) {
					if(newValue == 0) {
						Toast.makeText(getApplicationContext(), R.string.phone_call_audio, Toast.LENGTH_LONG).show();
					}
				} else {
					if(event.getViewId() == R.id.gpsSourceOptionSegmentedView) {
						gpsController.setGpsSource(newValue);
					}
				}
			}
		}
	}

	/**
	 * Only category 13 is handled. Operation 3 starts a transfer with the event's value, and
	 * operations 10 and 11 start an upload or download when the response is active.
	 */
	public void onEventMainThread(UserResponseEvent event) {
		int category = event.getCategory();
		int operation = event.getAction();

		boolean status = event.isActive();

		if(category == 13) {
			if (operation == 3) {
				databaseSync.startTransfer(event.getValue());
			} else if(operation == 10) {
				if(status) {
					databaseSync.startUpload();
				}
			} else if(operation == 11 && status) {
				databaseSync.startDownload();
			}
		}
	}

	// ---------------------------------------------------------------------------------- //
	// ---------------------------------------------------------------------------------- //

	public void requestWakeIfNeeded(int code) {

		// Wakes the app only when the activity is hidden and the alarm notify setting is 0.
		int backgroundMode = settingsStore.getState().getAlarmNotify();

		// bring app active if must -> depends which alarm
		if(!activityVisible && backgroundMode == 0) {
			// With alarm wakeup set to 1, a code 9 alarm, which only the 0x09 radar path passes,
			// does not wake the app. Every other alarm switches to page 1 and comes to the front.
			if(!(settingsStore.getState().getAlarmWakeup() == 1 && code == 9)) {
				AppState.getInstance().setPage(1);
				bringAppToFront();
			}
		}
	}

	/**
	 * Public callback: plays cue 103/0 and posts an update-failed alert.
	 */
	public void onUpdateFailed() {

		soundPlayer.playPrimary(103, 0);

		Alert alert = alertStore.createAlert(getString(R.string.ERROR_UPDATE_FAILED));
		EventBus.getDefault().post(new AlertEvent(alert));
	}
}
