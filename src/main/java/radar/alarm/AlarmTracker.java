/*
 * Links saved suppression points with live radar alarms. Alarms feed SuppressionTracker objects,
 * one per band and frequency. processTracks, which stop also runs, turns each enabled, frozen or
 * suppressed track into a TaskItem, and the queue runs these one at a time. onTaskDone merges each
 * result into savedPoints and writes them to SSuppress.bin. Each location update recomputes
 * distances for loadedPoints, posts them with all track points on the EventBus, and sends slot
 * changes through AlarmSlots as command-18 messages. Alarm data is collected only between enable()
 * and the next clearTracks() or processTracks().
 */
package radar.alarm;

import android.location.Location;

import app.radar.RadarAlarm;

import points.PointSaveParams;
import points.PointSaveTask;
import points.PointStoreCallback;
import points.RadarPoint;

import tasks.TaskCallback;
import tasks.TaskItem;
import tasks.TaskParams;
import tasks.TaskResult;

import distance.DistanceParams;
import distance.DistanceTask;
import distance.LocationCallback;

import storage.StoreCallback;
import storage.StoreData;
import storage.StoreLoadParams;
import storage.StoreLoadTask;


import device.ConnectionMonitor;

import state.AppState;

import de.greenrobot.event.EventBus;
import events.Command;
import events.PointMessage;

import signals.SignalCallback;

