/*
 * A mute button that mirrors the mute mode and sends mute commands over EventBus. A click posts
 * Command(9, 0) and blocks further clicks until updateMuteState brings the reply. A long click
 * posts Command(35). Mode 3 makes the whole view blink by toggling its alpha through a runnable on
 * the shared AppState handler every 150 ms. Detaching removes the pending toggle, and attaching
 * restarts it while the mode is still 3. Lifting or cancelling a touch posts InformationMessage(0,
 * false).
 */
package com.norrano.alpconnect.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import app.alert.MuteSettings;
import state.AppState;
import de.greenrobot.event.EventBus;
import events.Command;
import events.InformationMessage;

public class MuteView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {
	
	private ImageButton muteButton;
	
	private TextView muteLabel;
	
	private Handler handler;
	
	private int muteState;
	
	private Runnable blinkRunnable;
	
	public MuteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void initView(Context context) {
		inflate(context, R.layout.view_mute, this);
		
		muteButton = (ImageButton)findViewById(R.id.imageButtonMute);
		muteButton.setOnClickListener(this);
		muteButton.setOnLongClickListener(this);
		
		// Returning false passes the touch on, so the click and long-click listeners still fire.
		muteButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					EventBus.getDefault().post(new InformationMessage(0, false));
					break;
				}
				
				return false;
			}
		});
		
		muteLabel = (TextView)findViewById(R.id.textViewMute);
		
		// -1 matches no mode, so the first setMuteState call in initView applies any state other
		// than 100 instead of returning early.
		muteState = -1;
		
		handler = AppState.getInstance().getHandler();
		
		blinkRunnable = new Runnable() {
			
			@Override
			public void run() {
				toggleAlpha();
				
				// Each run posts itself again, so the blink goes on until stopBlink or detach
				// removes it.
				handler.postDelayed(this, 150L);
			}
		};
		
		setMuteState(MuteSettings.getInstance().getMuteMode());
	}
	
	private void startBlink() {
		// A pending toggle is removed first, so one toggle chain runs.
		handler.removeCallbacks(blinkRunnable);
		handler.postDelayed(blinkRunnable, 150L);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// the blink stopped at detach starts again
		if (muteState == 3) {
			startBlink();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(blinkRunnable);
		super.onDetachedFromWindow();
	}
	
	private void stopBlink() {
		handler.removeCallbacks(blinkRunnable);
		// Full alpha is restored so that a blink stopped while dimmed does not leave the view at
		// 0.3.
		setAlpha(1.0f);
	}
	
	private void toggleAlpha() {
		// Alpha alternates between 1.0 and 0.3, and any value below 1 counts as dimmed.
		setAlpha(getAlpha() < 1.0f ? 1.0f : 0.3f);
	}
	
	public void setMuteState(int state) {
		// 100 means the state is unknown
		if (state == 100 || muteState == state) {
			return;
		}
		
		muteState = state;
		
		// A state outside 0 to 3 is stored in muteState but changes no image, label or blink.
		switch(muteState) {
		case 0:
			stopBlink();
			muteButton.setImageResource(R.drawable.icon_button_no_mute);
			muteLabel.setText("");
			break;
			
		// This is the only mode that explicitly makes the view visible and starts the blink; the
		// other modes stop it.
		case 3:
			muteButton.setImageResource(R.drawable.icon_button_mute);
			setVisibility(VISIBLE);
			muteLabel.setText("");
			startBlink();
			break;
			
		case 1:
			stopBlink();
			muteButton.setImageResource(R.drawable.icon_button_mute_pdc);
			muteLabel.setText(R.string.PDC);
			break;
			
		case 2:
			stopBlink();
			muteButton.setImageResource(R.drawable.icon_button_mute);
			muteLabel.setText("");
			break;
		}
	}
	
	/**
	 * Prepare for receiving another mute message
	 * @param muteState
	 */
	public void updateMuteState(int muteState) {
		setMuteState(muteState);
		// This undoes the block set in onClick, so the button stays unclickable until this method
		// runs.
		muteButton.setClickable(true);
	}

	@Override
	public void onClick(View v) {
		// Only one mute command is sent until the reply arrives through updateMuteState.
		muteButton.setClickable(false);
		EventBus.getDefault().post(new Command(9, 0));
	}

	@Override
	public boolean onLongClick(View v) {
		EventBus.getDefault().post(new Command(35));
		// Returning true consumes the long press, so no click is performed after it.
		return true;
	}

}
