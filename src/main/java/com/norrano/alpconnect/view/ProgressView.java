/*
 * Wraps a plain ProgressBar, a NumberProgressBar and a text label inflated from view_progress.
 * setProgressState sets all three at once and collapses the whole view when nothing would show.
 * The other setters change one bar without recomputing the visibility of the container.
 */
package com.norrano.alpconnect.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrano.alpconnect.R;
import com.daimajia.numberprogressbar.NumberProgressBar;

public class ProgressView extends RelativeLayout {
	
	private TextView progressText;
	
	private ProgressBar progressBar;
	private NumberProgressBar numberProgressBar;
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context) {
		inflate(context, R.layout.view_progress, this);
		
		progressText = (TextView)findViewById(R.id.textViewProgress);
		progressBar = (ProgressBar)findViewById(R.id.progressBarProgress);
		numberProgressBar = (NumberProgressBar)findViewById(R.id.progressBarNumberProgress);
	}
	
	public void setProgressState(int mainProgressVisibility, int secondaryProgressVisibility, String textViewText) {
		// The view is GONE only for both bars INVISIBLE and a null text. For example, (INVISIBLE,
		// INVISIBLE, null) collapses it, but (GONE, INVISIBLE, null) or an empty string keeps it
		// VISIBLE.
		setVisibility((mainProgressVisibility == View.INVISIBLE && secondaryProgressVisibility == View.INVISIBLE && textViewText == null) ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(mainProgressVisibility);
		numberProgressBar.setVisibility(secondaryProgressVisibility);
		progressText.setText(textViewText);
	}
	
	public void setProgress(int currentProgress, int maxProgress) {
		// The max is set first, so a value above the previous max is not limited by the bar.
		numberProgressBar.setMax(maxProgress);
		numberProgressBar.setProgress(currentProgress);
	}
	
	public void setVisibilityForNumberProgressBar(int visibility) {
		numberProgressBar.setVisibility(visibility);
	}
	
	public void setVisibilityForProgressBar(int visibility) {
		progressBar.setVisibility(visibility);
	}
}
