package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.norrano.alpconnect.activity.SystemActivity;
import com.norrano.alpconnect.service.BleService;

import ble.protocol.PacketCodec;

import state.AppState;

import de.greenrobot.event.EventBus;

import events.DeviceCommand;

import logging.AppLogger;

import java.util.ArrayDeque;
import java.util.NoSuchElementException;

/**
 * Represents a BLE peripheral and its private operation queue.
 * <p>
 * Holds references to the underlying {@link BluetoothDevice} / {@link BluetoothGatt},
 * its GATT service characteristics, packet timers and other
 * book-keeping flags.
 * </p>
 */
public class BlePeripheral {
    /**
     * Stored and returned for callers; this class never reads it for its own decisions.
     */
    private int reason;

    // Keep-alive packet, resent every second while scheduled
    private byte[] packet;

    /** Name given at construction; also returned by {@link #toString()}. */
    private String name;

    /** GATT connection the queued operations run on; null after {@link #reset()}. */
    private BluetoothGatt conn;

    // GATT service and the characteristics that packets are written to
    public BluetoothGattService bleGattService;
    public BluetoothGattCharacteristic writeChar;
    public BluetoothGattCharacteristic auxChar;
    public BluetoothGattCharacteristic pinChar;

    /** The remote device. */
    private BluetoothDevice mDevice;
    /** Queue for pending BLE operations. */
    private ArrayDeque<GattOperation> queue;

    /** Passed to each operation; when set, writes go without response. */
    public boolean canWrite;

    /**
     * Set only here and by callers; this class does not read it.
     */
    public boolean canSend;

    /** Whether a command is currently in-flight. */
    private boolean busy;

    /** Handler that runs the timers and the queue dispatch. */
    private Handler handler;

    /** Connection state, set from outside. */
    private int connectionState;

    /** Resends the keep-alive packet every second */
    private Runnable keepalive;
    /** Sends the mode request, up to three times */
    private Runnable modeSetting;
    /** Runs when the packet timeout expires */
    private Runnable packetTimeout;
    /** Sends the handshake request, up to three times */
    private Runnable handshake;
    /** Runs the first queued operation when the queue is idle */
    private Runnable schedule;

    /** Handshake requests sent so far, stops at 3 */
    private int handshakeCount;
    /** Mode requests sent so far, stops at 3 */
    private int modeCount;
    /** Set when a disconnect is pending; handled on packet timeout */
    private boolean reqDisconnect;
    /**
     * Short and long waits each pair an active flag with a counter. The stop methods clear both
     * and restart the keep-alive.
     */
    private int shortWaitCount;
    private boolean shortWaitActive;
    private int longWaitCount;
    private boolean longWaitActive;
    private int packetCount;
    /** Mode used to build the mode request */
    private int req_mode;
    /** Service notified on packet timeout */
    private BleService bleService;

    public BlePeripheral(String deviceName, BluetoothDevice device, BleService service) {
        // initialize runs before the fields below are assigned. It must not depend on bleService,
        // mDevice or name.
        initialize();
        bleService = service;
        mDevice = device;
        name = deviceName;
    }

    /** Sets the initial state and creates the timer tasks. */
    private void initialize() {
        reason = 0;
        canSend = canWrite = false;
        connectionState = 0;
        packet = new byte[4];
        packet[0] = (byte) 0xE0;
        packet[1] = 0x01;
        packet[2] = 0;
        // Every 4-byte command is built the same way. Byte 3 is filled last, computed over the
        // array while byte 3 is still 0.
        packet[3] = PacketCodec.checksum8(packet);

        // Initialize queue
        queue = new ArrayDeque<>();
        busy = false;

        // Initialize BLE task scheduler
        handler = AppState.getInstance().getHandler();

        // timer tasks
        keepalive = new Runnable() {
            @Override
            public void run() {
                sendWrite(packet);
                // Reposts itself, so it keeps running every second until cancelKeepAlive removes
                // it.
                handler.postDelayed(keepalive, 1000L);
            }
        };
        handshake = new Runnable() {
            @Override
            public void run() {
                // The first run is posted at once and later runs follow every 200 ms. Sends happen
                // at 0, 200 and 400 ms, and the run at 600 ms stops the chain.
                if (handshakeCount >= 3) {
                    cancelHandshake();
                    return;
                }
                byte[] handshakePacket = new byte[] { (byte) 0xE0, 0x02, 0, 0 };
                handshakePacket[3] = PacketCodec.checksum8(handshakePacket);
                sendWrite(handshakePacket);
                handshakeCount++;
                handler.postDelayed(handshake, 200L);
            }
        };
        modeSetting = new Runnable() {
            @Override
            public void run() {
                if (modeCount >= 3) {
                    cancelModeTask();
                    return;
                }
                // Byte 2 is 1 for requested modes 2 and 3, and 0 for every other mode.
                byte[] modePacket = new byte[] { (byte) 0xE0, 0x0e, (byte)((req_mode == 2 || req_mode == 3) ? 1 : 0), 0 };
                modePacket[3] = PacketCodec.checksum8(modePacket);
                sendWrite(modePacket);
                modeCount++;
                handler.postDelayed(modeSetting, 200L);
            }
        };
        packetTimeout = new Runnable() {
            @Override
            public void run() {
                onPacketTimeout();
            }
        };

        // define queue scheduler task
        schedule = new Runnable() {
            @Override
            public void run() {
                // Only one operation is in flight at a time. After reset() clears conn, dispatch
                // does nothing until setGatt supplies a connection.
                if (busy || conn == null) {
                    return;
                }
                GattOperation op;
                try {
                    // The operation stays at the head while it runs. onOperationDone removes it.
                    op = queue.getFirst();
                } catch (NoSuchElementException e) {
                    return;
                }
                busy = true;
                // busy is set before execute so that a dispatch posted meanwhile sees the queue as
                // occupied.
                op.execute(conn, canWrite);
            }
        };

        reqDisconnect = false;

        shortWaitActive = longWaitActive = false;
        shortWaitCount = longWaitCount = 0;
        req_mode = 0;
    }

