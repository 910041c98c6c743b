/*
 * Holds one decoded radar alarm. parseFrom reads the raw fields from a packet and derives the
 * boolean states from the flags and group-flags bytes. AlarmTracker uses matches, getRank,
 * bumpRank and COMPARATOR to drop repeats, split equal ranks and order alarms. The mask methods
 * compare single bits of the alarm's flags against a bit mask passed in by the caller.
 */
package app.radar;

import java.util.Comparator;

import ble.protocol.AppUtils;
import ble.protocol.PacketCodec;

public class RadarAlarm {
    /**
     * Sorts alarms without the warning bit before alarms with it, and within each group puts
     * higher ranks first, e.g. ranks 3 and 7 with no warnings sort as 7, 3.
     */
    public static Comparator<RadarAlarm> COMPARATOR = new Comparator<RadarAlarm>() {
        @Override
        public int compare(RadarAlarm a, RadarAlarm b) {
            if (a.isWarning() && !b.isWarning())
                return 1;
            else if (!a.isWarning() && b.isWarning())
                return -1;
            else if (a.getRank() < b.getRank())
                return 1;
            else if (a.getRank() > b.getRank())
                return -1;
            else
                return 0;
        }
    };

    private int token;

    private int pulseWidth;

    private int frequency;
    private int flags;
    private int groupFlags;
    private int rank;
    private int signalStrength;
    private int count;

    private boolean idle;
    private boolean alert;
    private boolean warning;
    private boolean muted;
    private boolean longRange;
    private boolean shortRange;
    private boolean hostile;
    private boolean tracked;
    private boolean unknown;

    private int sector;

    /**
     * True for an alert alarm only when bit 0 of the mask is clear.
     */
    public boolean matchesAlertMask(int mask) {
        return alert && ((mask & 1) == 0);
    }

    /**
     * Compares bit 2 of the mask with bit 2 of the flags, the bit that also sets muted.
     */
    public boolean differsInMuted(int mask) {
        return (mask & 4) != (flags & 4);
    }

    /**
     * Compares bit 1 of the mask with bit 1 of the flags, the bit that also sets warning.
     */
    public boolean differsInWarning(int mask) {
        return (mask & 2) != (flags & 2);
    }

    public boolean matches(RadarAlarm alarm) {
        // && binds tighter than ||, so this is the same object, or the same token and a frequency
        // close per AppUtils.isClose.
        return alarm == this || alarm.getToken() == token && AppUtils.isClose(alarm.getFrequency(), frequency);
    }

    public int getFlags() {
        return flags;
    }

    public int getToken() {
        return token;
    }

    public int getPulseWidth() {
        return pulseWidth;
    }

    public int getSector() {
        return sector;
    }

    public int getFrequency() {
        return frequency;
    }

    public boolean isHostile() {
        return hostile;
    }

    public boolean isTracked() {
        return tracked;
    }

    /**
     * Alert gives 15 and empty group flags give 110; otherwise short range gives 20 with long
     * range or 19 without it, and no short range gives 10.
     */
    public int getPriority() {
        if (alert)
            return 15;
        else if (unknown)
            return 110;
        if (longRange)
            return shortRange ? 20 : 10;
        else return shortRange ? 19 : 10;
    }

    public int getRank() {
        return rank;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public int getCount() {
        return count;
    }

    public void bumpRank() {
        rank++;
    }

    public boolean isIdle() {
        return idle;
    }

    public boolean isAlert() {
        return alert;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isWarning() {
        return warning;
    }

    /**
     * Needs at least 12 bytes: 0 token, 2 flags, 3 group flags, 4-5 frequency high byte first, 6-7
     * pulse width, 8 signal strength, 9 high nibble sector, 10 count, 11 rank; e.g. bytes 0x12 and
     * 0x34 give a frequency of 4660.
     */
    public void parseFrom(byte[] packet) {
        token = PacketCodec.toUnsigned(packet[0]);
        flags = PacketCodec.toUnsigned(packet[2]);
        groupFlags = PacketCodec.toUnsigned(packet[3]);
        frequency = PacketCodec.toUnsigned(packet[4]) * 256 + PacketCodec.toUnsigned(packet[5]);
        pulseWidth = PacketCodec.toUnsigned(packet[6]) * 256 + PacketCodec.toUnsigned(packet[7]);
        signalStrength = PacketCodec.toUnsigned(packet[8]);
        sector = PacketCodec.toUnsigned(packet[9]) >> 4;
        count = PacketCodec.toUnsigned(packet[10]);
        rank = PacketCodec.toUnsigned(packet[11]);
        // Idle when none of the alert, warning and muted bits (the low three) is set.
        idle = (flags & 7) == 0;
        alert = (flags & 1) != 0;
        warning = (flags & 2) != 0;
        muted = (flags & 4) != 0;
        longRange = (groupFlags & 1) != 0;
        shortRange = (groupFlags & 2) != 0;
        hostile = (groupFlags & 4) != 0;
        tracked = (groupFlags & 8) != 0;
        unknown = groupFlags == 0;
    }

    /**
     * True only when the alarm is not muted and bit 2 of the mask is set.
     */
    public boolean isHiddenFor(int mask) {
        return !muted && ((mask & 4) != 0);
    }

}
