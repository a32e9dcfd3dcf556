/*
 * Text view that shows its single startup string as fixed text; it returns no subscriber, so it
 * never receives data updates.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;

public class RTStaticTextView extends TextView
	implements SubscribingView {

	@Override
	public	XDataSubscriber	getSubscriber()
	{
		return null;
	}

	@Override
	public 	void 		setStartupData(String[] data, XDataSource DS)
	{
		assert data.length == 1;
		setText(data[0]);
	}

	public RTStaticTextView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}
	
}
