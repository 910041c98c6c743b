/*
 * Shows the connection status as a device name with a Bluetooth icon, the device mode as coloured
 * text with a tinted icon, and a teach-suppress icon. setConnectionState hides everything for
 * states 0, 1 and 3 and clears the cached mode; for states 2 and 5 it shows the peripheral's name
 * with the inactive or active icon. setDeviceState caches the last mode and redraws only when the
 * mode changes; modes 0 to 2 each show a string in a colour that also tints the icon, and mode 3
 * hides both views. updateTeachSuppress shows or hides its icon from a DeviceState.
 */
package com.norrano.alpconnect.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import device.DeviceState;

import app.ble.BlePeripheral;

public class BluetoothStatusView extends RelativeLayout
{
	private TextView connectionText;
	private ImageView connectionIcon;
	private TextView deviceText;
	private ImageView deviceIcon;
	private ImageView teachSuppressIcon;
	/**
	 * Holds the last mode drawn; -1 means none, so whatever mode arrives next is drawn.
	 */
	private int deviceState;

	public BluetoothStatusView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		initViews(context);
	}

	private void initViews(Context context)
	{
		inflate(context, R.layout.view_bluetooth_status, this);
		connectionText = (TextView)findViewById(R.id.bsvTextViewConnection);
		// The text and icon views start empty and hidden; the teach-suppress icon keeps whatever
		// visibility the layout gives it.
		connectionText.setText("");
		connectionIcon = (ImageView)findViewById(R.id.bsvImageViewConnection);
		connectionIcon.setVisibility(View.INVISIBLE);

		deviceText = (TextView)findViewById(R.id.bsvTextViewDevice);
		deviceText.setText("");
		deviceIcon = (ImageView)findViewById(R.id.bsvImageViewDevice);
		deviceIcon.setVisibility(View.INVISIBLE);

		teachSuppressIcon = (ImageView)findViewById(R.id.bsvImageViewTeachSuppress);
		deviceState = -1;
	}

	/**
	 * States other than 0, 1, 2, 3 and 5 change nothing.
	 */
	public void setConnectionState(int state, BlePeripheral peripheral)
	{
		switch(state)
		{
		case 0:
		case 1:
		case 3:
			connectionText.setText("");
			connectionIcon.setVisibility(View.INVISIBLE);

			// States 2 and 5 set only the connection views; the device views hidden here return
			// through setDeviceState, which the reset mode lets draw the next mode even if unchanged.
			deviceText.setVisibility(View.INVISIBLE);
			deviceIcon.setVisibility(View.INVISIBLE);
			teachSuppressIcon.setVisibility(View.INVISIBLE);
			deviceState = -1;
			break;

		case 2:
			// With a null peripheral the method returns early, leaving the previous text and icon
			// on screen.
			if (peripheral == null) return;
			connectionText.setText(peripheral.getDeviceName());
			connectionIcon.setVisibility(View.VISIBLE);
			connectionIcon.setImageResource(R.drawable.icon_bluetooth_inactive);
			break;

		case 5:
			if (peripheral == null) return;
			connectionText.setText(peripheral.getDeviceName());
			connectionIcon.setVisibility(View.VISIBLE);
			connectionIcon.setImageResource(R.drawable.icon_bluetooth_active);
			break;
		}
	}

	public void updateTeachSuppress(DeviceState state)
	{
		// Any nonzero value shows the icon. The state passed in must not be null.
		int visibility = (state.getTeachSuppress() != 0) ? View.VISIBLE : View.INVISIBLE;
		teachSuppressIcon.setVisibility(visibility);
	}

	public void setDeviceState(int mode)
	{
		// A repeated mode is skipped; connection states 0, 1 and 3 reset the mode, so it is drawn
		// again after a reconnect.
		if (deviceState == mode) return;
		deviceState = mode;

		int color;
		Resources resources = getResources();

		// An unknown mode is still cached but draws nothing, so sending it again is skipped as
		// well.
		switch(deviceState)
		{
		case 0:
			color = resources.getColor(R.color.green);
			deviceText.setVisibility(View.VISIBLE);
			deviceText.setText(resources.getString(R.string.DEVICE_MODE_1));
			deviceText.setTextColor(color);
			deviceIcon.setVisibility(View.VISIBLE);
			// MULTIPLY tints the icon's pixels with the mode colour, so the icon and the text show
			// the same colour.
			deviceIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			break;

		case 1:
			color = resources.getColor(R.color.light_blue);
			deviceText.setVisibility(View.VISIBLE);
			deviceText.setText(resources.getString(R.string.DEVICE_MODE_2));
			deviceText.setTextColor(color);
			deviceIcon.setVisibility(View.VISIBLE);
			deviceIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			break;

		case 2:
			color = resources.getColor(R.color.yellow);
			deviceText.setVisibility(View.VISIBLE);
			deviceText.setText(resources.getString(R.string.DEVICE_MODE_3));
			deviceText.setTextColor(color);
			deviceIcon.setVisibility(View.VISIBLE);
			deviceIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			break;

		// Mode 3 hides only the device text and icon; the teach-suppress icon is left as it is.
		case 3:
			deviceText.setText("");
			deviceText.setVisibility(View.INVISIBLE);
			deviceIcon.setVisibility(View.INVISIBLE);
			break;
		}
	}
}
