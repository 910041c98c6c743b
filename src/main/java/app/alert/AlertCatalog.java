/*
 * Builds four code-to-label tables (alarms, radar bands, errors, warnings) from Android string
 * resources when the catalog is constructed, and answers lookups by numeric code. Each table is a
 * list of AlertType pairs. Each public text method scans its own list for the entry whose code
 * matches and returns that entry's label, or an empty string when no entry has the code. Labels
 * are resolved once, so a catalog keeps the resource text of the Context it was given at
 * construction.
 */
package app.alert;

import android.content.Context;
import android.content.res.Resources;

import com.norrano.alpconnect.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The constructor fills all four lists before any lookup can run. The fields are package-private,
 * so code in this package can still reach and change them directly.
 */
public class AlertCatalog {
    /**
     * Alarm entries keyed 1 to 79 in one unbroken run; several codes share one undefined label, so
     * a hit does not mean the code has a distinct meaning.
     */
    ArrayList<AlertType> alarmTypes;
    /**
     * Radar band codes have a gap, so list position and code stop matching after the second entry.
     */
    ArrayList<AlertType> radarBands;
    ArrayList<AlertType> errors;
    /**
     * Warning codes also have gaps, so lookups here must match on code, never on index.
     */
    ArrayList<AlertType> warnings;

    /**
     * The four loaders do not depend on each other, so their order only decides which list is
     * built first. Each loader replaces its list with a new one.
     */
    public AlertCatalog(Context context) {
        Resources resources = context.getResources();
        loadAlarms(resources);
        loadRadarBands(resources);
        loadErrors(resources);
        loadWarnings(resources);
    }

    /**
     * Codes run 1 to 11 with no gaps, each tied to its own numbered error string. So errorText(11)
     * returns the last label, while errorText(0) or errorText(12) returns an empty string.
     */
    private void loadErrors(Resources resources) {
        this.errors = new ArrayList<>();
        this.errors.add(new AlertType(1, resources.getString(R.string.ERROR_1)));
        this.errors.add(new AlertType(2, resources.getString(R.string.ERROR_2)));
        this.errors.add(new AlertType(3, resources.getString(R.string.ERROR_3)));
        this.errors.add(new AlertType(4, resources.getString(R.string.ERROR_4)));
        this.errors.add(new AlertType(5, resources.getString(R.string.ERROR_5)));
        this.errors.add(new AlertType(6, resources.getString(R.string.ERROR_6)));
        this.errors.add(new AlertType(7, resources.getString(R.string.ERROR_7)));
        this.errors.add(new AlertType(8, resources.getString(R.string.ERROR_8)));
        this.errors.add(new AlertType(9, resources.getString(R.string.ERROR_9)));
        this.errors.add(new AlertType(10, resources.getString(R.string.ERROR_10)));
        this.errors.add(new AlertType(11, resources.getString(R.string.ERROR_11)));
    }

