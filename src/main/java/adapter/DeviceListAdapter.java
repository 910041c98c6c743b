package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import app.ble.BlePeripheral;
import state.AppState;

/**
 * One row per found peripheral with its name and connection state; rows are greyed out while
 * Bluetooth is off. Keeps its own list, so filling it never changes the list it was filled from.
 */
public class DeviceListAdapter extends ArrayAdapter<BlePeripheral> {

  public DeviceListAdapter(Context context) {
    super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = super.getView(position, convertView, parent);
    BlePeripheral peripheral = getItem(position);
    int state;
    if (peripheral.isConnecting()) {
      state = R.string.CONN_CONNECTING;
    } else if (peripheral.isActiveState()) {
      state = R.string.NOTIFICATION_DEVICE_CONNECTED;
    } else {
      state = R.string.CONN_DISCONNECTED;
    }
    boolean enabled = AppState.getInstance().isBluetoothEnabled();
    TextView nameText = row.findViewById(android.R.id.text1);
    nameText.setText(peripheral.getDeviceName());
    nameText.setEnabled(enabled);
    TextView stateText = row.findViewById(android.R.id.text2);
    stateText.setText(state);
    stateText.setEnabled(enabled);
    return row;
  }
}
