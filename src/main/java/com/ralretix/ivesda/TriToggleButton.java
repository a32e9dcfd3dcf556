package com.ralretix.ivesda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Column-header button of the event-log result list.
 */
public class TriToggleButton extends Button {

	public TriToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