    /** Enqueue an arbitrary GATT operation. */
    public void enqueue(GattOperation op) {
        queue.add(op);
        scheduleDispatch();
    }

    /** Discard all pending ops and reset in-flight flag. */
    public void clearQueue() {
        queue.clear();
        // Clearing busy lets the next enqueued operation dispatch without waiting for a completion
        // callback for the discarded one.
        busy = false;
    }

    /** Enqueue a write of {@code data} to {@link #auxChar}. */
    public void sendAux(byte[] data) {
        enqueue(new CharacteristicOperation(0, auxChar, data));
    }

    /** Enqueue a write of {@code data} to {@link #writeChar}. */
    public void sendWrite(byte[] data) {
        enqueue(new CharacteristicOperation(0, writeChar, data));
    }

    /** Enqueue a write of {@code data} to {@link #pinChar}. */
    public void sendPin(byte[] data) {
        enqueue(new CharacteristicOperation(0, pinChar, data));
    }

    /** Post the queue dispatch to the handler. */
    private void scheduleDispatch() {
        handler.post(schedule);
    }

    /** Mark in-flight op as complete and schedule the next op. */
    public void onOperationDone() {
        try {
            // Must be called once per finished operation. An extra call on an empty queue returns
            // without clearing busy.
            queue.removeFirst();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
            return;
        }
        busy = false;
        scheduleDispatch();
    }

    /** Schedule (or re-schedule) the next "keep alive" packet. */
    public void scheduleKeepAlive() {
        // Cancelling first keeps a single self-reposting keep-alive chain instead of stacking
        // several.
        cancelKeepAlive();
        handler.postDelayed(keepalive, 1000L);
    }

    /** Remove any pending keep-alive callbacks. */
    private void cancelKeepAlive() {
        handler.removeCallbacks(keepalive);
    }

    /** Remove any pending mode setting callbacks. */
    private void cancelModeTask() {
        handler.removeCallbacks(modeSetting);
    }

    /** Remove any pending handshake callbacks. */
    public void cancelHandshake() {
        handler.removeCallbacks(handshake);
    }

    /** (Re)start the 15 s packet timeout. */
    public void startTimeout() {
        cancelTimeout();
        // All timeouts share packetTimeout. Starting one replaces any pending timeout, including the
        // 10 s and 120 s waits.
        handler.postDelayed(packetTimeout, 15000L);
    }

    /** Remove any pending packet timeout. */
    private void cancelTimeout() {
        handler.removeCallbacks(packetTimeout);
    }

    /** Stop the keep-alive, packet timeout, handshake and mode tasks */
    public void cancelAllTasks() {
        cancelKeepAlive();
        cancelTimeout();
        cancelHandshake();
        cancelModeTask();
    }

    /** Ends active waits, handles a pending disconnect and reports the timeout to the service */
    private void onPacketTimeout() {
        AppLogger.log("BlePeripheral", "PACKET TIMEOUT !!!");
        // Stopping a wait also restarts the keep-alive through stopShortWait and stopLongWait.
        if (longWaitActive) {
            stopLongWait();
            EventBus.getDefault().post(new DeviceCommand(6));
        }
        if (shortWaitActive) {
            stopShortWait();
            EventBus.getDefault().post(new DeviceCommand(3));
        }
        if (reqDisconnect) {
            reqDisconnect = false;
            EventBus.getDefault().post(new DeviceCommand(0));
            bleService.onUpdateFailed();
        }
        // Reported on every timeout, whether or not a wait or disconnect was pending.
        bleService.disconnectDevice(this, 7);
    }

    /** Send command 0x05. */
    public void sendStatusQuery() {
        byte[] command = new byte[]{ (byte) 0xE0, 0x05, 0x32, 0 };
        command[3] = PacketCodec.checksum8(command);
        sendWrite(command);
    }

    /** Send command 0x12 with {@code data}. */
    public void sendSetting(int data) {
        byte[] command = new byte[]{ (byte) 0xE0, 0x12, (byte)data, 0 };
        command[3] = PacketCodec.checksum8(command);
        sendWrite(command);
    }

