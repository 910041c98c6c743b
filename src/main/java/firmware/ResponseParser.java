package firmware;

import java.util.ArrayList;

import ble.protocol.PacketCodec;

// Reads the device's antenna version answer (packet 0x0C): [type, then for type 5 three antennas F1, F2, R,
// each as generation (1 = antenna V1, 2 = antenna V2), major, minor].
public class ResponseParser {
    public int type;
    public ArrayList<Item> items = new ArrayList<>();

    public void parse(byte[] data) {
        reset();
        if (data.length < 1) {
            return;
        }
        type = PacketCodec.toUnsigned(data[0]);
        if (type == 5) {
            for (int i = 1; i + 2 < data.length && items.size() < 3; i += 3) {
                items.add(new Item(PacketCodec.toUnsigned(data[i]), PacketCodec.toUnsigned(data[i + 1]),
                        PacketCodec.toUnsigned(data[i + 2])));
            }
            if (items.size() < 3) {
                reset();
            }
        }
    }

    // True when an antenna of the given generation runs a version older than latestMajor.latestMinor.
    public boolean needsUpdate(int latestMajor, int latestMinor, int which) {
        for (Item item : items) {
            if (item.generation == which
                    && item.major * 256 + item.minor < latestMajor * 256 + latestMinor) {
                return true;
            }
        }
        return false;
    }

    public void reset() {
        type = 0;
        items.clear();
    }

    public static class Item {
        private int generation;
        private int major;
        private int minor;

        Item(int generation, int major, int minor) {
            this.generation = generation;
            this.major = major;
            this.minor = minor;
        }

        public String getText() {
            return major + "." + minor;
        }
    }
}
