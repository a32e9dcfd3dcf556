/*
 * Shows a date parameter held as Unix seconds and lets the user change it with a date picker.
 * setStartupData stores the source and short key, onSubscribed checks that the type is STRING or
 * INT and sets the label, and onData converts each value to a Calendar. Both incoming values and
 * picker choices go through updateDisplay, which writes the date back as seconds, keeps it in
 * milliseconds for the picker and shows it as day/month/year. Min and max limits are read only
 * when Logger.DEBUG is set.
 */
package com.ralretix.ivesda;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.util.Logger;

import java.util.Calendar;

/*
 * Real-Time Date Edit. A subscriber showing a date, which can be changed with a date picker
 */

public class RTDateEdit extends LinearLayout implements SubscribingView, XDataConsumer, XDataSubscriber, View.OnClickListener
{
    protected String m_Key;

    /**
     * Filled by ensureMinMaxSet, which runs only when Logger.DEBUG is set; otherwise both stay 0.
     */
    protected int m_MinValue = 0;
    protected int m_MaxValue = 0;
    protected boolean m_MinMaxSet = false;

    protected XDataSource m_DataSource;

    protected TextView m_Label;
    protected EditText m_DateEditText;
    protected ImageButton m_PickDate;
    /**
     * Milliseconds since the epoch of the date last shown; it is 0 until a value or a pick
     * arrives.
     */
    private long m_UnixDateInMillis;


    public RTDateEdit(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    // ------------------------------------------------------------------------------

    public XDataSubscriber getSubscriber()
    {
        return this;
    }

    public void setStartupData(String[] data, XDataSource DS)
    {
        assert (data.length == 1);
        m_DataSource = DS;
        m_Key = data[0];
    }

    public String[] getKeys()
    {
        return new String[] { m_Key };
    }

    public void onSubscribed(XDataSource DS) throws Exception
    {
        String key = DS.makeWholeKey(m_Key);
        XlibIfc.ParamType type = DS.getXLib().getType(key);
        if (type != XlibIfc.ParamType.STRING && type != XlibIfc.ParamType.INT)
        {
            throw new Exception("RTDateEdit expects string or int type");
        }

        String label = DS.getXLib().getLabel(key);
        if (label != null)
        {
            m_Label.setText(label);
        }

        if (Logger.DEBUG)
        {
            ensureMinMaxSet(DS); // TODO COULD BE DONE ONCE AT GLOBAL LEVEL
        }
    }

    // ------------------------------------------------------------------------------


    // Min / max values are parsed as floats and truncated to ints
    @Deprecated
    protected void ensureMinMaxSet(XDataSource DS)
    {
        // The flag makes the reads happen at most once. A missing limit leaves its field at 0, and
        // a limit of "12.9", for example, becomes 12.
        if (!m_MinMaxSet)
        {
            String key = DS.makeWholeKey(m_Key);
            String val = DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MIN.ordinal());
            if (val != null)
            {
                m_MinValue = (int) Float.parseFloat(val);
            }
            val = DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MAX.ordinal());
            if (val != null)
            {
                m_MaxValue = (int) Float.parseFloat(val);
            }
            m_MinMaxSet = true;
        }
    }

    public XDataConsumer getConsumer()
    {
        return this;
    }

    public void onData(XDataSource source, String key, String value)
    {
        // An empty or unset value leaves the shown date as it is.
        if (key.endsWith(m_Key) && value != null && !value.isEmpty())
        {
            // The value must parse as a long count of seconds; "86400", for example, becomes
            // 86,400,000 ms and shows as 2/1/1970 in a UTC time zone. Non-numeric text throws
            // NumberFormatException.
            m_UnixDateInMillis=Long.parseLong(value)*1000;

            Calendar m_Calendar = Calendar.getInstance();
            m_Calendar.setTimeInMillis(m_UnixDateInMillis);
            // Because updateDisplay also calls setParam, each received value is sent back to the
            // data source as seconds.
            updateDisplay(m_Calendar);
        }
    }

    // ------------------------------------------------------------------------------

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // In the layout editor the child views are not looked up, so onClick checks edit mode too.
        if (!isInEditMode())
        {
            m_Label = (TextView) findViewById(R.id.label);

            m_PickDate = (ImageButton) findViewById(R.id.btn_datepicker);
            m_PickDate.setOnClickListener(this);

            m_DateEditText = (EditText) findViewById(R.id.etxt_date);
        }
    }

    public void onClick(View v)
    {
        if (!isInEditMode())
        {
            // The picker is only shown from a FragmentActivity, whose support fragment manager
            // hosts it; from any other context the click does nothing.
            if ((getContext() instanceof FragmentActivity))
            {
                DateFragment newFragment = DateFragment.newInstance();
                // A stored date at or before the epoch is not passed on to the picker.
                if (m_UnixDateInMillis > 0)
                {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(m_UnixDateInMillis);
                    newFragment.setCalendar(c);
                }

                newFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "DatePicker");
                newFragment.setDateOnchangeListener(new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar m_Calendar=Calendar.getInstance();
                        // The Calendar starts at the current time and set() changes only the year,
                        // month and day, so the stored seconds keep the current time of day.
                        m_Calendar.set(year, monthOfYear, dayOfMonth);
                        updateDisplay(m_Calendar);
                    }
                });

            }
        }
    }

    public void updateDisplay(Calendar m_Calendar)
    {
        // Update Data Source with new Current Time/Date
        if (m_DataSource != null)
        {
            // Integer division drops the milliseconds, so 1,500 ms becomes 1 s.
            long m_DateInMillis=m_Calendar.getTimeInMillis()/1000;
            m_DataSource.getXLib().setParam(getContext(), m_DataSource.makeWholeKey(m_Key), Long.toString(m_DateInMillis));
        }

        // The picker opens at the date shown.
        m_UnixDateInMillis = m_Calendar.getTimeInMillis();
        int year=m_Calendar.get(Calendar.YEAR);
        int monthOfYear=m_Calendar.get(Calendar.MONTH);
        int dayOfMonth=m_Calendar.get(Calendar.DAY_OF_MONTH);

        // Update UI
        m_DateEditText.setText(String.format("%s/%s/%s",dayOfMonth, monthOfYear+1, year));
    }
}
