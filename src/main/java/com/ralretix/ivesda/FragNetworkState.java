/*
 * Shows the overall network state: fault and alarm counts or a normal indicator, a connection
 * label colored by connection state, and reset and silence buttons that act only after a
 * confirmation dialog. onResume subscribes this fragment to the activity's data source, registers
 * it as the connection callback and creates a LoginManager once. onPause removes only the
 * subscription and the callback. onSubscribed requests FaultCount and AlarmCount, onData parses
 * them and redraws, and connection callbacks recolor the label and hand a disconnect to
 * NetworkActivity. Access-level changes show or hide the reset button.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretix.avanti.ConnectionCallback;
import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.app.AvantiDisplayApplication;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.LoginManager;

public class FragNetworkState extends Fragment implements XDataConsumer, XDataSubscriber,
		LoginManager.AccessLevelListener, ConnectionCallback {
	/**
	 * Created on the first resume and subscribed to the data source; it stays subscribed across
	 * pauses, since onPause removes only this fragment.
	 */
	protected LoginManager mLoginManager;

	protected ImageView mOKImage;
	protected TextView mOKText;
	protected TextView mFaultText;
	protected TextView mAlarmText;

	/**
	 * The normal icon and text show only when both counts are zero and mIsDevice is true.
	 */
	protected int mAlarmCount = 0;
	protected int mFaultCount = 0;
	protected boolean mIsDevice = false;
	private Button mResetBtn;
	private TextView connection_label;

	private XlibIfc ifc;
	/**
	 * Starts as disconnected and is replaced on each onResume by the data source's current state.
	 */
	private XlibIfc.TConnectionState mConnState = XlibIfc.TConnectionState.CONN_DISCONNECTED;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((NetworkActivity) activity).setFragNetworkState(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_network_state, container, false);
		mResetBtn = (Button) v.findViewById(R.id.btn_reset);

		// Both buttons are null-checked, so a layout without them still inflates.
		if (mResetBtn != null) {
			mResetBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onReset();
				}
			});
		}

		Button btn = (Button) v.findViewById(R.id.btn_silence);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSilence();
				}
			});
		}

		mOKImage = (ImageView) v.findViewById(R.id.normal_icon);
		mOKText = (TextView) v.findViewById(R.id.normal_text);
		mFaultText = (TextView) v.findViewById(R.id.fault_text);
		mAlarmText = (TextView) v.findViewById(R.id.alarm_text);
		connection_label = (TextView) v.findViewById(R.id.connection_label);

		AvantiDisplayApplication baseApp = (AvantiDisplayApplication) getActivity().getApplication();
		connection_label.setText(baseApp.getLabel());

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		BaseDataAccessingActivity activtiy = (BaseDataAccessingActivity) getActivity();
		XDataSource ds = activtiy.getDataSource();

		// The callback is registered before the state is read below, so later changes reach
		// onConnectionCallback.
		ds.addSubscriber(this);
		ds.getXLib().setConnectionCallabck(this);
		// The null guard stops a new LoginManager from being created and subscribed on every
		// resume.
		if (mLoginManager == null) {
			mLoginManager = new LoginManager(ds, this);
			ds.addSubscriber(mLoginManager);
		}

		if (mOKText != null) {
			mOKText.setText(activtiy.getLabel("IDS_UI_SYS_NORMAL"));
		}

		// Read the current connection state.
		mConnState = XlibIfc.TConnectionState.values()[ds.getXLib().getConnectionState()];
		// A link already down at resume gets the same onDisconnect handling as a disconnect
		// reported later by the callback.
		if (mConnState == XlibIfc.TConnectionState.CONN_DISCONNECTED) {
			NetworkActivity net_activity = (NetworkActivity) activtiy;
			net_activity.onDisconnect();
		}

		updateStateDisplay();
	}

	@Override
	public void onPause() {
		super.onPause();
		BaseDataAccessingActivity activtiy = (BaseDataAccessingActivity) getActivity();
		XDataSource ds = activtiy.getDataSource();

		// Clearing the callback stops connection events from reaching this fragment while it is
		// paused.
		ds.removeSubscriber(this);
		ds.getXLib().setConnectionCallabck(null);
	}

	protected void onSilence() {
		showConfirmationAlert(getActivity(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getActivity(), "Global Silence Not implemented yet!", Toast.LENGTH_SHORT)
						.show();
			}

		});
	}

	protected void onReset() {

		showConfirmationAlert(getActivity(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getActivity(), "Global Reset Not implemented yet!", Toast.LENGTH_SHORT)
						.show();
			}

		});

	}

	/**
	 * Labels are used only when the context is a BaseDataAccessingActivity; any other context gets
	 * empty message and button text.
	 */
	public static void showConfirmationAlert(Context mContext,
			final DialogInterface.OnClickListener listner) {
		AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
		String messageText = "";
		String yes = "";
		String no = "";

		if (mContext instanceof BaseDataAccessingActivity) {
			BaseDataAccessingActivity activity = (BaseDataAccessingActivity) mContext;
			messageText = activity.getLabel("IDS_UI_CONFIRM_PROCEED");
			yes = activity.getLabel("IDS_UI_YES");
			no = activity.getLabel("IDS_UI_NO");
		}

		alertDialog.setMessage(messageText);
		alertDialog.setIcon(R.mipmap.ic_launcher);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// The positive button dismisses first, then passes the same dialog and button id to the
		// caller's listener; the negative button only dismisses.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listner != null) {
							listner.onClick(dialog, which);
						}
					}
				});
		// The dialog's message view exists only after show, so the centering comes after it; a
		// null lookup fails inside the try and is only printed.
		alertDialog.show();
		try {
			TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
			messageView.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: 2 alarms and 0 faults shows the alarm text "2" and hides the fault and normal
	 * views; 0 and 0 with mIsDevice false hides all three.
	 */
	protected void updateStateDisplay() {
		int okVis = View.GONE;
		int faultVis = View.GONE;
		int alarmVis = View.GONE;

		if ((mAlarmCount == 0) && (mFaultCount == 0) && mIsDevice) {
			okVis = View.VISIBLE;
		} else {
			if (mAlarmCount > 0) {
				alarmVis = View.VISIBLE;
				mAlarmText.setText(Integer.toString(mAlarmCount));
			}
			if (mFaultCount > 0) {
				faultVis = View.VISIBLE;
				mFaultText.setText(Integer.toString(mFaultCount));
			}
		}

		mOKImage.setVisibility(okVis);
		mOKText.setVisibility(okVis);
		mFaultText.setVisibility(faultVis);
		mAlarmText.setVisibility(alarmVis);

		int color;
		// Connected is green, limited transmit is yellow, disconnected is red, and any other state
		// is white.
		switch (mConnState) {
		case CONN_CONNECTED:
			color = R.color.green;
			break;
		case CONN_TRANSMIT_LIMITED:
			color = R.color.yellow;
			break;
		case CONN_DISCONNECTED:
			color = R.color.red;
			break;
		default:
			color = R.color.white;
			break;
		}

		connection_label.setTextColor(getResources().getColor(color));
	}

	/**
	 * The order matters: onData treats index 0 as the fault count and index 1 as the alarm count.
	 */
	protected String[] m_Keys = { "FaultCount", "AlarmCount" };

	public String[] getKeys() {
		return m_Keys;
	}

	/**
	 * Asks for the root's child containers and both counts; onData handles the FaultCount and
	 * AlarmCount keys.
	 */
	public void onSubscribed(XDataSource ds) throws Exception {
		ds.getXLib().getChildKeys("",
				XlibIfc.ParamRetrieveMode.CHILD_CONTAINERS_ONLY.ordinal());
		ds.getXLib().getParam("FaultCount");

		ds.getXLib().getParam("AlarmCount");
	}

	public XDataConsumer getConsumer() {
		return this;
	}

	public void onData(XDataSource source, String key, String data) {
		boolean changed = false;

		// Data that is not a number throws NumberFormatException from parseInt; other keys change
		// nothing and skip the redraw.
		if (key.equals(m_Keys[0])) {
			mFaultCount = Integer.parseInt(data);
			changed = true;
		} else if (key.equals(m_Keys[1])) {
			mAlarmCount = Integer.parseInt(data);
			changed = true;
		}

		if (changed) {
			updateStateDisplay();
		}
	}

	@Override
	public void onAccessLevelChanged(LoginManager.AccessLevel level) {
		if (mResetBtn != null) {
			if (LoginManager.AccessLevel.NONE == level.getLevel()) {
				mResetBtn.setVisibility(View.INVISIBLE);
			} else {
				mResetBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onConnectionCallback(int state) {
		// The display is refreshed before the switch. State 3 is handled as disconnection: a
		// toast, then NetworkActivity.onDisconnect().
		mConnState = XlibIfc.TConnectionState.values()[state];
		updateStateDisplay();

		switch (state) {
		// The raw value 3 is the one case handled, with a long toast and then
		// NetworkActivity.onDisconnect.
		case 3:
			BaseDataAccessingActivity base_activity = (BaseDataAccessingActivity) getActivity();

			Toast.makeText(getActivity(), base_activity.getLabel("IDS_UI_CONN_DISCONNECTED"),
					Toast.LENGTH_LONG).show();

			NetworkActivity net_activity = (NetworkActivity) base_activity;
			net_activity.onDisconnect();
			break;

		default:
			break;
		}

	}
}
