package com.ralretix.ivesda;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Dialog fragment showing either a date picker or a time picker and forwarding the result
 * to the registered listener.
 */

public class DateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
  /**
   * Both listeners are optional; a result whose listener is null is dropped.
   */
  private DatePickerDialog.OnDateSetListener m_DateSetListener;
  private TimePickerDialog.OnTimeSetListener m_TimeSetListener;
  private Calendar                           calendar = Calendar.getInstance();
  protected boolean isTimePicker = false;


  /**
   * Seeds the calendar with the current time, so the picker opens at now.
   */
  public static DateFragment newInstance()
  {
    DateFragment fragment = new DateFragment();
    fragment.setCalendar(Calendar.getInstance());
    return fragment;
  }

  public void setPickerMode(boolean isTimePicker) {
    this.isTimePicker = isTimePicker;
  }

  /**
   * onCreateDialog reads this calendar, which is set before the dialog is shown and otherwise
   * holds the current time (as in a fragment the system recreates); null falls back to it too.
   */
  protected void setCalendar(Calendar m_Calendar)
  {
    if (m_Calendar == null)
    {
      calendar = Calendar.getInstance();
    } else {
      calendar = m_Calendar;
    }
  }

  public void setDateOnchangeListener(DatePickerDialog.OnDateSetListener listener)
  {
    this.m_DateSetListener = listener;
  }

  public void settTimeOnChangeListener(TimePickerDialog.OnTimeSetListener listener)
  {
    this.m_TimeSetListener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog dialog;

    // Mode is read only here, so setPickerMode must be called before showing; the default is the
    // date picker.
    if (isTimePicker) {
      // HOUR_OF_DAY is 0-23, matching the 24-hour flag passed to the dialog.
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);

      //Create a new instance of TimePickerDialog
      dialog = new TimePickerDialog(getActivity(), this, hour, minute, true);
    } else {
      int yy = calendar.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based (January = 0), as DatePickerDialog expects, so no adjustment
      // is made.
      int mm = calendar.get(Calendar.MONTH);
      int dd = calendar.get(Calendar.DAY_OF_MONTH);
      dialog = new DatePickerDialog(getActivity(), this, yy, mm, dd);
    }
    return dialog;
  }

  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
  {
    if (m_DateSetListener != null) {
      m_DateSetListener.onDateSet(view, year, monthOfYear, dayOfMonth);
    }
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    if (m_TimeSetListener != null) {
      m_TimeSetListener.onTimeSet(view, hourOfDay, minute);
    }
  }
}