    /**
     * Every code from 1 to 79 gets an entry, including codes without a specific label. These carry
     * the shared undefined string, so alarmText returns that string, not an empty one, for codes
     * 23 to 29, 43 to 49, 53 to 69 and 71 to 79. It returns an empty string only for codes outside
     * 1 to 79.
     */
    private void loadAlarms(Resources resources) {
        this.alarmTypes = new ArrayList<>();
        this.alarmTypes.add(new AlertType(1, resources.getString(R.string.ALRM_MARKSMAN_CPCT)));
        this.alarmTypes.add(new AlertType(2, resources.getString(R.string.ALRM_ATLANTA_STEALTH)));
        this.alarmTypes.add(new AlertType(3, resources.getString(R.string.ALRM_PROLASER)));
        this.alarmTypes.add(new AlertType(4, resources.getString(R.string.ALRM_PROLASER3)));
        this.alarmTypes.add(new AlertType(5, resources.getString(R.string.ALRM_REDSPEED)));
        this.alarmTypes.add(new AlertType(6, resources.getString(R.string.ALRM_FG21P)));
        this.alarmTypes.add(new AlertType(7, resources.getString(R.string.ALRM_RI235B)));
        this.alarmTypes.add(new AlertType(8, resources.getString(R.string.ALRM_RI235P)));
        this.alarmTypes.add(new AlertType(9, resources.getString(R.string.ALRM_STALKER_LZ1)));
        this.alarmTypes.add(new AlertType(10, resources.getString(R.string.ALRM_TRUSPEED)));
        this.alarmTypes.add(new AlertType(11, resources.getString(R.string.ALRM_ULTRALYTE)));
        this.alarmTypes.add(new AlertType(12, resources.getString(R.string.ALRM_UNIPAR)));
        this.alarmTypes.add(new AlertType(13, resources.getString(R.string.ALRM_TRUSPEED_AJ)));
        this.alarmTypes.add(new AlertType(14, resources.getString(R.string.ALRM_TRUSPEED_S)));
        this.alarmTypes.add(new AlertType(15, resources.getString(R.string.ALRM_SCS102)));
        this.alarmTypes.add(new AlertType(16, resources.getString(R.string.ALRM_LAVEG)));
        this.alarmTypes.add(new AlertType(17, resources.getString(R.string.ALRM_ATLANTA_STEALTH2)));
        this.alarmTypes.add(new AlertType(18, resources.getString(R.string.ALRM_STALKER_LR)));
        this.alarmTypes.add(new AlertType(19, resources.getString(R.string.ALRM_XV2)));
        this.alarmTypes.add(new AlertType(20, resources.getString(R.string.ALRM_XV3)));
        this.alarmTypes.add(new AlertType(21, resources.getString(R.string.ALRM_CAM_S1)));
        this.alarmTypes.add(new AlertType(22, resources.getString(R.string.ALRM_VELOLASER)));
        this.alarmTypes.add(new AlertType(23, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(24, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(25, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(26, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(27, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(28, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(29, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(30, resources.getString(R.string.ALRM_XR)));
        this.alarmTypes.add(new AlertType(31, resources.getString(R.string.ALRM_PROLASER2)));
        this.alarmTypes.add(new AlertType(32, resources.getString(R.string.ALRM_LASERPATROL)));
        this.alarmTypes.add(new AlertType(33, resources.getString(R.string.ALRM_DALA_ECCM_OFF)));
        this.alarmTypes.add(new AlertType(34, resources.getString(R.string.ALRM_DALA4_18)));
        this.alarmTypes.add(new AlertType(35, resources.getString(R.string.ALRM_DALA5_02)));
        this.alarmTypes.add(new AlertType(36, resources.getString(R.string.ALRM_DRAGON_EYE_1)));
        this.alarmTypes.add(new AlertType(37, resources.getString(R.string.ALRM_DALA4_17)));
        this.alarmTypes.add(new AlertType(38, resources.getString(R.string.ALRM_DALA4_18B)));
        this.alarmTypes.add(new AlertType(39, resources.getString(R.string.ALRM_STALKER_XLR)));
        // Codes 40, 41 and 42 all resolve to the same label, so the returned text alone cannot
        // tell them apart.
        this.alarmTypes.add(new AlertType(40, resources.getString(R.string.ALRM_DRAGON_EYE_2)));
        this.alarmTypes.add(new AlertType(41, resources.getString(R.string.ALRM_DRAGON_EYE_2)));
        this.alarmTypes.add(new AlertType(42, resources.getString(R.string.ALRM_DRAGON_EYE_2)));
        this.alarmTypes.add(new AlertType(43, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(44, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(45, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(46, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(47, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(48, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(49, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(50, resources.getString(R.string.ALRM_POLISCAN)));
        this.alarmTypes.add(new AlertType(51, resources.getString(R.string.ALRM_TRAFFICOBS)));
        this.alarmTypes.add(new AlertType(52, resources.getString(R.string.ALRM_ARH_TRAFFICSPOT)));
        this.alarmTypes.add(new AlertType(53, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(54, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(55, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(56, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(57, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(58, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(59, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(60, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(61, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(62, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(63, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(64, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(65, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(66, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(67, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(68, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(69, resources.getString(R.string.ALRM_UNDEFINED)));
        // Code 70 is the only entry with its own label between 53 and 79.
        this.alarmTypes.add(new AlertType(70, resources.getString(R.string.ALRM_CAMEA)));
        this.alarmTypes.add(new AlertType(71, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(72, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(73, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(74, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(75, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(76, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(77, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(78, resources.getString(R.string.ALRM_UNDEFINED)));
        this.alarmTypes.add(new AlertType(79, resources.getString(R.string.ALRM_UNDEFINED)));
    }

    /**
     * Band codes are 1, 2, 4, 5 and 6. radarBandText(3) finds no entry and returns an empty
     * string. radarBandText(4) returns the label of the third list entry, which is why lookups
     * compare codes rather than positions.
     */
    private void loadRadarBands(Resources resources) {
        this.radarBands = new ArrayList<>();
        this.radarBands.add(new AlertType(1, resources.getString(R.string.ALRM_RADAR_BAND_X)));
        this.radarBands.add(new AlertType(2, resources.getString(R.string.ALRM_RADAR_BAND_K)));
        this.radarBands.add(new AlertType(4, resources.getString(R.string.ALRM_RADAR_BAND_Ka)));
        this.radarBands.add(new AlertType(5, resources.getString(R.string.ALRM_RADAR_POP)));
        this.radarBands.add(new AlertType(6, resources.getString(R.string.ALRM_RADAR_MTR)));
    }

    /**
     * Warning codes are 1, 2, 3, 5, 8 and 10 to 14. Codes 4, 6, 7 and 9 have no entry, so
     * warningText returns an empty string for them, as it does for any code above 14.
     */
    private void loadWarnings(Resources resources) {
        this.warnings = new ArrayList<>();
        this.warnings.add(new AlertType(1, resources.getString(R.string.WARNING_SCF)));
        this.warnings.add(new AlertType(2, resources.getString(R.string.WARNING_RAD)));
        this.warnings.add(new AlertType(3, resources.getString(R.string.WARNING_USIP)));
        this.warnings.add(new AlertType(5, resources.getString(R.string.WARNING_GPS)));
        this.warnings.add(new AlertType(8, resources.getString(R.string.WARNING_RDAMS)));
        this.warnings.add(new AlertType(10, resources.getString(R.string.WARNING_COODRD)));
        this.warnings.add(new AlertType(11, resources.getString(R.string.WARNING_RADF1)));
        this.warnings.add(new AlertType(12, resources.getString(R.string.WARNING_RADF2)));
        this.warnings.add(new AlertType(13, resources.getString(R.string.WARNING_RADR)));
        this.warnings.add(new AlertType(14, resources.getString(R.string.WARNING_RADUF)));
    }

    /**
     * Linear scan over the 11 error entries. Each code appears once in the list, so the first
     * match is the only match.
     */
    public String errorText(int i) {
        Iterator<AlertType> it = this.errors.iterator();
        while (it.hasNext()) {
            AlertType next = it.next();
            if (next.code == i) {
                return next.label;
            }
        }
        // A miss yields an empty string rather than null. Callers can show the result directly,
        // and can detect an unknown code only by checking for empty text.
        return "";
    }

    /**
     * In the worst case this walks all 79 entries before returning empty for an out-of-range code
     * such as 80 or a negative value.
     */
    public String alarmText(int i) {
        Iterator<AlertType> it = this.alarmTypes.iterator();
        while (it.hasNext()) {
            AlertType next = it.next();
            if (next.code == i) {
                return next.label;
            }
        }
        return "";
    }

    /**
     * Same scan over the five band entries. A negative code or zero falls through to the empty
     * result.
     */
    public String radarBandText(int i) {
        Iterator<AlertType> it = this.radarBands.iterator();
        while (it.hasNext()) {
            AlertType next = it.next();
            if (next.code == i) {
                return next.label;
            }
        }
        return "";
    }

    /**
     * Same scan over the ten warning entries. A code that lies between existing ones, such as 9,
     * still falls through to the empty result.
     */
    public String warningText(int i) {
        Iterator<AlertType> it = this.warnings.iterator();
        while (it.hasNext()) {
            AlertType next = it.next();
            if (next.code == i) {
                return next.label;
            }
        }
        return "";
    }
}
