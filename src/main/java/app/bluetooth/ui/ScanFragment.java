/*
 * Shows the peripheral list and the scan, disengage and clear buttons, and keeps them in step with
 * shared state. User actions are turned into Command objects posted on the default EventBus. State
 * comes back as events, which the onEventMainThread methods apply to the views. Between onResume
 * and onPause the fragment is registered on the bus, so events arrive only while it is in the
 * foreground. Most state is read from and written to the AppState singleton: the Bluetooth-enabled
 * flag, the PIN dialog state, scanMode and the peripheral list. Views are bound in onCreateView
 * and nulled in onDestroy, and every handler dereferences them.
 */
package app.bluetooth.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.view.CustomButton;

import java.util.ArrayList;

import adapter.DeviceListAdapter;

import app.storage.ConnectionStore;
import app.storage.DeviceEntry;

import events.Command;
import events.DevicesEvent;
import events.ModeEvent;
import events.PressableEvent;
import events.ScanToggleEvent;
import events.ServiceEvent;
import events.LocationPermissionEvent;

import de.greenrobot.event.EventBus;

import app.ble.BlePeripheral;

import state.AppState;

import ble.protocol.AppUtils;

/**
 * Scan screen: lists discovered peripherals, drives scan, disengage and clear commands through the
 * event bus, and handles the PIN dialog and Bluetooth/location prerequisites.
 */
public class ScanFragment extends Fragment
{
    /**
     * Holds only the PIN dialog, since the error and location dialogs are shown without being
     * stored here.
     */
    private AlertDialog dialog;

    private View                 locationsLayout;
    private Button               backgroundLocationsButton;
    private CustomButton clearButton;
    private CustomButton disengageButton;
    private CustomButton scanButton;
    private ProgressBar progressBar;
    private TextView    scanningText;
    private ListView    deviceList;
    private DeviceListAdapter deviceAdapter;

