/*
 * Shows the progress of a transaction commit that the host activity runs; the host must implement
 * CommitController. Each resume asks the host to begin the commit. The host then reports each step
 * through onProgress with a state ordinal and a count. These drive the status text and switch
 * between a determinate bar while sending and an indeterminate circle while fetching. The cancel
 * and retry buttons are optional and forward to the host. onProgress relies on the views found in
 * onCreateView and does nothing before they exist.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.CommitController;

public class FragCommitStatus extends Fragment {
    protected ProgressBar m_ProgressBar = null;
    protected ProgressBar m_ProgressCircle = null;
    protected TextView m_ProgressText = null;
    protected CommitController m_Parent;
    /**
     * Holds the count from the last STARTED or SEND_COMPLETE report and is used as the denominator
     * in the texts for the following SENDING or GETTING reports.
     */
    protected int m_NextTotal = 0;

    /**
     * onProgress maps the reported integer to a state by ordinal, so the order of these constants
     * must match the values the host sends.
     */
    enum TransactionCommitState
    {
        COMMIT_EMPTY,
        COMMIT_NOT_VALID,
        COMMIT_STARTED,
        COMMIT_SENDING,
        COMMIT_SEND_COMPLETE,
        COMMIT_GETTING,
        COMMIT_GETTING_COMPLETE,
        COMMIT_SUCCESS,
        COMMIT_FAILED
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_Parent = (CommitController) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the required interface, so a host of the wrong type
            // fails as soon as the fragment attaches.
            throw new ClassCastException("activity did not implement CommitController");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This runs on every resume, so coming back to this fragment asks the host to begin the
        // commit again.
        m_Parent.beginCommit();
    }

    public void hideProgressBars()
    {
        if (m_ProgressBar != null)
            m_ProgressBar.setVisibility(View.GONE);
        if (m_ProgressCircle != null)
            m_ProgressCircle.setVisibility(View.GONE);
    }

    public void onProgress(int progress, int count)
    {
        if (m_ProgressBar == null || m_ProgressText == null)
            return;

        // progress must be from 0 to 8; any other value throws ArrayIndexOutOfBoundsException.
        TransactionCommitState state = TransactionCommitState.values()[progress];
        String statustext = "";

        BaseDataAccessingActivity activity = (BaseDataAccessingActivity)this.getActivity();

        switch (state) {
            case COMMIT_EMPTY: {
            	statustext = activity.getLabel("IDS_UI_TRANS_EMPTY");
                hideProgressBars();
            }
            break;

            case COMMIT_NOT_VALID: {
            	statustext = activity.getLabel("IDS_UI_TRANS_INVALID");
                hideProgressBars();
            }
            break;

            case COMMIT_STARTED: {
                // Next total is the total number to send
                m_NextTotal = count;
                statustext = activity.getLabel("IDS_UI_SENDING");

                m_ProgressBar.setVisibility(View.VISIBLE);
                m_ProgressBar.setIndeterminate(false);
                m_ProgressBar.setMax(m_NextTotal);
                m_ProgressBar.setProgress(0);

                m_ProgressCircle.setVisibility(View.GONE);
            }
            break;

            case COMMIT_SENDING: {
                // Total is the number that was just sent
                statustext = activity.getLabel("IDS_UI_SENDING") + count + "/" + m_NextTotal;
                m_ProgressBar.setProgress(count);
            }
            break;

            case COMMIT_SEND_COMPLETE: {
                // Next total is the number to get
                m_NextTotal = count;
                statustext = activity.getLabel("IDS_UI_SENT");

                m_ProgressBar.setVisibility(View.GONE);
                m_ProgressCircle.setVisibility(View.VISIBLE);
                m_ProgressCircle.setIndeterminate(true);
            }
            break;

            case COMMIT_GETTING: {
                statustext = activity.getLabel("IDS_UI_REFRESHING");
                // For example, a count of 3 with a total of 7 appends "3/7" straight after the
                // refreshing label.
                statustext += count + "/" + m_NextTotal;

                m_ProgressBar.setVisibility(View.GONE);
                m_ProgressCircle.setVisibility(View.VISIBLE);
            }
            break;

            case COMMIT_GETTING_COMPLETE: {
                statustext = activity.getLabel("IDS_UI_REFRESHED_SETTINGS");
                hideProgressBars();
            }
            break;

            case COMMIT_SUCCESS: {
            	statustext = activity.getLabel("IDS_UI_SUCCESS");
                hideProgressBars();
            }
            break;

            case COMMIT_FAILED: {
            	statustext = activity.getLabel("IDS_UI_TRANS_SEND_FAIL");
                hideProgressBars();
            }
            break;
        }

        // Every state ends by replacing the status text, including the terminal ones that hide
        // both bars.
        m_ProgressText.setText(statustext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_commit_status, container, false);

        // If there is a cancel button, it will attempt to cancel out of the 
        // transaction. Otherwise, this must be popped by the parent function.
        Button cancelBtn = (Button) v.findViewById(R.id.cancel);
        if (null != cancelBtn) {
        	BaseDataAccessingActivity activity = (BaseDataAccessingActivity) this.getActivity();
        	
        	// The resource string is used as a key into the activity's label lookup rather than
        	// shown directly.
        	cancelBtn.setText(activity.getLabel(this.getString(R.string.cancel)));      
        	cancelBtn.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			onCancel();
        		}
        	});
            
        }
        
        // Retry button is optional, present if the layout provides it
        Button retryBtn = (Button) v.findViewById(R.id.retry);        
        if (null != retryBtn) {
        	BaseDataAccessingActivity activity = (BaseDataAccessingActivity) this.getActivity();
        	
        	retryBtn.setText(activity.getLabel(this.getString(R.string.retry)));
        	retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                onRetry();
                }
            });
        	        	
        }
        
        // Progress bars
        m_ProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
        m_ProgressCircle = (ProgressBar)v.findViewById(R.id.progress_circle);
        // onProgress checks these references before doing anything; the title view is used
        // directly, so the layout must provide it.
        m_ProgressText = (TextView)v.findViewById(R.id.state);
        TextView title = (TextView)v.findViewById(R.id.title);   
        BaseDataAccessingActivity activity = (BaseDataAccessingActivity) this.getActivity();
    	title.setText(activity.getLabel("IDS_UI_TRANS_COMMITTING"));
    	
        return v;
    }

    protected void onCancel() {
        // Cancel and retry only forward to the host; this fragment does not change its own views
        // in response.
        m_Parent.cancelTransaction();
    }

    protected void onRetry() {
        m_Parent.retryTransaction();
    }
}
