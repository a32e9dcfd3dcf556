/*
 * Provides the same date field and picker button as RTDateEdit but does not subscribe to any data
 * source. A click opens the picker from a FragmentActivity, and a chosen date goes to
 * updateDisplay. updateDisplay keeps the date in milliseconds, shows it as day/month/year and,
 * when m_DataSource is set, writes it through the data source as Unix seconds.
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

import com.ralretix.avanti.XDataSource;

import java.util.Calendar;

/*
 * Date edit control: a date text field with a button that opens a date picker
 */

public class RTDateEditControl extends LinearLayout implements View.OnClickListener
{
    protected String m_Key;

    protected int m_MinValue = 0;
    protected int m_MaxValue = 0;
    protected boolean m_MinMaxSet = false;

    protected XDataSource m_DataSource;

    protected TextView m_Label;
    protected EditText m_DateEditText;
    protected ImageButton m_PickDate;
    /**
     * Milliseconds since the epoch of the date last shown, used to open the picker at that date;
     * it is 0 until a date is picked.
     */
    private long m_UnixDateInMillis;

    public RTDateEditControl(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    // ------------------------------------------------------------------------------


    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // The children are only looked up outside the layout editor, and onClick checks edit mode
        // as well.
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
        if ((getContext() instanceof FragmentActivity) && !isInEditMode())
        {
            DateFragment newFragment = DateFragment.newInstance();
            // A date at or before the epoch is not handed to the picker.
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
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    Calendar m_Calendar = Calendar.getInstance();
                    // Only the year, month and day are set on a Calendar holding the current time,
                    // so the time of day comes from the moment of picking.
                    m_Calendar.set(year, monthOfYear, dayOfMonth);
                    updateDisplay(m_Calendar);
                }
            });

        }
    }

    public void updateDisplay(Calendar m_Calendar)
    {
        // The picker opens at the date shown.
        m_UnixDateInMillis = m_Calendar.getTimeInMillis();
        int year = m_Calendar.get(Calendar.YEAR);
        int monthOfYear = m_Calendar.get(Calendar.MONTH);
        int dayOfMonth = m_Calendar.get(Calendar.DAY_OF_MONTH);

        // Update UI
        m_DateEditText.setText(String.format("%s/%s/%s", dayOfMonth, monthOfYear + 1, year));

        // Update Data Source with new Current Time/Date
        if (m_DataSource != null)
        {
            // Dividing by 1000 truncates the value to whole seconds for the data source.
            long m_DateInMillis = m_Calendar.getTimeInMillis() / 1000;
            m_DataSource.getXLib().setParam(getContext(), m_DataSource.makeWholeKey(m_Key), Long.toString(m_DateInMillis));
        }
    }
}
