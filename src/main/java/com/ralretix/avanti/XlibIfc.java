/*
 * Wraps a native library that covers connections, parameters, transactions, event logs, login and
 * languages, and relays its events to Java listeners. Each listener method posts the event through
 * mHandler and forwards it to the delegate that was set earlier. mHandler exists only after
 * setListener, setEventLogListener or setConnectionCallabck has run. Each of those creates a new
 * Handler on the calling thread, so the most recent setter decides the thread on which all events
 * are delivered. setParam with a Context wraps the native setParam and tells the rest of the app
 * about changes through a local broadcast.
 */
package com.ralretix.avanti;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

public class XlibIfc implements XlibListener, EventLogListener, ConnectionCallback {

	public enum TConnectionState {
		CONN_NEEDS_LOGIN,
		CONN_LOGIN_FAILED,
		CONN_CONNECTED,
		CONN_DISCONNECTED,
		CONN_TRANSMIT_LIMITED,
		CONN_TIMING_OUT,
		CONN_OVERLOADED,
		CONN_NOT_FOUND
	}
	
	 /**
     * Broadcast sent after a parameter has been changed through setParam.
     */
    public static final String EDIT_ACTION = "com.ralretix.avanti.Edit"; 
    /**
     * Matches the eight values of XFaultCategory.
     */
    public static final int NUM_FAULT_FAULT_CATEGORIES = 8;
	/**
	 * Matches the single value of XInfoCategory.
	 */
	public static final int NUM_INFO_CATEGORIES = 1;
	

	
	public enum XInfoCategory {
		INFO
	}

	public enum XFaultCategory {
		NETWORK,
		FILTER,
		ASPIRATOR,
		FLOW,
		MODULE,
		POWER,
		DETECTOR,
		SMOKE_SENSOR
	}

	public enum XOperatingMode {
		ENABLED, 	//normal operation
		ISOLATED, 	//specific detector(s) Isolated
		STANDBY		//system in SLEEP mode
	};

	public enum ParamType {
		STRING,
		INT,
		REAL,
		BOOL,
		ENUM,
		UNIT
	};

	public static class InvalidTypeException extends Exception {
		public InvalidTypeException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * XDataSourceImpl passes CURRENT.ordinal() as getParamInfo's value_type, so reordering these
	 * changes which value is requested.
	 */
	public enum ParamValue {
		CURRENT,
		DEFAULT, 
		MIN,
		MAX,
		POSSIBLES,
		UNITS,
		LABEL,
		INDEX,
		PRECISION
	}
	
	/**
	 * Converted from native ids by IntToNotificationColour, which relies on this order.
	 */
	public enum NotificationColour {
		NOT_COL_DEFAULT,
		NOT_COL_ANALYTICS,
		NOT_COL_ADR_NO_ALARM,
		NOT_COL_ADR_ALERT,
		NOT_COL_ADR_ACTION,
		NOT_COL_ADR_FIRE1,
		NOT_COL_WALK_TEST
	 }
	
	/**
	 * The ordinal is passed to isFeatureSupported as the native feature id, so the order must not change.
	 */
	public enum XlibFeature {
		FEAT_CONFIG,
		FEAT_EVENT_LOG,
		FEAT_COMMANDS,
		FEAT_LOGIN,
		FEAT_CONNECTIVITY_USB
	}
	
	public enum ParamRetrieveMode {
		CHILD_PARAMS_ONLY,
		CHILD_CONTAINERS_ONLY,
		WHOLE_SUB_TREE
	}
	
	/**
	 * Shared by every callback below and replaced by each listener setter; it is null until one of
	 * them runs.
	 */
	private Handler mHandler;
	private XlibListener mDelegateListener;
	 protected ConnectionCallback mCallback;
	private EventLogListener mDelegateEventLogListener;
	
	public native boolean callbackInit();
	
	public native void callbackFinish();
	
	public native int getConnectionState();
	
	public native boolean discover();
	
	public void setConnectionPassword(String pass) {
		mConnectionPassword = pass;
	}
	
