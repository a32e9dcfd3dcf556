/*
 * Shows a label, a time text field and a picker button, and is not bound to any data source. A
 * click opens DateFragment in picker mode, preset from m_UnixDateInMillis when that is positive.
 * The hour and minute chosen there are written into the text field as HH:MM. Views are looked up
 * only outside layout preview, and onClick checks preview mode again.
 */
package com.ralretix.ivesda;

import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class RTTimeControl extends LinearLayout
			implements 	View.OnClickListener
{
	protected TextView			m_Label;
	protected EditText			m_TimeEditText;

	protected ImageButton			m_PickTime;

	protected boolean 			m_MinMaxSet			= false;
	/**
	 * Only a positive value presets the picker; zero or less leaves the dialog at its default.
	 */
	private long				m_UnixDateInMillis;
	
	

	public 
	RTTimeControl(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}
	
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		
		// In layout preview these fields stay null and the button gets no listener.
		if( !isInEditMode() )// skipped in layout preview mode
		{
			m_Label			= (TextView)findViewById(R.id.label);
			m_PickTime 	= (ImageButton)findViewById(R.id.btn_timepicker);
			m_PickTime.setOnClickListener(this);
			m_TimeEditText = (EditText)findViewById(R.id.etxt_time);
		}

	}

	@Override
	public
	void		onClick(View view)
	{
		
		if( !isInEditMode() )
		{
			Context cont = getContext(); 
			
			// Only a FragmentActivity can supply the support fragment manager the dialog needs; in
			// any other context a click does nothing.
			if(cont instanceof FragmentActivity)
			{
			
				//Create an instance of the time picker dailog
				DateFragment m_TimePickerDailog = DateFragment.newInstance();
				
				if(m_UnixDateInMillis > 0)
				{
					//Calendar to set a particular date and time
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(m_UnixDateInMillis);
					m_TimePickerDailog.setCalendar(c);
				}
					
				//Create and show the Time picker dailog
				    m_TimePickerDailog.show(((FragmentActivity)getContext()).getSupportFragmentManager(), "TimePicker");
				    m_TimePickerDailog.setPickerMode(true);
				    
				    //Register listener on the Time chnages
				    m_TimePickerDailog.settTimeOnChangeListener(new TimePickerDialog.OnTimeSetListener()
								    {
				
										@Override
										public void onTimeSet(TimePicker view, int hourOfDay, int minute)
										{
											updateDisplay(hourOfDay, minute);
											
										}
								
								    });
				    

			
			}
		}
		
	}
	
	public void updateDisplay(int hourOfDay, int minute)
	{
		// Only hour and minute are set; "%H:%M" pads both to two digits, so 7 and 5 give "07:05".
		Time time = new Time();
		time.hour		= hourOfDay;
		time.minute	= minute;

		String format = "%H:%M";

		String date = time.format(format);
		m_TimeEditText.setText(date);
	}

}
