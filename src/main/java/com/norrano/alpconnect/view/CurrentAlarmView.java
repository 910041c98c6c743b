/*
 * An overlay that shows the current alarm's title and info and then fades to transparent.
 * showAlarm stops any fade that is pending or running, sets full opacity and marks the view dirty.
 * scheduleFadeOut, which waits 2 s, and fadeOutImmediately each post fadeRunnable on AppState's
 * handler only while the view is dirty, and both clear the flag, so at most one fade is queued per
 * alarm shown. The fade animates alpha to 0 over 2000 ms.
 */
package com.norrano.alpconnect.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import state.AppState;

import messages.Alert;

public class CurrentAlarmView extends RelativeLayout
{
	private TextView titleText;
	private TextView infoText;
	private TextView numberText;
	private boolean dirty;
	private ObjectAnimator fadeAnimator;
	private Runnable fadeRunnable;
	private Handler handler;

	public CurrentAlarmView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		initViews(context);
	}

	private void initViews(Context context)
	{
		inflate(context, R.layout.view_current_alarm, this);
		titleText = (TextView)findViewById(R.id.textView);
		infoText = (TextView)findViewById(R.id.infoView);
		numberText = (TextView)findViewById(R.id.numberView);
		dirty = false;
		setAlpha(0.0f);

		// Given a single target value, the animator starts from the current alpha each time it
		// runs, so it fades from 1.0 after showAlarm.
		fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0f);
		fadeAnimator.setDuration(2000);

		handler = AppState.getInstance().getHandler();
		fadeRunnable = new Runnable() {
			@Override
			public void run()
			{
				fadeAnimator.start();
			}
		};
		Typeface digitalFont = Typeface.createFromAsset(context.getAssets(), "fonts/DS-DIGII.TTF");
		numberText.setTypeface(digitalFont);
	}

	public void scheduleFadeOut()
	{
		if (dirty)
		{
			dirty = false;
			handler.postDelayed(fadeRunnable, 2000);
		}
	}

	public void fadeOutImmediately()
	{
		if (dirty)
		{
			dirty = false;
			handler.post(fadeRunnable);
		}
	}

	/**
	 * A null alarm is ignored. The number is hidden here, so setCurrentAlarmIndex must be called
	 * after showAlarm for the number to appear.
	 */
	public void showAlarm(Alert alarm)
	{
		if (alarm == null) return;

		fadeAnimator.cancel();
		handler.removeCallbacks(fadeRunnable);
		titleText.setText(alarm.getTitle());
		infoText.setText(alarm.getInfo());
		numberText.setVisibility(View.GONE);
		setAlpha(1.0f);
		dirty = true;
	}

	/**
	 * Overrides View.isDirty to return the alarm-shown flag rather than the view's drawing state.
	 */
	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	public void setCurrentAlarmIndex(int index)
	{
		// For example, index 3 shows "3.".
		numberText.setText(index + ".");
		numberText.setVisibility(View.VISIBLE);
	}
}