	public String getConnectionPassword() {
		return mConnectionPassword;
	}
	
	private String mConnectionPassword = "";
	/**
	 * Also replaces mHandler, so this call moves every event callback, not just connection ones,
	 * to the calling thread.
	 */
	public void setConnectionCallabck (ConnectionCallback pCallback){
		mHandler = new Handler();
		mCallback = pCallback;
	}
	public native boolean storeConnection(String name, String host, String pass);
	
	public native boolean getDataCollectionState();
	
	public native boolean storeConnection(String name, String host, String pass, String serialnumber);
	
	public native boolean cancelEventLogRequest(String requestId);
	
	public native String connectionStateToString(int state);
	
	public native String requestEventLogByDate(String packet, int[] faultval, int date1,
			int date2);
	
	public native String requestEventLogByEventCount(String packet, int[] faultval,
			int first, int last, int eventCount, boolean latestAnchored);
	
	public native String requestEventLogQuickPick(String packet, int[] faultval, int n);

	public native String getLastUsedConnection();

	public native String getStoredConnections();

	public native boolean deleteConnection(String selectedConnection);
	
	public native boolean deleteDevice(String selectedConnection);
	
	public native boolean createDevice(String selectedConnection, String selectedType);
	
	public native boolean beginTransaction();
	
	public native boolean cancelTransaction();

	public native boolean isFeatureSupported(int feathref);
	
	/**
	 * Accepts only 1 to 6; for example 3 gives NOT_COL_ADR_ALERT, while 0 (the default colour), 7
	 * or any negative value throws InvalidTypeException.
	 */
	public static NotificationColour IntToNotificationColour(int col_id) throws InvalidTypeException {
		if( col_id > NotificationColour.NOT_COL_DEFAULT.ordinal() && col_id <= NotificationColour.NOT_COL_WALK_TEST.ordinal() ) {
			return  NotificationColour.values()[col_id];
		} else throw new InvalidTypeException("Notification colour index: " + String.valueOf(col_id));
	}
	
	/**
	 * Called by XDataSourceImpl with itself, so parameter events reach that source on this
	 * Handler's thread.
	 */
	public void setListener(XlibListener pListener) {
		mHandler = new Handler();
		mDelegateListener = pListener;
	}
	
	public void setEventLogListener(EventLogListener pEventLogListener) {
		mHandler = new Handler();
		mDelegateEventLogListener = pEventLogListener;
	}
	
	@Override
	public void onParamChange(final String key, final String value) {
		// Requires setListener to have run, because both mHandler and mDelegateListener are used
		// here without a null check.
		mHandler.post(new Runnable()
		{
			public void run() 
			{ 
				mDelegateListener.onParamChange(key, value);
			}
		});
	}

	@Override
	public void onCommitProgress(final int time_left, final int percent_complete) {
		mHandler.post(new Runnable()
		{
			public void run() 
			{ 
				mDelegateListener.onCommitProgress(time_left, percent_complete);
			}
		});
	}
	
	@Override
	public void onDevicePresence(final boolean present, final String device_key) {
		mHandler.post(new Runnable()
		{
			public void run() 
			{ 
				mDelegateListener.onDevicePresence(present, device_key);
			}
		});
	}
	
	@Override
	public void onConnectionCallback(final int pStatus ){
		// mCallback is read when the runnable runs, not when it is posted, so a callback replaced
		// or cleared in between sees the new value.
		mHandler.post(new Runnable()
		{
			public void run() {
				if (mCallback != null) {
					mCallback.onConnectionCallback(pStatus);
				}	
			}
		});
		
	}
	
	@Override
	public void onLogStatus (final int pStatus){
		
		mHandler.post(new Runnable()
		{
			public void run() 
			{ 
				// The null check lets event log callbacks arrive safely before any event log
				// listener is set, provided mHandler already exists.
				if(mDelegateEventLogListener != null){
					mDelegateEventLogListener.onLogStatus(pStatus);
				}
			}
		});
	}
	
