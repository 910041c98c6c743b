/*
 * A compound view with a profile button. A click posts Command 21, disables the button, shows a
 * spinner and starts a 4-second timeout. onProfileUpdated cancels the timeout, hides the spinner,
 * applies the profile and enables the button again. If no update arrives within 4000 ms, the
 * timeout calls onProfileUpdated with the stored profile, which restores the previous look.
 * Profiles 0, 1 and 2 set an image and tint and make the button clickable; 127 applies the
 * disabled tint and makes it unclickable.
 */
package com.norrano.alpconnect.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import state.AppState;

import de.greenrobot.event.EventBus;

import events.Command;

public class DeviceProfileView extends RelativeLayout implements View.OnClickListener
{
	private PorterDuff.Mode tintMode;
	private ImageButton profileButton;
	private ProgressBar spinner;
	private int profile;
	private Handler handler;
	private Runnable timeoutRunnable;

	public DeviceProfileView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		tintMode = PorterDuff.Mode.MULTIPLY;
		initViews(context);
	}

	/**
	 * The pending timeout is removed before a new one is posted, so repeated clicks restart the
	 * 4000 ms wait instead of stacking several timeouts.
	 */
	private void scheduleTimeout()
	{
		handler.removeCallbacks(timeoutRunnable);
		handler.postDelayed(timeoutRunnable, 4000);
	}

	private void initViews(Context context)
	{
		inflate(context, R.layout.view_device_profile, this);
		profileButton = (ImageButton)findViewById(R.id.imageButtonDeviceProfile);
		profileButton.setOnClickListener(this);
		spinner = (ProgressBar)findViewById(R.id.spinnerView);
		spinner.setVisibility(View.INVISIBLE);
		handler = AppState.getInstance().getHandler();
		// The view starts as profile 127, not clickable, with the image from the layout. This call
		// runs before timeoutRunnable exists, which works because setProfile does not use it.
		setProfile(127);

		timeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				onProfileUpdated(profile);
			}
		};
	}

	/**
	 * The profile is stored before the switch, so an unknown value is remembered even though the
	 * default case returns without changing the look; a later timeout passes that stored value
	 * back in.
	 */
	private void setProfile(int profile)
	{
		this.profile = profile;
		boolean clickable;
		switch(profile)
		{
		case 0:
			profileButton.setImageResource(R.drawable.device_profile_a);
			profileButton.setColorFilter(getResources().getColor(R.color.device_profile_a), tintMode);
			clickable = true;
			break;

		case 1:
			profileButton.setImageResource(R.drawable.device_profile_b);
			profileButton.setColorFilter(getResources().getColor(R.color.device_profile_b), tintMode);
			clickable = true;
			break;

		case 2:
			profileButton.setImageResource(R.drawable.device_profile_c);
			profileButton.setColorFilter(getResources().getColor(R.color.device_profile_c), tintMode);
			clickable = true;
			break;

		case 127://disabled profile
			profileButton.setColorFilter(getResources().getColor(R.color.profile_disabled), tintMode);
			clickable = false;
			break;

		default:
			return;
		}
		profileButton.setClickable(clickable);
	}

	public void onProfileUpdated(int profile)
	{
		handler.removeCallbacks(timeoutRunnable);
		spinner.setVisibility(View.INVISIBLE);
		setProfile(profile);
		// The button is enabled even for profile 127; clicks stay off there because setProfile
		// made it unclickable.
		profileButton.setEnabled(true);
	}

	@Override
	public void onClick(View view)
	{
		EventBus.getDefault().post(new Command(21));
		profileButton.setEnabled(false);
		spinner.setVisibility(View.VISIBLE);
		scheduleTimeout();
	}

	/**
	 * The label is looked up each time this is called; it is not kept in a field.
	 */
	public void setTextColor(int color)
	{
		TextView textView = (TextView)findViewById(R.id.textViewDeviceProfileText);
		textView.setTextColor(color);
	}
}
