/*
 * Routes parameter updates from an XlibIfc to subscribers, each of which names the keys it wants.
 * makeWholeKey prefixes each key with the root key, except for three global names. m_Subscriptions
 * maps each whole key to its subscribers, and m_Subscribers lists every accepted subscriber. The
 * library is asked to subscribe a key only while the source is active. activate subscribes every
 * mapped key and posts current values and onSubscribed calls through the Handler. deactivate
 * unsubscribes them all but keeps the map, so the next activate restores the same keys.
 */
package com.ralretix.avanti;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class XDataSourceImpl implements XlibListener, XDataSource {
	
	private XDataSource.CommitProgressListener m_CommitListener = null;
	private XDataSource.DevicePresenceListener m_DevicePresenceListener = null;
	private boolean m_IsActive = false;
	/**
	 * Only activate sets this, and nothing shown clears it, so after the first activate every
	 * later subscriber gets the current values at once.
	 */
	private boolean m_SendDataOnSubscribe = false;
	/**
	 * An empty root means subscriber keys are used exactly as given.
	 */
	private String m_KeyRoot = "";
	
	private final XlibIfc m_xlib;
	/**
	 * Created with no Looper argument, so it is bound to the Looper of the thread that builds this
	 * object, and every posted runnable runs there later.
	 */
	private final Handler mHandler = new Handler();
	
	protected static final String ACCESS_LEVEL_KEY 			= "CurrentAccessLevel";
	protected static final String USER 						= "User";
	protected static final String PIN_TABLE					= "PinTable";
	
	/**
	 * Maps a whole key to the subscribers listening on it; a key is present only while its list is
	 * non-empty.
	 */
	private final Map<String, ArrayList<XDataSubscriber> > m_Subscriptions;
	private final ArrayList<XDataSubscriber> m_Subscribers;
	
	public XDataSourceImpl(String RootKey, XlibIfc xlib) {
		this.m_KeyRoot = RootKey;
		this.m_xlib = xlib;
		this.setDataListener();
		this.m_Subscriptions = new ConcurrentHashMap<String, ArrayList<XDataSubscriber> >();
		this.m_Subscribers = new ArrayList<XDataSubscriber>();
	}

	@Override
	public void setCommitProgressListener(CommitProgressListener listener) {
		m_CommitListener = listener;
	}
	
	@Override
	public void setDevicePresenceListener(DevicePresenceListener listener) {
		m_DevicePresenceListener = listener;
		// Setting the listener also asks the library to start reporting device presence.
		m_xlib.subscribeDevicePresence();
	}

	@Override
	public XlibIfc getXLib() {
		return m_xlib;
	}

	@Override
	public String getRootKey() {
		return m_KeyRoot;
	}
	
	protected void setDataListener() {
		if( m_xlib != null ) m_xlib.setListener(this);
	}

	/**
	 * For example, root "Dev1" and subKey "Flow" give "Dev1.Flow", while an empty root gives
	 * "Flow".
	 */
	@Override
	public String makeWholeKey(String subKey) {
		String wholekey;
		if( m_KeyRoot.isEmpty() )
			wholekey = subKey;
		else
			wholekey = m_KeyRoot + "." + subKey;
		return wholekey;
	}

	@Override
	public void onParamChange(String key, String value) {
		// The library reports whole keys, so the key must match the form stored by addSubscriber,
		// including the unprefixed global names.
		ArrayList<XDataSubscriber> clients = m_Subscriptions.get(key);
		if( clients != null ) {
			for( XDataSubscriber client : clients ) {
				client.getConsumer().onData(XDataSourceImpl.this, key, value);
			}
		}
	}

	@Override
	public void onCommitProgress(int upload_time, int upload_percent) {
		if( m_CommitListener != null ) {
			m_CommitListener.handleCommitProgress(upload_time, upload_percent);
		}
	}

	@Override
	public void onDevicePresence(boolean present, String device_key) {
		if (m_DevicePresenceListener != null) {
			m_DevicePresenceListener.handleDevicePresence(present, device_key);
		}		
	}

	@Override
	public boolean addSubscriber(XDataSubscriber client) {
		boolean rc = false;
		try {
			if( m_Subscribers.contains(client) ) {
				Log.e("XDataSourceImpl", "Subscriber already exists!");
			}
			else {
				String[] keys = client.getKeys();
				ArrayList<String> new_keys = new ArrayList<String>();
				if( keys.length > 0 ) {
					for(String key : keys ) {
						String wholekey = makeWholeKey(key);
						// These three names are shared by all sources and are stored without the
						// root prefix.
						if( key.equals(ACCESS_LEVEL_KEY) || key.equals(USER) || key.equals(PIN_TABLE)) {
							wholekey = key;
						}
						// Only the first subscriber of a key records it in new_keys, so the
						// library is asked to subscribe each key once.
						if( ! m_Subscriptions.containsKey(wholekey) ) {
							ArrayList<XDataSubscriber> subscriber = new ArrayList<XDataSubscriber>();
							subscriber.add(client);
							m_Subscriptions.put(wholekey, subscriber);
							new_keys.add(key);
							rc = true;
						}
						else {
							ArrayList<XDataSubscriber> subscribers = m_Subscriptions.get(wholekey);
							if( ! subscribers.contains(client) ) subscribers.add(client);
							rc = true;
						}
						if (!rc) break;
					}
				}
				// rc stays false when the client has no keys, so such a client is rolled back and
				// false is returned; a duplicate client also returns false.
				if( rc ) {
					m_Subscribers.add(client);
					// While inactive, library subscription waits for activate, which subscribes
					// every key in the map.
					if( m_IsActive ) {
						for( String key : keys ) {
							String wholekey = makeWholeKey(key);
							if( key.equals(ACCESS_LEVEL_KEY) || key.equals(USER) || key.equals(PIN_TABLE)) {
								wholekey = key;
							}
							if( new_keys.contains(key) ) {
								m_xlib.subscribe(wholekey);
							}
							// Here values go straight to the consumer on the calling thread, not
							// through the Handler as in activate.
							if( m_SendDataOnSubscribe ) {
								String value = m_xlib.getParamInfo(wholekey, XlibIfc.ParamValue.CURRENT.ordinal());
								if( value != null ) {
									client.getConsumer().onData(XDataSourceImpl.this, wholekey, value);
								}
							}
						}
						// If onSubscribed throws, the outer catch only logs it and true is still
						// returned, with the client left registered.
						client.onSubscribed(this);
					}
				}
				else {
					this.removeSubscriber(client);
				}
			}
		}
		catch(Exception e1) {
			// Any exception, such as getKeys returning null, ends up here, and rc is returned as
			// it stood at that point.
			Log.e("XDataSourceImpl", "Exception in addSubscriber: " + e1.getMessage());
		}
		return rc;
	}

	@Override
	public void removeSubscriber(XDataSubscriber client) {
		m_Subscribers.remove(client);
		// Requires getKeys to return the same keys it returned when the client was added;
		// otherwise its entries are not found.
		String[] keys = client.getKeys();
		if( keys.length > 0 ) {
			for( String key : keys ) {
				String wholekey = makeWholeKey(key);
				if( key.equals(ACCESS_LEVEL_KEY) || key.equals(USER) || key.equals(PIN_TABLE)) {
					wholekey = key;
				}
				ArrayList<XDataSubscriber> subscribers = m_Subscriptions.get(wholekey);
				if( subscribers != null ) {
					subscribers.remove(client);
					// Empty lists are dropped so activate() and deactivate() skip keys nobody
					// wants. While inactive, the library holds none of this source's keys.
					if( subscribers.isEmpty() ) {
						m_Subscriptions.remove(wholekey);
						if ( m_IsActive ) {
							m_xlib.unsubscribe(wholekey);
						}
					}
				}
			}
		}
	}

	@Override
	public void activate() {
		// The re-registration runs on the Handler's thread after activate has returned, not before
		// the subscriptions below.
		mHandler.post(new Runnable(){
			@Override
			public void run() { setDataListener(); }
		});
		if( m_xlib != null ) {
			// A failed init is only logged, and activation continues.
			if(!m_xlib.callbackInit()) {
				Log.d("XDataSourceImpl","activate: failed initing native code cache");
			}
		}
		m_SendDataOnSubscribe = true; //set true so that on initial subscription data is sent to "us"
		Set<String> keys = m_Subscriptions.keySet();
		for (final String key : keys) {
			m_xlib.subscribe(key);
			if( m_SendDataOnSubscribe ) {
				final String value = m_xlib.getParamInfo(key, XlibIfc.ParamValue.CURRENT.ordinal());
				if( value != null ) {
					final ArrayList<XDataSubscriber> clients = m_Subscriptions.get(key);
					if( clients != null ) {
						for( final XDataSubscriber client : clients ) {
							// Posting means consumers receive the initial values on the Handler's
							// thread, after activate returns.
							mHandler.post(new Runnable()
							{
								public void run() {
									client.getConsumer().onData(XDataSourceImpl.this, key, value);
								}
							});
						}
					}
				}
			}
		}
		// Each onSubscribed call is posted separately, so an exception from one subscriber is
		// printed and does not stop the others.
		for( final XDataSubscriber subs : m_Subscribers ) {
			try {
				mHandler.post(new Runnable()
				{
					public void run() {
						try {
							subs.onSubscribed(XDataSourceImpl.this);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			catch(Exception e2) {
				Log.e("XDataSourceImpl", "Exception while notifying of subscription: " + subs.toString() + ". Msg: " + e2.getMessage());
			}
		}
		// Set only after every key is subscribed; from then on addSubscriber subscribes new keys
		// with the library directly.
		m_IsActive = true;
	}

	@Override
	public void deactivate() {
		// Cleared first so that removeSubscriber stops calling unsubscribe; the map itself is kept
		// for the next activate.
		m_IsActive = false;
		Set<String> keys = m_Subscriptions.keySet();
		for (String key : keys) {
			m_xlib.unsubscribe(key);
		}
		// Pairs with the callbackInit call made in activate.
		m_xlib.callbackFinish();
	}
}
