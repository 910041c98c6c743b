/*
 * Reads the latest version strings from the versions JSON and splits each into numbers. The device
 * version is packed from three parts and the two dongle versions from two, while the antenna
 * versions keep their major and minor apart.
 */
package firmware;

import org.json.JSONObject;

import ble.protocol.AppUtils;

// The latest versions listed in versions.json, e.g. {"device":"4.3.2","dongle":"1.5","dongleNrf52":"2.1",
// "antennaV1":"1.4","antennaV2":"2.2"}.
public class FirmwareTable {
    private long deviceVersion;
    public int latestDongleVersion; // major * 256 + minor
    public int latestDongleNrf52Version; // major * 256 + minor
    public int antennaV1Major;
    public int antennaV1Minor;
    public int antennaV2Major;
    public int antennaV2Minor;

    public boolean parse(JSONObject json) {
        if (json == null) {
            return false;
        }
        // All reads and splits come before any field is set. A missing key, a part that is not a
        // number or a wrong part count therefore leaves the old values in place and returns false.
        try {
            int[] device = split(json.getString("device"), 3);
            int[] dongle = split(json.getString("dongle"), 2);
            int[] nrf52 = split(json.getString("dongleNrf52"), 2);
            int[] antennaV1 = split(json.getString("antennaV1"), 2);
            int[] antennaV2 = split(json.getString("antennaV2"), 2);
            deviceVersion = AppUtils.packThreeBytes(device[0], device[1], device[2]);
            // For example, a dongle value of "1.5" splits into {1, 5}, which go to packTwoBytes(1,
            // 5).
            latestDongleVersion = AppUtils.packTwoBytes(dongle[0], dongle[1]);
            latestDongleNrf52Version = AppUtils.packTwoBytes(nrf52[0], nrf52[1]);
            antennaV1Major = antennaV1[0];
            antennaV1Minor = antennaV1[1];
            antennaV2Major = antennaV2[0];
            antennaV2Minor = antennaV2[1];
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public long getDeviceVersion() {
        return deviceVersion;
    }

    // "4.3.2" with count 3 gives {4, 3, 2}; a version with another number of parts throws.
    private static int[] split(String version, int count) {
        // split takes a regex, so the dot is escaped; a bare dot would match every character.
        // Trailing empty parts are dropped, so "4.3.2." still gives three parts.
        String[] parts = version.split("\\.");
        if (parts.length != count) {
            throw new IllegalArgumentException(version);
        }
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++) {
            // An empty part, as in "4..2", fails here with NumberFormatException, which parse
            // catches.
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }
}
