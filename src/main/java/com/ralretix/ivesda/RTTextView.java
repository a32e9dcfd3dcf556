/*
 * Labelled text field for a string, int or enum parameter. setStartupData stores the key and
 * source, and onFinishInflate finds the label and content views. onSubscribed checks the type and
 * sets the label, then onData shows each value. m_Label and m_Content are set in onFinishInflate,
 * so inflation must finish before onSubscribed or onData runs. RTOnOffTextView reuses these fields
 * and overrides the type check and display.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

public class RTTextView extends LinearLayout
	implements 		SubscribingView,
					XDataConsumer,
					XDataSubscriber
{
	protected XDataSource		m_DataSource;
	protected String			m_Key;
	protected TextView			m_Label;
	protected TextView			m_Content;

	@Override
	public
	XDataSubscriber	getSubscriber()
	{
		return this;
	}

	/**
	 * <key>
	 */
	@Override
	public
	void 			setStartupData(String[] data, XDataSource DS)
	{
		assert data.length == 1;
		m_DataSource	= DS;
		m_Key			= data[0];
	}

	@Override
	public
	String[] 		getKeys()
	{
		return new String[] { m_Key };
	}

	@Override
	public
	void 			onSubscribed(XDataSource DS) throws Exception
	{
		String	key	= DS.makeWholeKey(m_Key);

		XlibIfc.ParamType	type = DS.getXLib().getType(key);

		// Any other type, such as BOOL, throws and fails this view's subscription.
		if	(	(type != XlibIfc.ParamType.STRING) &&
				(type != XlibIfc.ParamType.INT) &&
				(type != XlibIfc.ParamType.ENUM) ) {
		
			throw new Exception("RTTextView expects string,enum or int type");
		}

		String	label = DS.getXLib().getLabel(key);

		if	(label != null) {

			m_Label.setText(label);
		}
	}


	@Override
	public
	XDataConsumer getConsumer()
	{
		return this;
	}


	@Override
     public
	void	onData(XDataSource source, String key, String value)
	{
		// The source sends the whole key, so endsWith matches it against the short key; any key
		// that ends with the same text matches as well.
		if (key.endsWith(m_Key)) {
			// A null or empty value shows "-" instead of a blank field.
			if  (TextUtils.isEmpty(value)) {
				m_Content.setText("-");
			}else {
				m_Content.setText(value);
			}
		}
	}

	public
	RTTextView(Context 			ctx,
				 AttributeSet 	attrs)
	{
		super(ctx, attrs);
	}
	
	@Override
	public
	void onFinishInflate()
	{
		super.onFinishInflate();

		m_Label			= (TextView)findViewById(R.id.label);
		m_Content		= (TextView)findViewById(R.id.content);
	}

}
