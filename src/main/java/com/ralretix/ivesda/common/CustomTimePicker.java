/*
 * A modal dialog for picking hours, minutes and seconds from two 24-hour TimePickers. onCreate
 * inflates the layout, wires both buttons to onClick, seeds the fields from the current time and
 * attaches listeners. The first picker updates hour and minute, and the second picker's minute
 * column supplies the seconds. Button clicks go to the ISortBtnClick listener, which tells Set
 * from Cancel by the view and reads getHour, getMinute and getSecond.
 */
package com.ralretix.ivesda.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import com.ralretix.ivesda.R;
import com.ralretix.ivesda.util.Logger;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class CustomTimePicker extends Dialog implements android.view.View.OnClickListener 
{
   private Button btnCancel;
   private Button btnSet;
   private ISortBtnClick listener;
   TimePicker timeHourMinutes;
   TimePicker timeSeconds ;
   String time = "";
   private int hour, minute, second;
    
   public CustomTimePicker(Context context, int theme)
   {
       super(context, theme);
   }

   @Override
   public void onClick(View view)
   {
       // With no listener set, clicks are ignored. Because setCancelable(false) also blocks Back
       // and outside taps, the dialog then cannot be closed from its own buttons.
       if(listener != null)
       {
           listener.onDialogBtnsClick(view);
       }

   }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_time_picker_layout);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        btnSet = (Button) findViewById(R.id.btn_set);
        btnSet.setOnClickListener(this);
         timeHourMinutes = (TimePicker) findViewById(R.id.timeHourMinutes);
         timeSeconds = (TimePicker)findViewById(R.id.timeSeconds) ;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        timeHourMinutes.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timeHourMinutes.setCurrentMinute(cal.get(Calendar.MINUTE));

        timeHourMinutes.setIs24HourView(true);
        timeSeconds.setIs24HourView(true);
        
        // Store the initial time; the listeners below keep it updated
        setHour( cal.get(Calendar.HOUR_OF_DAY));
        setMinute(cal.get(Calendar.MINUTE));
        setSecond(cal.get(Calendar.MINUTE));
        // Hide the hour spinner so the seconds picker only shows its minute column
        try {
                // Finds the private field mHourSpinner by reflection and hides that view. If the
                // platform's TimePicker has no such field, the loop matches nothing and the hour
                // column stays visible. Each field name is also printed to standard output.
                Field f[] = timeSeconds.getClass().getDeclaredFields();
                for (Field field : f) {
                        System.out.println(""+field.getName());
                        if (field.getName().equals("mHourSpinner")) {
                                field.setAccessible(true);
                                Object hourSpinner = field.get(timeSeconds);
                                ((View) hourSpinner).setVisibility(View.GONE);
                        }
                }
        } catch (SecurityException e) {
        	Logger.d("ERROR", e.getMessage());
        } catch (IllegalArgumentException e) {
        	Logger.d("ERROR", e.getMessage());
        } catch (IllegalAccessException e) {
        	Logger.d("ERROR", e.getMessage());
        }
        
        timeHourMinutes.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            	setHour(hourOfDay);
            	setMinute(minute);
            }
        });
        // Only the minute argument is used; the hour this picker reports is ignored.
        timeSeconds.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            		setSecond(minute);
            }
        });
    }
        public interface ISortBtnClick
        {
               void onDialogBtnsClick(View view);
        }
        void setTime(String time_)
        {
        	time = time_;
        }

       /**
        * Holds one listener; a later call replaces the earlier one.
        */
       public void setOnSortBtnsClickListener(ISortBtnClick clickListener)
       {
               listener = clickListener;
       }

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}       

}
