/*
 * Drives a screen of alarm, current-alarm and history views from events posted on the default
 * EventBus. onCreateView inflates the layout and stores the view references. onResume registers
 * for events and refreshes the speed unit and GPS state from ConnectionMonitor and AppState, and
 * onPause unregisters. Each onEventMainThread overload maps one event type onto view calls, mostly
 * by switching on integer codes taken from the event or from the first bytes of a packet.
 * onCreateView also wires a sliding panel and a one-page button pager whose selection is mirrored
 * in a page indicator through showPage.
 */
package app.bluetooth.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.view.CurrentAlarmView;
import com.norrano.alpconnect.view.DynamicViewPager;
import com.norrano.alpconnect.view.HistoryTableView;
import com.norrano.alpconnect.view.MainAlarmView;
import com.norrano.alpconnect.view.PageIndicatorView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import messages.Alert;

import device.ConnectionMonitor;
import device.DeviceState;

import events.PacketEvent;
import events.AlertEvent;
import events.InformationMessage;
import events.LocationEvent;
import events.ModeEvent;
import events.ServiceEvent;
import events.DeviceStateEvent;

import de.greenrobot.event.EventBus;

import adapter.ButtonPagerAdapter;

import pager.ButtonPageFragment;

import ble.protocol.PacketCodec;

import app.radar.AlarmTracker;
import app.radar.RadarAlarm;

import state.AppState;

import java.util.ArrayList;

/**
 * All view fields below are assigned in onCreateView and nulled by clearViews, so every event
 * handler depends on running between those two points.
 */
public class DriveFragment extends Fragment {

    private MainAlarmView       alarmView;
    private CurrentAlarmView    currentAlarmView;
    private HistoryTableView    historyTable;
    private SlidingUpPanelLayout slidingPanel;
    private DynamicViewPager    viewPager;
    private PageIndicatorView   pageIndicator;
    private ButtonPagerAdapter  adapter;


    /**
     * The handlers below dereference these fields without null checks. They assume onCreateView has
     * run and this has not.
     */
    private void clearViews() {
        alarmView               = null;
        currentAlarmView        = null;
        historyTable            = null;
        slidingPanel            = null;
        viewPager               = null;
        pageIndicator           = null;
        adapter                 = null;
    }


    /**
     * Called from the pager's onPageSelected listener, so the pager is set to the page it already
     * shows and the indicator is moved to the same index.
     */
    private void showPage(int page) {
        viewPager.setCurrentItem(page);
        pageIndicator.setActiveIndicator(page);
    }


    /**
     * View references are dropped before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        clearViews();
        super.onDestroy();
    }


    /**
     * Calls EventBus.getDefault().unregister(this) before super.onPause. onResume calls EventBus.getDefault().register(this) after super.onResume.
     */
    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


