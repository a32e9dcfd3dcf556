package com.ralretix.ivesda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The licence agreement, shown until the user accepts it. Accept stores that; Decline leaves the app.
 */
public class EulaScreen {

	private static final String PREF_ACCEPTED = "eula_accepted";

	private final Activity mActivity;
	private final SharedPreferences mPrefs;
	/** Whether it was accepted before this showing. */
	private final boolean mAlreadyAccepted;

	public EulaScreen(Activity activity) {
		mActivity = activity;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mAlreadyAccepted = mPrefs.getBoolean(PREF_ACCEPTED, false);
	}

	public boolean isAlreadyAccepted() {
		return mAlreadyAccepted;
	}

	/** Shows the agreement when it was not accepted before; does not block. */
	public void show() {
		if (mAlreadyAccepted) {
			return;
		}
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_text)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPrefs.edit().putBoolean(PREF_ACCEPTED, true).apply();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mActivity.finish();
					}
				})
				.show();
	}
}