	@Override
	public void onLogRecieve (final int pIndex, final String pLog, final int pSize){
		mHandler.post(new Runnable()
		{
			public void run() 
			{ 
				if(mDelegateEventLogListener != null){
					mDelegateEventLogListener.onLogRecieve(pIndex, pLog, pSize);
				}
			}
		});
	}
	
	@Override
	public void onLogRecieve (final int pIndex, final String pLog, final int pSize, final String pDeviceSerial){
		mHandler.post(new Runnable()
		{
			public void run() 
			{ 
				if(mDelegateEventLogListener != null){
					mDelegateEventLogListener.onLogRecieve(pIndex, pLog, pSize, pDeviceSerial);
				}
			}
		});
	}
	
	/**
	 * Sets a param value and, if it changed, sends a broadcast so other parts of the app know to update
	 * @param ctx context used to send the broadcast
	 * @param pParam key of the param to set
	 * @param pValue new value of the param
	 * @return true if the param was changed
	 */
	
	public boolean setParam (Context ctx, String pParam, String pValue){
		
		// The native overload decides whether the value changed, and only a change triggers the
		// broadcast.
		boolean isChanged = setParam (pParam, pValue);
		
		if (isChanged){
			// Send a broadcast to active activities.
			Intent i = new Intent(EDIT_ACTION);
			// LocalBroadcastManager delivers only to receivers registered inside this app process.
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(i); 
		}
		
		return isChanged;
	}
	
	/**
	 * The password is ignored, and only the path reaches the native call.
	 */
	@Deprecated
	public boolean initComms(String path, String password)
	{
		return initComms(path);
	}
	
	public native boolean initComms(String path);
	
	public native String getParamInfo(String key, int value_type);
	
	@Deprecated
	public String requestEventLog(String deviceSerial, String device_type, String destination_container_key) {
		return destination_container_key;
	}
	
	public native boolean deleteSavedEventLog(String log_name);
	
	public native String listSavedEventLogs();
	
	public native boolean saveEventLog(String log_name, String event_buf);
	
	public native boolean subscribe(String key);
	
	public native boolean refreshParam(String key);
	
	public native String getParam(String key);
	
	public native String getString(String key);
	
	public native String getViewConfig(String group, boolean AllData);
	
	public native boolean setParam(String key, String value);
	
	public native void setUnits(boolean	units_is_metric);
	
	public native boolean unsubscribe(String key);
	
	public native String getEventLogCategories(String pack_type);
	
	public native String getCommands(String key);
	
	public native boolean execute(String key, String value, String password);
	
	public native int getChildCount(String pParent, int pRetrieveMode);
	
	public native String getChildKeys(String pParent, int pRetrieveMode);
	
	public native void subscribeDevicePresence();
	
	public native void unsubscribeDevicePresence();
	
	public native boolean sendParam(String key);
	
	public native void		setDataCollectionState(boolean	state);
	
	/**
	 * Maps the native code 0 to 5 onto ParamType; for example 3 gives BOOL, while -1 or 6 throws
	 * InvalidTypeException.
	 */
	public ParamType getType(String key) throws InvalidTypeException {
		int result = _getType(key);
		if( result >= ParamType.STRING.ordinal() && result <= ParamType.UNIT.ordinal() ) {
			return ParamType.values()[result];
		} else throw new InvalidTypeException("Return type code: " + String.valueOf(result));
	}
	
	public native String getLabel(String key);

	public native boolean Init(String dir, String cfg_filename);

	public native String getLoadedLanguage();

	public native String listLanguages();
	
	public native boolean loadLanguage(String full_lang_mode);

	public native boolean logout();

	public native boolean login(String pin, String hash);

	public native boolean changeLoginPin(String new_hash, String new_pin);

	public native String getLibVersion();
	
	public native void commitTransaction();

	/**
	 * Returns the raw type code that getType checks and converts.
	 */
	public native int _getType(String key);

	public native boolean isMetricUnits();
}
