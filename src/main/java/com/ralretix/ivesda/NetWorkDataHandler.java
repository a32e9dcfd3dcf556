/*
 * Tracks the live state of one network device. setStartupData derives six keys from a root key,
 * and once subscribed, onData matches each incoming key to its slot and updates location, serial
 * number, zone, fault flag, alarm level, operating mode or analytics count. Only matched updates
 * are forwarded to a single delegate listener. onSubscribed reads the root key's label once as the
 * device type, and the analytics count is reconciled against the shared
 * NetworkGridAdapter.deviecInfo list.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.util.Log;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

import java.util.Iterator;

public class NetWorkDataHandler implements SubscribingView, XDataConsumer, XDataSubscriber {

	protected static final int LOCATION_KEY = 0;

	protected static final int ZONE_KEY = 1;

	protected static final int FAULT_PRESENT_KEY = 2;

	protected static final int ALARM_KEY = 3;

    protected static final int ANALYTICS_FIRSTINDEX_KEY = 4;
    
    protected static final int OPERATING_MODE_KEY = 5;

	/**
	 * Indexed by the *_KEY constants, filled by setStartupData and returned as is by getKeys.
	 */
	protected String[] m_Keys = new String[6];

	protected String m_RootKey;

	protected XDataSource m_DataSource;

	protected Context m_Context;

	private XDataConsumer mDelagateListener;

	private AlarmLevelHandler.AlarmLevel m_AlarmLevel = AlarmLevelHandler.AlarmLevel.NONE;

	private boolean m_DeviceLost = false;

	private boolean isFault = false;

	private String location = "";

	private String type = "";

	private String zone = "";
	
	private String serialno = "";

	private XlibIfc.XOperatingMode operatingMode = XlibIfc.XOperatingMode.ENABLED;

	private int analytics_count = 0;

	private int analaytic_previous_count = 0;

	public void addListener(XDataConsumer li) {
		// Only one delegate is kept; a later call replaces the earlier one.
		mDelagateListener = li;
	}

	public String getRootKey() {
		return m_RootKey;
	}

	@Override
	public String[] getKeys() {
		return m_Keys;
	}

	@Override
	public void onSubscribed(XDataSource ds) throws Exception {
		// Make sure we set the type once here.

		if (m_RootKey != null) {
			// The label is queried only when a root key was set, and a null label keeps the
			// previous type.
			String label = ds.getXLib().getLabel(m_RootKey);
			if (label != null) {
				this.setType(label);
			}
		}

	}

	@Override
	public XDataConsumer getConsumer() {
		return this;
	}

	@Override
	public void onData(XDataSource source, String key, String value) {
		
		boolean Changed = false;
		if (key.contentEquals(m_Keys[LOCATION_KEY])) {
			this.setLocation(value);
            try{
                // The serial number is the key with ".Location" cut off, which is the root key:
                // "Dev1.Location" gives "Dev1".
                this.setSerialNo(key.substring(0, key.indexOf(".Location")));
            }catch(Exception e){
                e.printStackTrace();
            }

			Changed = true;
		} else if (key.contentEquals(m_Keys[ZONE_KEY])) {
			this.setVesdaZone(value);
			Changed = true;
		} else if (key.contentEquals(m_Keys[FAULT_PRESENT_KEY])) {
			// Zero means no fault; any other number means a fault is present.
			this.setFaultPesent(Integer.parseInt(value) == 0 ? false : true);
			Changed = true;
		} else if (key.contentEquals(m_Keys[ALARM_KEY])) {
			// The alarm level is looked up from the source for this key rather than parsed from
			// value.
			this.setAlarmLevel(AlarmLevelHandler.getAlarmLevel(source, key));
			Changed = true;
		} else if (key.contentEquals(m_Keys[OPERATING_MODE_KEY])) {
			Log.d("NET_OPERATING_MODE", value);
			this.setOperatingMode(source, key);
			Changed = true;
		} else if (key.contentEquals(m_Keys[ANALYTICS_FIRSTINDEX_KEY])) {
			Log.d("ANALYTIC INDEX", key + " >> " + value);
			this.setAnalyticsCount((value));
			Changed = true;
		}
		
		// Keys that match no slot stop here, so the delegate hears only about the six tracked
		// keys.
		if (Changed && mDelagateListener != null) {
			mDelagateListener.onData(source, key, value);
		}
	}

	@Override
	public void setStartupData(String[] data, XDataSource DS) {
		// Only data[0] is used, as the root key; with root "Dev1" the zone key becomes
		// "Dev1.VesdaNet.VesdaZone".
		assert (data.length == 1);
		m_DataSource = DS;
		m_RootKey = data[0];

		m_Keys[LOCATION_KEY] = data[0] + ".Location";
		m_Keys[ZONE_KEY] = data[0] + ".VesdaNet.VesdaZone";

		m_Keys[FAULT_PRESENT_KEY] = data[0] + ".Faults.FaultPresent";
		m_Keys[ALARM_KEY] = data[0] + ".AlarmLevel";
        m_Keys[ANALYTICS_FIRSTINDEX_KEY]=data[0]+".Notifications.LastIndex";
        m_Keys[OPERATING_MODE_KEY] = data[0] + ".OperatingMode";
	}

	@Override
	public XDataSubscriber getSubscriber() {
		return this;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {

		this.location = location;

	}
	
	public String getSerialNo(){
		return serialno;
	}
	
	public void setSerialNo(String serialNo){
		serialno=serialNo;
	}
	
	public XlibIfc.XOperatingMode getOperatingMode(){
		return this.operatingMode;
	}

	public void setOperatingMode(XlibIfc.XOperatingMode opmode){
		this.operatingMode=opmode;
	}
	
	public void setOperatingMode(XDataSource ds,String key){
		// The library reports the mode as an index into XOperatingMode, so "1" selects
		// values()[1]. A non-numeric or out-of-range index is logged and the current mode is kept.
		String indexStr = ds.getXLib().getParamInfo(key, XlibIfc.ParamValue.INDEX.ordinal());
		try{
			int index = Integer.parseInt(indexStr);
			setOperatingMode(XlibIfc.XOperatingMode.values()[index]);
		}catch(Exception e){
			Log.e("Invalid Operating mode index: ", key + " = " + indexStr);
		}
	}
	public String getVesdaZone() {
		return zone;
	}

	public int toIntVesdaZone(){
		// A zone that is not an integer, such as "", counts as 0.
		int numberofZones = 0;
		try{
			numberofZones = Integer.parseInt(getVesdaZone());	
		}catch(NumberFormatException e){
			
		}
		return numberofZones;
	}
	
	public void setVesdaZone(String zone) {
		this.zone = zone;
	}

	public String getType() {
		return type;
	}

	/**
	 * Looks for the shared entry whose zone name equals this device's location. If the new value
	 * is above that entry's previous count, the entry is replaced by one with the same zone name
	 * and previous count, the new current count and the viewed flag set, and this handler keeps
	 * both counts; otherwise the count becomes 0. Example: previous 3 and value "5" give count 5
	 * and previous 3, while value "3" gives 0. With no list, or with no match in a non-empty list,
	 * the count ends as value; an empty list leaves it unchanged.
	 */
	public void setAnalyticsCount(String value) {

		if (NetworkGridAdapter.deviecInfo != null) {
			for (Iterator<DeviceInfo> iterator = NetworkGridAdapter.deviecInfo.iterator(); iterator.hasNext();) {
				DeviceInfo tempDeviceInfo1 = iterator.next();
				if (location.equals(tempDeviceInfo1.getZoneName())) {

					if (Integer.parseInt(value) > tempDeviceInfo1.getPreviousCount())
					{
						DeviceInfo deviceinfo = new DeviceInfo();
						deviceinfo.setZoneName(tempDeviceInfo1.getZoneName());
						NetworkGridAdapter.deviecInfo.remove(tempDeviceInfo1);
						deviceinfo.setPreviousCount(tempDeviceInfo1.getPreviousCount());
						Log.d("Previous Count",deviceinfo.getZoneName()+" >> "+deviceinfo.getPreviousCount());
						deviceinfo.setCurrentCount(Integer.parseInt(value));
						deviceinfo.setAlreadyViewedSign(true);
						NetworkGridAdapter.deviecInfo.add(deviceinfo);
						NetWorkDataHandler.this.analaytic_previous_count=tempDeviceInfo1.getPreviousCount();
						if(NetWorkDataHandler.this.analaytic_previous_count>0){
							Log.d("MYCOUNT", "sdfas");
						}
						NetWorkDataHandler.this.analytics_count = Integer.parseInt(value);
						// Returning straight after the list is changed ends the iteration over the
						// modified list.
						return;
					} else {
						NetWorkDataHandler.this.analytics_count = 0;
						return;
					}

				} else {
					this.analytics_count = Integer.parseInt(value);
				}
			}

		} else {
			this.analytics_count = Integer.parseInt(value);
		}
	}

	public int getAnalyticsCount() {
		return this.analytics_count;
	}

	public int getAnalyticPreviousCount() {
		return this.analaytic_previous_count;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean getFaultPresent() {
		return isFault;
	}

	public void setFaultPesent(boolean faultpresent) {
		this.isFault = faultpresent;
	}

	public AlarmLevelHandler.AlarmLevel getAlarmLevel() {
		return m_AlarmLevel;
	}

	public void setAlarmLevel(AlarmLevelHandler.AlarmLevel m_AlarmLevel) {
		this.m_AlarmLevel = m_AlarmLevel;
	}

	public boolean isDeviceLost() {
		// onData never changes this flag; only setDeviceLost does.
		return m_DeviceLost;
	}

	public void setDeviceLost(boolean lost) {
		m_DeviceLost = lost;
	}
}
