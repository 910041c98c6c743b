/*
 * A compound view that shows the alarm count on a button in a digital font, with a singular or
 * plural label beside it. Clicking the button posts Command 33 on EventBus.
 */
package com.norrano.alpconnect.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import de.greenrobot.event.EventBus;

import events.Command;

public class AlarmCountView extends RelativeLayout implements View.OnClickListener
{
	private Button countButton;
	private TextView countLabel;
	private String singularLabel;
	private String pluralLabel;
	private int count;

	public AlarmCountView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		initViews(context);
	}

	private void initViews(Context context)
	{
		inflate(context, R.layout.view_alarm_count, this);
		countButton = (Button)findViewById(R.id.buttonAlarmCount);
		countButton.setOnClickListener(this);
		countLabel = (TextView)findViewById(R.id.textViewAlarmCount);
		singularLabel = context.getString(R.string.alarm);
		pluralLabel = context.getString(R.string.alarms);
		// Starting at -1 means the first setAlarmsCount call draws for any real count, including
		// 0.
		count = -1;
		// The font is loaded from the assets each time an instance is created.
		Typeface digitalFont = Typeface.createFromAsset(context.getAssets(), "fonts/DS-DIGII.TTF");
		countButton.setTypeface(digitalFont);
	}

	@Override
	public void onClick(View view)
	{
		EventBus.getDefault().post(new Command(33));
	}

	/**
	 * A repeated value is skipped. The singular label is used only for exactly 1, so 0 shows the
	 * plural; for example, 3 shows "3" with the plural label.
	 */
	public void setAlarmsCount(int number)
	{
		if (count == number) return;
		count = number;
		if (count == 1)
			countLabel.setText(singularLabel);
		else
			countLabel.setText(pluralLabel);
		countButton.setText(Integer.toString(count));
	}
}