import logging.AppLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class AlarmTracker implements PointStoreCallback, StoreCallback, LocationCallback, TaskCallback, SignalCallback {
    public static String TAG = "AlarmTracker";

    /**
     * One tracker per distinct band and frequency, found by findTrack; replaced by a new empty
     * list in clearTracks.
     */
    private ArrayList<SuppressionTracker> tracks;
    private TeachSuppressListener listener;
    /**
     * active gates alarm collection and task building; busy is true while the head task of
     * taskQueue runs.
     */
    private boolean active, busy;
    private Runnable ticker;
    private AlarmSlots slots;
    private Location lastLocation;
    /**
     * Points written to SSuppress.bin and changed by task results; replaced as a whole when
     * onStoreLoaded gets a point list.
     */
    private ArrayList<RadarPoint> savedPoints;
    /**
     * Source of published distances, set by onPointsLoaded; while it is null, computeDistances
     * returns an empty list.
     */
    private ArrayList<RadarPoint> loadedPoints;
    /**
     * The head item stays queued while it runs and is removed only in onTaskDone.
     */
    private ArrayDeque<TaskItem> taskQueue;
    private app.radar.AlarmTracker signalSource;
    /**
     * Passed to each task and written with each save; replaced by the value from a load or a task
     * result.
     */
    private long version;

    public AlarmTracker(app.radar.AlarmTracker tracker) {
        signalSource = tracker;
        active = false;
        busy   = false;
        slots = new AlarmSlots();
        taskQueue = new ArrayDeque<>(16);
        lastLocation = null;
        savedPoints = new ArrayList<>();
        // Reposts itself after each run, so once posted it repeats every 10000 ms until cancelTick
        // removes it.
        ticker = new Runnable() {
            @Override
            public void run() {
                checkNearby();
                AppState.getInstance().getHandler().postDelayed(this, 10000);
            }
        };
        resetTracks();
        loadFromFile();
    }

    private void dropFirstTask() {
        try {
            taskQueue.removeFirst();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
    }

    /**
     * A root center is its own group; otherwise its parent is looked up by uid in source. If no
     * group is found only center is added; otherwise every point in source whose parentUid equals
     * the group's uid is appended, then the group itself, so a non-root center that is in source
     * is picked up by that scan.
     */
    public static void addWithNeighbors(RadarPoint center, ArrayList<RadarPoint> source, ArrayList<RadarPoint> output) {
        if(center == null){
            return;
        }

        RadarPoint group = null;

        if(center.isRoot()){
            group = center;
        }else{
            group = findPointByUid(center.parentUid, source);
        }

        if(group == null){
            output.add(center);
            return;
        }

        for(RadarPoint point: source){
            if(point.parentUid == group.uid){
                output.add(point);
            }
        }

        output.add(group);
    }

    private void resetTracks(){
        tracks = new ArrayList<>(32);
    }

    /**
     * The head is peeked, not removed, and busy blocks further starts until onTaskDone clears it;
     * an empty queue leaves busy false.
     */
    private void runNextTask() {
        if (busy) {
            return;
        }

        TaskItem item;

        try {
            item = taskQueue.getFirst();
        } catch (NoSuchElementException e) {
            return;
        }

        busy = true;
        // Parameters are built at start time, so the task sees the version left by the previous
        // task's result.
        item.execute(new TaskParams[]{ item.createParams(version) });
    }

    private void enqueueTask(TaskItem item) {
        taskQueue.add(item);
    }

    private void publishPoints(){
        // Only the loaded points with fresh distances go to the slots; track points are added only
        // to the posted message.
        ArrayList<RadarPoint> processed = computeDistances();
        ArrayList<RadarPoint> allPoints = new ArrayList<>(processed);

        allPoints.addAll(collectAllPoints());

        EventBus.getDefault().post(new PointMessage(RadarPoint.Type.Suppressed.getValue(), allPoints));
        sendSavedPoints(processed);
    }

    private void checkNearby() {
        // With no known location nothing is measured, but the ticker keeps reposting itself.
        if (lastLocation == null || savedPoints == null) {
            return;
        }

        DistanceParams params = new DistanceParams(lastLocation, savedPoints, this);

        new DistanceTask().execute(new DistanceParams[]{ params });
    }

    public static RadarPoint findPointByUid(long targetUid, ArrayList<RadarPoint> points) {
        RadarPoint result = null;

        for (RadarPoint point : points) {
            if(point.uid != targetUid){
                continue;
            }

            result = point;
            break;
        }

        return result;
    }

    private SuppressionTracker findOrCreateTrack(RadarAlarm event) {
        SuppressionTracker tracker = findTrack(event);

        if (tracker == null) {
            tracker = new SuppressionTracker(event, slots);
            tracks.add(tracker);
        }

        return tracker;
    }

    private void sendSavedPoints(ArrayList<RadarPoint> points) {
        // updateSlots must run first so buildSlotReport sees the new expirations and pendingMask.
        slots.updateSlots(points);

        ArrayList<byte[]> messages = slots.buildSlotReport();

        if (messages == null) {
            return;
        }

        for (byte[] msg : messages) {
            EventBus.getDefault().post(new Command(18, msg));
        }
    }

    public void stop() {
        cancelTick();
        // processTracks runs before clearTracks so active tracks are queued as tasks before the
        // list is dropped; when inactive it only republishes.
        processTracks();
        clearTracks();
        slots.clearSlots();
    }
    
    public void processTracks() {
        if (!active) {
            publishPoints();
            return;
        }

        // Cleared before queuing, so updateFromSignals and removeTracks ignore alarms until enable
        // is called again.
        active = false;

        for (SuppressionTracker tracker : tracks) {
            if(!tracker.isEnabled() && !tracker.isFrozen() && !tracker.isSuppressed()){
                continue;
            }

            TaskParams params = new TaskParams(savedPoints, tracker.getPoints(), this, tracker.getSuppressedPoint(), tracker.isFrozen());

            enqueueTask(new TaskItem(params));

            // Called for each item but starts a task only when none is running; later items wait
            // for onTaskDone.
            runNextTask();
        }
    }

    public void removeTracks(ArrayList<RadarAlarm> events) {
        if (!active) {
            return;
        }

        ArrayList<SuppressionTracker> buffer = new ArrayList<>(events.size());

        for (RadarAlarm event : events) {
            SuppressionTracker tracker = findTrack(event);

            if (tracker == null || !tracker.isEnabled() && !tracker.isFrozen() && !tracker.isSuppressed()) {
                continue;
            }

            buffer.add(tracker);
            TaskParams params = new TaskParams(savedPoints, tracker.getPoints(), this, tracker.getSuppressedPoint(), tracker.isFrozen());
            enqueueTask(new TaskItem(params));

            runNextTask();
        }

        // Tracks are removed only after every matching alarm has been turned into a task.
        for (SuppressionTracker tracker : buffer) {
            tracks.remove(tracker);
        }
    }

    public void flushAndReset() {
        cancelTick();
        // A mask of -1 sets all 32 bits, so one command-31 frame covers every slot before the file
        // is reloaded.
        byte[] msg = slots.encodeMessage(-1);
        EventBus.getDefault().post(new Command(18, msg));
        loadFromFile();
        scheduleTick();
    }

    public synchronized void saveToFile() {
        // Writes savedPoints with the current version to SSuppress.bin, keyed by uid, with this
        // object receiving the result.
        PointSaveParams params = new PointSaveParams(RadarPoint.Type.Suppressed, savedPoints, "SSuppress.bin", this, version, "uid");
        new PointSaveTask().execute(new PointSaveParams[]{ params });
    }

    public void setListener(TeachSuppressListener listener) {
        this.listener = listener;
    }

    public void handleSlotMessage(int command, byte[] packet) {
        slots.handleSlotMessage(command, packet);
    }

    public void updateFromSignals(ArrayList<RadarAlarm> events) {
        if (!active) {
            return;
        }

        try {
            // An exception from one alarm ends the loop, so later alarms in the list are skipped.
            for (RadarAlarm event : events) {
                if(event.isMuted()){
                    continue;
                }
                SuppressionTracker tracker = findOrCreateTrack(event);
                // lastLocation is still null if no location has arrived yet.
                tracker.onLocationUpdate(lastLocation, event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleSignals(ArrayList<RadarAlarm> events) {
        boolean needRefresh = false;

        // Read once per call, so every alarm in the batch sees the same setting.
        boolean teachSuppressOn = ConnectionMonitor.getInstance().getState().getTeachSuppress() != 0;

        SuppressionTracker tracker;

        // Alarms are matched to tracks by band and frequency, so a muted alarm neither creates a
        // track nor enables one; while teach-suppress is off the tracks are still created but none is
        // enabled.
        for (RadarAlarm event : events) {
            if(event.isMuted()){
                continue;
            }

            tracker = findOrCreateTrack(event);

            if (!teachSuppressOn || tracker.isEnabled()) {
                continue;
            }

            // only alarms with token 2 or 1 start a saving track
            if (event.getToken() != 2 && event.getToken() != 1) {
                continue;
            }

            tracker.setEnabled(true);
            needRefresh = true;
        }

        if (!needRefresh || listener == null) {
            return;
        }

        // Notified once per call, even when several tracks were enabled.
        listener.onTeachSuppressChanged();
    }

    public void scheduleTick() {
        // A pending tick is removed first, so one self-rescheduling chain runs.
        cancelTick();
        AppState.getInstance().getHandler().post(ticker);
    }

    public void cancelTick(){
        AppState.getInstance().getHandler().removeCallbacks(ticker);
    }

    public void removePointGroup(RadarPoint center) {
        ArrayList<RadarPoint> buffer = new ArrayList<>(30);
        // The group is collected first so savedPoints is not changed while addWithNeighbors scans
        // it; the removed flag is also what AlarmSlots uses to expire a slot.
        addWithNeighbors(center, savedPoints, buffer);

        for (RadarPoint point: buffer){
            point.removed = true;
            savedPoints.remove(point);
        }

        saveToFile();
    }

    public void clearTracks(){
        resetTracks();
        active = false;
    }

    public void enable(){
        active = true;
    }

    /**
     * The list is copied but the points are shared, so distances in meters from
     * Location.distanceBetween are written into the loaded objects; a null location or list throws
     * and yields an empty list.
     */
    public ArrayList<RadarPoint> computeDistances(){
        try {
            float[] result = new float[1];
            ArrayList<RadarPoint> updated = new ArrayList<>(loadedPoints);

            for (RadarPoint point : updated) {
                Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), point.latitude, point.longitude, result);
                point.distance = result[0];
            }

            return updated;

        }catch (Exception e){
            return new ArrayList<>();
        }
    }

    public SuppressionTracker findTrack(RadarAlarm event) {
        if(event == null){
            return null;
        }

        SuppressionTracker result = null;

        // The first match wins; findOrCreateTrack relies on this to keep one tracker per band and
        // frequency.
        for (SuppressionTracker tracker : tracks) {
            if(!tracker.matchesBandAndFrequency(event)){
                continue;
            }

            result = tracker;
            break;
        }

        return result;
    }

    public ArrayList<RadarPoint> collectAllPoints() {
        ArrayList<RadarPoint> buffer = new ArrayList<>(100);

        for (SuppressionTracker tracker : tracks) {
            buffer.addAll(tracker.getPoints());
        }

        return buffer;
    }

    public boolean isEnabled() {
        return active;
    }

    /**
     * A warning alarm toggles frozen and disables saving. An idle or alert alarm enables saving
     * when the track is neither enabled nor suppressed; otherwise it disables saving, clears
     * suppressed and sets frozen. Other alarms change nothing but are still logged.
     */
    public void handleFakeAlarm(RadarAlarm event){
        SuppressionTracker tracker = findTrack(event);

        if (tracker == null) {
            return;
        }

        if(event.isWarning()){
            AppLogger.log(TAG, "HANDLE FAKES - IS SUPPRESSED RADAR !!!");
            tracker.setFrozen(!tracker.isFrozen());
            tracker.setEnabled(false);
        }else if(event.isIdle() || event.isAlert()) {
            AppLogger.log(TAG,"HANDLE FAKES - IS NORMAL OR AUTO MUTE RADAR !!!");
            if(!tracker.isEnabled() && !tracker.isSuppressed()){
                tracker.setEnabled(true);
            }else{
                tracker.setEnabled(false);
                tracker.setSuppressed(false);
                tracker.setFrozen(true);
            }
        }

        AppLogger.log(TAG, "Alarm ["+ event.getSector() + "]--->" + " S DETECTED: " + tracker.isSuppressed());
        AppLogger.log(TAG, "Alarm ["+ event.getSector() + "]--->       SAVE: "   + tracker.isEnabled());
        AppLogger.log(TAG, "Alarm ["+ event.getSector() + "]--->     DELETE: "   + tracker.isFrozen());
    }

    public synchronized void loadFromFile() {
        // Loads the Suppressed-type points from SSuppress.bin, keyed by uid, with this object
        // receiving the result.
        StoreLoadParams params = new StoreLoadParams(RadarPoint.Type.Suppressed, "SSuppress.bin", 9, 2, "uid", this);
        new StoreLoadTask().execute(new StoreLoadParams[]{ params });
    }

    /**
     * Restarts the ticker while deactivating and dropping all tracks.
     */
    public void pause() {
        scheduleTick();
        clearTracks();
    }

    @Override
    public void onPointsLoaded(ArrayList<RadarPoint> data) {
        // A null result keeps the previous loadedPoints.
        if (data == null) { return; }

        loadedPoints = data;
    }

    @Override
    public void onReset() {
        clearTracks();
    }

    @Override
    public void onTaskDone(TaskResult result, long version) {
        if(result != null){

            // Added points start with state 0 and removed ones are flagged removed, the two fields
            // AlarmSlots reads for slot state.
            for (RadarPoint point: result.toAdd) {
                point.state = 0;
                savedPoints.add(point);
            }

            for (RadarPoint point: result.toRemove) {
                point.removed = true;
                savedPoints.remove(point);
            }

            // The task's version becomes current and is written by the following saveToFile.
            this.version = version;
            AppLogger.log(TAG, "Points" + ", To Add: " + result.toAdd.size() + " | Remove: " + result.toRemove.size() + " | Save: " + savedPoints.size());
            saveToFile();
        }

        // Runs even for a null result so the queue keeps moving; busy must be cleared before
        // runNextTask, or that call would return at once.
        busy = false;
        dropFirstTask();
        runNextTask();
    }

    @Override
    public void onLocation(Location location) {
        lastLocation = location;
        // Tracks get the new position before distances are published.
        updateFromSignals(signalSource.getAlarms());
        publishPoints();
    }

    @Override
    public void onStoreLoaded(StoreData data) {
        if(data == null){
            return;
        }

        if(savedPoints != null){
            // The old list is emptied even when data.points is null, in which case savedPoints
            // stays empty but non-null.
            savedPoints.clear();
        }

        if (data.points != null) {
            savedPoints = data.points;
        }

        version = data.version;
    }

    @Override
    public void onStoreSaved(Boolean result) {
        // A failed save is only logged; savedPoints keeps its in-memory contents.
        if(!result){
            AppLogger.log(TAG, "ERROR: Points were not saved!");
        }
    }
}
