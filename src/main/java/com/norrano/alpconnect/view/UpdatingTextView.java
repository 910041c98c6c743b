package com.norrano.alpconnect.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norrano.alpconnect.R;

/**
 * A value text that shows "waiting" while the value is fetched (state 0), "not available" when it
 * cannot be had (state 3), and the value once it arrives.
 */
public class UpdatingTextView extends TextView {

  public UpdatingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setState(int state) {
    if (state == 0) {
      setText(R.string.waiting);
    } else if (state == 3) {
      setText(R.string.NOT_AVAILABLE);
    }
  }

  public void showText(String text) {
    setText(text);
  }
}
