/*
 * Drives firmware updates for a connected peripheral and the parts attached to it. It runs a
 * network version check, downloads the images and then streams them to the hardware sector by
 * sector. One instance keeps a single integer state that advance() steps through the handshake,
 * version check and download phases, and HTTP replies come back through onComplete into advance.
 * Flashing is a request–reply exchange: each send records a PendingAck and arms a one-second
 * timeout, and onCommandReceived (device and antennas) or onDataReceived (dongle frames) chooses
 * the next step when the matching reply arrives. Progress and flags are saved to a per-serial file
 * after each sector so the command-50 branch can resume an interrupted transfer, and status and
 * user messages go out on the EventBus.
 */
package firmware;

import network.HttpRequest;
import network.HttpResponse;
import network.HttpTask;
import network.ResponseListener;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.application.MyApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

import ble.protocol.AppUtils;
import ble.protocol.PacketCodec;

import app.ble.BlePeripheral;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import events.Command;
import events.DeviceCommand;
import events.StatusEvent;
import logging.AppLogger;
import device.ConnectionMonitor;
import state.AppState;
import app.storage2.FirmwareFile;

/**
 * Implements ResponseListener so every HttpRequest it issues reports back through onComplete.
 */
public class FirmwareUpdater implements ResponseListener {

    private static final String TAG = "FirmwareUpdater";

    private static FirmwareUpdater instance; // Singleton

    /**
     * Collects the peripheral's replies passed to feedResponse; its type and needsUpdate decide
     * the antenna flags in checkUpdateNeeded.
     */
    private ResponseParser responseParser;
    /**
     * Filled from the versions JSON in state 3 and compared against the reported device and dongle
     * versions.
     */
    private FirmwareTable versionTable;

    private boolean deviceNeedsUpdate; // flashing device firmware
    private boolean dongleNeedsUpdate; // flashing dongle firmware
    private boolean antennaV1NeedsUpdate; // flashing antenna V1 firmware
    private boolean antennaV2NeedsUpdate; // flashing antenna V2 firmware

    /**
     * Requests built by startUpdate in the order device, dongle, antenna V1, antenna V2; they run
     * one at a time, with downloadIndex advanced by onNextDownload.
     */
    private ArrayList<HttpRequest> downloadQueue;
    private int downloadIndex; // index of active download

    /**
     * Dongle version as major * 256 + minor from the frame-16 report; it starts at 0xFFFF, so an
     * unreported dongle compares as newer than any table value up to 65535.
     */
    private long dongleVersion;
    /**
     * Display string built from the same report, or the NOT_AVAILABLE resource until one arrives
     * or cancelUpdate resets it.
     */
    private String firmwareVersion;

    /**
     * 0 idle, 1 handshake, 2 network check, 3 version fetch, 4 or 11 updates found, 5 downloading,
     * 6 to 9 flashing device, dongle, antenna V1, antenna V2, 10 online download; persisted by
     * saveState.
     */
    private int state;
    /**
     * 1 follows the version table and may update several targets; 2 downloads one per-serial
     * device image and flashes it from sector 1; 0 after reset.
     */
    private int updateType;

    // Transfer progress
    private int sessionCode; // session ID sent to the device
    /**
     * Sector where the image begins on the target: 1 for dongle and online device, 2 and 22 for
     * the antennas, 0x2D0 or 0x380 for the device; readSectorBlock subtracts it to find the image
     * offset.
     */
    private int firstSector;
    private int currentSector; // nr of next sector
    private int blockIndex; // nr of next block in current sector
    /**
     * While set, postError and postEvent stay silent, checkUpdateNeeded chooses state 11, and
     * scheduleAutoStart will not schedule a second run.
     */
    private boolean pending; // set when an automatic update was scheduled

    private FirmwareFile firmwareImage;
    /**
     * Byte offset of the block last read, reported as progress by the block senders.
     */
    private int imageOffset; // current offset in image

    /**
     * Filled by getCrc; the block senders read from it, so a verify or ready step must come before
     * them.
     */
    private byte[] sectorData; // sector block under transmission

    private Handler handler;
    /**
     * Command whose reply is awaited; onSectorTimeout uses it to choose what to resend.
     */
    private int expectedCommand;
    /**
     * Built from the sent command together with currentSector and blockIndex at send time; replies
     * are checked against it before the transfer moves on.
     */
    private PendingAck pendingAck;

    /**
     * HTTP task in flight, cancelled by reset and cleared by onComplete.
     */
    private HttpTask downloadTask;

    /**
     * Kept as fields so the same Runnable objects can later be removed from the handler.
     */
    private Runnable sectorTimeout;
    private Runnable autoStartRunnable;

    private FirmwareUpdater() {
        responseParser = new ResponseParser();
        versionTable = new FirmwareTable();
        downloadQueue = new ArrayList<>(4);
        downloadIndex = 0;

        // reset runs while autoStartRunnable and downloadTask are still null, so its handler calls
        // are skipped before handler is assigned.
        reset();
        dongleVersion = 0xFFFF;
        resetVersion();

        // Timeouts and the auto start run on the handler taken from AppState.
        handler = AppState.getInstance().getHandler();
        downloadTask = null;

        sectorTimeout = this::onSectorTimeout;
        autoStartRunnable = this::onAutoStart;
    }

    /**
     * Command 52 carries currentSector big-endian, e.g. sector 0x0381 as 0x03, 0x81, and waits for
     * a 52 reply; used for device and antenna targets.
     */
    private void sendSectorIndex() {
        sendCommand(52, new byte[]{
                (byte)(currentSector >> 8),
                (byte)(currentSector)}, true);
    }

    /**
     * Dongle counterpart of sendSectorIndex: a raw frame whose first byte 32 is also the awaited
     * command.
     */
    private void sendSectorStart() {
        sendFrame(new byte[]{32, (byte)(currentSector >> 8), (byte)currentSector}, true);
    }

    /**
     * Each sector is 16 blocks of 256 bytes, 4096 in all. The offset is (currentSector -
     * firstSector) * 4096 + blockIndex * 256; currentSector 3, firstSector 1, blockIndex 2 gives
     * 8192 + 512 = 8704.
     */
    private byte[] readSectorBlock() {
        imageOffset = ((currentSector - firstSector) * 4096);
        imageOffset += (blockIndex * 256);
        byte[] block = new byte[256];
        System.arraycopy(firmwareImage.getData(), imageOffset, block, 0, block.length);
        return block;
    }

