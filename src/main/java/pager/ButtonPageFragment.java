package pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.view.AlarmCountView;
import com.norrano.alpconnect.view.MuteView;
import com.norrano.alpconnect.view.RadarProfileView;
import com.norrano.alpconnect.view.SuppressView;

import de.greenrobot.event.EventBus;

import app.alert.MuteSettings;

import device.ConnectionMonitor;
import device.DeviceState;

import ble.protocol.PacketCodec;

import events.DeviceStateEvent;
import events.PacketEvent;
import events.ServiceEvent;
import events.StateEvent;

import state.AppState;

/**
 * The button page of the drive and map screens: mute, suppress, radar profile and alarm count.
 * The buttons post their commands themselves; the service's answers bring their states back here.
 */
public class ButtonPageFragment extends Fragment {
  private MuteView muteView;
  private SuppressView suppressView;
  private RadarProfileView radarProfileView;
  private AlarmCountView alarmCountView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_button_page, container, false);
    muteView = view.findViewById(R.id.muteView);
    suppressView = view.findViewById(R.id.suppressView);
    radarProfileView = view.findViewById(R.id.radarProfileView);
    alarmCountView = view.findViewById(R.id.alarmCountView);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    EventBus.getDefault().register(this);
    radarProfileView.onProfileUpdated(AppState.getInstance().radarProfile);
    showSuppressState(ConnectionMonitor.getInstance().getState());
  }

  @Override
  public void onPause() {
    EventBus.getDefault().unregister(this);
    super.onPause();
  }

  public void onEventMainThread(ServiceEvent event) {
    switch (event.getType()) {
      // the value of a mute command is the new mute state
      case 9:
        muteView.updateMuteState(event.getValue());
        break;
      case 22:
        suppressView.updateSuppressState(12);
        break;
      // the radar alarms were cleared
      case 33:
        alarmCountView.setAlarmsCount(0);
        break;
    }
  }

  /** The device was disconnected: no alarms are left. */
  public void onEventMainThread(StateEvent event) {
    if (!event.isKeepScreenOn()) {
      alarmCountView.setAlarmsCount(0);
    }
  }

  /** The settings block in force. */
  public void onEventMainThread(DeviceStateEvent event) {
    showSuppressState(event.getState());
  }

  /** Suppressing is available when the settings block teaches it. */
  private void showSuppressState(DeviceState state) {
    suppressView.updateSuppressState(state.getTeachSuppress() != 0 ? 10 : 13);
  }

  /**
   * Frame 0x90 0x0D answers a radar profile request with the profile in its third byte; a radar
   * frame brings the radar tracker's alarms, and parking (0x90 0x02, 0x03) ends them. Each packet
   * shows the mute mode in force.
   */
  public void onEventMainThread(PacketEvent event) {
    byte[] data = event.getData();
    boolean status = PacketCodec.toUnsigned(data[0]) == 144;
    int type = PacketCodec.toUnsigned(data[1]);
    if (status && type == 13) {
      radarProfileView.onProfileUpdated(PacketCodec.toUnsigned(data[2]));
    }
    if (event.getAlarmTracker() != null) {
      alarmCountView.setAlarmsCount(event.getAlarmTracker().getAlarmCount());
    } else if (status && (type == 2 || type == 3)) {
      alarmCountView.setAlarmsCount(0);
    }
    muteView.setMuteState(MuteSettings.getInstance().getMuteMode());
  }
}
