/*
 * Runs the settings screen of a Bluetooth device app: it shows device settings in segmented
 * controls, enables buttons by connection mode, and shows update and transfer progress. The
 * handlers named onEventMainThread receive StatusEvent, DeviceStateEvent, ServiceEvent, ModeEvent
 * and PacketEvent from the default EventBus and write straight into the bound views. User actions
 * leave the fragment in three ways: a Command or SegmentSelectedEvent posted on the bus, a
 * FirmwareUpdater request, or an ACTION_VIEW intent. The AppState singleton supplies the mode,
 * connection, busy, demo, GPS and profile values that several handlers read.
 */
package app.bluetooth.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.activity.SystemActivity;
import com.norrano.alpconnect.view.DeviceProfileView;
import com.norrano.alpconnect.view.ProgressView;
import com.norrano.alpconnect.view.SegmentedControlView;

import java.math.BigInteger;

import device.ConnectionMonitor;
import device.DeviceState;
import de.greenrobot.event.EventBus;
import events.Command;
import events.DeviceStateEvent;
import events.PacketEvent;
import events.ModeEvent;
import events.SegmentSelectedEvent;
import events.ServiceEvent;
import events.StatusEvent;
import firmware.FirmwareUpdater;
import flic.FlicAppNotInstalledException;
import flic.FlicManager;
import flic.FlicManagerInitializedCallback;
import ble.protocol.ButtonBinder;
import ble.protocol.Fnv1aHash;
import ble.protocol.PacketCodec;
import state.AppState;

