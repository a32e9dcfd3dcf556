/*
 * Binds a TimePicker to a string or int parameter holding seconds since midnight. Incoming values
 * are split into hours and minutes for the picker. User changes are written back as hour times
 * 3600 plus minute times 60 seconds. The listener is detached while incoming data is shown, so a
 * received value is not echoed back. Min and max are read once on subscribe.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

import java.util.Calendar;

public class RTTimeEdit 	extends 	LinearLayout 
	implements 		SubscribingView,
					XDataConsumer,
					XDataSubscriber,
					TimePicker.OnTimeChangedListener
{
	protected XDataSource	m_DataSource;
	protected String			m_Key;
	protected TextView 		m_Label;
	protected TimePicker	timePicker;

	protected int			m_MinValue			= 0;
	protected int			m_MaxValue			= 0;
	protected boolean		m_MinMaxSet			= false;

	private int			mHour, mMinute;

	@Override
	public
	XDataSubscriber	getSubscriber()
	{
		return this;
	}

	@Override
	public
	void 			setStartupData(String[] data, XDataSource DS)
	{
		assert data.length == 1;
		m_DataSource = DS;
		m_Key		= data[0];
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

		if	( (type != XlibIfc.ParamType.STRING) && (type != XlibIfc.ParamType.INT) ) {
		
			throw new Exception("RTTimeEdit expects string or int type");
		}

		String	label = DS.getXLib().getLabel(key);

		if	(label != null) {

			m_Label.setText(label);
		}
		
		
		// Seeds mHour and mMinute with the current clock; onTimeChanged overwrites them before
		// they are used.
		Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		ensureMinMaxSet(DS);
	}
	
	public
	RTTimeEdit(Context ctx, AttributeSet attrs)
{
		super(ctx, attrs);
	}
	
	protected
	void	ensureMinMaxSet(XDataSource DS)
	{
		if	(!m_MinMaxSet) {

			String	key	= DS.makeWholeKey(m_Key);
			String	val;

			val = DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MIN.ordinal());

			if	(val != null) {

				m_MinValue = (int)Float.parseFloat(val);
			}

			val = DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MAX.ordinal());

			if	(val != null) {
	
				m_MaxValue = (int)Float.parseFloat(val);
			}

			m_MinMaxSet = true;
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
	void 			onData(XDataSource source, String key, String value)
	{
		if (key.endsWith(m_Key)) {

			// The value is in seconds, so "45300" gives 755 minutes, then hour 12 and minute 35;
			// leftover seconds are dropped, and a decimal such as "12.0" throws
			// NumberFormatException.
			long minutesOfDay = Long.parseLong(value) / 60;
			int currentHour = (int) (minutesOfDay / 60);
			int currentMin = (int) (minutesOfDay - (currentHour*60) );
			
			// Each setter can fire onTimeChanged, which writes the parameter back, so the listener
			// is off while the received time is shown.
			timePicker.setOnTimeChangedListener(null);
			timePicker.setCurrentHour(currentHour);
			timePicker.setCurrentMinute(currentMin);
			// Reattached so that later user edits are written back again.
			timePicker.setOnTimeChangedListener(this);
		}
	}
	
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

		m_Label			= (TextView)findViewById(R.id.label);
		timePicker 	= (TimePicker)findViewById(R.id.timePicker);
		// The listener is live from inflation on, but onTimeChanged writes nothing until a data
		// source is set.
		timePicker.setOnTimeChangedListener(this);

	}

	@Override
	public
	void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		if	(m_DataSource != null) {

			mHour = hourOfDay;
			mMinute = minute;
			
			// The inverse of onData's split: 12:35 gives 43200 + 2100 = 45300 seconds.
			long timePortion = (mHour * 60 * 60) + (mMinute * 60);

			m_DataSource.getXLib().setParam
							(	getContext(),
									m_DataSource.makeWholeKey(m_Key),
									Long.toString(timePortion)
							);
		}		
	}	

	

}
