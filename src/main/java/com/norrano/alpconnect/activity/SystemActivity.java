/*
 * Shows the app, dongle, device and antenna version details, and polls the peripheral for status
 * until a version packet arrives. onCreate binds the views and builds refreshRunnable. onResume
 * registers with EventBus, fills the views from AppState and FirmwareUpdater, and starts the poll
 * chain; each link posts Command 13 and schedules refreshRunnable again on AppState's shared
 * handler. Event handlers then update the views on the main thread: a command-5 packet fills the
 * version views and sets versionReceived, which ends the chain; a command-12 packet redraws the
 * antenna section; a ServiceEvent of type 13 with status 0 puts the device views into state 3.
 * onPause unregisters and cancels the pending poll.
 */
package com.norrano.alpconnect.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrano.alpconnect.R;
import com.norrano.alpconnect.view.UpdatingTextView;

import state.AppState;

import java.util.ArrayList;
import java.util.Locale;

import ble.protocol.AppUtils;
import ble.protocol.PacketCodec;

import firmware.FirmwareUpdater;
import firmware.ResponseParser;

import de.greenrobot.event.EventBus;

import events.Command;
import events.PacketEvent;
import events.ServiceEvent;

public class SystemActivity extends Activity implements View.OnClickListener
{
	private Button closeButton;
	private UpdatingTextView appVersionView;
	private UpdatingTextView versionFView;
	private UpdatingTextView versionHView;

	private UpdatingTextView serialView;
	private UpdatingTextView regionView;
	private UpdatingTextView dongleVersionView;
	private TextView versionF1Text;
	private TextView versionF2Text;
	private TextView versionRText;

	private ArrayList<View> antennaViews;
	private View secondView;
	private Runnable refreshRunnable;
	/**
	 * Set by the first command-5 packet. Once it is true, refreshRunnable returns without sending
	 * another request, so polling stops for this activity instance; only onCreate resets it to
	 * false.
	 */
	private boolean versionReceived;

	public static String getAppVersion()
	{
		return "9.1A";
	}

	/**
	 * Called from onDestroy. The pending refreshRunnable is removed from the shared handler, which
	 * outlives the activity, so a late run cannot post commands or touch views that are already
	 * released. antennaViews must be non-null here, which holds once onCreate has run.
	 */
	private void clearViews()
	{
		AppState.getInstance().getHandler().removeCallbacks(refreshRunnable);

		closeButton = null;
		appVersionView = null;
		versionFView = null;
		versionHView = null;
		serialView = null;
		regionView = null;
		dongleVersionView = null;
		versionF1Text = null;
		versionF2Text = null;
		versionRText = null;
		antennaViews.clear();
		antennaViews = null;
		secondView = null;

		if (refreshRunnable != null)
		{
			AppState.getInstance().getHandler().removeCallbacks(refreshRunnable);
			refreshRunnable = null;
		}
	}

	// asks for the status again every 500 ms while the peripheral is active
	private void requestStatusUpdate()
	{
		// The command is posted on every call, including the first one from onResume, whether or
		// not the peripheral is active; only the rescheduling depends on the peripheral's state.
		EventBus.getDefault().post(new Command(13));
		// If there is no current peripheral, or it is not active, the chain ends here and only
		// onResume starts it again.
		if (AppState.getInstance().getCurrentPeripheral() != null && AppState.getInstance().getCurrentPeripheral().isActiveState())
			AppState.getInstance().getHandler().postDelayed(refreshRunnable, 500);
	}

