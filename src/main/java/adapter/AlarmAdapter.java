package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import messages.Alert;

/**
 * One row per alarm of the given list, showing its title and info; the list is shown as it is, so
 * changes to it appear after notifyDataSetChanged.
 */
public class AlarmAdapter extends ArrayAdapter<Alert> {

  public AlarmAdapter(Context context, ArrayList<Alert> alarms) {
    super(context, android.R.layout.simple_list_item_2, android.R.id.text1, alarms);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = super.getView(position, convertView, parent);
    Alert alarm = getItem(position);
    ((TextView) row.findViewById(android.R.id.text1)).setText(alarm.getTitle());
    ((TextView) row.findViewById(android.R.id.text2)).setText(alarm.getInfo());
    return row;
  }
}
