/*
 * Turns Flic button gestures into a Command 34 posted on EventBus, with parameter 1 for a single
 * click, 2 for a double click and 3 for a hold. Button removal is ignored, and a credentials
 * request runs FlicManager.init again.
 */
package com.norrano.alpconnect.receiver;

import android.content.Context;

import de.greenrobot.event.EventBus;

import flicbutton.FlicBaseReceiver;
import flicbutton.FlicButton;

import events.Command;

import logging.AppLogger;

import flic.FlicManager;

public class FlicReceiver extends FlicBaseReceiver
{
	private static String tag = FlicReceiver.class.getSimpleName();

	@Override
	public void onButtonRemoved(Context context, FlicButton button)
	{
	}

	@Override
	protected void onRequestAppCredentials(Context context)
	{
		FlicManager.init();
	}

	@Override
	public void onButtonSingleOrDoubleClickOrHold(Context context, FlicButton button, boolean wasQueued,
							  int timeDiff, boolean wasSingleClick, boolean wasDoubleClick, boolean wasHold) {

		// The flags are checked in the order single, double, hold, so the first true flag wins. If
		// none is set, paramValue stays 0 and nothing is posted.
		int paramValue = 0;
		if (wasSingleClick) {
			paramValue = 1;
			AppLogger.log(tag, "Flic - SINGLE CLICK")	;
		} else if (wasDoubleClick) {
			paramValue = 2;
			AppLogger.log(tag, "Flic - DOUBLE CLICK")	;
		} else if (wasHold) {
			paramValue = 3;
			AppLogger.log(tag, "Flic - HOLD")	;
		}

		if (paramValue > 0) {
			EventBus.getDefault().post(new Command(34, paramValue));
		}
	}
}
