/*
 * Binds a SeekBar to a numeric parameter, with progress stored as an offset from the parameter's
 * minimum. Incoming data sets progress to value minus min. When the user lifts the thumb, min plus
 * progress is written back through setParam. Min and max are read once, on subscribe or first
 * data, and the value label follows the bar as it moves.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

public class RTSlider 	extends 	LinearLayout 
	implements 		SubscribingView,
					XDataConsumer,
					XDataSubscriber,
					SeekBar.OnSeekBarChangeListener
{
	protected XDataSource	m_DataSource;
	protected String			m_Key;
	protected TextView 		m_Label;
	protected SeekBar		m_Slider;
	protected TextView 		m_CurrValue;

	/**
	 * Stays 0 when the parameter reports no minimum; every progress conversion adds or subtracts
	 * it.
	 */
	protected int			m_MinValue			= 0;
	protected int			m_MaxValue			= 0;
	/**
	 * Guards ensureMinMaxSet so the limits are fetched only once.
	 */
	protected boolean		m_MinMaxSet			= false;

	public
	RTSlider(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}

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

		if	(	(type != XlibIfc.ParamType.INT)  &&
				(type != XlibIfc.ParamType.REAL) &&
				(type != XlibIfc.ParamType.UNIT) ) {
		
			throw new Exception("RTSlider expects int/real/unit type");
		}

		String	label = DS.getXLib().getLabel(key);

		if	(label != null) {

			m_Label.setText(label);
		}

		ensureMinMaxSet(DS);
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

			ensureMinMaxSet(source);

			// The value is parsed as a float and truncated toward zero, so "12.7" gives 12, and
			// with min 5 the progress is 7; a non-numeric value throws NumberFormatException.
			int curr		= (int)Float.parseFloat(value);
			m_Slider.setProgress((curr - m_MinValue));
			m_CurrValue.setText(Integer.toString(curr));
		}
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
				// The bar's range is max minus min, so min -10 and max 40 give progress 0 to 50;
				// without a MAX the bar keeps its existing max.
				m_Slider.setMax(m_MaxValue - m_MinValue);
			}

			// Set even when both lookups return null, so missing limits are not retried.
			m_MinMaxSet = true;
		}
	}
	
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

		m_Label			= (TextView)findViewById(R.id.label);
		m_Slider			= (SeekBar)findViewById(R.id.seekbar);
		m_CurrValue 	= (TextView)findViewById(R.id.currvalue);

		m_Slider.setOnSeekBarChangeListener(this);
	}

	@Override
	public
	void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (m_CurrValue != null) {
			// Shows the real value, not the offset: min 5 and progress 3 display "8".
			m_CurrValue.setText(Integer.toString (m_MinValue + progress));
		}
	}

	@Override
	public
	void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public
	void onStopTrackingTouch(SeekBar seekBar)
	{
		// Writing only when tracking stops sends one setParam per drag instead of one per step;
		// with no data source nothing is written.
		if	(m_DataSource != null) {

			m_DataSource.getXLib().setParam
							(	getContext(),
									m_DataSource.makeWholeKey(m_Key),
									Integer.toString(seekBar.getProgress() + m_MinValue)
							);
		}

		m_Slider.requestFocus();
	}
}