    /**
     * After the register call, speed unit, GPS status and parking icon are read from ConnectionMonitor
     * and AppState rather than waiting for the next event.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registration follows super.onResume and mirrors the unregister in onPause, so handlers
        // only fire while the fragment is resumed; EventBus delivers onEventMainThread methods on
        // the main thread.
        EventBus.getDefault().register(this);

        // Update speed unit
        DeviceState deviceState =
                ConnectionMonitor.getInstance().getState();
        // The unit comes from the ConnectionMonitor singleton's current state rather than from a
        // DeviceStateEvent, so the view is correct even if the event was posted while paused.
        alarmView.setSpeedUnit(deviceState);

        // Update GPS status
        int gpsStatus           = AppState.getInstance().getGpsStatus();
        alarmView.setGpsStatus(gpsStatus);

        // Reset the parking icon view
        alarmView.resetForDeviceState(3);

        // Fade out the current alarm view
        currentAlarmView.scheduleFadeOut();
    }


    /**
     * Each AlertEvent appends one alarm, and this handler does no duplicate check before calling
     * addAlarm.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AlertEvent event) {
        // Add the received alarm to the history table
        Alert alarm = event.getAlarm();
        historyTable.addAlarm(alarm);
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(InformationMessage event) {
        // The whole event object is handed to the view, which decides what to display.
        alarmView.showInformation(event);
    }


    /**
     * A DeviceStateEvent only changes the speed unit; car image and arrows are left as they are.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(DeviceStateEvent event) {
        // Handle unit change
        alarmView.setSpeedUnit(event.getState());
    }


    /**
     * Switches on the event type; the value is only consulted for type 7. Types other than 7, 25
     * and 17 are ignored.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ServiceEvent event) {
        int type = event.getType();
        int state = event.getValue();

        switch (type)
        {
            case 7:
                // Only value 0 acts, resetting the car icon to state 3 and fading out the current
                // alarm; any other value for type 7 changes nothing.
                if (state == 0)
                {
                    alarmView.resetForDeviceState(3);
                    currentAlarmView.scheduleFadeOut();
                }
            break;

            // If the list was cleared
            case 25:
                // Clears the table without touching the current alarm view or the radar animation.
                historyTable.clearAlarms();
            break;

            // Type 17 carries a full snapshot: flags come from AppState, the alarm list from the
            // event. The history table is replaced before the current alarm is picked from the
            // same list.
            case 17:
                boolean speedUpdating =
                        AppState.getInstance().speedUpdatingEnabled;
                int deviceState =
                        AppState.getInstance().deviceMode;
                int alarmState =
                        AppState.getInstance().alertMode;
                // The list is both passed to setAlarms and indexed below, so the event must supply
                // a non-null list.
                ArrayList<Alert> alarmList = event.getAlarms();

                // First update the speed and device state values in the view
                alarmView.setSpeedUpdatingEnabled(speedUpdating);
                alarmView.setDeviceStateAndCarImage(deviceState);

                // Then update the history list with an array of alarms
                historyTable.setAlarms(alarmList);

                // Then update the alarms if any
                switch (alarmState)
                {
                    // The last entry of alarmList is shown; an empty list shows none.
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // With three alarms this picks index 3-1 = 2, the last entry; an empty
                        // list passes null to showAlarm.
                        Alert alarm = alarmList.isEmpty() ? null : alarmList.get(alarmList.size()-1);
                        // Show the alarm in the current alarm view
                        currentAlarmView.showAlarm(alarm);
                        alarmView.startRadarAnimation();
                        // The arrow drawn is chosen by the same alarmState value that selected
                        // this branch.
                        alarmView.showArrowForState(alarmState);
                    break;

                    // For these four states the view changes only when the tracker has an active
                    // alarm that is not muted; otherwise nothing on screen is updated.
                    case 10:
                    case 15:
                    case 19:
                    case 20:

                        AlarmTracker alarmTracker =
                                event.getAlarmTracker();
                        // getAlarmTracker must return non-null here; only the active alarm itself
                        // may be null.
                        RadarAlarm activeAlarm =
                                alarmTracker.getActiveAlarm();

                        if (activeAlarm != null && !activeAlarm.isMuted())
                        {
                            // Reuses the alarm variable declared in the case 6 branch, since all
                            // cases of a switch share one scope; it is assigned here before use.
                            alarm = alarmList.isEmpty() ? null : alarmList.get(alarmList.size()-1);
                            currentAlarmView.showAlarm(alarm);
                            // The tracker index is shown one-based: an active index of 0 is
                            // displayed as 1.
                            currentAlarmView.setCurrentAlarmIndex(alarmTracker.getActiveIndex()+1);
                            alarmView.resetArrows();
                            alarmView.startRadarAnimation();
                        }

                    // Cases 10, 15, 19 and 20 fall through into this empty default, which has no
                    // further effect.
                    default:
                    break;
                }

        }
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(ModeEvent event) {
        // Reset the views
        int mode = event.getMode();
        // Only mode 0 is handled. It returns the views to their idle look: car image state 3, GPS
        // status 0, speed updating off and speed cleared. Other modes change nothing.
        switch (mode)
        {
            case 0:
                // Reset the parking icon view
                alarmView.setDeviceStateAndCarImage(3);

                // Reset gps status
                alarmView.setGpsStatus(0);

                // Reset speed and speed updating status
                alarmView.setSpeedUpdatingEnabled(false);
                alarmView.resetSpeed();

                // Fade out the current alarm view
                currentAlarmView.scheduleFadeOut();
            break;
        }
    }


    /**
     * Branches first on the identifier byte and then on the alarm type byte. Branches that return
     * leave the current alarm view alone; branches that break fall through to the showAlarm call
     * at the end. Example: identifier 144 with type 4 sets the packet's GPS status, then shows the
     * event's alarm, which may be null.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(PacketEvent event) {
        // Get the data from the event
        byte[] data =
                event.getData();
        Alert alarm =
                event.getAlarm();
        int gpsStatus =
                event.getGpsStatus();
        int deviceState =
                event.getDeviceState();
        // Break out the bytes into useful int format
        int identifier = PacketCodec.toUnsigned(data[0]);
        int alarmType = PacketCodec.toUnsigned(data[1]);
        int arrowState = PacketCodec.toUnsigned(data[2]);

        // Depending on the packet type, handle the message in the view
        if (identifier == 144)
        {
            switch (alarmType)
            {
                case 11:
                    alarmView.stopRadarAnimation();
                return;

                // Type 16 under identifier 144 returns without touching any view.
                case 16:
                return;

                // Here the car icon is reset from the packet's deviceState, whereas the
                // ServiceEvent and onResume paths always pass 3.
                case 104:
                    // Reset the parking icon view
                    alarmView.resetForDeviceState(deviceState);
                    currentAlarmView.scheduleFadeOut();
                return;

                // Types 2 and 3 reset the parking state before applying the type and arrow byte,
                // then set the car image, stop the radar and fade out the current alarm.
                case 2:
                case 3:
                    alarmView.resetParkingState();
                    alarmView.updateParkingState(alarmType, arrowState);
                    // Reset the parking icon view
                    alarmView.setDeviceStateAndCarImage(deviceState);
                    alarmView.stopRadarAnimation();
                    currentAlarmView.scheduleFadeOut();
                return;

                case 4:
                    alarmView.stopRadarAnimation();
                    alarmView.setGpsStatus(gpsStatus);
                break;

                // Type 5 always stops the radar, but reaches the final showAlarm only when the
                // event carries an alarm.
                case 5:
                    alarmView.stopRadarAnimation();
                    if (alarm == null) {
                        return;
                    }
                break;

                // These four cases manage the alarm arrow state
                case 6:
                // Types 6 to 9 update the icon, car image and arrow even without an alarm; only a
                // non-null alarm restarts the radar and reaches showAlarm.
                case 7:
                case 8:
                case 9:
                    alarmView.updateAlarmIcon(alarmType, arrowState);
                    // Reset the car icon view
                    alarmView.setDeviceStateAndCarImage(deviceState);

                    alarmView.showArrowForState(alarmType);

                    if (alarm != null) {
                        alarmView.hideRadar();
                        alarmView.startRadarAnimation();
                    } else {
                        return;
                    }
                break;

                // Unknown types under identifier 144 stop the radar animation and return.
                default:
                    alarmView.stopRadarAnimation();
                return;
            }
        }
        else
        {
            // Identifier 145 is ignored entirely; every other identifier except 144 goes through
            // the switch below.
            if (identifier == 145) {
                return;
            }

            switch (alarmType)
            {
                // Type 1 does nothing itself but still falls through to the final showAlarm.
                case 1:
                break;

                case 11:
                    alarmView.stopRadarAnimation();
                break;

                case 8:
                    // GPS status here is read from AppState rather than from the packet's
                    // gpsStatus field.
                    int currentGpsStatus = AppState.getInstance().getGpsStatus();
                    alarmView.setGpsStatus(currentGpsStatus);
                return;

                // Type 9 checks the tracker's active alarm. A muted one clears the views and hides
                // the current alarm without a fade, returning before the sensor status update.
                // Otherwise a non-null alarm is shown and the sensor status is refreshed either
                // way.
                case 9:
                    AlarmTracker alarmTracker =
                            event.getAlarmTracker();
                    RadarAlarm activeAlarm =
                            alarmTracker.getActiveAlarm();
                    boolean muted = activeAlarm != null && activeAlarm.isMuted();
                    // Reset the car icon view
                    alarmView.setDeviceStateAndCarImage(deviceState);

                    if (muted)
                    {
                        alarmView.stopRadarAnimation();
                        alarmView.resetView();
                        // Hide current alarm view immediately
                        currentAlarmView.fadeOutImmediately();
                        return;
                    }

                    if (alarm != null)
                    {
                        currentAlarmView.showAlarm(alarm);
                        // One-based display again: an active index of 2 is shown as 3.
                        currentAlarmView.setCurrentAlarmIndex(alarmTracker.getActiveIndex()+1);
                        alarmView.startRadarAnimation();
                    }

                    // Update the sensor status in the main alarm view
                    alarmView.updateSensorStatus(alarmTracker);
                return;

                default:
                return;
            }
        }

        // Reached only by branches that break: identifier 144 with type 4, type 5 with an alarm,
        // or types 6 to 9 with an alarm, and other identifiers with type 1 or 11. For types 4, 1
        // and 11 the alarm may be null.
        currentAlarmView.showAlarm(alarm);
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(LocationEvent event) {
        Location location           = event.getLocation();

        if (location != null) {
            // Convert the speed for display
            float speed         = location.getSpeed();
            // Location.getSpeed is in metres per second; convertSpeed turns it into the integer
            // that is displayed.
            int displaySpeed    = ConnectionMonitor.getInstance().convertSpeed(speed);

            // Update the view
            alarmView.setSpeedText(String.valueOf(displaySpeed));
        }

        // Check the speed updating status
        alarmView.setSpeedUpdatingEnabled(AppState.getInstance().speedUpdatingEnabled);
        alarmView.setGpsStatus(AppState.getInstance().getGpsStatus());
    }


    /**
     * Must run before any event handler, since they all dereference the fields set here. The
     * layout is inflated without attaching it to container; the fragment framework attaches the
     * returned view.
     */
    @Override
    public View onCreateView (
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_drive, container, false);

