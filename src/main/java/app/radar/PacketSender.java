/*
 * Sends the pulse width and signal strength of a list of alarms to the device as a series of timed
 * commands. startSending works only when enabled, not already sending and given a non-empty list;
 * it encodes three bytes per alarm, splits them into chunks of at most 14 bytes, and posts a
 * runnable to the handler. The runnable sends one chunk, then re-posts itself 200 ms later until
 * all chunks are out, and then clears the sending flag. Each chunk is packed, framed and posted on
 * the EventBus as command 18, and updateArfEnabled sets whether sending is allowed.
 */
package app.radar;

import android.os.Handler;

import java.util.ArrayList;

import ble.protocol.PacketCodec;

import de.greenrobot.event.EventBus;
import events.Command;
import logging.AppLogger;

public class PacketSender {
    public static String TAG = "PacketSender";

    private boolean enabled;

    private boolean sending;

    private Handler handler;

    /**
     * Shared between buildPackets and the runnable: the chunk list and the position of the next
     * chunk to send.
     */
    private ArrayList<byte[]> packets;
    private int packetIndex;

    private Runnable sendRunnable;

    public PacketSender(Handler handler) {
        this.handler = handler;
        enabled = false;
        sending = false;
        sendRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run sends one chunk and re-posts itself, so the chunks go out 200 ms apart.
                if (packetIndex < packets.size()) {
                    sendPacket(packets.get(packetIndex));
                    packetIndex++;
                    handler.postDelayed(this, 200);
                } else sending = false;
            }
        };
    }

    private void buildPackets(ArrayList<RadarAlarm> alarms) {
        AppLogger.log(TAG, "Send Frequencies:");
        // Three bytes per alarm: pulse width low byte, pulse width high byte, signal strength;
        // e.g. 5 alarms give 15 bytes, sent as one 14-byte chunk and a 1-byte tail.
        byte[] btData = new byte[alarms.size() * 3];

        RadarAlarm alarm;
        int i, j;
        for (i = 0; i < alarms.size(); i++) {
            alarm = alarms.get(i);
            j = i * 3;
            AppLogger.log(TAG, "Frequency[" + i + "] = " + alarm.getFrequency() + " | " + alarm.getSignalStrength());
            btData[j] = (byte) (alarm.getPulseWidth() & 255);
            btData[j + 1] = (byte) ((alarm.getPulseWidth() >> 8) & 255);
            btData[j + 2] = (byte) alarm.getSignalStrength();
        }

        int MAX_PACKET_SIZE = 14;
        int fullChunks = btData.length / MAX_PACKET_SIZE;
        int remaining = btData.length % MAX_PACKET_SIZE;
        AppLogger.log(TAG, "Packet size: " + fullChunks + " | Remaining: " + remaining);

        if (packets != null) {
            packets.clear();
            packets = null;
        }
        packets = new ArrayList<>(fullChunks + 1);
        for (i = 0; i < fullChunks; i++) {
            byte[] packet = new byte[MAX_PACKET_SIZE];
            System.arraycopy(btData, i * MAX_PACKET_SIZE, packet, 0, MAX_PACKET_SIZE);
            packets.add(packet);
        }
        if (remaining > 0) {
            byte[] packet = new byte[remaining];
            // After the loop, i equals fullChunks, so this copies the tail that follows the last
            // full chunk.
            System.arraycopy(btData, i * MAX_PACKET_SIZE, packet, 0, remaining);
            packets.add(packet);
        }
        packetIndex = 0;
    }

    private void sendPacket(byte[] src) {
        byte[] data = PacketCodec.packBits(src);

        byte[] body;
        // The frame is a length byte, the fixed 33, the packed data and a checksum byte; e.g. 10
        // packed bytes give a size of 13 and a first byte of 233 before the cast.
        int packetSize = data.length + 3;
        body = new byte[packetSize];
        body[0] = (byte) (packetSize + 224 - 4);
        body[1] = 33;
        System.arraycopy(data, 0, body, 2, data.length);
        // The checksum is taken over the whole body while its last byte is still 0.
        body[body.length - 1] = PacketCodec.checksum8(body);
        EventBus.getDefault().post(new Command(18, body));
    }

    /**
     * Synchronized, so the sending flag stops a second call from starting while a run is in
     * progress.
     */
    public synchronized boolean startSending(ArrayList<RadarAlarm> alarms) {
        if (alarms != null && !sending && enabled && alarms.size() != 0) {
            sending = true;
            buildPackets(alarms);
            handler.post(sendRunnable);
            return true;
        } else
            return false;
    }

    public void updateArfEnabled(int major, int minor) {
        // Needs major of at least 4 and minor of at least 3 but not 7: 4.3 enables, 4.7 does not,
        // and 5.2 does not because the minor alone is checked.
        enabled = major >= 4 && minor >= 3 && minor != 7;
        AppLogger.log(TAG, "# ARF Enabled: " + enabled);
    }
}
