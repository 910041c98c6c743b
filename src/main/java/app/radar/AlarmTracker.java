/*
 * Groups incoming radar alarm packets into cycles and decides which alarm is active. acceptPacket
 * reads a token, an index and a count from each packet, archives the current list when a cycle
 * starts, and, on the cycle's last packet, filters, splits equal ranks, sorts and updates the
 * new-alarm and frequency-change flags. Callers read the results through the getters, move the
 * selection with nextAlarm, and call updateAudioLevels to turn the active alarm and the others
 * into four level slots. The getters return the internal lists and array themselves, so callers
 * see later changes.
 */
package app.radar;

import java.util.ArrayList;
import java.util.Collections;

import ble.protocol.AppUtils;
import ble.protocol.PacketCodec;

import logging.AppLogger;

public class AlarmTracker {
    public static String TAG = "AlarmTracker";

    /**
     * <summary>
     * Index of the currently active alarm
     * </summary>
     **/
    private int activeIndex = 0;

    /**
     * Alarms of the cycle before the current one, filled by archiveAlarms when a new cycle starts.
     */
    private ArrayList<RadarAlarm> previousAlarms = new ArrayList<>(16);

    /**
     * <summary>
     * Alarms given by the radar
     * </summary>
     **/
    private ArrayList<RadarAlarm> alarms = new ArrayList<>(16);

    /**
     * Previous-cycle alarms with no match in the current list, rebuilt by filterAlarms at the end
     * of each cycle.
     */
    private ArrayList<RadarAlarm> filteredAlarms = new ArrayList<>(16);

    /**
     * Slot 0 is hostile only, 1 is tracked only, and 2 and 3 are both; the active alarm sets 1 and
     * the other alarms set .3.
     */
    private float[] audioLevels = new float[4];

    private int token = -1;
    /**
     * Starts at -2, and resetRepeat puts it back there, so the next finished cycle with a packet
     * token that differs from it sets resetAudio.
     */
    private int resetToken = -2;
    private int lastToken = -1;
    private int lastFrequency = -1;

    private boolean newAlarm = false;
    private boolean frequencyChanged = false;

    private int packetCount = 0;

    private boolean resetAudio = false;

    /**
     * newAlarm is set when the caller saw a new token or the active alarm's token differs from
     * lastToken; a new alarm always counts as a frequency change, otherwise AppUtils.isClose
     * decides, e.g. the same token with a frequency not close to lastFrequency sets only
     * frequencyChanged.
     */
    private void updateAlarmState(boolean hasNewToken) {
        RadarAlarm active = getActiveAlarm();
        if (active == null) {
            newAlarm = false;
            frequencyChanged = false;
        } else {
            newAlarm = (hasNewToken || lastToken != active.getToken());
            frequencyChanged = (newAlarm || !AppUtils.isClose(lastFrequency, active.getFrequency()));
            if (newAlarm) {
                AppLogger.log(TAG, "### Is new alarm...");
                lastToken = active.getToken();
            }
            if (frequencyChanged) {
                lastFrequency = active.getFrequency();
                AppLogger.log(TAG, "### Is new alarm or frequency changed...");
            }
        }
    }

    /**
     * Wraps to 0 after the last alarm; with zero or one alarm the index stays 0, so newAlarm is
     * not raised.
     */
    public void nextAlarm() {
        int previousIndex = activeIndex;
        activeIndex++;
        if (activeIndex >= alarms.size()) activeIndex = 0;
        if (previousIndex != activeIndex) {
            newAlarm = true;
            AppLogger.log(TAG, "Active Radar Alarm index changed !!!");
        }
    }

    public void clearAlarms() {
        alarms.clear();
    }

    /**
     * Replaces the previous list with the current one, then empties the current list for the new
     * cycle.
     */
    public void archiveAlarms() {
        previousAlarms.clear();
        previousAlarms.addAll(alarms);
        alarms.clear();
    }

    public ArrayList<RadarAlarm> getAlarms() {
        return alarms;
    }

    public ArrayList<RadarAlarm> getFilteredAlarms() {
        return filteredAlarms;
    }

