/*
 * A suppress button that shows one of three states and posts Command(22). A click disables the
 * button until updateSuppressState re-enables it with the reply. State 13 shows a tinted, disabled
 * icon with no label, and clicks are ignored in that state.
 */
package com.norrano.alpconnect.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import de.greenrobot.event.EventBus;

import events.Command;

public class SuppressView extends RelativeLayout implements View.OnClickListener {
	
	private ImageButton suppressButton;
	
	private TextView suppressLabel;
	
	private int suppressState;
	
	public SuppressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.view_suppress, this);
		
		suppressButton = (ImageButton)findViewById(R.id.imageButtonSuppress);
		suppressButton.setOnClickListener(this);
		
		suppressLabel = (TextView)findViewById(R.id.textViewSuppress);
		
		// The view starts in state 10 before any reply has arrived.
		setState(10);
	}
	
	private void setState(int suppressState) {
		this.suppressState = suppressState;
		
		// Any other value is stored but leaves the icon, label and filter as they were; onClick
		// checks only 13, so such a state still sends commands.
		switch(suppressState) {
		case 10:
			// Clearing the filter removes the tint left behind by state 13.
			suppressButton.clearColorFilter();
			suppressButton.setImageResource(R.drawable.icon_unsupress);
			suppressLabel.setText(R.string.unsuppress);
			break;
			
		case 12:
			suppressButton.clearColorFilter();
			suppressButton.setImageResource(R.drawable.icon_supress);
			suppressLabel.setText(R.string.suppress);
			break;
			
		case 13:
			suppressButton.setColorFilter(getResources().getColor(R.color.profile_disabled), PorterDuff.Mode.MULTIPLY);
			suppressButton.setImageResource(R.drawable.icon_supress_disabled);
			suppressLabel.setText("");
			break;
		}
	}
	
	/**
	 * Prepare for receiving another suppress message
	 * @param suppressState
	 */
	public void updateSuppressState(int suppressState) {
		setState(suppressState);
		// The button is re-enabled for every state, including 13, where onClick ignores clicks
		// anyway.
		suppressButton.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		// State 13 means suppressing is not available
		if(suppressState != 13) {
			suppressButton.setEnabled(false);
			EventBus.getDefault().post(new Command(22));
		}
	}

}