    /** Repeat requesting handshake */
    public void startHandshake() {
        // The count is reset before the cancel so a restarted handshake gets a fresh three
        // attempts.
        handshakeCount = 0;
        cancelHandshake();
        handler.post(handshake);
    }

    /** Repeat requesting the mode */
    public void requestMode(int mode) {
        cancelModeTask();
        // req_mode is read when each packet is built, so it must be set before the task is posted.
        req_mode = mode;
        modeCount = 0;
        handler.post(modeSetting);
    }

    /**
     * Send the app version: the major number and the first digit of the minor number.
     */
    public void sendVersion() {
        byte[] info = new byte[]{ 4, 0, 0,0 };
        try {
            String appVersion = SystemActivity.getAppVersion();
            // For the version "2.35", the chunks are "2" and "35". The minor chunk becomes "3", so
            // info[2]=2 and info[1]=3.
            String[] chunks = appVersion.split("\\.");
            // A version without a dot, or with non-numeric parts, throws here or in parseInt. The
            // catch then skips sending entirely.
            chunks[1] = chunks[1].substring(0, 1);
            info[2] = (byte)(Integer.parseInt(chunks[0]));
            info[1] = (byte)(Integer.parseInt(chunks[1]));
            info[3] = PacketCodec.checksum8(info);
            sendWrite(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Send command 0x0d. */
    public void sendReset() {
        byte[] command = new byte[]{ (byte) 0xE0, 0x0d, 0, 0 };
        command[3] = PacketCodec.checksum8(command);
        sendWrite(command);
    }

    /** Send command 0x09. */
    public void sendSetup() {
        byte[] command = new byte[]{ (byte) 0xE0, 0x09, 50, 0 };
        command[3] = PacketCodec.checksum8(command);
        sendWrite(command);
    }

    public void resetPacketCount() { packetCount = 0; }
    public void stopShortWait() { shortWaitActive = false; shortWaitCount = 0; scheduleKeepAlive(); }
    public void stopLongWait() { longWaitActive = false; longWaitCount = 0; scheduleKeepAlive(); }
    public boolean isShortWaitActive() { return shortWaitActive; }
    public boolean isLongWaitActive() { return longWaitActive; }
    public int getPacketCount() { return packetCount; }
    public boolean isPendingDisconnect() { return reqDisconnect; }

    /** Send command 0x07 and start a 10 s packet timeout */
    public void startShortWait() {
        // A repeated call while active sends nothing and leaves the running timeout alone.
        if (shortWaitActive) return;
        shortWaitActive = true;
        byte[] command = new byte[]{(byte) 0xE0, 0x07, 0x32, 0};
        command[3] = PacketCodec.checksum8(command);
        sendWrite(command);
        cancelTimeout();
        // Replaces any pending packet timeout with a 10 s one.
        handler.postDelayed(packetTimeout, 10000);
    }

    /** Send command 0x08 and start a 120 s packet timeout */
    public void startLongWait() {
        // A repeated call while active sends nothing and leaves the running timeout alone.
        if(longWaitActive) return;
        longWaitActive = true;
        byte[] command = new byte[]{ (byte) 0xE0, 0x08, 0x32, 0 };
        command[3] = PacketCodec.checksum8(command);
        sendWrite(command);
        cancelTimeout();
        // Replaces any pending packet timeout with a 120 s one.
        handler.postDelayed(packetTimeout, 120000);
    }

    // helper methods
    public int getReason() { return reason; }
    public void resetReason() { reason = 0; }
    public void incrementPacketCount() { packetCount++;}
    /**
     * The counter increments before the check, so the fifth call returns true. The counter is
     * zeroed only by stopShortWait.
     */
    public boolean shortWaitLimitReached() { shortWaitCount++; return shortWaitCount >= 5; }
    /**
     * The counter increments before the check, so the fifth call returns true. The counter is
     * zeroed only by stopLongWait.
     */
    public boolean longWaitLimitReached() { longWaitCount++; return longWaitCount >= 5; }
    public int getConnectionState() { return connectionState; }
    public BluetoothDevice getDevice() { return mDevice; }
    @Override public String toString() { return name; }
    public void setGatt(BluetoothGatt gatt) { conn = gatt; }
    public void setConnectionState(int state) { connectionState = state; }
    public void setDevice(BluetoothDevice device) { mDevice = device; }
    public void setPendingDisconnect(boolean pending) { reqDisconnect = pending; }
    public void setReason(int value) { reason = value; }

    // Typed device status query
    public boolean isActiveState() { return connectionState == 2 || connectionState == 4 || connectionState == 5; }
    public boolean isConnecting() { return connectionState == 1; }
    public boolean isServicesReady() { return connectionState == 5; }

    /**
     * conn is cleared first so no queued dispatch can run an operation on the old connection.
     * Cleared operations are dropped.
     */
    public void reset() { conn = null; clearQueue(); cancelAllTasks(); }

    public String getDeviceName() { return name; }
}
