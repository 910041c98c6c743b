/*
 * A row of up to three buttons that act as single-select segments, with a main text and a details
 * text. Clicking a button selects only that one and passes this view's id and the button to the
 * ButtonBinder listener, if one is set. The index-based setters ignore indices outside the button
 * list. setSegmentText also makes a hidden segment visible.
 */
package com.norrano.alpconnect.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;

import ble.protocol.ButtonBinder;

import java.util.ArrayList;

public class SegmentedControlView extends RelativeLayout implements View.OnClickListener {
	
	private ArrayList<Button> segmentButtons;
	
	private ButtonBinder listener;
	
	public SegmentedControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Every segment is cleared first, so at most one listed button stays selected.
	 */
	public void selectButton(Button button) {
		clearSelection();
		
		button.setSelected(true);
	}
	
	public void setSegmentEnabled(int segmentIndex, boolean enable) {
		if (segmentIndex < 0 || segmentIndex >= segmentButtons.size()) {
			return;
		}
		
		segmentButtons.get(segmentIndex).setEnabled(enable);
	}
	
	public void initView(Context context) {
		inflate(context, R.layout.view_segmented_control, this);
		segmentButtons = new ArrayList<Button>();

		// Until setListener is called, a click only changes the selection.
		listener = null;

		// Get the button from the layout; the third one starts hidden
		Button button = (Button)findViewById(R.id.buttonSegmented0);
		button.setOnClickListener(this);
		segmentButtons.add(button);
		
		button = (Button)findViewById(R.id.buttonSegmented1);
		button.setOnClickListener(this);
		segmentButtons.add(button);
		
		button = (Button)findViewById(R.id.buttonSegmented2);
		button.setOnClickListener(this);
		// The third segment stays GONE until setSegmentText(2, …) shows it.
		button.setVisibility(GONE);
		segmentButtons.add(button);
	}
	
	/**
	 * Show text on a button of the view and make it visible
	 * @param segmentIndex
	 */
	public void setSegmentText(int segmentIndex, int stringid) {
		if (segmentIndex < 0 || segmentIndex >= segmentButtons.size()) {
			return;
		}

		Button button = segmentButtons.get(segmentIndex);
		button.setText(stringid);
		button.setVisibility(VISIBLE);
	}
	
	public void clearSelection() {
		for (Button button : segmentButtons) {
			button.setSelected(false);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The cast holds because this listener is set only on the three buttons.
		Button selectedButton = (Button)v;
		
		selectButton(selectedButton);
		
		if (listener != null) {
			// The listener receives this view's id, so a listener shared by several controls can
			// tell which one was clicked.
			listener.bindButton(getId(), selectedButton);
		}
	}
	
	public void setDetailsText(int stringid) {
		// The text view is looked up again on each call.
		TextView detailsTextView = (TextView)findViewById(R.id.detailsTextView);
		detailsTextView.setText(stringid);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		for (Button button : segmentButtons) {
			button.setEnabled(enabled);
			// Disabling also clears the selection, and enabling does not restore it.
			if (!enabled) {
				button.setSelected(false);
			}
		}
	}

	public void setListener(ButtonBinder listener) {
		this.listener = listener;
	}

	public void setMainText(int stringid) {
		TextView mainTextView = (TextView)findViewById(R.id.mainTextView);
		mainTextView.setText(stringid);
	}

	public void setSelectedButton(int selectedSegmentIndex) {
		if (selectedSegmentIndex < 0 || selectedSegmentIndex >= segmentButtons.size()) {
			return;
		}
		
		clearSelection();
		
		segmentButtons.get(selectedSegmentIndex).setSelected(true);
	}
}