    /**
     * Called from onDestroy, after which any handler touching these fields would throw. The open
     * PIN dialog is dismissed so it does not outlive the fragment.
     */
    private void releaseViews() {
        // Destroy data adapters first
        deviceAdapter = null;

        deviceList         = null;
        scanButton         = null;
        disengageButton    = null;
        clearButton        = null;
        progressBar        = null;
        scanningText       = null;

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        locationsLayout           = null;
        backgroundLocationsButton = null;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden hint takes no space in the layout.
     */
    private void setLocationsVisible(boolean visible) {
        locationsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static void onDisengageClick(final View view) {
        // Posted on the event bus as Command(5, 6); the receiver interprets the codes.
        EventBus.getDefault().post(new Command(5, 6));
    }

    /**
     * Wired to the clear button, and like disengage it ignores the view argument.
     */
    private static void onClearClick(final View view) {
        EventBus.getDefault().post(new Command(8));
    }

    /**
     * Hides the hint on screen only. AppState.showBackgroundLocationHint is left as is, so the
     * next ServiceEvent of type 17 shows it again if that flag is still set.
     */
    private void onBackgroundLocationsClick(final View view) {
        setLocationsVisible(false);
    }

    /**
     * Reads the text at click time, so edits made up to the press of Verify are included.
     */
    private void onPinConfirmed(final EditText editText,
                                final DialogInterface dialog,
                                final int which) {
        submitPin(editText.getText().toString());
    }

    /**
     * Posts Command(6) only. The PIN dialog state in AppState keeps the value 1 that showPinDialog
     * set, until another path resets it.
     */
    private static void onPinCancelled(final DialogInterface dialog,
                                       final int which) {
        EventBus.getDefault().post(new Command(6));
    }

    @Override
    public void onDestroy() {
        releaseViews();
        super.onDestroy();
    }

    /**
     * Paired with the register call in onResume, so the bus never delivers events to a paused
     * fragment.
     */
    @Override public void onPause()
    {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Registration happens after super.onResume. Bluetooth is checked only when BLUETOOTH_CONNECT
     * is usable (below S, or granted) and no enable prompt has been requested yet.
     */
    @Override public void onResume()
    {
        super.onResume();
        EventBus.getDefault().register(this);

        // Check if Bluetooth is enabled
        Activity activity = requireActivity();
        if (((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ||
             (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) &&
            !AppState.getInstance().isBluetoothEnableRequested()) {
            boolean isBluetoothEnabled = false;
            BluetoothManager bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if ((adapter != null) && adapter.isEnabled()) {
                AppState.getInstance().setBluetoothEnabled(true);
                isBluetoothEnabled = true;
            } else {
                // Marked as requested before the prompt starts, because returning from that prompt
                // runs onResume again and would otherwise prompt a second time.
                AppState.getInstance().setBluetoothEnableRequested(true);

                // Prompt user to enable Bluetooth
                AppState.getInstance().setBluetoothEnabled(false);

                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer arrives in onActivityResult under request code 100.
                startActivityForResult(intent, 100);
            }

            scanButton.setPressable(isBluetoothEnabled);
        }

        // Syncs the button with the stored flag on every resume, including when the check above
        // was skipped. It therefore decides the final pressable state.
        boolean isBluetoothEnabled = AppState.getInstance().isBluetoothEnabled();
        scanButton.setPressable(isBluetoothEnabled);
    }

    /**
     * AppState is reset to no PIN pending even when no dialog is open, so callers can use this to
     * clear the state alone.
     */
    public void dismissPinDialog() {
        // State 0 means no PIN dialog is pending.
        AppState.getInstance().setPinDialogState(0);

        if (dialog == null) {
            return;
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * States 1, 2, 4 and 5 count as busy, and every other value counts as idle. For example, 0
     * (used below when there is no current peripheral) gives true and 4 gives false.
     */
    public boolean isIdleState(final int state) {
        switch (state) {
            case 1:
            case 2:
            case 4:
            case 5: {
                return false;
            }
            default: {
                break;
            } // End of default
        } // End of switch (state)

        return true;
    }

    /**
     * Both arguments are string resource ids. The dialog can only be closed with OK and is not
     * stored in a field, so releaseViews does not dismiss it.
     */
    public void showErrorDialog(final int title,
                                final int message) {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(requireActivity());
        errorDialog.setCancelable(false);
        errorDialog.setTitle(getString(title));
        errorDialog.setMessage(getString(message));
        errorDialog.setPositiveButton(getString(R.string.BUTTON_NAME_OK),
                                      null);
        AlertDialog errorAlert = errorDialog.create();
        errorAlert.show();
    }

    /**
     * Same non-cancelable, OK-only pattern with fixed strings, shown when a scan would start while
     * both location providers are off.
     */
    public void showLocationDialog() {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(requireActivity());
        errorDialog.setCancelable(false);
        errorDialog.setTitle(getString(R.string.bluetooth_permissions));
        errorDialog.setMessage(getString(R.string.locations_enable_details));
        errorDialog.setPositiveButton(getString(R.string.BUTTON_NAME_OK),
                                      null);
        AlertDialog errorAlert = errorDialog.create();
        errorAlert.show();
    }

    /**
     * Any earlier PIN dialog is dismissed first so the field tracks a single dialog. State 1 and
     * pin -1 are set before the new one is shown.
     */
    public void showPinDialog() {
        dismissPinDialog();

        AppState.getInstance().setPinDialogState(1);
        AppState.getInstance().setPin(-1);

        Activity activity = requireActivity();

        // Display the pin dialog
        AlertDialog.Builder   builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        LayoutInflater inflater = activity.getLayoutInflater();
        View           layout   = inflater.inflate(R.layout.dialog_edit_text,
                                                   null);
        builder.setView(layout);
        final EditText pinInput = layout.findViewById(R.id.editTextDialog);
        // Returns true, consuming the action, only for submit actions. Any other action falls
        // through to the editor's default handling.
        pinInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView,
                                          int actionId,
                                          KeyEvent event) {
                boolean isSubmitAction = AppUtils.isSubmitAction(actionId);
                if (isSubmitAction) {
                    submitPin(pinInput.getText().toString());
                }

                return isSubmitAction;
            }
        });
        builder.setTitle(getString(R.string.enter_pin));
        builder.setPositiveButton(getString(R.string.BUTTON_NAME_VERIFY),
                                  (dialogInterface, which) -> onPinConfirmed(pinInput, dialogInterface, which));
        builder.setNegativeButton(getString(R.string.BUTTON_NAME_CANCEL),
                                  (dialogInterface, which) -> onPinCancelled(dialogInterface, which));

        dialog = builder.create();
        // Forces the soft keyboard open as soon as the dialog appears, so the PIN can be typed
        // without tapping the field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Shows Stop and the progress indicators only when scanMode is 1 and no PIN is pending. For
     * example, scanMode 1 with PIN dialog state 1 makes visibility INVISIBLE, so the else branch
     * shows Scan and hides progress.
     */
    public void updateScanButton(int scanMode) {
        int pinLock = AppState.getInstance().getPinDialogState();
        int visibility = ((pinLock != 0) ? View.INVISIBLE : View.VISIBLE);
        if ((scanMode == 1) && (visibility == View.VISIBLE)) {
            scanButton.setText(R.string.BUTTON_NAME_STOP);
            progressBar.setVisibility(visibility);
            scanningText.setVisibility(visibility);
        } else {
            scanButton.setText(R.string.BUTTON_NAME_SCAN);
            progressBar.setVisibility(View.INVISIBLE);
            scanningText.setVisibility(View.INVISIBLE);
        }
    }

    public void submitPin(String pinCode) {
        int formattedPinCode;

        // Non-numeric or empty input is refused: nothing is sent and the PIN dialog opens again.
        try {
            formattedPinCode = Integer.parseInt(pinCode);
        } catch (Exception e) {
            e.printStackTrace();
            // Reopening also resets the stored pin to -1 through showPinDialog.
            showPinDialog();
            return;
        }

        // The parsed number is stored in AppState, but the original text is posted. Input "0123"
        // stores 123 while Command(10) carries "0123".
        AppState.getInstance().setPinDialogState(0);

        AppState.getInstance().setPin(formattedPinCode);
        EventBus.getDefault().post(new Command(10,
                              pinCode));
    }

    public void onEventMainThread(final PressableEvent event) {
        // Pressability is taken straight from the event, without the Bluetooth or idle checks used
        // elsewhere.
        scanButton.setPressable(event.isPressable());
        deviceAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(final LocationPermissionEvent event) {
        setLocationsVisible(event.visible);
    }

    /**
     * An active toggle opens a fresh PIN dialog, and an inactive one dismisses it and clears the
     * pending state.
     */
    public void onEventMainThread(final ScanToggleEvent event) {
        if (event.isActive()) {
            showPinDialog();
        } else {
            dismissPinDialog();
        }
    }

    public void onEventMainThread(final DevicesEvent event)
    {
        // The list is replaced rather than merged, so devices missing from the event disappear
        // from the screen.
        deviceAdapter.clear();
        deviceAdapter.addAll(event.getDevices());
        // Tell the UI to update
        deviceAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(final ServiceEvent event) {
        int  connectionState;
        int  value;
        int  state;
        int  result;
        BlePeripheral peripheral;

        state  = event.getType();
        result = event.getResult();
        value  = event.getValue();
        // Dispatch is on the event type, and any type not listed here is ignored.
        switch (state) {
            default: {
                break;
            } // End of default
            case 2: {
                // Result 1 for state 2 resets the scan UI to its idle look.
                if (result == 1) {
                    scanButton.setText(R.string.BUTTON_NAME_SCAN);
                    progressBar.setVisibility(View.INVISIBLE);
                    scanningText.setVisibility(View.INVISIBLE);
                }
                break;
            } // End of case 2
            case 3: {
                // Update the scan button text and progress bar's visibility
                if (value == 1) {
                    scanButton.setText(R.string.BUTTON_NAME_STOP);
                    progressBar.setVisibility(View.VISIBLE);
                    scanningText.setVisibility(View.VISIBLE);
                } else if (value == 0) {
                    scanButton.setText(R.string.BUTTON_NAME_SCAN);
                    progressBar.setVisibility(View.INVISIBLE);
                    scanningText.setVisibility(View.INVISIBLE);
                }
                break;
            } // End of case 3
            case 4: {
                disengageButton.setEnabled(true);
                break;
            } // End of case 4
            case 5: {
                // For state 5, disengage stays enabled unless the value is 1.
                disengageButton.setEnabled(value != 1);
                break;
            } // End of case 5
            case 6: {
                dismissPinDialog();
                break;
            } // End of case 6
            // Type 17 rebuilds the whole screen from AppState and ConnectionStore. Scan is
            // pressable only with Bluetooth enabled and an idle current peripheral, and no
            // peripheral counts as state 0, which is idle.
            case 17: {
                // Update the UI
                AppState     appState = AppState.getInstance();
                peripheral = appState.getCurrentPeripheral();
                connectionState = ((peripheral == null) ? 0 : peripheral.getConnectionState());
                scanButton.setPressable(appState.isBluetoothEnabled() && isIdleState(connectionState));
                // Update the scan button text and progress bar's visibility
                updateScanButton(appState.scanMode);
                // Display the locations container if the back ground locations are required
                setLocationsVisible(appState.showBackgroundLocationHint);
                // A nonzero state recreates the dialog through showPinDialog, which also resets
                // the stored pin to -1.
                if (AppState.getInstance().getPinDialogState() == 0) {
                    dismissPinDialog();
                } else {
                    showPinDialog();
                }

                ArrayList<BlePeripheral> devices = AppState.getInstance().peripherals;
                // A null peripheral list leaves the adapter's current contents in place.
                if (devices != null) {
                    deviceAdapter.clear();
                    deviceAdapter.addAll(devices);
                    deviceAdapter.notifyDataSetChanged();
                }

                DeviceEntry device = ConnectionStore.getInstance().getConnectedDevice();
                // Disengage is enabled only when a connected device entry exists and that entry is
                // enabled.
                disengageButton.setEnabled((device != null) && device.isEnabled());
                break;
            } // End of case 17
        } // End of switch (state)
    }

    public void onEventMainThread(ModeEvent event)
    {
        // The mode value is run through isIdleState, so modes 1, 2, 4 and 5 make the scan button
        // unpressable.
        final int stateId = event.getMode();

        boolean isBluetoothEnabled = AppState.getInstance().isBluetoothEnabled();
        boolean isIdle = isIdleState(stateId);
        scanButton.setPressable(isBluetoothEnabled && isIdle);

        deviceAdapter.notifyDataSetChanged();
    }

    @Override public void onActivityResult(int requestCode,
                                           int resultCode,
                                           Intent data)
    {
        // Handles only the enable-Bluetooth prompt started in onResume; any non-OK result, including
        // back, counts as disabled.
        if (requestCode == 100) {
            boolean enabled;
            if (resultCode == Activity.RESULT_OK) {
                AppState.getInstance().setBluetoothEnabled(true);
                enabled = true;
            } else {
                AppState.getInstance().setBluetoothEnabled(false);
                enabled = false;
            }

            // Pressability follows the prompt's outcome, matching what was just stored in
            // AppState.
            scanButton.setPressable(enabled);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_scan, container, false);

        // The list view contains the peripherals found
        deviceList = view.findViewById(R.id.listViewPeripherals);
        deviceAdapter = new DeviceListAdapter(requireActivity());
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view,
                                    int position,
                                    long id) {
                // Taps are ignored while Bluetooth is off. Otherwise Command(4, 1, position) is
                // posted first, then Command(7, 1), with the list position passed through
                // unchanged.
                if (!AppState.getInstance().isBluetoothEnabled()) {
                    return;
                }

                EventBus.getDefault().post(new Command(4,
                                      1,
                                      position));
                EventBus.getDefault().post(new Command(7,
                                      1));
            }
        });

        // Set up the scan button
        scanButton = view.findViewById(R.id.buttonScan);
        scanButton.setOnClickListener(new View.OnClickListener() {

            // Captured once when the listener is created during onCreateView, while the fragment
            // is attached.
            final Activity activity = requireActivity();

            @Override
            public void onClick(View button) {
                // A click on an unpressable button only explains the cause and posts nothing. On S
                // and later it reports a missing BLUETOOTH_SCAN, and on M through R it reports
                // when neither coarse nor fine location is granted. Otherwise it returns silently.
                if (!scanButton.isPressable()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(activity,
                                  Manifest.permission.BLUETOOTH_SCAN) !=
                            PackageManager.PERMISSION_GRANTED) {
                            showErrorDialog(R.string.bluetooth_permissions, R.string.bluetooth_permissions_details_denied);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean showError = false;
                        if (ContextCompat.checkSelfPermission(activity,
                                  Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                            // No coarse location check fine location
                            if (ContextCompat.checkSelfPermission(activity,
                                      Manifest.permission.ACCESS_FINE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED) {
                                showError = true;
                            }
                        }
                        if (showError) {
                            // No coarse or fine location display error
                            showErrorDialog(R.string.location_permission, R.string.location_permission_denied);
                        }
                    }
                    return;
                }

                // On S and later, a scan also needs coarse or fine location, and either one is
                // enough.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(activity,
                              Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                        // No coarse location check fine location
                        if (ContextCompat.checkSelfPermission(activity,
                                  Manifest.permission.ACCESS_FINE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED) {
                            showErrorDialog(R.string.location_permission, R.string.location_permission_functionality);
                            return;
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The location-services check runs only when starting a scan (scanMode 0), so
                    // stopping is never blocked by disabled location.
                    if (AppState.getInstance().scanMode == 0) {
                        LocationManager lm = (LocationManager)activity.getSystemService(Activity.LOCATION_SERVICE);

                        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            showLocationDialog();
                            return;
                        }

                    }
                }
                // A missing BLUETOOTH_SCAN ends the click here silently, with no dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(activity,
                              Manifest.permission.BLUETOOTH_SCAN) !=
                        PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }

                // The same Command(3) is posted whether the scan is starting or stopping. The
                // button text changes only when later ServiceEvents report the scan state.
                EventBus.getDefault().post(new Command(3));
            }
        });
        // The initial state comes from AppState, and onResume refines it once the fragment is
        // resumed.
        scanButton.setPressable(AppState.getInstance().isBluetoothEnabled());

        // Set up the disengage button
        disengageButton = view.findViewById(R.id.buttonDisengage);
        disengageButton.setOnClickListener((button) -> onDisengageClick(button));

        // Set up the clear button
        clearButton = view.findViewById(R.id.buttonClear);
        clearButton.setOnClickListener((button) -> onClearClick(button));

        // Set up the progress bar
        progressBar = view.findViewById(R.id.progressBarScan);

        // Get the text view object to display scanning
        scanningText = view.findViewById(R.id.textViewScanning);

        // Get the locations container and set up a click listener for its button
        locationsLayout = view.findViewById(R.id.layoutBackgroundLocations);
        // Its click hides the locations hint for this view only, as described at
        // onBackgroundLocationsClick.
        backgroundLocationsButton = view.findViewById(R.id.buttonBackgroundLocations);
        backgroundLocationsButton.setOnClickListener((button) -> onBackgroundLocationsClick(button));

        return view;
    }
}
