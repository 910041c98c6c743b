/*
 * A button that shows the radar profile (city in yellow or red, highway, or disabled) and requests
 * a change over EventBus. A click posts Command(11), disables the button, shows a spinner and
 * starts a 4-second timeout. onProfileUpdated is called with the reply, or by the timeout with the
 * current profile. It cancels the timeout, hides the spinner, applies the profile and re-enables
 * the button. startPulse and stopPulse blink the whole view every 150 ms on the shared AppState
 * handler.
 */
package com.norrano.alpconnect.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import state.AppState;

import de.greenrobot.event.EventBus;

import events.Command;

public class RadarProfileView extends RelativeLayout implements View.OnClickListener {

	private ImageButton profileButton;
	
	private ProgressBar spinner;
	
	private TextView profileLabel;
	
	private Handler handler;
	
	private Runnable pulseRunnable;
	
	private Runnable timeoutRunnable;
	
	private int profile;
	
	private boolean pulsing;
	
	/**
	 * MULTIPLY tints the drawable with the profile color.
	 */
	private PorterDuff.Mode colorMode = PorterDuff.Mode.MULTIPLY;
	
	private void startTimeout() {
		handler.removeCallbacks(timeoutRunnable);
		// Removing first keeps a single pending timeout, so repeated clicks restart the 4000 ms
		// wait instead of stacking.
		handler.postDelayed(timeoutRunnable, 4000);
	}
	
	public RadarProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.view_radar_profile, this);
		
		profileButton = (ImageButton)findViewById(R.id.imageButton);
		profileButton.setOnClickListener(this);
		
		profileLabel = (TextView)findViewById(R.id.textView);
		
		spinner = (ProgressBar)findViewById(R.id.spinnerView);
		spinner.setVisibility(INVISIBLE);
		
		handler = AppState.getInstance().getHandler();
		
		// 127 gives the disabled look and an unclickable button until a real profile arrives.
		setProfile(127);
		pulsing = false;
		
		pulseRunnable = new Runnable() {
			
			@Override
			public void run() {
				toggleAlpha();
				
				handler.postDelayed(this, 150L);
			}
		};
		
		timeoutRunnable = new Runnable() {
			
			@Override
			public void run() {
				// The timeout re-applies the stored profile, which only clears the waiting state.
				onProfileUpdated(profile);
			}
		};
	}
	
	private void toggleAlpha() {
		setAlpha(getAlpha() < 1.0f ? 1.0f : 0.3f);
	}
	
	private void setProfile(int profile) {
		this.profile = profile;
		
		// This default is the label that profile 127 keeps, since its case does not set one.
		int description = R.string.CITY;
		
		switch(profile) {
		case 0:
			description = R.string.CITY;
			profileButton.setImageResource(R.drawable.radar_profile_city);
			profileButton.setColorFilter(getResources().getColor(R.color.radar_profile_yellow), colorMode);
			profileButton.setClickable(true);
			break;

		case 1:
			description = R.string.CITY;
			profileButton.setImageResource(R.drawable.radar_profile_city);
			profileButton.setColorFilter(getResources().getColor(R.color.radar_profile_red), colorMode);
			profileButton.setClickable(true);
			break;
			
		case 2:
			profileButton.setImageResource(R.drawable.radar_profile_highway);
			profileButton.setColorFilter(getResources().getColor(R.color.radar_profile_green), colorMode);
			profileButton.setClickable(true);
			description = R.string.HIGHWAY;
			break;
			
		case 127:
			profileButton.setImageResource(R.drawable.radar_profile_city);
			profileButton.setColorFilter(getResources().getColor(R.color.profile_disabled), colorMode);
			profileButton.setClickable(false);
			break;
			
		default:
			// this.profile already holds the unknown value, so a later timeout passes it again and
			// it is ignored again.
			return;
		}
		
		profileLabel.setText(description);
	}
	
	public void startPulse() {
		// The pulsing flag stops duplicate pulse chains and makes stop a no-op when idle.
		if (pulsing) {
			return;
		}
		
		pulsing = true;
		// Dimming at once makes the first toggle, 150 ms later, return to full alpha.
		setAlpha(0.3f);
		handler.postDelayed(pulseRunnable, 150L);
	}
	
	public void stopPulse() {
		if (!pulsing) {
			return;
		}
		
		pulsing = false;
		
		handler.removeCallbacks(pulseRunnable);
		setAlpha(1.0f);
	}
	
	/**
	 * Prepare for receiving another profile message
	 * @param profile
	 */
	public void onProfileUpdated(int profile) {
		handler.removeCallbacks(timeoutRunnable);
		spinner.setVisibility(INVISIBLE);
		
		setProfile(profile);
		// Enabled and clickable are separate flags, so after profile 127 the button is enabled but
		// still not clickable.
		profileButton.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		EventBus.getDefault().post(new Command(11));
		// Click not allowed until we receive the response
		profileButton.setEnabled(false);
		
		spinner.setVisibility(VISIBLE);
		
		// Restart the response timeout
		startTimeout();
	}
}
