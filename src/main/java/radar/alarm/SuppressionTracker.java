package radar.alarm;

import android.location.Location;

import java.util.ArrayList;

import app.radar.RadarAlarm;

import points.RadarPoint;

/**
 * One radar band/frequency seen while driving. It collects the places it was seen (a group of
 * points whose root is the first one) so they can be saved as suppression points ("saving"),
 * removed again ("frozen", delete mode), and notes when the device muted it because of a stored
 * point in one of its slots ("suppressed").
 */
public class SuppressionTracker {
    private static long lastUid;

    private RadarAlarm firstEvent;
    private AlarmSlots slots;
    private ArrayList<RadarPoint> points;
    private RadarPoint suppressedPoint;
    private boolean enabled;
    private boolean frozen;
    private boolean suppressed;

    public SuppressionTracker(RadarAlarm firstEvent, AlarmSlots slots) {
        this.firstEvent = firstEvent;
        this.slots = slots;
        points = new ArrayList<>();
    }

    public boolean matchesBandAndFrequency(RadarAlarm event) {
        return firstEvent.matches(event);
    }

    /**
     * The alarm's count byte names the device slot whose point matched it; a point there for the
     * same band marks the track as suppressed. A location adds a point to the track.
     */
    public void onLocationUpdate(Location location, RadarAlarm event) {
        RadarPoint slot = slots.getSlot(event.getCount());
        if (slot != null && slot.isFlagged() && slot.code == event.getToken()) {
            suppressedPoint = slot;
            suppressed = true;
        }

        if (location == null) {
            return;
        }

        RadarPoint point = new RadarPoint();
        lastUid = Math.max(System.currentTimeMillis(), lastUid + 1);
        point.uid = lastUid;
        point.parentUid = points.isEmpty() ? 0 : points.get(0).uid;
        point.latitude = location.getLatitude();
        point.longitude = location.getLongitude();
        point.shortId = (int) (point.uid & 0xFFFF);
        point.code = event.getToken();
        point.modelId = event.getToken();
        point.frequency = event.getFrequency();
        point.type = 2;
        points.add(point);
    }

    public ArrayList<RadarPoint> getPoints() {
        return points;
    }

    public RadarPoint getSuppressedPoint() {
        return suppressedPoint;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
}