	/**
	 * Reads the parser held by the updater, so its result reflects the most recent firmware
	 * response rather than any packet passed in. It must run after onCreate, because it uses
	 * secondView, antennaViews and the three version text views.
	 */
	public void showVersionInfo(FirmwareUpdater firmwareUpdater)
	{
		ResponseParser responseParser = firmwareUpdater.getResponseParser();
		// For type 5 the items list must hold at least three entries, which are read in order as
		// F1, F2 and R.
		if (responseParser.type == 5)
		{
			secondView.setVisibility(View.VISIBLE);
			for (View view : antennaViews)
			{
				view.setVisibility(View.VISIBLE);
			}
			versionF1Text.setText(responseParser.items.get(0).getText());
			versionF2Text.setText(responseParser.items.get(1).getText());
			versionRText.setText(responseParser.items.get(2).getText());
		}
		else
		{
			// INVISIBLE rather than GONE keeps the section's space in the layout, so the rest of
			// the screen does not shift when the section appears.
			secondView.setVisibility(View.INVISIBLE);
			for (View view : antennaViews)
			{
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system);

		closeButton = (Button)findViewById(R.id.buttonClose);
		closeButton.setOnClickListener(this);

		appVersionView = (UpdatingTextView)findViewById(R.id.updatingTextAppVersion);
		versionFView = (UpdatingTextView)findViewById(R.id.updatingTextVersionF);
		versionHView = (UpdatingTextView)findViewById(R.id.updatingTextVersionH);
		serialView = (UpdatingTextView)findViewById(R.id.updatingTextDeviceSerial);
		regionView = (UpdatingTextView)findViewById(R.id.updatingTextRegion);
		dongleVersionView = (UpdatingTextView)findViewById(R.id.updatingTextDongleVersion);

		// Every updating view except appVersionView starts in state 0; appVersionView gets its
		// text on each onResume instead.
		versionFView.setState(0);
		versionHView.setState(0);
		serialView.setState(0);
		regionView.setState(0);
		dongleVersionView.setState(0);

		versionReceived = false;

		// The list groups the antenna labels and the three version text views so showVersionInfo
		// can show or hide them together; the version views are also kept as fields so their text
		// can be set.
		antennaViews = new ArrayList<View>();
		antennaViews.add(findViewById(R.id.textViewRadarAntennas));
		antennaViews.add(findViewById(R.id.textViewAntennaF1));
		antennaViews.add(findViewById(R.id.textViewAntennaF2));
		antennaViews.add(findViewById(R.id.textViewAntennaR));
		versionF1Text = (TextView)findViewById(R.id.textViewVersionF1);
		antennaViews.add(versionF1Text);
		versionF2Text = (TextView)findViewById(R.id.textViewVersionF2);
		antennaViews.add(versionF2Text);
		versionRText = (TextView)findViewById(R.id.textViewVersionR);
		antennaViews.add(versionRText);
		secondView = findViewById(R.id.secondView);

		// Runs on AppState's handler, not on a handler owned by the activity, which is why
		// clearViews and onPause must remove it explicitly.
		refreshRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (versionReceived) return;
				requestStatusUpdate();
			}
		};
	}

	@Override
	protected void onDestroy()
	{
		clearViews();
		super.onDestroy();
	}

	/**
	 * EventBus delivers this only while the activity is registered, from onResume to onPause. Only
	 * type 13 with value 0 is acted on; it switches the five device-related views to state 3 and
	 * leaves appVersionView unchanged. Any other type or value is ignored.
	 */
	public void onEventMainThread(ServiceEvent event)
	{
		int command = event.getType();
		int status = event.getValue();

		switch(command)
		{
		case 13:
			if (status == 0)
			{
				dongleVersionView.setState(3);
				versionFView.setState(3);
				versionHView.setState(3);
				serialView.setState(3);
				regionView.setState(3);
			}
			break;
		}
	}

	/**
	 * Header byte 0 is the packet type and byte 1 the command, both read as unsigned. Packet types
	 * 144 and 145 are dropped before the command is read.
	 */
	public void onEventMainThread(PacketEvent event)
	{
		byte[] header = event.getData();
		int packetType = PacketCodec.toUnsigned(header[0]);
		if ((packetType == 144) || (packetType == 145)) return;

		int command = PacketCodec.toUnsigned(header[1]);
		byte[] data = event.getBody();
		switch(command)
		{
		case 5:
		{
			versionReceived = true;
			// The body must hold at least five bytes. For example, body bytes 2, 10, 3, 4, 1 give
			// "2.10.3" in versionFView and "4.1" in versionHView.
			versionFView.showText(String.format(Locale.getDefault(), "%d.%d.%d", PacketCodec.toUnsigned(data[0]), PacketCodec.toUnsigned(data[1]), PacketCodec.toUnsigned(data[2])));
			versionHView.showText(String.format(Locale.getDefault(), "%d.%d", PacketCodec.toUnsigned(data[3]), PacketCodec.toUnsigned(data[4])));
		}
		break;

		case 12:
			// The packet body is not used; the antenna section is redrawn from the FirmwareUpdater
			// singleton's current state.
			showVersionInfo(FirmwareUpdater.getInstance());
			break;
		}
	}

	@Override
	protected void onPause()
	{
		EventBus.getDefault().unregister(this);
		// Stops the poll chain; onResume starts it again.
		AppState.getInstance().getHandler().removeCallbacks(refreshRunnable);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		EventBus.getDefault().register(this);
		appVersionView.showText(getAppVersion());

		AppState appState = AppState.getInstance();
		String deviceName = appState.getSerialNumber();
		// A null or empty serial puts serialView into state 3 instead of showing empty text.
		if ((deviceName == null) || deviceName.equals(""))
		{
			serialView.setState(3);
		}
		else
		{
			serialView.showText(deviceName);
		}

		String regionText = AppUtils.regionName(appState.getRegion());
		regionView.showText(regionText);

		FirmwareUpdater firmwareUpdater = FirmwareUpdater.getInstance();
		dongleVersionView.showText(firmwareUpdater.getFirmwareVersion());

		// Redraws the antenna section on each resume, so data that arrived while the activity was
		// paused is shown.
		showVersionInfo(firmwareUpdater);

		// Starts the poll chain again on each resume; onPause stopped the previous one.
		requestStatusUpdate();
	}
}
