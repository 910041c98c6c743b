/*
 * Keeps a 32-entry table of radar points mirrored as numbered slots and turns its changes into
 * framed byte messages. updateSlots expires slots whose point was removed or moved beyond 100,
 * puts new nearby points into free slots, and gathers expired, unacknowledged slots into
 * pendingMask. buildSlotReport then frames one command-30 message for each unacknowledged active
 * slot, plus one command-31 mask message. Incoming command 30 marks a slot acknowledged and
 * incoming command 31 empties the masked slots. updateSlots must run before buildSlotReport for
 * the mask to be current.
 */
package radar.alarm;

import java.util.ArrayList;
import java.util.Arrays;

import ble.protocol.AppUtils;
import ble.protocol.PacketCodec;

import app.radar.RadarAlarm;

import points.RadarPoint;

public class AlarmSlots {
    /**
     * The index is the slot number written into each point; null means the slot is free.
     */
    private RadarPoint[] slotTable;
    /**
     * Bit i set means slot i is expired (state 0) but not yet sent; rebuilt by each updateSlots
     * and read by buildSlotReport.
     */
    private int pendingMask;

    public AlarmSlots() {
        slotTable = new RadarPoint[32];
        pendingMask = 0;
        clearSlots();
    }

    /**
     * Uses equals, so a different instance that compares equal counts as present.
     */
    private boolean containsPoint(RadarPoint point) {
        for (RadarPoint slot : slotTable) {
            if (slot == null || !slot.equals(point)) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Takes the lowest free index; when all 32 are used the point is dropped without error. The
     * point records its own slot and is marked active (state 1) and unsent, so the next report
     * announces it.
     */
    private void insertPoint(RadarPoint point) {
        short index = 0;

        while (index < 32) {
            if (slotTable[index] != null) {
                index++;
                continue;
            }

            slotTable[index] = point;
            point.state = 1;
            point.slot  = index;
            point.sent  = false;

            break;
        }
    }

    private void expireSlots() {
        for (RadarPoint slot : slotTable) {
            if (slot == null) {
                continue;
            }

            // A slot expires when its point is removed, or when it is active and farther than 100;
            // a NaN distance fails the comparison and keeps the slot.
            if (!slot.removed && (!(slot.distance > 100.0) || slot.state != 1)) {
                continue;
            }

            // Clearing sent makes the expired slot eligible for pendingMask.
            slot.state = 0;
            slot.sent  = false;
        }
    }

    public void handleSlotMessage(int command, byte[] packet) {
        switch (command) {
            case 30:
                // Command 30 acknowledges one slot by the index in byte 0; only an occupied,
                // active slot is marked sent, which stops buildSlotReport from repeating it.
                if (packet.length == 0) { break; }

                byte index = packet[0];

                if (index < 0 || index >= 32) { break; }

                RadarPoint slot = slotTable[index];

                if (slot == null || slot.state != 1) { break; }

                slot.sent = true;
                break;

            case 31:
                if (packet.length < 4) { break; }

                // big-endian 32-bit mask of slots to clear
                int clearMask = ((packet[0] & 0xFF) << 24) + ((packet[1] & 0xFF) << 16) + ((packet[2] & 0xFF) << 8) + (packet[3] & 0xFF);

                for (byte idx = 0; idx < 32; idx++) {
                   // Bit idx maps to slot idx, least significant bit first; e.g. bytes 00 00 00 05
                   // give mask 5 and empty slots 0 and 2.
                   if ((clearMask & (1 << idx)) == 0) { continue; }

                   slotTable[idx] = null;
                }

                break;
            default:
                break;
        }
    }

    public void clearSlots() {
        Arrays.fill(slotTable, null);
    }

    public RadarPoint getSlot(int index) {
        // Only the upper bound is checked; a negative index throws.
        if (index >= 32) {
            return null;
        }

        return slotTable[index];
    }

    /**
     * The header byte is 224 plus the packed length minus one, since the frame adds three bytes to
     * the payload; a mask of -1 sets all 32 bits.
     */
    public byte[] encodeMessage(int mask) {
        byte[] encoded = PacketCodec.packBits(AppUtils.intToBytes(mask));

        // frame: header with payload length, command 31, payload, checksum
        byte[] message = new byte[encoded.length + 3];
        message[0] = (byte) (224 + (message.length - 4));
        message[1] = 31;

        System.arraycopy(encoded, 0, message, 2, encoded.length);

        // The checksum covers the whole buffer while its last byte is still zero.
        message[message.length - 1] = PacketCodec.checksum8(message);

        return message;
    }

    public ArrayList<byte[]> buildSlotReport() {
        ArrayList<byte[]> messages = new ArrayList<>();

        for (RadarPoint slot : slotTable) {
            // Active slots are repeated in every report until a command-30 acknowledgement sets
            // sent.
            if (slot == null || slot.sent || slot.state != 1) {
                continue;
            }

            // Payload order: slot index, two bytes of shortId, then code truncated to one byte.
            byte[] rawPacket = new byte[4];
            byte[] idBytes = AppUtils.shortToBytes((short) slot.shortId);

            rawPacket[0] = (byte) slot.slot;
            rawPacket[1] = idBytes[0];
            rawPacket[2] = idBytes[1];
            rawPacket[3] = (byte) slot.code;

            byte[] encoded = PacketCodec.packBits(rawPacket);
            byte[] msgBuffer = new byte[encoded.length + 3];

            // frame: header with payload length, command 30, payload, checksum
            msgBuffer[0] = (byte) (224 + (msgBuffer.length - 4));
            msgBuffer[1] = 30;

            System.arraycopy(encoded, 0, msgBuffer, 2, encoded.length);
            msgBuffer[msgBuffer.length - 1] = PacketCodec.checksum8(msgBuffer);

            messages.add(msgBuffer);
        }

        if (pendingMask != 0) {
            messages.add(encodeMessage(pendingMask));
        }

        return messages;
    }

    /**
     * Indexes by the alarm's count; an empty slot or out-of-range count throws and is only logged.
     */
    public void removeSlot(RadarAlarm alarm) {
        try {
            slotTable[alarm.getCount()].reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateSlots(ArrayList<RadarPoint> points) {
        expireSlots();

        if (points != null) {
            for (RadarPoint point : points) {
                if (point.removed || (point.distance > 100.0)) {
                    continue;
                }

                // An equal point already holds a slot, so only the incoming object's state is set
                // active and no new slot is taken.
                if (containsPoint(point)) {
                    point.state = 1;
                    continue;
                }

                insertPoint(point);
            }
        }

        // Example: if slots 0 and 3 are expired and unsent, the mask becomes binary 1001 = 9.
        pendingMask = 0;

        for (int index = 0; index < slotTable.length; index++) {
            RadarPoint slot = slotTable[index];

            if (slot != null && !slot.sent && slot.state == 0) {
                pendingMask |= (1 << index);
            }
        }
    }
}
