/*
 * Collects a data file that arrives in 256-byte blocks, checks its trailing CRC and posts it over
 * HTTP. Nothing is requested until sendBlock asks for the current block. onDataReceived then
 * advances the block index and asks for the next block, and a 700 ms timeout re-asks for the same
 * block. Once the buffer is full, the code uploads the file, restarts from block 0 on a bad CRC,
 * or gives up. The buffer, counters and timeout runnable are shared by all these paths. reset ends
 * the transfer, and onComplete reports the HTTP outcome as bus events.
 */
package app.alert;

import android.net.Uri;
import android.os.Handler;

import network.HttpRequest;
import network.HttpResponse;
import network.HttpTask;
import network.ResponseListener;

import events.Command;
import events.DeviceCommand;
import events.ServiceEvent;

import messages.TransferListener;

import logging.AppLogger;

import de.greenrobot.event.EventBus;

import state.AppState;

import ble.protocol.Fnv1aHash;
import ble.protocol.PacketCodec;

public class StatsUploader implements ResponseListener {
    public static String TAG = "StatsUploader";
    private byte[] data;
    /**
     * Absolute write offset into data. sendBlock rewinds it to the start of the requested block,
     * so a resent block overwrites its earlier bytes.
     */
    private int writtenBytes;
    private int totalSize;
    private int blockIndex;
    private int dataType;
    private int retriesLeft;
    private int timeoutsLeft;
    /**
     * Bytes received for the current block. When this reaches 256, the next block is requested.
     */
    private int blockWritten;
    private boolean active = true;
    private Handler handler;
    private TransferListener listener;
    private Runnable timeoutTask;

    public StatsUploader(int size, int type, TransferListener transferListener) {
        data = new byte[size];
        totalSize = size;
        blockIndex = 0;
        dataType = type;
        retriesLeft = 2;
        timeoutsLeft = 2;
        handler = AppState.getInstance().getHandler();
        listener = transferListener;
        EventBus.getDefault().post(new ServiceEvent(28, 0, 1));
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // Two silent timeouts in a row abandon the transfer; data arriving resets the count.
                if (timeoutsLeft <= 0) {
                    abandon();
                    return;
                }
                // Starting from 2, the same block is re-requested after the first and second
                // silent periods, and the third silent period abandons the transfer.
                timeoutsLeft--;
                sendBlock();
            }
        };
    }

    private void upload() {
        String format = String.format("https://statshost.example/api/statisticsstorage/%s", AppState.getInstance().getSerialNumber());
        HttpRequest request = new HttpRequest("POST", format, HttpRequest.ResponseType.None);
        request.addHeader("Content-Type", "application/octet-stream");
        request.addHeader("Connection", "Keep-Alive");
        String str = "*****";
        request.addHeader("Content-Type", "multipart/form-data;boundary=*****");
        request.addHeader("Cookie", "agreedToTermsOfUse=1");
        // The buffer goes out as a multipart file part. The result arrives later in onComplete
        // through the listener set below.
        request.setFileUploadBytes("STATS.ALP", data, "ALPFile", str);
        request.setListener(this);
        new HttpTask().execute(new HttpRequest[]{request});
    }

    @Override
    public void onComplete(boolean canceled, HttpResponse httpResponse) {
        // A cancel or a missing response posts the same device command as an HTTP error status.
        if (canceled || httpResponse == null) {
            AppLogger.log(TAG, "Canceled or failed!");
            EventBus.getDefault().post(new DeviceCommand(15, 21));
            return;
        }
        int statusCode = httpResponse.getStatusCode();
        if (statusCode == 200 || statusCode == 201) {
            AppLogger.log(TAG, "Success!");
            // The posted address uses the 64-bit FNV-1a hash of the serial number, not the serial
            // itself.
            EventBus.getDefault().post(new ServiceEvent(29, Uri.parse(String.format("https://statshost.example/StatisticsNew/%s", new Object[]{Fnv1aHash.fnv1a64(AppState.getInstance().getSerialNumber()).toString()}))));
            return;
        }
        AppLogger.log(TAG, "Failed!");
        EventBus.getDefault().post(new DeviceCommand(15, 21));
    }

    public boolean isCrcValid() {
        if (data == null || totalSize < 2 || totalSize > data.length) {
            return false;
        }
        // The last two bytes hold the CRC low byte first: 0x34 then 0x12 give 0x1234, which must
        // equal the CRC-16 of all the bytes before them.
        return PacketCodec.crc16Range(data, 0, totalSize - 2) == PacketCodec.toUnsigned(data[totalSize - 2]) + (PacketCodec.toUnsigned(data[totalSize - 1]) << 8);
    }

    public void reset() {
        active = false;
        // With data null, onDataReceived ignores any chunks that are still arriving.
        data = null;
        totalSize = 0;
        blockIndex = 0;
        dataType = 0;
    }

    public boolean isActive() {
        return active;
    }

    // Gives the transfer up: the failure dialog and the end of the progress.
    private void abandon() {
        EventBus.getDefault().post(new DeviceCommand(14, 20));
        EventBus.getDefault().post(new ServiceEvent(28, 0, 0));
        reset();
    }

    public void onDataReceived(byte[] bArr) {
        // A chunk that would run past the buffer is dropped, and data and the counters stay
        // unchanged.
        if (bArr == null || data == null || writtenBytes < 0 || bArr.length > data.length - writtenBytes) {
            AppLogger.log(TAG, "Unexpected block length, ignored.");
            return;
        }
        System.arraycopy(bArr, 0, data, writtenBytes, bArr.length);
        writtenBytes += bArr.length;
        blockWritten += bArr.length;
        timeoutsLeft = 2;
        // Completion is checked before the block boundary. A 512-byte file therefore ends when
        // block 1 fills and never requests block 2. A 600-byte file ends with a third block of 88
        // bytes.
        if (writtenBytes == totalSize) {
            handler.removeCallbacks(timeoutTask);
            if (isCrcValid()) {
                AppLogger.log(TAG, "Completed. CRC OK.");
                upload();
                EventBus.getDefault().post(new ServiceEvent(28, 0, 0));
                reset();
            } else if (retriesLeft > 0) {
                retriesLeft--;
                blockIndex = 0;
                sendBlock();
            } else {
                abandon();
            }
        } else if (blockWritten == 256) {
            blockIndex++;
            sendBlock();
        }
    }

    public void sendPacket(int i, byte[] bArr) {
        byte[] packBits = PacketCodec.packBits(bArr);
        byte[] bArr2 = new byte[(packBits.length + 3)];
        // First byte carries the frame length, last byte the checksum
        bArr2[0] = (byte) ((bArr2.length + 224) - 4);
        bArr2[1] = (byte) i;
        System.arraycopy(packBits, 0, bArr2, 2, packBits.length);
        // The checksum covers the whole frame while its last byte is still zero.
        bArr2[bArr2.length - 1] = PacketCodec.checksum8(bArr2);
        EventBus.getDefault().post(new Command(18, bArr2));
    }

    // Requests the current 256-byte block and restarts the timeout
    public void sendBlock() {
        // The block index goes out low byte first: block 300 is sent as 44, then 1.
        sendPacket(41, new byte[]{(byte) (blockIndex & 255), (byte) ((blockIndex >> 8) & 255)});
        blockWritten = 0;
        writtenBytes = blockIndex * 256;
        // Removing the pending timeout before posting keeps at most one armed.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 700);
    }
}
