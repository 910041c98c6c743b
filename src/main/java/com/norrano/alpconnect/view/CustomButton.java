/*
 * A button whose text colours depend on its state and on the pressable flag; setPressable picks
 * one of two colour lists and applies it.
 */
package com.norrano.alpconnect.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.norrano.alpconnect.R;

public class CustomButton extends AppCompatButton
{
	private boolean pressable;

	/**
	 * ColorStateList uses the first entry that matches the view's state, in this order: pressed,
	 * disabled (a negative attribute means the state is absent), selected, then the empty set,
	 * which matches any state.
	 */
	private final int[][] stateSets =
	new int[][]
	{
		new int[]{android.R.attr.state_pressed},
		new int[]{-android.R.attr.state_enabled},
		new int[]{android.R.attr.state_selected},
		new int[]{},
	};

	/**
	 * No colour list is applied until setPressable is called; pressable starts as false.
	 */
	public CustomButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private ColorStateList createInactiveColors(Resources resources)
	{
		return new ColorStateList(stateSets,
				new int[]
						{
								resources.getColor(R.color.light_blue),
								resources.getColor(R.color.dark_gray),
								resources.getColor(R.color.black),
								resources.getColor(R.color.dark_gray),
						}
		);
	}

	/**
	 * Differs from the inactive list only in the default colour: white here, dark gray there.
	 */
	private ColorStateList createActiveColors(Resources resources)
	{
		return new ColorStateList(stateSets,
				new int[]
						{
								resources.getColor(R.color.light_blue),
								resources.getColor(R.color.dark_gray),
								resources.getColor(R.color.black),
								resources.getColor(R.color.white),
						}
		);
	}

	public boolean isPressable()
	{
		return pressable;
	}

	public void setPressable(boolean pressable)
	{
		this.pressable = pressable;
		ColorStateList colors;
		Resources resources = getContext().getResources();
		if (pressable)
			colors = createActiveColors(resources);
		else
			colors = createInactiveColors(resources);
		setTextColor(colors);
	}
}
