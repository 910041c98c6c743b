package com.norrano.alpconnect.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The button pager of the drive and map screens.
 */
public class DynamicViewPager extends ViewPager {

  public interface PageChangeListener extends OnPageChangeListener {
  }

  public DynamicViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
