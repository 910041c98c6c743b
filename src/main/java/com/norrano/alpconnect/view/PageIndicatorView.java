/*
 * Shows up to four page dots with one of them highlighted. The constructor reads orientationType
 * and indicatorSize from the XML attributes before initView runs. initView uses them to pick one
 * of four layouts and the normal or small icons. setNumberOfIndicators hides the surplus dots, or
 * every dot for one page or fewer. setActiveIndicator marks one dot by its index.
 */
package com.norrano.alpconnect.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norrano.alpconnect.R;

import java.util.ArrayList;

public class PageIndicatorView extends RelativeLayout {
	
	private int orientationType;
	
	private int indicatorSize;
	
	private ArrayList<ImageView> indicatorViews;
	
	private int numberOfIndicators;
	
	private int inactiveIcon;
	private int activeIcon;
	
	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Zero means horizontal and normal size; readAttributes falls back to the same values when
		// an attribute is missing.
		orientationType = 0;
		indicatorSize = 0;

		readAttributes(context, attrs);
		initView(context);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Analyze all the view attributes
		TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.pageIndicator, 0, 0);
		
		try {
			orientationType = attributes.getInt(R.styleable.pageIndicator_orientationType, 0);
			indicatorSize = attributes.getInt(R.styleable.pageIndicator_indicatorSize, 0);
		} finally {
			// The finally block recycles the TypedArray even if reading an attribute throws.
			attributes.recycle();
		}
	}

	private void initView(Context context) {
		int viewLayout;
		
		// Select the layout according to the specified attributes
		if (orientationType == 0) {
			viewLayout = indicatorSize == 0 ?
					R.layout.view_page_indicator_horizontal :
						R.layout.view_page_indicator_horizontal_small;
		} else {
			viewLayout = indicatorSize == 0 ?
					R.layout.view_page_indicator_vertical :
						R.layout.view_page_indicator_vertical_small;
		}

		inflate(context, viewLayout, this);
		
		inactiveIcon = indicatorSize == 0 ? R.drawable.indicator_inactive : R.drawable.indicator_inactive_small;
		activeIcon = indicatorSize == 0 ? R.drawable.indicator_active : R.drawable.indicator_active_small;
		
		// Each layout supplies four views, indicator0 to indicator3, and the order they are added
		// below sets their indices.
		numberOfIndicators = 4;
		
		indicatorViews = new ArrayList<>(numberOfIndicators);
		
		ImageView indicatorView;
		
		// Get the indicators
		indicatorView = (ImageView) findViewById(R.id.indicator0);
		indicatorViews.add(indicatorView);
		
		indicatorView = (ImageView) findViewById(R.id.indicator1);
		indicatorViews.add(indicatorView);
		
		indicatorView = (ImageView) findViewById(R.id.indicator2);
		indicatorViews.add(indicatorView);
		
		indicatorView = (ImageView) findViewById(R.id.indicator3);
		indicatorViews.add(indicatorView);
	}
	
	private void setOrientationType(int type) {
		orientationType = type;
		requestLayout();
	}
	
	/**
	 * Every dot is set inactive first, so only one stays active. An index outside 0 to 3 throws
	 * from the list after that reset.
	 */
	public void setActiveIndicator(int activeIndicator) {
		for (ImageView indicator : indicatorViews) {
			indicator.setImageResource(inactiveIcon);
		}
		indicatorViews.get(activeIndicator).setImageResource(activeIcon);
	}

	public void setNumberOfIndicators(int numberOfIndicators) {
		this.numberOfIndicators = numberOfIndicators;
		
		// With zero or one page, no dots are shown at all.
		if (this.numberOfIndicators <= 1) {
			for (int i = 0; i < indicatorViews.size(); i++) {
				indicatorViews.get(i).setVisibility(View.GONE);
			}

			return;
		}
		
		// All dots are shown first, so dots hidden by an earlier, smaller count appear again.
		for (int i = 0; i < indicatorViews.size(); i++) {
			indicatorViews.get(i).setVisibility(View.VISIBLE);
		}

		// Dots from index numberOfIndicators onward are hidden: a count of 3 hides only
		// indicator3, and a count of 4 or more hides none.
		for (int i = this.numberOfIndicators; i < indicatorViews.size(); i++) {
			indicatorViews.get(i).setVisibility(View.GONE);
		}
	}
}
