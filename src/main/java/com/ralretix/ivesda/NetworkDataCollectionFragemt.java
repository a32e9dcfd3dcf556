/*
 * Settings panel, hosted by NetworkSettingsActivity, that shows either a pair of password fields
 * or a network-time button, chosen by setSelection. The time button opens a CustomTimePicker; on
 * Set, the chosen hour, minute and second are formatted as HH:mm:ss, shown on the button and
 * passed to the activity's saveTime, while the button's starting text comes from its getTime. The
 * host must be a BaseDataAccessingActivity, checked in onAttach, and later code casts it further
 * to NetworkSettingsActivity. The password fields are read trimmed through getters, and isChanged
 * combines them.
 */
package com.ralretix.ivesda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.ralretix.avanti.XDataSource;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.BaseFragment;
import com.ralretix.ivesda.common.CustomTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NetworkDataCollectionFragemt extends BaseFragment implements View.OnClickListener, TextWatcher {
    private LinearLayout mRootView;

    private View m_Layout_Reset_Password;
    private View m_Layout_Network_Time;
    protected Button mNetworkTime;

    private EditText m_Current_Password;
    private EditText m_New_Password;


    protected XDataSource mDataSource;
    protected BaseDataAccessingActivity act;

    protected TimePickerDialog mTimePickerDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is rethrown with a clearer message; the data source is kept for the
            // fragment's lifetime.
            act = (BaseDataAccessingActivity) activity;
            mDataSource = act.getDataSource();

        }
        catch (ClassCastException e) {
            throw new ClassCastException(
                    "activity is not a BaseDataAccessingActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_network_data_collection, container, false);
        mRootView = (LinearLayout) v.findViewById(R.id.panel_root);

        m_Layout_Reset_Password = v.findViewById(R.id.password);
        m_Layout_Network_Time = v.findViewById(R.id.network_time);

        m_Current_Password = (EditText) v.findViewById(R.id.edt_current_password);
        m_New_Password = (EditText) v.findViewById(R.id.edt_new_password);

        m_Current_Password.addTextChangedListener(this);
        m_New_Password.addTextChangedListener(this);
        mNetworkTime = (Button)v.findViewById(R.id.btn_time);
        mNetworkTime.setOnClickListener(this);
        // Returns null when the layout has no panel_root, so the fragment shows no view.
        return mRootView == null ? null : v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Calendar mCalendar = Calendar.getInstance();
        // Built with the current hour and minute in 12-hour mode; its listener would write the
        // picked time with seconds set to zero.
        mTimePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @SuppressLint("SimpleDateFormat")
			@Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            	Date dt = new Date(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE), hourOfDay, minute, 0);
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                String formattedDate = dateFormat.format(dt);
                
                mNetworkTime.setText(formattedDate);
                
            }
        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);

        // Starts on the password panel; any value other than 0 or 1 hides both panels.
        setSelection(0);
        
        // The button starts with the time the host activity holds.
        mNetworkTime.setText(((NetworkSettingsActivity)getActivity()).getTime());
    }
    
    public void setSelection(int position) {
        // 0 shows the password panel, 1 shows the network time panel
        m_Layout_Reset_Password.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        m_Layout_Network_Time.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_time:
            	showCustomTimePickerDialog();
                break;
        }
    }
    
    private void showCustomTimePickerDialog() {
    	// A new dialog is built on each click, so no picker state carries over between openings.
    	final CustomTimePicker mCustomTimePicker = new CustomTimePicker(getActivity(), R.style.ThemeDialogCustom);
    	
    	mNetworkTime.setText(((NetworkSettingsActivity)getActivity()).getTime());
    	
        mCustomTimePicker.show();

        mCustomTimePicker.setOnSortBtnsClickListener(new CustomTimePicker.ISortBtnClick() {

			@SuppressLint("SimpleDateFormat")
            @Override
            public void onDialogBtnsClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_set:
                    	// The calendar starts at now and only hour, minute and second are
                    	// replaced, which are the only fields the format prints; hour 9, minute 5,
                    	// second 7 gives "09:05:07".
                    	Calendar mCalendar = Calendar.getInstance();
                    	mCalendar.set(Calendar.HOUR_OF_DAY, mCustomTimePicker.getHour());
                        mCalendar.set(Calendar.MINUTE, mCustomTimePicker.getMinute());
                        mCalendar.set(Calendar.SECOND, mCustomTimePicker.getSecond());
                        
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                        String formattedDate = dateFormat.format(mCalendar.getTime());
                        
                        mNetworkTime.setText(formattedDate);
                        ((NetworkSettingsActivity)getActivity()).saveTime(formattedDate);
                        mCustomTimePicker.dismiss();
                        break;
                    // Cancel leaves the button text and the stored time unchanged.
                    case R.id.btn_cancel:
                        mCustomTimePicker.dismiss();
                        break;
                }

            }

        });
    }
    
    /**
     * Trimming makes a whitespace-only entry count as empty in isChanged.
     */
    public String getCurrentPassword() {
        return m_Current_Password.getText().toString().trim();
    }

    public String getNewPassword() {
        return m_New_Password.getText().toString().trim();
    }

    /**
     * The watcher is registered on both fields, but all three callbacks are empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public boolean isChanged() {
        // True only when both trimmed fields hold text; current "abc" with new "  " gives false.
        return !(getCurrentPassword().length() == 0 || getNewPassword().length() == 0);
    }
}