    /**
     * Creates the single instance on first call; every caller shares the same state.
     */
    public static FirmwareUpdater getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdater();
        }
        return instance;
    }

    private void resetVersion() {
        firmwareVersion = MyApplication.getInstance().getApplicationContext().getString(R.string.NOT_AVAILABLE);
    }

    /**
     * Reads the current block into sectorData and sends its CRC-16 as command 53, waiting for a 53
     * reply before the block goes out.
     */
    private void sendSectorVerify() {
        int crc = getCrc();
        sendCommand(53, AppUtils.shortToBytes((short) crc), true);
    }

    /**
     * Dongle step: reads the block and sends frame 48 with the CRC high byte first, waiting for a
     * 48 reply.
     */
    private void sendSectorReady() {
        int crc = getCrc();
        sendFrame(new byte[]{48, (byte)(crc >> 8), (byte)crc}, true);
    }

    /**
     * Only sets counters; nothing is sent until a caller issues the first sector or session
     * message.
     */
    private void startSectorTransfer(int first) {
        AppLogger.log(TAG, "Initialize Firmware transfer, first sector: " + first);
        blockIndex = 0;
        firstSector = first;
        currentSector = firstSector;
    }

    private void cancelTimeout() {
        handler.removeCallbacks(sectorTimeout);
    }

    private boolean isIdle() {
        // State 0 is the only idle state.
        return (state == 0);
    }

    // Resends the step whose reply did not arrive in time.
    private void onSectorTimeout() {
        switch (expectedCommand) {
            // A lost handshake reply restarts the whole handshake.
            case 56:
                startTransfer();
                break;
            // Dongle sector start lost: the sector is restarted from block 0.
            case 32: {
                blockIndex = 0;
                sendSectorStart();
                break;
            }
            // Session-level replies get a fresh session code.
            case 50:
            case 51: {
                sendSessionId();
                break;
            }
            // 78 is the last command of the 60..78 block run, so the block's verify is resent and
            // the run follows again.
            case 78:
                sendSectorVerify();
                break;
            // 93 is the first byte of the last dongle frame (80 + 13), so a lost block reply also
            // goes back to the ready step.
            case 48:
            case 93:
                sendSectorReady();
                break;
            // Sector index lost: restart that sector from block 0.
            case 52:
                blockIndex = 0;
                sendSectorIndex();
                break;
            case 53:
                sendSectorVerify();
                break;
        }
    }

    /**
     * Fired 60 s after scheduleAutoStart; it always starts a version-table update (type 1).
     */
    private void onAutoStart() {
        AppLogger.log(TAG, "### Firmware update - AUTO START !!!!");
        beginUpdate(1);
    }

    /**
     * Replaces firmwareImage with the named stored file; all block reads and progress sizes use
     * it.
     */
    private void loadFirmwareFile(String name) {
        firmwareImage = new FirmwareFile();
        firmwareImage.load(MyApplication.getInstance().getApplicationContext(), name);
    }

    private void postStatus(int state, int type) {
        EventBus.getDefault().post(new StatusEvent(state, type));
    }

    /**
     * Same StatusEvent as postStatus, also carrying offset and total size.
     */
    private void postProgress(int state, int type, int offset, int size) {
        EventBus.getDefault().post(new StatusEvent(state, type, offset, size));
    }

    // Steps through the update states; resp is the finished HTTP response, if any.
    private void advance(HttpResponse resp) {
        // Does nothing without an active peripheral, so an HTTP reply arriving after a disconnect
        // leaves the state unchanged.
        BlePeripheral p = AppState.getInstance().getCurrentPeripheral();
        if (p == null || !p.isActiveState()) {
                return;
        }
        switch (state) {
            // Idle: start the handshake; its command-56 reply calls advance again from
            // onCommandReceived.
            case 0:
                setState(1);
                startTransfer();
                break;
            // After a good handshake the network check runs and, on success, recurses straight
            // into state 2.
            case 1:
                setState(2);
                if (AppUtils.isNetworkConnected()) {
                    advance(null);
                } else {
                    // Offline: message 11 (silent when pending) and back to idle.
                    postEvent(pending, 11);
                    reset();
                }
                break;
            case 2: {
                if (isIdle()) return;
                // Type 2 goes straight to a per-serial image (state 10); type 1 first fetches the
                // versions JSON (state 3). Any other type stays in state 2 with no request.
                switch (updateType) {
                    case 2: {
                        setState(10);
                        String path = String.format("https://updates.example/Download/Online/%s",
                                AppState.getInstance().getSerialNumber());
                        HttpRequest req = new HttpRequest("GET", path, HttpRequest.ResponseType.Stream);
                        req.addHeader("Content-Type", "application/octet-stream");
                        req.setListener(this);
                        downloadTask = new HttpTask();
                        downloadTask.execute(req);
                        break;
                    }
                    case 1: {
                        setState(3);
                        HttpRequest req = new HttpRequest("GET", "https://updates.example/Versions/versions.json");
                        req.setListener(this);
                        downloadTask = new HttpTask();
                        downloadTask.execute(req);
                    }
                        break;
                }
                break;
            }
            case 3: {
                // A null reply or a table that fails to parse ends the run with message 2.
                if (resp != null && versionTable.parse(resp.getJson())) {
                    checkUpdateNeeded(p);
                } else {
                    postError(pending, 2);
                    reset();
                }
                break;
            }
            case 5: {
                // Download phase: the request code set when each request was built tells which
                // file this response holds.
                if (resp == null) {
                    postError(pending, 2);
                    reset();
                    return;
                }
                int code = resp.getStatusCode();
                int reqCode = resp.getRequestCode();
                switch (reqCode) {
                    // Two-step device download: a 200 reply with token and nonce starts a second
                    // request (code 101) outside the queue and returns without advancing, so the
                    // queue moves on only when the 101 reply arrives. Any failure drops the device
                    // target and moves to the next file.
                    case 100: {
                        if (code == 200) {
                            try {
                                JSONObject obj = resp.getJson();
                                String token = obj.getString("token");
                                String nonce = obj.getString("nonce");
                                Log.e(TAG, "Download token received");
                                requestDownloadUrl(token, nonce);
                                return;
                            } catch (Exception e) {
                            }
                        }
                        Log.e(TAG, "Device file request: failed");
                        deviceNeedsUpdate = false;
                        onNextDownload();
                        break;
                    }
                    case 101:
                        // Only a 200 reply stores the file; otherwise the device flag is cleared
                        // so finishDownloads skips it.
                        if (code == 200) {
                            Log.e(TAG, "Device file download: ok");
                            saveFirmware(AppUtils.padBytes(resp.getBytes(), 32), "DeviceFirmware");
                        } else {
                            Log.e(TAG, "Device file download: failed");
                            deviceNeedsUpdate = false;
                        }
                        onNextDownload();
                        break;
                    // Same pattern for the dongle image.
                    case 200:
                        if (code == 200) {
                            Log.e(TAG, "Dongle file download: ok");
                            saveFirmware(AppUtils.padBytes(resp.getBytes(), 32), "DongleFirmware");
                        } else {
                            Log.e(TAG, "Dongle file download: failed");
                            dongleNeedsUpdate = false;
                        }
                        onNextDownload();
                        break;
                    case 300:
                        // Antenna images are stored behind a 256-byte header whose first four
                        // bytes hold the body length little-endian: 70000 bytes (0x00011170) gives
                        // 0x70, 0x11, 0x01, 0x00, and the remaining header bytes are zero.
                        if (code == 200) {
                            Log.e(TAG, "Antenna v1 file download: ok");
                            byte[] body = resp.getBytes();
                            byte[] head = new byte[256];
                            int size = body.length;
                            // Write data size on first 4 bytes
                            head[0] = (byte) (size & 0xff);
                            head[1] = (byte) ((size >> 8) & 0xff);
                            head[2] = (byte) ((size >> 16) & 0xff);
                            head[3] = (byte) ((size >> 24) & 0xff);
                            byte[] file = new byte[256 + body.length]; // Size of head (256) + data
                            System.arraycopy(head, 0, file, 0, 256); // Copy head to file
                            System.arraycopy(body, 0, file, 256, body.length); // Copy data to file with 256 offset
                            saveFirmware(file, "AntennaFirmwareV1");
                        } else {
                            Log.e(TAG, "Antenna v1 file download: failed");
                            antennaV1NeedsUpdate = false;
                        }
                        onNextDownload();
                        break;
                    // Same layout as antenna V1, stored under a separate name.
                    case 301:
                        if (code == 200) {
                            Log.e(TAG, "Antenna v2 file download: ok");
                            byte[] body = resp.getBytes();
                            byte[] head = new byte[256];
                            int size = body.length;
                            // Write data size on first 4 bytes
                            head[0] = (byte) (size & 0xff);
                            head[1] = (byte) ((size >> 8) & 0xff);
                            head[2] = (byte) ((size >> 16) & 0xff);
                            head[3] = (byte) ((size >> 24) & 0xff);
                            byte[] file = new byte[256 + body.length]; // Size of head (256) + data
                            System.arraycopy(head, 0, file, 0, 256); // Copy head to file
                            System.arraycopy(body, 0, file, 256, body.length); // Copy data to file with 256 offset
                            saveFirmware(file, "AntennaFirmwareV2");
                        } else {
                            Log.e(TAG, "Antenna v2 file download: failed");
                            antennaV2NeedsUpdate = false;
                        }
                        onNextDownload();
                        break;
                    // Unknown request codes are skipped.
                    default:
                        onNextDownload();
                        break;
                }
                break;
            }
            // States 6 to 9 restart the matching target's transfer from its first sector.
            case 6: {
                if (isIdle()) return;
                startDevice();
                break;
            }
            case 7: {
                if (isIdle()) return;
                startDongle();
                break;
            }
            case 8: {
                if (isIdle()) return;
                startAntennaV1();
                break;
            }
            case 9: {
                if (isIdle()) return;
                startAntennaV2();
                break;
            }
            case 10: {
                if (isIdle()) return;
                // A null reply ends with message 2 and a non-200 reply with 9; both are posted
                // even during automatic runs.
                if (resp == null) {
                    reset();
                    postError(false, 2);
                    return;
                }
                int code = resp.getStatusCode();
                if (code == 200) {
                    byte[] content = resp.getBytes();
                    // Byte 30 of the online image becomes the model later sent by
                    // sendDeviceConfig, and the first 32 bytes are dropped before saving.
                    AppState.getInstance().model = content[30];
                    saveFirmware(AppUtils.dropBytes(content, 32),
                            "DeviceFirmware");
                    startSectorTransfer(1);
                    setState(6);
                    // Recursing in state 6 calls startDevice, which for type 2 sets sector 1 again
                    // and sends the session code.
                    advance(null);
                } else {
                    reset();
                    postError(false, 9);
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Pre-increments the index, so the entry at index 0 must already have been started by
     * startDownloads. After the last entry the queue is emptied and finishDownloads picks the
     * first target still flagged.
     */
    public void onNextDownload() {
        if (++downloadIndex < downloadQueue.size()) {
            downloadTask = new HttpTask();
            downloadTask.execute(downloadQueue.get(downloadIndex));
        } else {
            AppLogger.log(TAG, "All files downloaded!");
            clearDownloadQueue();
            finishDownloads();
        }
    }

    /**
     * Full return to idle: clears every flag, the scheduled auto start and any running download,
     * and setState posts the idle status. Firmware files and saved progress are left as they are.
     */
    private void reset() {
        updateType = 0;
        setState(0);
        sessionCode = 0;
        deviceNeedsUpdate = false;
        dongleNeedsUpdate = false;
        antennaV1NeedsUpdate = false;
        antennaV2NeedsUpdate = false;
        expectedCommand = 0;
        sectorData = null;
        pendingAck = null;
        pending = false;
        if (autoStartRunnable != null) {
            handler.removeCallbacks(autoStartRunnable);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Clears the device transfer only; updateType, pending and the dongle and antenna flags
     * survive so onTransferFinished can move on to them.
     */
    private void resetSector() {
        setState(0);
        sessionCode = 0;
        deviceNeedsUpdate = false;
        expectedCommand = 0;
        sectorData = null;
        pendingAck = null;
    }

    /**
     * Stored under the given name; the start and resume methods read it back with
     * loadFirmwareFile.
     */
    private void saveFirmware(byte[] data, String fileName) {
        FirmwareFile file = new FirmwareFile(data);
        file.save(MyApplication.getInstance().getApplicationContext(), fileName);
    }

    /**
     * Command 57 with no payload, sent once after the last antenna image; no reply is awaited.
     */
    private void sendFinish() {
        sendCommand(57, new byte[]{}, false);
    }

    /**
     * Handshake: command 55, then ten commands 60..69 each carrying the 14 bytes 10..23, then
     * simple command 56, whose reply onCommandReceived checks. Only the 56 waits for a reply.
     */
    private void startTransfer() {
        sendCommand(55, new byte[]{}, false);
        byte[] initial = new byte[14];
        for (int i = 0; i < initial.length; i++) {
            initial[i] = (byte)(10 + i);
        }
        for (int i = 0; i < 10; i++) {
            sendCommand(60 + i, initial, false);
        }
        sendSimpleCommand(56);
        pendingAck = new PendingAck(56, currentSector, blockIndex);
        scheduleTimeout(56);
    }

    /**
     * Three-byte packet 0xDF, cmd, checksum; checksum8 runs while the last byte is still 0.
     */
    private void sendSimpleCommand(int cmd) {
        byte[] packet = new byte[3];
        packet[0] = (byte) 0xDF;
        packet[1] = (byte)cmd;
        packet[2] = PacketCodec.checksum8(packet);
        EventBus.getDefault().post(new Command(18, packet));
    }

    /**
     * Layout: header, cmd, packed payload, checksum. The header is 0xE0 + total length - 4, which
     * is 0xE0 + packed length - 1: a 2-byte packed payload gives a 5-byte packet with header 0xE1,
     * and 0 bytes gives 0xDF. The checksum covers the packet while its last byte is still 0.
     */
    private void sendCommand(int cmd, byte[] payload, boolean waitAck) {
        byte[] newPayload = PacketCodec.packBits(payload);
        byte[] data = new byte[3 + newPayload.length];
        data[0] = (byte)(0xE0 + data.length - 4);
        data[1] = (byte)cmd;
        System.arraycopy(newPayload, 0, data, 2, newPayload.length);
        data[data.length - 1] = PacketCodec.checksum8(data);
        EventBus.getDefault().post(new Command(18, data));
        // Only messages sent with waitAck replace pendingAck and arm the timeout.
        if (waitAck) {
            pendingAck = new PendingAck(cmd, currentSector, blockIndex);
            scheduleTimeout(cmd);
        }
    }

    /**
     * Command 54, no reply awaited; sent after the device image is complete.
     */
    private void sendReboot() {
        sendCommand(54, new byte[]{}, false);
    }

    private void queueAntennaDownload(int type) {
        // Type 2 picks the V2 file and request code 301, anything else the V1 file and 300;
        // advance routes the response by that code.
        boolean v2 = (type == 2);
        String url = v2 ? "https://updates.example/antenna/dsp_v2_file.bin"
                : "https://updates.example/antenna/dsp_file.bin";
        HttpRequest req = new HttpRequest("GET", url, HttpRequest.ResponseType.Stream, v2 ? 301 : 300);
        req.addHeader("Content-Type", "application/octet-stream");
        req.setListener(this);
        downloadQueue.add(req);
    }

    /**
     * Dongle frames go as Command 20 rather than 18; the frame's first byte doubles as the awaited
     * command.
     */
    private void sendFrame(byte[] data, boolean waitAck) {
        EventBus.getDefault().post(new Command(20, data));
        if (waitAck) {
            pendingAck = new PendingAck(data[0], currentSector, blockIndex);
            scheduleTimeout(data[0]);
        }
    }

    /**
     * First step of the device download: POST with the serial number under code 100; advance
     * expects token and nonce in the JSON reply.
     */
    private void queueDeviceDownload() {
        String url = "https://updates.example/api/firmware/download_direct";
        HttpRequest req = new HttpRequest("POST", url, 100);
        req.addHeader("Content-Type", "application/json");
        req.addParam("serialNumber", AppState.getInstance().getSerialNumber());
        req.setListener(this);
        downloadQueue.add(req);
    }

    /**
     * Zero-length frame with no reply awaited; finishTransfer ends the dongle transfer with it.
     */
    private void sendEmptyFrame() {
        sendFrame(new byte[]{}, false);
    }

    private void queueDongleDownload() {
        // The peripheral's canSend flag selects between the two dongle images, matching the table
        // entry chosen in checkUpdateNeeded.
        boolean is52 = AppState.getInstance().getCurrentPeripheral().canSend;
        String url = (is52) ? "https://updates.example/nrf/nrf52_merged.bin"
                : "https://updates.example/nrf/nrf_merged.bin";
        HttpRequest req = new HttpRequest("GET", url, HttpRequest.ResponseType.Stream,
                200);
        req.addHeader("Content-Type", "application/octet-stream");
        req.setListener(this);
        downloadQueue.add(req);
    }

    /**
     * Four bytes 0xE0, 15, model, checksum; model comes from byte 30 of the online image saved in
     * state 10.
     */
    private void sendDeviceConfig() {
        byte[] data = new byte[]{(byte) 0xE0, 15,
                AppState.getInstance().model, 0};
        data[3] = PacketCodec.checksum8(data);
        EventBus.getDefault().post(new Command(18, data));
    }

    private void sendSessionId() {
        // Each call draws a new code, so a retry after a timeout replaces the previous one; it is
        // sent high byte first and waits for a 51 reply.
        sessionCode = AppUtils.randomTransactionId();
        sendCommand(51, new byte[]{
                (byte)(sessionCode >> 8),
                (byte)sessionCode}, true);
    }

    /**
     * Each state change made here posts a StatusEvent; the start and resume methods assign state
     * directly and post progress or nothing.
     */
    private void setState(int newState) {
        state = newState;
        postStatus(state, updateType);
    }

    /**
     * Arms a 1000 ms timeout; a reply cancels it through cancelTimeout before the next message is
     * sent.
     */
    private void scheduleTimeout(int command) {
        expectedCommand = command;
        handler.postDelayed(sectorTimeout, 1000);
    }

    /**
     * Schedules one automatic type-1 update 60 s later, only when auto updates are enabled,
     * nothing is running and none is already pending.
     */
    private void scheduleAutoStart() {
        if (ConnectionMonitor.getInstance().getState().getAutoUpdates() != 0
                && isIdle() && !pending) {
            pending = true;
            if (autoStartRunnable != null) {
                handler.removeCallbacks(autoStartRunnable);
                handler.postDelayed(autoStartRunnable, 60000L);
            }
        }
    }

    /**
     * pending silences user messages during automatic runs; the code is sent as DeviceCommand(12,
     * code).
     */
    private void postError(boolean pending, int command) {
        if (pending) return;
        EventBus.getDefault().post(new DeviceCommand(12, command));
    }

    /**
     * Priority is device, dongle, antenna V1, antenna V2; only the first flagged target starts
     * here, and the rest follow from onTransferFinished or finishTransfer. With none left the run
     * ends idle.
     */
    private void finishDownloads() {
        if (deviceNeedsUpdate) {
            startDevice();
        } else if (dongleNeedsUpdate) {
            startDongle();
        } else if (antennaV1NeedsUpdate) {
            startAntennaV1();
        } else if (antennaV2NeedsUpdate) {
            startAntennaV2();
        } else {
            reset();
            saveState();
        }
    }

    /**
     * Same silencing rule as postError, with the code used as the DeviceCommand itself.
     */
    private void postEvent(boolean pending, int command) {
        if (pending) return;
        EventBus.getDefault().post(new DeviceCommand(command));
    }

    private int getCrc() {
        // Side effect: loads the current block into sectorData and imageOffset, which the later
        // block sends rely on.
        sectorData = readSectorBlock();
        return PacketCodec.crc16(sectorData);
    }

    /**
     * Cancels any scheduled auto start and drives advance from the current state; from idle this
     * opens the handshake.
     */
    public void beginUpdate(int type) {
        if (autoStartRunnable != null && handler != null) {
            handler.removeCallbacks(autoStartRunnable);
        }
        updateType = type;
        postStatus(state, updateType);
        advance(null);
    }

    private void checkUpdateNeeded(BlePeripheral p) {
        long devVer = AppState.getInstance().getDeviceVersion();
        boolean needsUpdate;
        // Device version 9.9.9 forces a device update; otherwise one is needed only when the
        // device is older than the table. The dongle counts only when canWrite is set, and antenna
        // flags only when responseParser.type is 5.
        if (AppUtils.isSameVersion(devVer, 9, 9, 9)) {
            needsUpdate = true;
        } else {
            needsUpdate = (devVer < versionTable.getDeviceVersion());
        }
        deviceNeedsUpdate = needsUpdate;
        if ((p.canWrite)) { // if dongle connected
            if (p.canSend) { // if uses nRF52
                dongleNeedsUpdate = (dongleVersion < versionTable.latestDongleNrf52Version);
            } else {
                dongleNeedsUpdate = (dongleVersion < versionTable.latestDongleVersion);
            }
        } else {
            dongleNeedsUpdate = false;
        }
        if (responseParser.type == 5) {
            antennaV1NeedsUpdate = responseParser.needsUpdate(versionTable.antennaV1Major, versionTable.antennaV1Minor, 1);
            antennaV2NeedsUpdate = responseParser.needsUpdate(versionTable.antennaV2Major, versionTable.antennaV2Minor, 2);

        } else {
            antennaV1NeedsUpdate = false;
            antennaV2NeedsUpdate = false;
        }
        AppLogger.log(TAG, "Device needs update = " + deviceNeedsUpdate);
        AppLogger.log(TAG, "Dongle needs update = " + dongleNeedsUpdate);
        AppLogger.log(TAG, "Antenna V1 needs update = " + antennaV1NeedsUpdate);
        AppLogger.log(TAG, "Antenna V2 needs update = " + antennaV2NeedsUpdate);

        // Nothing to update: message 1 (silent when pending) and back to idle.
        if (!deviceNeedsUpdate && !dongleNeedsUpdate && !antennaV1NeedsUpdate && !antennaV2NeedsUpdate) {
            postError(pending, 1);
            reset();
            saveState();
        } else {
            int cmd;
            // Found updates are announced even during automatic runs: state 11 with message 22
            // when pending, otherwise state 4 with message 6. startUpdate then performs them.
            if (pending) {
                cmd = 22;
                setState(11);
            } else {
                cmd = 6;
                setState(4);
            }
            saveState();
            postError(false, cmd);
        }
    }

    /**
     * Antenna V1 starts at sector 2 and goes straight to the sector index, with no session code.
     */
    private void startAntennaV1() {
        state = 8;
        loadFirmwareFile("AntennaFirmwareV1");
        postProgress(state, updateType, 0, firmwareImage.getSize());
        startSectorTransfer(2);
        sendSectorIndex();
        saveState();
    }

    /**
     * Also recreates the list if it is null; old requests lose this listener before the list is
     * cleared.
     */
    private void clearDownloadQueue() {
        if (downloadQueue == null) {
            downloadQueue = new ArrayList<>(4);
        } else {
            for (HttpRequest request : downloadQueue) {
                request.setListener(null);
            }
            downloadQueue.clear();
        }
    }

    /**
     * Antenna V2 starts at sector 22, with the same exchange as V1.
     */
    private void startAntennaV2() {
        state = 9;
        loadFirmwareFile("AntennaFirmwareV2");
        postProgress(state, updateType, 0, firmwareImage.getSize());
        startSectorTransfer(22);
        sendSectorIndex();
        saveState();
    }

    /**
     * Type 1 picks the first sector by model: 0x2D0 (720) for compact models, 0x380 (896)
     * otherwise. Type 2 uses sector 1 and sets the device flag for the online path. The device
     * exchange opens with a session code.
     */
    private void startDevice() {
        state = 6;
        loadFirmwareFile("DeviceFirmware");
        postProgress(state, updateType, 0, firmwareImage.getSize());
        switch (updateType) {
            case 1:
                startSectorTransfer(AppState.getInstance().isCompactModel() ? 0x2D0 : 0x380);
                break;
            case 2:
                deviceNeedsUpdate = true;
                startSectorTransfer(1);
                break;
        }
        sendSessionId();
        saveState();
    }

    /**
     * The dongle transfer starts at sector 1 with a sector-start frame.
     */
    private void startDongle() {
        state = 7;
        loadFirmwareFile("DongleFirmware");
        postProgress(state, updateType, 0, firmwareImage.getSize());
        startSectorTransfer(1);
        sendSectorStart();
        saveState();
    }

    /**
     * Resume methods keep the sector restored by loadState, which set blockIndex to 0, so the
     * interrupted sector is redone from its first block; no status event is posted.
     */
    private void resumeAntennaV1() {
        state = 8;
        loadFirmwareFile("AntennaFirmwareV1");
        sendSectorIndex();
    }

    /**
     * Starts only the first queued request; onComplete, advance and onNextDownload chain the rest.
     */
    private void startDownloads() {
        downloadIndex = 0;
        if (downloadQueue.isEmpty()) {
            reset();
        } else {
            downloadTask = new HttpTask();
            downloadTask.execute(downloadQueue.get(downloadIndex));
        }
    }

    private void resumeAntennaV2() {
        state = 9;
        loadFirmwareFile("AntennaFirmwareV2");
        sendSectorIndex();
    }

    private void resumeDevice() {
        state = 6;
        loadFirmwareFile("DeviceFirmware");
        sendSectorIndex();
    }

    /**
     * Dongle resume begins with the sector-start frame, as a new dongle transfer does.
     */
    private void resumeDongle() {
        state = 7;
        loadFirmwareFile("DongleFirmware");
        sendSectorStart();
    }

    /**
     * Called after the last device or antenna sector. Type 2 sends the device config and ends.
     * Type 1 switches from one antenna to the other or ends with command 57. After the device
     * image it reboots the peripheral and only records the next target's state and first sector;
     * nothing is sent for that target here.
     */
    private void onTransferFinished() {
        switch (updateType) {
            case 2: {
                sendDeviceConfig();
                reset();
                break;
            }
            case 1: {
                if (state == 8) {
                    antennaV1NeedsUpdate = false;
                    deleteFirmwareFile("AntennaFirmwareV1");
                    AppLogger.log(TAG, "Transfer for antenna V1 finished.");
                    if (antennaV2NeedsUpdate) {
                        startAntennaV2();
                    } else {
                        AppLogger.log(TAG, "V2 does not need update, send antenna update message to device.");
                        sendFinish();
                        reset();
                    }
                } else if (state == 9) {
                    antennaV2NeedsUpdate = false;
                    deleteFirmwareFile("AntennaFirmwareV2");
                    AppLogger.log(TAG, "Transfer for antenna V2 finished.");
                    if (antennaV1NeedsUpdate) {
                        startAntennaV1();
                    } else {
                        AppLogger.log(TAG, "V1 does not need update, send antenna update message to device.");
                        sendFinish();
                        reset();
                    }
                } else if (state == 6) {
                    deleteFirmwareFile("DeviceFirmware");
                    AppLogger.log(TAG, "Transfer for device finished.");
                    // resetSector sets state 0 first, so the later assignment selects the next
                    // target, and the saveState below keeps it for the command-50 resume path.
                    resetSector();
                    sendReboot();

                    if (dongleNeedsUpdate) {
                        state = 7;
                        startSectorTransfer(1);
                    } else if (antennaV1NeedsUpdate) {
                        state = 8;
                        startSectorTransfer(2);
                    } else if (antennaV2NeedsUpdate) {
                        state = 9;
                        startSectorTransfer(22);
                    } else {
                        // No target left: back to idle and announce it.
                        reset();
                        postStatus(state, updateType);
                    }
                }
            }
            break;
        }
        saveState();
    }

    private void deleteFirmwareFile(String name) {
        FirmwareFile file = new FirmwareFile();
        file.delete(MyApplication.getInstance().getApplicationContext(), name);
    }

    /**
     * Splits the 256-byte sectorData into eighteen 14-byte commands 60..77 (252 bytes) and a final
     * 4-byte command 78, which waits for the block's reply.
     */
    private void sendFirmwareBlocks() {
        for (int i = 0; i < 18; i++) {
            byte[] data = new byte[14];
            System.arraycopy(sectorData, i * 14, data, 0, data.length);
            sendCommand(60 + i, data, false);
        }
        byte[] data4 = new byte[4];
        int bytePtr = 18 * 14;
        System.arraycopy(sectorData, bytePtr, data4, 0, data4.length);
        sendCommand(60 + 18, data4, true);
        postProgress(state, updateType, imageOffset, firmwareImage.getSize());
    }

    /**
     * Dongle counterpart of onTransferFinished: clears the dongle flag, records the next antenna
     * target without sending to it, deletes the dongle file and ends with an empty frame.
     */
    private void finishTransfer() {
        dongleNeedsUpdate = false;
        if (antennaV1NeedsUpdate) {
            startSectorTransfer(2);
            state = 8;
        } else if (antennaV2NeedsUpdate) {
            startSectorTransfer(22);
            state = 9;
        } else {
            reset();
        }
        saveState();
        deleteFirmwareFile("DongleFirmware");
        sendEmptyFrame();
    }

    /**
     * Dongle blocks go out as frames 80..93: thirteen 20-byte frames carry 19 data bytes each
     * (247), and a 10-byte frame carries the last 9, for 256 in all. Only the last frame, first
     * byte 93, waits for a reply.
     */
    private void sendDongleBlocks() {
        // Send 13 blocks.
        int i = 0;
        for (; i < 13; i++) {
            byte[] block = new byte[20];
            block[0] = (byte)(80 + i);
            System.arraycopy(sectorData, i * 19, block, 1, block.length - 1);
            sendFrame(block, false);
        }
        // Send one shorter block.
        byte[] block2 = new byte[10];
        block2[0] = (byte)(80 + i);
        System.arraycopy(sectorData, i * 19, block2, 1, block2.length - 1);
        sendFrame(block2, true);
        postProgress(7, updateType, imageOffset, firmwareImage.getSize());
    }

    /**
     * The second request path is the token plus the lowercase hex SHA-512 of the fixed prefix,
     * serial and nonce. Adding 0x100 before formatting and then dropping the first character pads
     * each byte to two digits: 0x0A becomes "10a", then "0a". The reply comes back under code 101.
     */
    private void requestDownloadUrl(String token, String nonce) {
        try {
            String str;
            String serial = AppState.getInstance().getSerialNumber();
            str = "api_firmware_download_direct" + serial + "" + nonce;
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] digest = md.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            String path = String.format("https://updates.example/api/firmware/download_direct/%s/%s",
                    token, sb.toString());
            HttpRequest req = new HttpRequest("GET", path,
                    HttpRequest.ResponseType.Stream, 101);
            req.addHeader("Content-Type", "application/octet-stream");
            req.setListener(this);
            downloadTask = new HttpTask();
            downloadTask.execute(req);
        } catch (Exception e) {
            Log.e(TAG, "Error Message: " + e.getMessage());
        }
    }

    public void feedResponse(byte[] response) {
        // checkUpdateNeeded later reads the parsed result.
        responseParser.parse(response);
    }

    /**
     * True in the network phases (states 1 to 5, 10, 11) and for any other value; idle and the
     * four flashing states return false.
     */
    public boolean isActive() {
        switch (state) {
            case 0:
            case 6:
            case 7:
            case 8:
            case 9:
                return false;
        }
        return true;
    }

    /**
     * Reads the fields in the exact order saveState writes them, so changing one requires changing
     * the other. blockIndex restarts at 0 so a resumed sector is sent from its first block. Any
     * failure, such as no saved file, cancels and resets.
     */
    public synchronized void loadState() {
        try {
            String fileName = AppState.getInstance().getSerialNumber();
            Context ctx = MyApplication.getInstance().getApplicationContext();
            try (FileInputStream fis = ctx.openFileInput(fileName);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                state = ois.readInt();
                sessionCode = ois.readInt();
                deviceNeedsUpdate = ois.readBoolean();
                dongleNeedsUpdate = ois.readBoolean();
                antennaV1NeedsUpdate = ois.readBoolean();
                antennaV2NeedsUpdate = ois.readBoolean();
                currentSector = ois.readInt();
                firstSector = ois.readInt();
                updateType = ois.readInt();
                blockIndex = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            cancelUpdate();
            reset();
        }
    }

    public ResponseParser getResponseParser() {
        return responseParser;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * The file is named by the serial number and written in the order loadState reads it. Without
     * a serial nothing is saved, and errors are only printed.
     */
    public synchronized void saveState() {
        try {
            String fileName = AppState.getInstance().getSerialNumber();
            if (fileName == null) {
                return;
            }
            Context ctx = MyApplication.getInstance().getApplicationContext();
            if (ctx == null) {
                return;
            }
            FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            if (fos == null) {
                return;
            }
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeInt(state);
            oos.writeInt(sessionCode);
            oos.writeBoolean(deviceNeedsUpdate);
            oos.writeBoolean(dongleNeedsUpdate);
            oos.writeBoolean(antennaV1NeedsUpdate);
            oos.writeBoolean(antennaV2NeedsUpdate);
            oos.writeInt(currentSector);
            oos.writeInt(firstSector);
            oos.writeInt(updateType);
            oos.close();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * HTTP callback for every request issued here: a cancelled task returns to idle and saves; any
     * other result, failures included, goes to advance with the response.
     */
    @Override
    public void onComplete(boolean canceled, HttpResponse response) {
        downloadTask = null;
        if (canceled) {
            reset();
            saveState();
        } else {
            advance(response);
        }
    }

    /**
     * Queues a request for each flagged target and enters the download phase; with nothing
     * flagged, startDownloads resets to idle.
     */
    public void startUpdate() {
        clearDownloadQueue();
        if (deviceNeedsUpdate) {
            queueDeviceDownload();
        }
        if (dongleNeedsUpdate) {
            queueDongleDownload();
        }
        if (antennaV1NeedsUpdate) {
            queueAntennaDownload(1);
        }
        if (antennaV2NeedsUpdate) {
            queueAntennaDownload(2);
        }
        setState(5);
        startDownloads();
    }

    public boolean isAntennaV1Mode() {
        return (state == 8);
    }

    public boolean isAntennaV2Mode() {
        return (state == 9);
    }

    /**
     * Posts the same message 6 used when updates are found.
     */
    public void postTimeout() {
        postError(false, 6);
    }

    /**
     * A user request clears pending so messages are shown. It starts only from idle; otherwise
     * message 0 is posted for type 1 and 19 for other types.
     */
    public void requestUpdate(int type) {
        pending = false;
        if (state == 0) {
            beginUpdate(type);
        } else {
            int evt = (type == 1) ? 0 : 19;
            postError(false, evt);
        }
    }

    /**
     * Handles dongle frames. Frame 16 is a version report and updates dongleVersion and
     * firmwareVersion in any state: major 2, minor 5 gives 517, and "2.2.5" when canSend. Other
     * frames drive the dongle transfer only outside idle.
     */
    public void onDataReceived(byte[] data) {
        int command = data[0];
        if (command == 16) {
            BlePeripheral p = AppState.getInstance().getCurrentPeripheral();
            String devPrefix = "";
            if (p != null) {
                if (p.canSend) {
                    devPrefix = "2.";
                } else if (p.canWrite) {
                    devPrefix = "1.";
                }
            }
            int v1 = PacketCodec.toUnsigned(data[1]);
            int v2 = PacketCodec.toUnsigned(data[2]);
            firmwareVersion = devPrefix + v1 + "." + v2;
            AppLogger.log(TAG, "Dongle: v" + firmwareVersion);
            dongleVersion = (v1 * 256) + v2;
        }
        // The timeout is cancelled for any frame; paths that fall through to the end rearm it for
        // the reply still awaited.
        cancelTimeout();
        if (isIdle()) return;
        // A frame other than the awaited one is ignored and the timer is rearmed.
        if (pendingAck != null && !pendingAck.matchesCommand(command)) {
            // Wait for the expected reply again.
        } else if  (command == 32) {
            sendSectorReady();
            return;

        } else if (command == 48) {
            sendDongleBlocks();
            return;
        } else if (command == 93) {
            // Reply layout: CRC state, sector high, sector low, block. A good CRC advances to the
            // next block; a bad one resends the same block.
            int crc_state = data[1] & 0xFF;
            int sector, block;
            sector = PacketCodec.toUnsigned(data[2]) * 256;
            sector += PacketCodec.toUnsigned(data[3]);
            block = PacketCodec.toUnsigned(data[4]);
            if (pendingAck != null && !pendingAck.matchesBlock(command, sector, block)) {
                // Wait for the expected reply again.
            } else {
                if (crc_state == 1) {
                    blockIndex++;
                } else {
                    AppLogger.log(TAG, "CRC failed!");
                }
                // After 16 blocks the next sector begins and progress is saved. The end here is 1
                // + size / 4096 by integer division: a 12288-byte image ends after sector 3.
                if (blockIndex >= 16) {
                    currentSector++;
                    blockIndex = 0;
                    saveState();
                    int finalSector = 1 + (firmwareImage.getSize() / 4096);
                    if (currentSector >= finalSector) {
                        finishTransfer();
                        return;
                    }
                    sendSectorStart();
                    return;
                }
                sendSectorReady();
                return;
            }
        } else {
            // Other frames return without rearming the timer.
            return;
        }
        scheduleTimeout(pendingAck.command);
    }

    /**
     * Aborts only when the flag reports no connectivity, the run is in a network phase per
     * isActive, and AppUtils confirms no network; flashing states carry on offline.
     */
    public void onConnectivityChanged(boolean noConnectivity) {
        boolean ok = true;
        if (noConnectivity && isActive() && !AppUtils.isNetworkConnected()) {
            ok = false;
        }
        if (!ok) {
            reset();
            cancelTimeout();
            postStatus(state, updateType);
            postError(pending, 4);
        }
    }

    /**
     * Stops the state machine and timers but, unlike reset, leaves the update flags, pending and
     * any running download as they are. Does nothing when already idle.
     */
    public void cancelUpdate() {
        if (state == 0) return;
        handler.removeCallbacks(autoStartRunnable);
        resetVersion();
        updateType = 0;
        setState(0);
        cancelTimeout();
        pendingAck = null;
    }

    /**
     * Full cleanup: the idle state is saved over the progress file and all four image files are
     * deleted.
     */
    public void clearFirmwareFiles() {
        cancelTimeout();
        reset();
        saveState();
        deleteFirmwareFile("DeviceFirmware");
        deleteFirmwareFile("DongleFirmware");
        deleteFirmwareFile("AntennaFirmwareV1");
        deleteFirmwareFile("AntennaFirmwareV2");
    }

    /**
     * Handles command-channel replies for device and antenna transfers; outside idle only, except
     * 50 and 51, which are handled even when idle.
     */
    public void onCommandReceived(int command, byte[] data) {
        cancelTimeout();
        if (!isIdle() || command == 50
                || command == 51) {
            // A reply is handled when nothing is awaited or when it matches; otherwise the timer
            // is rearmed.
            if (pendingAck == null || pendingAck.matchesCommand(command)) {
                switch (command) {
                    case 56:
                        // Handshake reply: the first byte must be 10 or the handshake is redone.
                        // The next two bytes form a count, and above 60 the run ends with message
                        // 8; for example 0x00, 0x3D is 61.
                        int check = PacketCodec.toUnsigned(data[0]);
                        if (check != 10) {
                            startTransfer();
                        } else {
                            int amount = PacketCodec.toUnsigned(data[1]) * 256 + PacketCodec.toUnsigned(data[2]);
                            if (amount > 60) {
                                postError(pending, 8);
                                reset();
                            } else {
                                advance(null);
                            }
                        }
                        return;

                    case 52:
                        sendSectorVerify();
                        return;

                    case 78:
                        // Check crc and fetch the next sector or retry.
                        int crc_state = data[0] & 0xFF;
                        int sector, block;
                        // Layout: CRC state, sector high, sector low, block; a mismatch with
                        // pendingAck rearms the timer and keeps waiting.
                        sector = PacketCodec.toUnsigned(data[1]) * 256;
                        sector += PacketCodec.toUnsigned(data[2]);
                        block = PacketCodec.toUnsigned(data[3]);
                        if (pendingAck != null && !pendingAck.matchesBlock(command, sector, block)) {
                            scheduleTimeout(pendingAck.command);
                            return;
                        } else {
                            if (crc_state == 1) {
                                blockIndex++;
                            } else {
                                AppLogger.log(TAG, "CRC failed!");
                            }
                            // Device and antenna images end at firstSector + size / 4096:
                            // firstSector 2 with 8192 bytes finishes after sector 3. Otherwise the
                            // next sector index is sent.
                            if (blockIndex >= 16) {
                                currentSector++;
                                blockIndex = 0;
                                saveState();
                                int finalSector = firstSector + (firmwareImage.getSize() / 4096);
                                if (currentSector >= finalSector) {
                                    onTransferFinished();
                                    return;
                                }
                                sendSectorIndex();
                                return;
                            }
                        }
                        // Within a sector, verify the next block after a good CRC or the same
                        // block after a bad one.
                        sendSectorVerify();
                        return;

                    case 50:
                        // Session report: restores saved progress, then resumes only the target
                        // that the saved flags and state point to. Any mismatch resets and may
                        // schedule an automatic update.
                        loadState();
                        int rcvSessionCode = (PacketCodec.toUnsigned(data[0]) * 256) + PacketCodec.toUnsigned(data[1]);
                        // Conditions are checked from the last target backward; each branch
                        // requires the earlier targets to be finished.
                        if (!deviceNeedsUpdate && !dongleNeedsUpdate
                                && !antennaV1NeedsUpdate && antennaV2NeedsUpdate) {
                            if (!isAntennaV2Mode()) {
                                reset();
                                scheduleAutoStart();
                                return;
                            }
                            resumeAntennaV2();
                            return;
                        }
                        if (!deviceNeedsUpdate && !dongleNeedsUpdate && antennaV1NeedsUpdate) {
                            if (isAntennaV1Mode()) {
                                resumeAntennaV1();
                                return;
                            }
                            reset();
                            scheduleAutoStart();
                            return;
                        }
                        if (!deviceNeedsUpdate && dongleNeedsUpdate) {
                            if (isDongleMode()) {
                                resumeDongle();
                                return;
                            }
                            reset();
                            scheduleAutoStart();
                            return;
                        }
                        // The device resumes only when the reported code is nonzero, a flashing
                        // state was saved, and the code equals the saved sessionCode.
                        if (deviceNeedsUpdate) {
                            boolean startOver = false;
                            if (rcvSessionCode == 0) {
                                startOver = true;
                            } else if (isFlashing()) {
                                startOver = (rcvSessionCode != sessionCode);
                            } else {
                                startOver = true;
                            }
                            if (!startOver) {
                                resumeDevice();
                            } else {
                                reset();
                                scheduleAutoStart();
                            }
                            return;
                        }
                        scheduleAutoStart();
                        return;

                    case 51:
                        int sessionId = (PacketCodec.toUnsigned(data[0]) * 256) + PacketCodec.toUnsigned(data[1]);
                        AppLogger.log(TAG, "SessionID: " + sessionId);
                        // Session accepted: the device transfer starts at block 0 of currentSector
                        // with the sector index.
                        blockIndex = 0;
                        sendSectorIndex();
                        return;

                    case 53:
                        // CRC accepted: send the 256-byte block.
                        sendFirmwareBlocks();
                        return;
                }
            } else {
                // If pending command is missing, send it again.
                scheduleTimeout(pendingAck.command);
            }
        }
    }

    /**
     * Device and antenna states only; the dongle state 7 is reported by isDongleMode instead.
     */
    public boolean isFlashing() {
        return (state == 6
                || state == 8
                || state == 9);
    }

    public boolean isDongleMode() {
        return (state == 7);
    }

    /**
     * Reposts the current status and, when updates were found (states 4 or 11), the matching
     * message again.
     */
    public void refreshStatus() {
        postStatus(state, updateType);
        switch (state) {
            case 4:
                postError(false, 6);
                break;
            case 11:
                postError(false, 22);
                break;
            default: break;
        }
    }
}