    /**
     * Not a pure getter: trimActiveIndex can lower the index and raise newAlarm when the list has
     * shrunk.
     */
    public RadarAlarm getActiveAlarm() {
        if (alarms.isEmpty())
            return null;
        else {
            trimActiveIndex();
            return alarms.get(activeIndex);
        }
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    public float[] getAudioLevels() {
        return audioLevels;
    }

    public boolean isNewAlarm() {
        return newAlarm;
    }

    public boolean isFrequencyChanged() {
        return frequencyChanged;
    }

    public int getAlarmCount() {
        return alarms.size();
    }

    /**
     * Byte 1 is the token, and byte 9 holds the packet index in its high nibble and the packet
     * count in its low nibble, e.g. 0x23 gives index 2 of 3, which finishes the cycle; returns
     * true only for that last packet.
     */
    public boolean acceptPacket(byte[] packet) {
        int packetToken = PacketCodec.toUnsigned(packet[1]);
        int index = PacketCodec.toUnsigned(packet[9]) >> 4;
        packetCount = PacketCodec.toUnsigned(packet[9]) & 0xf;
        boolean newToken = (token != packetToken);

        if (newToken) {
            token = packetToken;
            // A new token always restarts the selection at the first alarm.
            activeIndex = 0;
            AppLogger.log(TAG, "### New token...");
        }

        // A new token or index 0 starts a new cycle, so the alarms gathered so far are kept as
        // the previous ones.
        if (newToken || index == 0) archiveAlarms();

        RadarAlarm alarm = new RadarAlarm();
        alarm.parseFrom(packet);
        alarms.add(alarm);
        boolean hasFinished = (index == packetCount - 1);

        // Order matters: filter against previous first, then split equal ranks, then sort before
        // picking the active alarm.
        if (hasFinished) {
            filterAlarms();
            adjustRanks();
            sortAlarms();
            updateAlarmState(newToken);
            // resetAudio is raised once per token and stays false on later cycles until the token
            // changes or resetRepeat is called.
            resetAudio = (resetToken != packetToken);
            if (resetAudio) {
                AppLogger.log(TAG, "### Reset audio...");
                resetToken = packetToken;
            }
        }
        return hasFinished;
    }

    /**
     * Uses RadarAlarm.matches, so an alarm counts when it is the same object or has the same token
     * and a close frequency.
     */
    public boolean containsMatch(RadarAlarm alarm) {
        for (RadarAlarm current : alarms) {
            if (current.matches(alarm))
                return true;
        }
        return false;
    }

    public boolean isResetAudio() {
        return resetAudio;
    }

    public void clearToken() {
        token = -1;
    }

    public void resetRepeat() {
        resetToken = -2;
    }

    public void sortAlarms() {
        Collections.sort(alarms, RadarAlarm.COMPARATOR);
    }

    /**
     * Clamps the index to the last alarm and to 0 when the list is empty, e.g. size 2 and index 5
     * gives 1 and sets newAlarm.
     */
    public void trimActiveIndex() {
        int size = alarms.size();
        int previousIndex = activeIndex;
        if (activeIndex >= size) {
            activeIndex = size - 1;
            if (activeIndex < 0) activeIndex = 0;
        }
        if (previousIndex != activeIndex) {
            newAlarm = true;
            AppLogger.log(TAG, "Active Radar Alarm index trimmed !!!");
        }
    }

    /**
     * All slots are zeroed first, so with no active alarm every level stays 0; the other alarms
     * are handled before the active one, so its value of 1 overwrites any .3.
     */
    public void updateAudioLevels() {
        for (int i = 0; i < 4; i++) {
            audioLevels[i] = 0;
        }
        RadarAlarm active = getActiveAlarm();
        if (active == null) return;

        try {
            for (RadarAlarm alarm : alarms) {
                // The active alarm is skipped by reference, not by matches.
                if (alarm != active && alarm != null)
                    if (alarm.isHostile() && alarm.isTracked()) {
                        audioLevels[2] = audioLevels[3] = .3f;
                    } else {
                        if (alarm.isHostile()) audioLevels[0] = .3f;
                        if (alarm.isTracked()) audioLevels[1] = .3f;
                    }
            }
            if (active.isHostile() && active.isTracked()) {
                audioLevels[2] = audioLevels[3] = 1;
            } else {
                if (active.isHostile()) audioLevels[0] = 1;
                if (active.isTracked()) audioLevels[1] = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the current cycle complete, since each previous alarm is checked against the whole
     * current list.
     */
    public void filterAlarms() {
        filteredAlarms.clear();
        for (RadarAlarm alarm : previousAlarms) {
            if (containsMatch(alarm))
                continue;
            filteredAlarms.add(alarm);
        }
    }

    /**
     * The higher-frequency alarm of each equal-rank pair is bumped, and later comparisons see
     * ranks already bumped: ranks 5, 5, 5 at frequencies 100, 200, 300 become 5, 6, 7.
     */
    public void adjustRanks() {
        for (RadarAlarm a1 : alarms) {
            for (RadarAlarm a2 : alarms) {
                if (a1 != a2 && a1.getRank() == a2.getRank() && a1.getFrequency() > a2.getFrequency())
                    a1.bumpRank();
            }
        }
    }
}
