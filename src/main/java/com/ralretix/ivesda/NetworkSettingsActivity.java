/*
 * Settings screen with two list options whose selection is forwarded to a data-collection fragment
 * declared in the layout. The right nav button asks the data source's library to change the login
 * PIN when the fragment reports a change, toasts the result, then shows a commit-status fragment
 * in the centre pane. Commit progress reaching the success state finishes the activity. The
 * network time string is kept in default shared preferences under "network_time".
 */
package com.ralretix.ivesda;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretix.avanti.XDataSource;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.CommitController;
import com.ralretix.ivesda.common.FragNavBar;
import com.ralretix.ivesda.util.CommonUtils;
import com.ralretix.ivesda.util.Logger;

public class NetworkSettingsActivity extends BaseDataAccessingActivity implements
		FragNavBar.NavListener, CommitController, XDataSource.CommitProgressListener {
	
	private SharedPreferences preferences;
	/**
	 * Row positions here are the indexes passed to the fragment's setSelection, so their order
	 * matters.
	 */
	private final String[] options = { "Reset Password", "Network Time" };
	private ListView mSettingsOptionsList;
	private NetworkDataCollectionFragemt m_DataCollection_Fragment;
	
	/**
	 * Replaced with a fresh instance on each right nav press; progress updates go to whichever
	 * instance is current.
	 */
	protected FragCommitStatus m_CommitStatusFrag = new FragCommitStatus();
	String time = "";
	
	public boolean is_data_collection = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_settings);
		
		initDataSource("");
		TextView tv = (TextView) findViewById(R.id.nav_banner);
		if (tv != null) {
			tv.setText("Settings");
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the field's current value when no time has been saved.
		time = preferences.getString("network_time", time);
		
		mSettingsOptionsList = (ListView) this.findViewById(R.id.settings_options);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this,
				R.layout.applications_settings_item, R.id.label, options);
		
		mSettingsOptionsList.setAdapter(mAdapter);
		// The fragment is looked up from the inflated layout rather than added here; setSelection
		// and the right nav button both depend on it.
		m_DataCollection_Fragment = (NetworkDataCollectionFragemt) super
				.getSupportFragmentManager().findFragmentById(R.id.data_collection_fragemt);
		// The first option starts checked, matching the fragment's first section.
		mSettingsOptionsList.setItemChecked(0, true);
		mSettingsOptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				setSelection(position);
				
			}
		});
		
	}
	
	@Override
	public void beginCommit() {
		try {
			Runnable mRunnable = new Runnable() {
				
				@Override
				public void run() {
					CommonUtils.showAlertWithFinish(NetworkSettingsActivity.this,
							getLabel("IDS_UI_TRANS_OK"));
					
				}
			};
			
			// The Handler binds to the calling thread's looper, so the alert runs on that thread
			// two seconds later.
			Handler mHandler = new Handler();
			mHandler.postDelayed(mRunnable, 2 * 1000);
			
		} catch (final Exception e) {
		}
	}
	
	public void handleCommitProgress(int currentProgress, int maxProgress) {
		m_CommitStatusFrag.onProgress(currentProgress, maxProgress);
		
		// Compares raw progress with the COMMIT_SUCCESS ordinal, so any progress value at or above
		// it closes the screen.
		if (currentProgress >= FragCommitStatus.TransactionCommitState.COMMIT_SUCCESS.ordinal())
			this.finish();
	}
	
	String getTime() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		time = preferences.getString("network_time", time);
		return time;
		
	}
	
	void saveTime(String time_) {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// commit() writes synchronously and returns a success flag that this method does not
		// check.
		preferences.edit().putString("network_time", time_).commit();
		
	}
	
	@Override
	public void onNavBarNavigation(FragNavBar.NavType t) {
		if (t == FragNavBar.NavType.NAV_LEFT) {
			finish();
		} else if (t == FragNavBar.NavType.NAV_RIGHT) {
			// The PIN change is tried only when the fragment reports edits; the commit-status
			// fragment is added either way.
			if (m_DataCollection_Fragment.isChanged()) {
				boolean isChanged = this.getDataSource().getXLib()
						.changeLoginPin(m_DataCollection_Fragment.getCurrentPassword(),
								m_DataCollection_Fragment.getNewPassword());
				if (isChanged) {
					Logger.toast(NetworkSettingsActivity.this,
							this.getLabel("IDS_UI_SUCCESS"));
				} else {
					Logger.toast(NetworkSettingsActivity.this,
							this.getLabel("IDS_ACTION_FAILED"));
					
				}
			}
			m_CommitStatusFrag = new FragCommitStatus();
			this.addChildFragment(R.id.centrepane, m_CommitStatusFrag);
		}
	}
	
	public void setSelection(int pos) {
		m_DataCollection_Fragment.setSelection(pos);
		
		// Unchecks every other row so exactly one option stays checked.
		for (int c = 0; c < options.length; c++)
			mSettingsOptionsList.setItemChecked(c, pos == c);
		
	}
	
	@Override
	public void cancelTransaction() {
		
	}
	
	@Override
	public void retryTransaction() {
		
	}
	
	@Override
	public void onNavBarNavigation(FragNavBar.NavType t, View v) {
	}
	
}