        this.alarmView              = fragmentView.findViewById(R.id.alarmNotificationView);
        this.currentAlarmView       = fragmentView.findViewById(R.id.currentAlarmView);
        this.historyTable           = fragmentView.findViewById(R.id.historyTableView);
        this.slidingPanel           = fragmentView.findViewById(R.id.driveFragmentSlidingLayout);

        this.slidingPanel.setClipPanel(false);
        this.slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Do nothing
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Maps the panel's settled state to the history table's slide hint: none when
                // expanded, up-and-down when anchored, up when collapsed. Other states such as
                // dragging leave the hint unchanged.
                switch (newState)
                {
                    case EXPANDED:
                        historyTable.hideSlideIcon();
                    break;

                    case ANCHORED:
                        historyTable.showSlideUpDown();
                    break;

                    case COLLAPSED:
                        historyTable.showSlideUp();
                    break;

                    default:
                    break;
                }
            }
        });

        // Add the fragment for the button page
        ArrayList<Fragment>     fragmentList = new ArrayList<>(1);
        // The pager holds exactly one page, so the indicator count set below is 1 and only page 0
        // exists.
        fragmentList.add(new ButtonPageFragment());

        this.pageIndicator          = fragmentView.findViewById(R.id.pageIndicatorViewDriveFragment);
        this.pageIndicator.setActiveIndicator(0);
        this.pageIndicator.setNumberOfIndicators(fragmentList.size());

        viewPager                   = fragmentView.findViewById(R.id.driveScreenButtonPager);
        // The adapter is given the activity's fragment manager, not the fragment's child manager,
        // so the page fragment is managed at activity level.
        adapter                     = new ButtonPagerAdapter(requireActivity().getSupportFragmentManager());
        adapter.setFragments(fragmentList);
        viewPager.setAdapter(adapter);

        // Set the page change listener
        viewPager.addOnPageChangeListener(new DynamicViewPager.PageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {

                // Keep the page indicator in sync with the selected page
                showPage(position);
            }
        });

        return fragmentView;
    }
}
