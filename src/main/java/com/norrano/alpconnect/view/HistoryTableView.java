/*
 * Shows the recent-alarm list through an AlarmAdapter that holds the same ArrayList as this view,
 * so each add, replace or clear changes the list and then calls notifyDataSetChanged. The clear
 * button opens a confirmation dialog that cannot be cancelled; OK only posts Command 25 on
 * EventBus. The slide methods show or hide the slide icon and its caption.
 */
package com.norrano.alpconnect.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import java.util.ArrayList;

import adapter.AlarmAdapter;

import de.greenrobot.event.EventBus;

import events.Command;

import messages.Alert;

public class HistoryTableView extends RelativeLayout
{
	private ImageView slideIcon;
	private TextView recentAlarmsText;
	private ArrayList<Alert> alarms;
	private AlarmAdapter adapter;

	public HistoryTableView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		initViews(context);
	}

	private void initViews(final Context context)
	{
		inflate(context, R.layout.view_history_table, this);
		// 100 is only the starting capacity; the list has no upper limit.
		alarms = new ArrayList<Alert>(100);
		// The adapter reads this same list instance, so every change to it must be followed by
		// refreshList for the ListView to show it.
		adapter = new AlarmAdapter(context, alarms);
		setClickable(true);
		slideIcon = (ImageView)findViewById(R.id.historyIconSlideUp);
		recentAlarmsText = (TextView)findViewById(R.id.historyTextViewRecentAlarms);
		ListView historyListView = (ListView)findViewById(R.id.historyListView);
		historyListView.setAdapter(adapter);

		final Button clearButton = (Button)findViewById(R.id.buttonClearHistoryTable);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Resources resources = context.getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The back key or a tap outside cannot dismiss the dialog; the user must choose OK
				// or Cancel.
				builder.setCancelable(false);
				String title = resources.getString(R.string.TITLE_CLEAR_RECENT_ALARMS);
				builder.setTitle(title);
				String message = resources.getString(R.string.TEXT_CLEAR_RECENT_ALARMS);
				builder.setMessage(message);

				DialogInterface.OnClickListener okListener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// This view does not clear its own list here; clearAlarms is the
							// method that does that.
							EventBus.getDefault().post(new Command(25));
						}
					};

				builder.setPositiveButton(resources.getString(R.string.BUTTON_NAME_OK), okListener);
				// A null listener means Cancel just closes the dialog.
				builder.setNegativeButton(resources.getString(R.string.BUTTON_NAME_CANCEL), null);

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	private void refreshList()
	{
		adapter.notifyDataSetChanged();
	}

	public void addAlarm(Alert alarm)
	{
		if(alarm==null) return;
		alarms.add(alarm);
		refreshList();
	}

	public void clearAlarms()
	{
		alarms.clear();
		refreshList();
	}

	public void showSlideUpDown()
	{
		slideIcon.setVisibility(View.VISIBLE);
		recentAlarmsText.setVisibility(View.VISIBLE);
		slideIcon.setImageResource(R.drawable.icon_slide_up_down);
	}

	/**
	 * Shows the same views as showSlideUpDown and differs only in the drawable.
	 */
	public void showSlideUp()
	{
		slideIcon.setVisibility(View.VISIBLE);
		recentAlarmsText.setVisibility(View.VISIBLE);
		slideIcon.setImageResource(R.drawable.icon_slide_up);
	}

	public void hideSlideIcon()
	{
		slideIcon.setVisibility(View.INVISIBLE);
		recentAlarmsText.setVisibility(View.INVISIBLE);
	}

	/**
	 * A null argument is ignored and the current list is kept. Otherwise the contents are replaced
	 * by copying the references, so later changes to alarmList itself do not reach this view.
	 */
	public void setAlarms(ArrayList<Alert> alarmList)
	{
		if(alarmList==null) return;
		alarms.clear();
		alarms.addAll(alarmList);
		refreshList();
	}
}