/**
 * Settings screen that mirrors device settings into segmented controls and turns button taps into
 * bus commands. Views are bound in onCreateView and nulled in onDestroyView, and bus registration
 * runs from onResume to onPause, so a handler that runs outside that window will find null views.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, ButtonBinder {
    private ProgressView               progressView;
    private DeviceProfileView          deviceProfileView;
    private Button                     resetDefaultsButton;
    private Button                     saveToUsbButton;
    private Button                     demoButton;
    private Button                     helpButton;
    private Button                     firmwareUpdateButton;
    /**
     * Spinner beside the statistics upload button. A type-28 ServiceEvent with a nonzero result
     * shows it and disables the button, and a result of 0 hides it again.
     */
    private ProgressBar uploadStatisticsProgressBar;
    private Button                     uploadStatisticsButton;
    private Button                     configurationModifyButton;
    private Button                     configurationDownloadButton;
    private Button                     baseBackupButton;
    private Button                     baseRestoreButton;
    private SegmentedControlView       speedMetricSegmentedView;
    private SegmentedControlView       voiceAlertsSegmentedView;
    private SegmentedControlView       voicePackSegmentedView;
    private SegmentedControlView       audioOutputSegmentedView;
    private SegmentedControlView       audioMixSegmentedView;
    private SegmentedControlView       backButtonFunctionalitySegmentedView;
    private SegmentedControlView       alarmNotifyOptionSegmentedView;
    private SegmentedControlView       alarmWakeupOptionSegmentedView;
    private SegmentedControlView       gpsSourceOptionSegmentedView;
    private SegmentedControlView       teachSuppressOptionSegmentedView;
    private SegmentedControlView       autoUpdatesSegmentedView;
    private SegmentedControlView       startOnBootSegmentedView;
    /**
     * Demo flag seen by the last refreshDeviceProfile call. clearViews does not reset it, so its
     * value carries over to the next view.
     */
    private boolean                    lastDemoActive = false;

    /**
     * Copies each DeviceState getter into its segmented control as a segment index, which runs in
     * order 0, 1, 2 as set up in onCreateView. It runs at the end of onCreateView and on every
     * DeviceStateEvent, so all twelve views must already be bound.
     */
    private void applySettings(final DeviceState deviceState) {
        speedMetricSegmentedView.setSelectedButton(deviceState.getSpeedMetric());
        voiceAlertsSegmentedView.setSelectedButton(deviceState.getVoiceAlerts());
        voicePackSegmentedView.setSelectedButton(deviceState.getVoicePack());
        audioOutputSegmentedView.setSelectedButton(deviceState.getAudioOutput());
        audioMixSegmentedView.setSelectedButton(deviceState.getAudioMix());
        backButtonFunctionalitySegmentedView.setSelectedButton(deviceState.getBackButton());
        alarmNotifyOptionSegmentedView.setSelectedButton(deviceState.getAlarmNotify());
        alarmWakeupOptionSegmentedView.setSelectedButton(deviceState.getAlarmWakeup());
        gpsSourceOptionSegmentedView.setSelectedButton(deviceState.getGpsSource());
        teachSuppressOptionSegmentedView.setSelectedButton(deviceState.getTeachSuppress());
        autoUpdatesSegmentedView.setSelectedButton(deviceState.getAutoUpdates());
        startOnBootSegmentedView.setSelectedButton(deviceState.getStartOnBoot());
    }

    /**
     * Starts a FlicManager button grab. getInstance takes a callback, and the grab begins only
     * once that callback reports the manager as initialized, using the activity captured here.
     */
    private void launchFlic() {
        final FragmentActivity activity = getActivity();
        try {
            FlicManager.getInstance(activity, new FlicManagerInitializedCallback() {
                @Override
                public void onInitialized(final FlicManager flicManager) {
                    flicManager.initiateGrabButton(activity);
                }
            });
        } catch (FlicAppNotInstalledException exception) {
            // getInstance throws when the companion app is missing. The user then gets a long
            // toast and no grab starts.
            Toast.makeText(activity, getString(R.string.flic_app_missing), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nulls every view field so the fragment holds no views after onDestroyView. Any handler that
     * runs later would hit a NullPointerException instead of writing to detached views.
     */
    private void clearViews() {
        progressView                  = null;
        deviceProfileView             = null;
        resetDefaultsButton           = null;
        saveToUsbButton               = null;
        demoButton                    = null;
        helpButton                    = null;
        uploadStatisticsProgressBar   = null;
        uploadStatisticsButton        = null;
        configurationModifyButton     = null;
        configurationDownloadButton   = null;
        firmwareUpdateButton          = null;
        baseRestoreButton             = null;
        baseBackupButton              = null;
        speedMetricSegmentedView      = null;
        voiceAlertsSegmentedView      = null;
        voicePackSegmentedView        = null;
        audioOutputSegmentedView      = null;
        audioMixSegmentedView         = null;
        backButtonFunctionalitySegmentedView = null;
        alarmNotifyOptionSegmentedView = null;
        alarmWakeupOptionSegmentedView = null;
        gpsSourceOptionSegmentedView   = null;
        teachSuppressOptionSegmentedView = null;
        startOnBootSegmentedView      = null;
        autoUpdatesSegmentedView      = null;
    }

    /**
     * Builds a configuration page address from the region and a hashed serial, then opens it
     * through openUrl.
     */
    private void openConfigurationPage() {
        try {
            AppState appState = AppState.getInstance();
            // The serial goes through Integer.parseInt and back to a string before hashing, so
            // "00123" and "123" both hash the string "123". A null or non-numeric serial, or one
            // past the int range, throws NumberFormatException.
            BigInteger numericSerial = Fnv1aHash.fnv1a64(String.valueOf(Integer.parseInt(appState.getSerialNumber())));
            openUrl(Uri.parse(String.format("https://updates.example/ConfigureNew/%s/%s", appState.getRegion(), numericSerial.toString())));
        } catch (Exception exception) {
            // Any failure is only printed, and no page opens.
            exception.printStackTrace();
        }
    }

    private void openInstructions() {
        openUrl(Uri.parse("https://updates.example/android_instructions.pdf"));
    }

    private void openPrivacyPolicy() {
        openUrl(Uri.parse("http://policy.example/privacy-policy.html"));
    }

    /**
     * Nothing opens when no app can handle ACTION_VIEW.
     */
    private void openUrl(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    private void refreshDeviceProfile() {
        AppState appState = AppState.getInstance();
        // This only acts when demoActive has flipped since the last call, so repeated frames don't
        // keep resetting the profile. lastDemoActive starts false, so nothing happens until demo is
        // first seen active.
        if (lastDemoActive != appState.demoActive) {
            lastDemoActive = appState.demoActive;
            // Example: demoActive turns true and the view gets profile 127. When demoActive turns
            // false again, the view gets appState.defaultProfile.
            int deviceProfile = lastDemoActive ? 127 : appState.defaultProfile;
            deviceProfileView.onProfileUpdated(deviceProfile);
        }
    }

    /**
     * Sets which buttons work in a given mode. Modes 0 and 3 disable the device buttons and
     * teach-suppress segment 1, and show profile 127. Mode 5 enables them unless busy. Every other
     * mode value leaves all controls as they are.
     */
    private void setControlsEnabled(final int mode, final boolean deviceConnected, final boolean busy) {
        switch (mode) {
            case 0:
            case 3: {
                // The demo and help buttons are not touched in modes 0 and 3, so they keep their
                // current enabled state.
                resetDefaultsButton.setEnabled(false);
                saveToUsbButton.setEnabled(false);
                firmwareUpdateButton.setEnabled(false);
                uploadStatisticsButton.setEnabled(false);
                configurationModifyButton.setEnabled(false);
                configurationDownloadButton.setEnabled(false);
                baseRestoreButton.setEnabled(false);
                baseBackupButton.setEnabled(false);
                teachSuppressOptionSegmentedView.setSegmentEnabled(1, false);
                deviceProfileView.onProfileUpdated(127);
                break;
            }
            case 5: {
                resetDefaultsButton.setEnabled(!busy);
                saveToUsbButton.setEnabled(!busy);
                demoButton.setEnabled(!busy);
                helpButton.setEnabled(!busy);
                // Firmware update depends only on the connection, not on busy. Example: busy=true
                // and connected=true leaves every other button disabled but this one enabled.
                firmwareUpdateButton.setEnabled(deviceConnected);
                uploadStatisticsButton.setEnabled(!busy);
                configurationModifyButton.setEnabled(!busy);
                configurationDownloadButton.setEnabled(!busy);
                baseRestoreButton.setEnabled(!busy);
                baseBackupButton.setEnabled(!busy);
                teachSuppressOptionSegmentedView.setSegmentEnabled(1, true);
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Views are dropped before the superclass finishes view teardown, so no field points at
        // the destroyed layout afterward.
        clearViews();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Unregistered in onPause to pair with the register in onResume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here means events posted while paused are not delivered. The demo label
        // below is therefore read from AppState and not from a missed type-7 event.
        EventBus.getDefault().register(this);
        // The label shows Stop while the demo runs, as the type-7 service event does.
        demoButton.setText(AppState.getInstance().demoActive ? R.string.BUTTON_NAME_STOP : R.string.BUTTON_NAME_DEMO);
    }

    /**
     * Callback from the segmented controls, which get this fragment as their listener. The segment
     * value comes from the button's tag and not from its position.
     */
    @Override
    public void bindButton(final int buttonId, final Button button) {
        try {
            // Example: a tag of "1" posts SegmentSelectedEvent(buttonId, 1). A null tag throws
            // NumberFormatException and a non-String tag throws ClassCastException; both are
            // printed, and nothing is posted.
            int value = Integer.parseInt((String) button.getTag());
            EventBus.getDefault().post(new SegmentSelectedEvent(buttonId, value));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onClick(final View view) {
        // Read once and shared by the branches that need a Context for intents, dialogs or the
        // Flic callback.
        final FragmentActivity activity = getActivity();

        if (view.getId() == R.id.buttonSystemInfo) {
            Intent intent = new Intent(activity, SystemActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.buttonResetDefaults) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Not cancelable, so back or an outside tap does not dismiss it. Only OK or Cancel
            // closes it.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.TITLE_RESTORE_DEFAULTS));
            builder.setMessage(getString(R.string.TEXT_RESTORE_DEFAULTS));
            builder.setPositiveButton(getString(R.string.BUTTON_NAME_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Command 15 is posted only after the user confirms. Cancel just closes the
                    // dialog.
                    EventBus.getDefault().post(new Command(15));
                }
            });
            builder.setNegativeButton(getString(R.string.BUTTON_NAME_CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (view.getId() == R.id.buttonSaveToUsb) {
            EventBus.getDefault().post(new Command(14));
        } else if (view.getId() == R.id.buttonDemo) {
            EventBus.getDefault().post(new Command(7));
        } else if (view.getId() == R.id.buttonHelp) {
            openInstructions();
        } else if (view.getId() == R.id.buttonFirmwareUpdate) {
            // FirmwareUpdater takes request code 1 here and 2 for the configuration download
            // button. Its progress comes back as stage 1 and stage 2 StatusEvents.
            FirmwareUpdater.getInstance().requestUpdate(1);
        } else if (view.getId() == R.id.buttonUploadStatistics) {
            EventBus.getDefault().post(new Command(28, 0));
        } else if (view.getId() == R.id.buttonConfigurationModify) {
            openConfigurationPage();
        } else if (view.getId() == R.id.buttonConfigurationDownload) {
            FirmwareUpdater.getInstance().requestUpdate(2);
        } else if (view.getId() == R.id.buttonBaseRestore || view.getId() == R.id.buttonBaseBackup) {
            // Restore and backup share command 26. The view's resource id goes along as the
            // argument, so the receiver can tell the two apart.
            EventBus.getDefault().post(new Command(26, view.getId()));
        } else if (view.getId() == R.id.buttonPrivacyPolicy) {
            openPrivacyPolicy();
        } else if (view.getId() == R.id.buttonFlic) {
            launchFlic();
        }
    }

    /**
     * Maps a stage and step pair to a progress message and a choice of indicator. Steps that carry
     * byte counts (transfers) show the second indicator and pass current and total to setProgress.
     * The other steps show the first indicator with text only. Stage 0 hides both. A step not
     * listed under its stage, or a stage above 2, leaves the view unchanged.
     */
    public void onEventMainThread(final StatusEvent event) {
        int stage = event.getStage();
        int step = event.getStep();
        if (stage == 0) {
            progressView.setProgressState(View.INVISIBLE, View.INVISIBLE, null);
        } else if (stage == 1) {
            switch (step) {
                case 0: {
                    // Step 0 of stage 1 hides both indicators, the same as stage 0.
                    progressView.setProgressState(View.INVISIBLE, View.INVISIBLE, null);
                    break;
                }
                case 1: {
                    progressView.setProgressState(View.VISIBLE, View.INVISIBLE, getString(R.string.bluetooth_speed_test));
                    break;
                }
                case 2: {
                    progressView.setProgressState(View.VISIBLE, View.INVISIBLE, getString(R.string.network_check));
                    break;
                }
                case 3: {
                    progressView.setProgressState(View.VISIBLE, View.INVISIBLE, getString(R.string.obtaining_versions));
                    break;
                }
                case 4:
                // Steps 4 and 11 share the same waiting message.
                case 11: {
                    progressView.setProgressState(View.VISIBLE, View.INVISIBLE, getString(R.string.waiting));
                    break;
                }
                case 5: {
                    progressView.setProgressState(View.VISIBLE, View.INVISIBLE, getString(R.string.downloading_files));
                    break;
                }
                case 6: {
                    progressView.setProgressState(View.INVISIBLE, View.VISIBLE, getString(R.string.transferring_update_to_device));
                    progressView.setProgress(event.getCurrent(), event.getTotal());
                    break;
                }
                case 7: {
                    progressView.setProgressState(View.INVISIBLE, View.VISIBLE, getString(R.string.transferring_update_to_dongle));
                    progressView.setProgress(event.getCurrent(), event.getTotal());
                    break;
                }
                case 8:
                case 9: {
                    // Steps 8 and 9 share the antenna transfer message and both show counts.
                    progressView.setProgressState(View.INVISIBLE, View.VISIBLE, getString(R.string.transferring_antenna_update_to_device));
                    progressView.setProgress(event.getCurrent(), event.getTotal());
                    break;
                }
            }
        } else if (stage == 2) {
            // Stage 2 handles only steps 1, 2, 6 and 10. Its step 6 reports a configuration
            // transfer instead of the firmware transfer of stage 1.
            switch (step) {
                case 1: {
                    progressView.setProgressState(View.VISIBLE, View.INVISIBLE, getString(R.string.bluetooth_speed_test));
                    break;
                }
                case 2: {
                    progressView.setProgressState(View.VISIBLE, View.INVISIBLE, getString(R.string.network_check));
                    break;
                }
                case 6: {
                    progressView.setProgressState(View.INVISIBLE, View.VISIBLE, getString(R.string.transferring_configuration_to_device));
                    progressView.setProgress(event.getCurrent(), event.getTotal());
                    break;
                }
                case 10: {
                    progressView.setProgressState(View.VISIBLE, View.INVISIBLE, getString(R.string.downloading_file));
                    break;
                }
            }
        }
    }

    public void onEventMainThread(final DeviceStateEvent event) {
        // Each device state update reapplies all twelve settings, overwriting any selection the
        // user made that the device has not echoed back.
        applySettings(event.getState());
    }

    public void onEventMainThread(final ServiceEvent event) {
        // Type picks the branch. Value and result carry its data, and their meaning depends on the
        // type.
        int eventType = event.getType();
        int eventValue = event.getValue();
        if (eventType == 7) {
            // Value 1 shows Stop. Any other value shows the Demo label.
            int resId = eventValue == 1 ? R.string.BUTTON_NAME_STOP : R.string.BUTTON_NAME_DEMO;
            demoButton.setText(resId);
        } else if (eventType == 17) {
            AppState appState = AppState.getInstance();
            // Type 17 refreshes the controls from AppState with the same rules a ModeEvent uses,
            // then resets the profile view and GPS source segment.
            setControlsEnabled(appState.getState(), appState.isDeviceConnected(), appState.isBusy());
            // The profile is the device's default profile; the demo's disabled profile follows from
            // the frames (refreshDeviceProfile).
            int deviceProfile = appState.defaultProfile;
            deviceProfileView.onProfileUpdated(deviceProfile);
            deviceProfileView.setTextColor(getResources().getColor(R.color.black));
            gpsSourceOptionSegmentedView.setSegmentEnabled(1, appState.gpsAvailable);
            if (!appState.gpsAvailable) {
                // Without GPS the mobile segment is forced, so the disabled segment 1 cannot
                // remain selected.
                gpsSourceOptionSegmentedView.setSelectedButton(0);
            }
        } else if (eventType == 28) {
            // Only result 0 counts as idle. Example: result 2 disables the upload button and shows
            // its spinner.
            boolean idle = event.getResult() == 0;
            int spinnerVisibility = idle ? View.INVISIBLE : View.VISIBLE;
            uploadStatisticsButton.setEnabled(idle);
            uploadStatisticsProgressBar.setVisibility(spinnerVisibility);
        } else if (eventType == 24) {
            boolean localizationAvailable = event.getResult() == 1;
            gpsSourceOptionSegmentedView.setSegmentEnabled(1, localizationAvailable);
            // Segment 0 (mobile) is selected when segment 1 was just disabled, so a disabled
            // segment never stays selected.
            gpsSourceOptionSegmentedView.setSelectedButton(localizationAvailable ? event.getValue() : 0);
        } else if (eventType == 29) {
            // Type 29 opens the event's URI through openUrl, so a device with no viewer app does
            // nothing.
            openUrl(event.getUri());
        }
    }

    public void onEventMainThread(final ModeEvent event) {
        // The mode comes from the event, but connection and busy are read from AppState at the
        // moment the event is handled.
        setControlsEnabled(event.getMode(), AppState.getInstance().isDeviceConnected(), AppState.getInstance().isBusy());
    }

    public void onEventMainThread(final PacketEvent event) {
        byte[] buffer = event.getData();
        // Bytes are read as unsigned values, so 0x90 compares equal to 144 and not to a negative
        // byte.
        final int identifier = PacketCodec.toUnsigned(buffer[0]);
        final int type = PacketCodec.toUnsigned(buffer[1]);
        // Frame 0x90 0x11 carries the device profile in its third byte
        if (identifier == 144 && type == 17) {
            // Example: bytes 0x90 0x11 0x03 set the profile view to 3.
            int profile = PacketCodec.toUnsigned(buffer[2]);
            deviceProfileView.onProfileUpdated(profile);
        }
        // Runs for every packet and after the profile update, so when the demo flag flips, its
        // profile replaces the one from this packet.
        refreshDeviceProfile();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        progressView                          = view.findViewById(R.id.progressViewSettings);
        deviceProfileView                     = view.findViewById(R.id.deviceProfileViewSettings);
        view.findViewById(R.id.buttonSystemInfo).setOnClickListener(this);
        resetDefaultsButton                   = view.findViewById(R.id.buttonResetDefaults);
        resetDefaultsButton.setOnClickListener(this);
        // Device action buttons start disabled, and only setControlsEnabled in mode 5 turns them
        // on. Demo, help, privacy policy and system info start enabled.
        resetDefaultsButton.setEnabled(false);
        saveToUsbButton                       = view.findViewById(R.id.buttonSaveToUsb);
        saveToUsbButton.setOnClickListener(this);
        saveToUsbButton.setEnabled(false);
        uploadStatisticsProgressBar           = view.findViewById(R.id.progressBarButtonUploadStatistics);
        uploadStatisticsButton                = view.findViewById(R.id.buttonUploadStatistics);
        uploadStatisticsButton.setOnClickListener(this);
        uploadStatisticsButton.setEnabled(false);
        configurationModifyButton             = view.findViewById(R.id.buttonConfigurationModify);
        configurationModifyButton.setOnClickListener(this);
        configurationModifyButton.setEnabled(false);
        configurationDownloadButton           = view.findViewById(R.id.buttonConfigurationDownload);
        configurationDownloadButton.setOnClickListener(this);
        configurationDownloadButton.setEnabled(false);
        demoButton                            = view.findViewById(R.id.buttonDemo);
        demoButton.setOnClickListener(this);
        helpButton                            = view.findViewById(R.id.buttonHelp);
        helpButton.setOnClickListener(this);
        firmwareUpdateButton                  = view.findViewById(R.id.buttonFirmwareUpdate);
        firmwareUpdateButton.setOnClickListener(this);
        firmwareUpdateButton.setEnabled(false);
        view.findViewById(R.id.buttonPrivacyPolicy).setOnClickListener(this);
        view.findViewById(R.id.buttonFlic).setOnClickListener(this);
        baseRestoreButton                     = view.findViewById(R.id.buttonBaseRestore);
        baseRestoreButton.setOnClickListener(this);
        baseBackupButton                      = view.findViewById(R.id.buttonBaseBackup);
        baseBackupButton.setOnClickListener(this);
        // StatusEvents arrive only while registered, so indicator visibility is restored from
        // FirmwareUpdater's current state when the view is rebuilt mid-update.
        FirmwareUpdater firmwareUpdater = FirmwareUpdater.getInstance();
        if (firmwareUpdater.isActive())
            progressView.setVisibilityForProgressBar(View.VISIBLE);
        // The second indicator shows for any of the four transfer modes, matching the StatusEvent
        // steps that carry byte counts.
        if (firmwareUpdater.isFlashing() || firmwareUpdater.isDongleMode() || firmwareUpdater.isAntennaV1Mode() || firmwareUpdater.isAntennaV2Mode())
            progressView.setVisibilityForNumberProgressBar(View.VISIBLE);
        speedMetricSegmentedView = view.findViewById(R.id.speedMetricSegmentedView);
        speedMetricSegmentedView.setListener(this);
        speedMetricSegmentedView.setMainText(R.string.SPEED_METRIC);
        speedMetricSegmentedView.setDetailsText(R.string.SPEED_METRIC_DETAILS);
        speedMetricSegmentedView.setSegmentText(0, R.string.KMH);
        speedMetricSegmentedView.setSegmentText(1, R.string.MPH);
        voiceAlertsSegmentedView = view.findViewById(R.id.voiceAlertsSegmentedView);
        voiceAlertsSegmentedView.setListener(this);
        voiceAlertsSegmentedView.setMainText(R.string.VOICE_ALERTS);
        voiceAlertsSegmentedView.setDetailsText(R.string.VOICE_ALERTS_DETAILS);
        voiceAlertsSegmentedView.setSegmentText(0, R.string.FEMALE);
        voiceAlertsSegmentedView.setSegmentText(1, R.string.MALE);
        voicePackSegmentedView = view.findViewById(R.id.voicePackSegmentedView);
        voicePackSegmentedView.setListener(this);
        voicePackSegmentedView.setMainText(R.string.VOICE_PACK);
        voicePackSegmentedView.setDetailsText(R.string.VOICE_PACK_DETAILS);
        voicePackSegmentedView.setSegmentText(0, R.string.DETAILED);
        voicePackSegmentedView.setSegmentText(1, R.string.SIMPLE);
        audioOutputSegmentedView = view.findViewById(R.id.audioOutputSegmentedView);
        audioOutputSegmentedView.setListener(this);
        audioOutputSegmentedView.setMainText(R.string.AUDIO_OUTPUT_ROUTE);
        audioOutputSegmentedView.setDetailsText(R.string.AUDIO_OUTPUT_ROUTE_DETAILS);
        // Segment text is set by index, so the call order does not matter. Here index 0 is ALL and
        // index 1 is DEFAULT, the reverse of how the labels read in the code.
        audioOutputSegmentedView.setSegmentText(1, R.string.DEFAULT);
        audioOutputSegmentedView.setSegmentText(0, R.string.ALL);
        audioMixSegmentedView = view.findViewById(R.id.audioMixSegmentedView);
        audioMixSegmentedView.setListener(this);
        audioMixSegmentedView.setMainText(R.string.AUDIO_MIX);
        audioMixSegmentedView.setDetailsText(R.string.AUDIO_MIX_DETAILS);
        audioMixSegmentedView.setSegmentText(0, R.string.DUCK_PAUSE);
        audioMixSegmentedView.setSegmentText(1, R.string.MIX);
        backButtonFunctionalitySegmentedView = view.findViewById(R.id.backButtonFunctionalitySegmentedView);
        backButtonFunctionalitySegmentedView.setListener(this);
        backButtonFunctionalitySegmentedView.setMainText(R.string.BACK_BUTTON_FUNCTIONALITY);
        backButtonFunctionalitySegmentedView.setDetailsText(R.string.BACK_BUTTON_FUNCTIONALITY_DETAILS);
        backButtonFunctionalitySegmentedView.setSegmentText(0, R.string.BUTTON_NAME_MINIMIZE);
        backButtonFunctionalitySegmentedView.setSegmentText(1, R.string.disconnect);
        backButtonFunctionalitySegmentedView.setSegmentText(2, R.string.exit_title);
        alarmNotifyOptionSegmentedView = view.findViewById(R.id.alarmNotifyOptionSegmentedView);
        alarmNotifyOptionSegmentedView.setListener(this);
        alarmNotifyOptionSegmentedView.setMainText(R.string.ALARM_NOTIFY_OPTION);
        alarmNotifyOptionSegmentedView.setDetailsText(R.string.ALARM_NOTIFY_OPTION_DETAILS);
        alarmNotifyOptionSegmentedView.setSegmentText(0, R.string.wake_up_and_notify);
        alarmNotifyOptionSegmentedView.setSegmentText(1, R.string.notify_only);
        alarmWakeupOptionSegmentedView = view.findViewById(R.id.alarmWakeupOptionSegmentedView);
        alarmWakeupOptionSegmentedView.setListener(this);
        alarmWakeupOptionSegmentedView.setMainText(R.string.ALARM_WAKE_UP_OPTION);
        alarmWakeupOptionSegmentedView.setDetailsText(R.string.ALARM_WAKE_UP_OPTION_DETAILS);
        alarmWakeupOptionSegmentedView.setSegmentText(0, R.string.lasers_and_radars);
        alarmWakeupOptionSegmentedView.setSegmentText(1, R.string.lasers_only);
        gpsSourceOptionSegmentedView = view.findViewById(R.id.gpsSourceOptionSegmentedView);
        gpsSourceOptionSegmentedView.setListener(this);
        gpsSourceOptionSegmentedView.setMainText(R.string.GPS_SOURCE_OPTION);
        gpsSourceOptionSegmentedView.setDetailsText(R.string.GPS_SOURCE_OPTION_DETAILS);
        gpsSourceOptionSegmentedView.setSegmentText(0, R.string.mobile);
        gpsSourceOptionSegmentedView.setSegmentText(1, R.string.alp);
        teachSuppressOptionSegmentedView = view.findViewById(R.id.teachSuppressOptionSegmentedView);
        teachSuppressOptionSegmentedView.setListener(this);
        teachSuppressOptionSegmentedView.setMainText(R.string.TEACH_SUPPRESS_OPTION);
        teachSuppressOptionSegmentedView.setDetailsText(R.string.TEACH_SUPPRESS_OPTION_DETAILS);
        teachSuppressOptionSegmentedView.setSegmentText(0, R.string.off);
        teachSuppressOptionSegmentedView.setSegmentText(1, R.string.on);
        autoUpdatesSegmentedView = view.findViewById(R.id.autoUpdatesOptionSegmentedView);
        autoUpdatesSegmentedView.setListener(this);
        autoUpdatesSegmentedView.setMainText(R.string.AUTO_FIRMWARE_UPDATES_OPTION);
        autoUpdatesSegmentedView.setDetailsText(R.string.AUTO_FIRMWARE_UPDATES_OPTION_DETAILS);
        autoUpdatesSegmentedView.setSegmentText(1, R.string.on);
        autoUpdatesSegmentedView.setSegmentText(0, R.string.off);
        startOnBootSegmentedView = view.findViewById(R.id.startOnBootOptionSegmentedView);
        startOnBootSegmentedView.setListener(this);
        startOnBootSegmentedView.setMainText(R.string.START_ON_BOOT_OPTION);
        startOnBootSegmentedView.setDetailsText(R.string.START_ON_BOOT_OPTION_DETAILS);
        startOnBootSegmentedView.setSegmentText(1, R.string.on);
        startOnBootSegmentedView.setSegmentText(0, R.string.off);
        // Seeds the controls from ConnectionMonitor's current state, so they show real values
        // before the first DeviceStateEvent arrives after onResume.
        applySettings(ConnectionMonitor.getInstance().getState());
        return view;
    }
}
