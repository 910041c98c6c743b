package com.norrano.alpconnect.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import app.alert.FrameAnimator;
import app.radar.AlarmTracker;
import device.DeviceState;
import state.AppState;
import events.InformationMessage;

/**
 * Custom view for the main alarm screen: speed readout, alarm icon, radar frames, direction
 * arrows, GPS indicator and a car icon coloured by device state. All timed effects run on the
 * shared handler from AppState.
 */
public class MainAlarmView extends RelativeLayout {
	
	private Handler handler;
	
	private int deviceState;
	
	private TextView speedView;
	
	private ImageView alarmIconView;
	private Integer[] alarmHandImages;
	private FrameAnimator radarAnimator;
	private boolean radarRunning;
	
	private Integer carImages[];
	private ImageView bigIconView;
	
	private ImageView arrowFrontView;
	private ImageView arrowRearView;
	private ImageView arrowSideTopView;
	private ImageView arrowSideBottomView;
	
	private int lastAlarmType;
	private int lastArrowState;
	
	private ImageView arrowViews[];
	
	private ImageView gpsView;
	
	private TextView informationText;
	private TextView speedTypeLabel;
	
	public MainAlarmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private AlphaAnimation getParkingBlinkingAnimation() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(100);
		
		return alphaAnimation;
	}
	
	private int[] getRadarImageIds() {
		int radarImageIds[] = {
			R.drawable.alarm_radar_0,
			R.drawable.alarm_radar_1,
			R.drawable.alarm_radar_2,
			R.drawable.alarm_radar_3,
			R.drawable.alarm_radar_4,
			R.drawable.alarm_radar_5,
			R.drawable.alarm_radar_6,
			R.drawable.alarm_radar_7,
			R.drawable.alarm_radar_8,
			R.drawable.alarm_radar_9
		};
		
		return radarImageIds;
	}
	
	/**
	 * Maps a value to an index into alarmHandImages: below 50 gives 0, 50 to 69 gives 1, 70 and
	 * above gives 2. For example 55 gives 1. Index 3 is never returned.
	 */
	private int speedLevel(int speed) {
		int level = 0;
		if (speed >= 70) {
			level = 2;
		}
		else if (speed >= 50) {
			level = 1;
		}
		
		return level;
	}
	
	private void initView(Context context) {
		inflate(context, R.layout.view_main_alarm, this);
		
		speedView = (TextView)findViewById(R.id.speedView);
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DS-DIGII.TTF");
		speedView.setTypeface(typeface);
		speedView.setVisibility(INVISIBLE);
		
		// Alarm icon
		alarmIconView = (ImageView)findViewById(R.id.alarmIconView);
		
		alarmHandImages = new Integer[4];
		alarmHandImages[0] = R.drawable.alarm_hand_pulse;
		alarmHandImages[1] = R.drawable.alarm_hand_scan;
		alarmHandImages[2] = R.drawable.alarm_camera;
		alarmHandImages[3] = R.drawable.alarm_positive_base;
		
		// 3 is the default state, showing the white car in carImages. It must stay a valid
		// carImages index because the blink task and stopRadarAnimation index with it.
		deviceState = 3;
		
		radarRunning = false;
		// Sets the 255 sentinel so the first updateAlarmIcon call always redraws.
		resetParkingState();
		
		handler = AppState.getInstance().getHandler();
		
		// Radar
		ImageView radarView = (ImageView)findViewById(R.id.radarView);
		radarAnimator = new FrameAnimator(radarView, getRadarImageIds());

		// Arrows
		arrowFrontView = (ImageView) findViewById(R.id.arrowFrontView);
		arrowRearView = (ImageView) findViewById(R.id.arrowRearView);
		arrowSideTopView = (ImageView) findViewById(R.id.arrowSideTopView);
		arrowSideBottomView = (ImageView) findViewById(R.id.arrowSideBottomView);
		
		// Must run after the four arrow views are looked up, since resetArrows sets alpha on each
		// of them.
		resetArrows();
		
		arrowViews = new ImageView[4];
		arrowViews[0] = arrowFrontView;
		arrowViews[1] = arrowRearView;
		arrowViews[2] = arrowSideTopView;
		arrowViews[3] = arrowSideBottomView;
		
		// Big icon
		carImages = new Integer[5];
		carImages[0] = R.drawable.car_green;
		carImages[1] = R.drawable.car_blue;
		carImages[2] = R.drawable.car_yellow;
		carImages[3] = R.drawable.car_white;
		carImages[4] = R.drawable.car_red;
		
		bigIconView = (ImageView)findViewById(R.id.bigIconView);
		bigIconView.setImageResource(R.drawable.car_white);

		// Define the task for animating the big icon
		blinkCarRunnable = new Runnable() {
			
			@Override
			public void run() {
				if (carBlinkOn) {
					carBlinkOn = false;
					bigIconView.setImageResource(carImages[deviceState]);
				} else {
					carBlinkOn = true;
					bigIconView.setImageResource(carImages[carImages.length - 1]);
				}
				
				handler.postDelayed(this, 100L);
			}
		};
		
		// gpsView is assigned further down, but that is fine because the task only runs after
		// setGpsStatus posts it.
		blinkGpsRunnable = new Runnable() {
			
			@Override
			public void run() {
				gpsView.setVisibility(gpsView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
				
				handler.postDelayed(this, 150L);
			}
		};
		
		// Status of the location service
		gpsView = (ImageView)findViewById(R.id.gpsView);
		gpsView.setVisibility(INVISIBLE);
		// Must come after gpsView is found, because status 2 starts the blink task that toggles
		// it.
		setGpsStatus(AppState.getInstance().getGpsStatus());
		
		// Units for the speedometer
		speedTypeLabel = (TextView) findViewById(R.id.speedTypeLabel);
		speedTypeLabel.setVisibility(INVISIBLE);
		
		// Information text
		informationText = (TextView) findViewById(R.id.textViewInformation);
	}
	
	private boolean carBlinkOn;
	
	private Runnable blinkCarRunnable;

	
	private Runnable blinkGpsRunnable;
	
	/**
	 * Starts a timer for animating the car icon
	 */
	public void startRadarAnimation() {
		// Guard against posting blinkCarRunnable twice, which would make two chains blink at
		// double rate.
		if (radarRunning) {
			// Radar is already on
			return;
		}
		
		radarRunning = true;
		
		// Start the task for animating the car icon
		handler.postDelayed(blinkCarRunnable, 100L);
	}

	/**
	 * Stops the radar animation timer task, and when it is turned off we restore the device state car image
	 */
	public void stopRadarAnimation() {
		radarRunning = false;
		handler.removeCallbacks(blinkCarRunnable);
		// Restores the steady image in case the blink stopped on the red frame.
		bigIconView.setImageResource(carImages[deviceState]);
		carBlinkOn = false;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// the blinks stopped at detach start again, each as one chain
		if (radarRunning) {
			handler.removeCallbacks(blinkCarRunnable);
			handler.postDelayed(blinkCarRunnable, 100L);
		}
		setGpsStatus(AppState.getInstance().getGpsStatus());
	}
	
	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(blinkCarRunnable);
		handler.removeCallbacks(blinkGpsRunnable);
		super.onDetachedFromWindow();
	}
	
	public void setSpeedText(String speed) {
		speedView.setText(speed);
	}
	
	public void setSpeedUnit(DeviceState state) {
		String unit;
		if (state.getSpeedMetric() == 0) {
			unit = "kmh";
		} else {
			unit = "mph";
		}
		speedTypeLabel.setText(unit);
	}
	
	public void hideAlarmIcon() {
		alarmIconView.setImageResource(android.R.color.transparent);
	}
	
	public void resetView() {
		resetArrows();
		hideAlarmIcon();
		hideRadar();
	}
	
	public void resetSpeed() {
		speedView.setText("0");
	}
	
	/**
	 * Hides all arrows
	 */
	public void resetArrows() {
		hideFrontArrows();
		hideSideArrows();
	}
	
	/**
	 * Hides the front and rear arrows
	 */
	public void hideFrontArrows() {
		arrowFrontView.setAlpha(0.0f);
		arrowRearView.setAlpha(0.0f);
	}
	
	public void hideRadar() {
		radarAnimator.showFrame(0);
	}
	
	/**
	 * Hides the side arrows
	 */
	public void hideSideArrows() {
		arrowSideTopView.setAlpha(0.0f);
		arrowSideBottomView.setAlpha(0.0f);
	}
	
	/**
	 * Sets the device state and shows the matching car image
	 * @param state
	 */
	public void setDeviceStateAndCarImage(int state) {
		// Repeated states are skipped, so the image and the reset logic only run on a change.
		// state must be 0 to 4, or carImages throws.
		if (deviceState == state) {
			// Ignore when device state not change
			return;
		}
		
		deviceState = state;
		
		// Make sure we use only the images specified in the carImages array
		bigIconView.setImageResource(carImages[state]);
		
		// Default state: clear all alarm indications
		if (deviceState == 3) {
			hideAlarmIcon();
			hideRadar();
			
			stopRadarAnimation();

			resetArrows();
		}
	}
	
	public void setGpsStatus(int status) {
		// 100 is ignored without touching the current indicator or blink task.
		if (status == 100) {
			return;
		}
		
		// Always cancel a running blink first so that switching from status 2 to 0 or 1 leaves a
		// steady indicator.
		handler.removeCallbacks(blinkGpsRunnable);
		
		switch (status) {
		case 0:
			gpsView.setVisibility(View.INVISIBLE);
			break;
		case 1:
			gpsView.setVisibility(View.VISIBLE);
			break;
		case 2:
			handler.postDelayed(blinkGpsRunnable, 150L);
			break;
		default:
			break;
		}
	}

	/**
	 * Controls the speed view visibility
	 * @param enabled
	 */
	public void setSpeedUpdatingEnabled(boolean enabled) {
		int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
		speedView.setVisibility(visibility);
		speedTypeLabel.setVisibility(visibility);
	}
	
	/**
	 * Sets the alarm icon for the parking sensors state
	 * @param alarmType
	 * @param arrowState
	 */
	public void updateAlarmIcon(int alarmType, int arrowState) {
		// Only the second value chooses the image; both are stored so a change in either counts as
		// a new state.
		if (lastAlarmType == alarmType && lastArrowState == arrowState) {
			return;
		}
		
		int imageIndex = speedLevel(arrowState);
		int image = alarmHandImages[imageIndex];
		
		alarmIconView.setImageResource(image);
		
		lastAlarmType = alarmType;
		lastArrowState = arrowState;
	}
	
	/**
	 * Shows the blinking front and rear arrows for the parking sensors state
	 * @param alarmType
	 * @param arrowState
	 */
	public void updateParkingState(int alarmType, int arrowState) {
		hideAlarmIcon();
		
		hideRadar();
		
		resetArrows();

		// 0x00 and 0x20 mean no arrow. Bits 0x07 light the front arrow and bits 0x18 light the
		// rear arrow; both can light at once.
		if (arrowState != 0x0 && arrowState != 0x20) {
			
			// Front fle is activated
			if ((arrowState & 0x07) != 0) {
				arrowFrontView.setAlpha(1.0f);
				// A fresh 100 ms fade from 1 to 0 is made for each arrow, held at 0 afterwards by
				// setFillAfter.
				AlphaAnimation alphaAnimation = getParkingBlinkingAnimation();
				arrowFrontView.startAnimation(alphaAnimation);
			}

			// Rear fle is activated
			if ((arrowState & 0x18) != 0) {
				arrowRearView.setAlpha(1.0f);
				AlphaAnimation alphaAnimation = getParkingBlinkingAnimation();
				arrowRearView.startAnimation(alphaAnimation);
			}

			Log.e("PARKING: ", "" + arrowState);
		}
	}
	
	/**
	 * Shows the radar image for the level of the current alarm and the arrow levels
	 */
	public void updateSensorStatus(AlarmTracker alarmTracker) {
		int signalStrength = alarmTracker.getActiveAlarm().getSignalStrength();
		
		// Only the low 4 bits pick the frame; values 10 to 15 show the last of the 10 radar images.
		radarAnimator.showFrame(Math.min(signalStrength & 0x0F, 9));
			
		hideAlarmIcon();
			
		// Alpha is cleared first, then set from the levels.
		resetArrows();
			
		float levels[] = alarmTracker.getAudioLevels();
			
		// front, rear, top, bottom
		for (int i = 0; i < 4; i++) {
			arrowViews[i].setAlpha(levels[i]);
		}
	}
	
	public void resetForDeviceState(int state) {
		resetArrows();
		hideAlarmIcon();
		
		// The sentinel is cleared before the state change so the next parking update always
		// redraws.
		resetParkingState();
		setDeviceStateAndCarImage(state);
		
		// Runs even if setDeviceStateAndCarImage returned early on an unchanged state.
		stopRadarAnimation();
	}
	
	public void resetParkingState() {
		lastAlarmType = 255;
		lastArrowState = 255;
	}
	
	/**
	 * Updates the information text
	 * @param message
	 */
	public void showInformation(InformationMessage message) {
		if (message.isVisible()) {
			informationText.setText(getResources().getString(message.getTextId()));
			informationText.setVisibility(VISIBLE);
		} else {
			informationText.setVisibility(INVISIBLE);
		}
	}
	
	/**
	 * Activates an arrow on the important side
	 * @param side
	 */
	public void showArrowForState(int side) {
		// Start hiding all arrows
		arrowSideTopView.setAlpha(0.0f);
		arrowSideBottomView.setAlpha(0.0f);
			
		arrowFrontView.setAlpha(0.0f);
		arrowRearView.setAlpha(0.0f);
		
		// 6 and 8 select the front arrow and 7 and 9 the rear. clearAnimation removes a parking
		// blink that would otherwise keep the arrow hidden.
		switch (side) {
			case 6:
			case 8:
				arrowFrontView.clearAnimation();
				arrowFrontView.setAlpha(1.0f);
				break;
			case 7:
			case 9:
				arrowRearView.clearAnimation();
				arrowRearView.setAlpha(1.0f);
				break;
			default:
				break;

		}
	}
}
