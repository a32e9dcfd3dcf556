/*
 * Shows the devices found on the network in a grid and keeps a network-state panel in step with
 * them. Child container keys read from the data source's XLib are recorded in mCollectionOfKeys
 * and handed to NetworkGridAdapter, which FragNetworkGrid redraws; keys that stop being reported
 * are flagged lost rather than removed. Presence callbacks, registered only between onResume and
 * onPause, add devices or toggle their lost flag between full refreshes. Both fragments must hand
 * themselves in through setFragNetworkState and setFragNetworkGrid before updateDevices runs,
 * because it uses them directly. Leaving by back or the left nav button drops the login subscriber
 * and the grid state before finishing.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.FragNavBar;
import com.ralretix.ivesda.common.LoginManager;
import com.ralretix.ivesda.util.NetworkObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class NetworkActivity extends BaseDataAccessingActivity implements FragNavBar.NavListener, XDataSource.DevicePresenceListener, FragNetworkGrid.DeviceSelectListener {

	protected NetworkGridAdapter mNetworkGridAdapter;
	protected FragNetworkGrid mFragNetworkGrid;
	/**
	 * Static, so it is shared by every instance of this screen and reset to a new empty list by
	 * each onCreate.
	 */
	public static ArrayList<NetworkObj> networkOBJ = null;
	/**
	 * Keys already passed to the adapter; used so doUpdate runs once per key and to find keys that
	 * have vanished. doUnsubscribeKeys sets it to null, which makes handleDevicePresence ignore
	 * callbacks until onDisconnect rebuilds it.
	 */
	private ArrayList<String> mCollectionOfKeys = null;
	protected FragNetworkState mFragNetworkState;
	/**
	 * Null means no login subscriber is registered; updateDevices creates and subscribes one, and
	 * doUnsubscribeKeys removes it.
	 */
	protected LoginManager m_LoginManager;
	protected TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.network_screen);
		
		// Must run before getDataSource is used below for the banner text and the adapter.
		initDataSource("");
		// A USB start comes here straight from the splash screen, so the agreement is asked here too.
		new EulaScreen(this).show();

		networkOBJ = new ArrayList<NetworkObj>();
		
		//nav bar    
		tv = (TextView) findViewById(R.id.nav_banner);
		if (tv != null) {
		    tv.setText(getDataSource().getXLib().getString(getString(R.string.network)));
		}
		
		//set deviecInfo to null so that no old info is retained
		NetworkGridAdapter.deviecInfo = null;
		FragInfoList.deviceInfoObj = null;
		
		//init grid adapter and key collection
		mNetworkGridAdapter = new NetworkGridAdapter(this, getDataSource());
        mCollectionOfKeys = new ArrayList<String>();

	}

	public void setFragNetworkState(FragNetworkState fragNetworkState) {
		mFragNetworkState = fragNetworkState;
		
	}

	public void setFragNetworkGrid(FragNetworkGrid fragNetworkGrid) {
		mFragNetworkGrid = fragNetworkGrid;
		
	}

	@Override
	public void onPause() {
	    super.onPause(); // Always call the superclass method first
		// Stops presence callbacks reaching the grid while the screen is paused; onResume
		// registers again.
		getDataSource().setDevicePresenceListener(null);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Registering again on each resume, followed by a full refresh, picks up devices that
	    // changed while paused.
	    getDataSource().setDevicePresenceListener(this);
	    
	    //re init 
	    if(mNetworkGridAdapter.equals(null)) {
	    	mNetworkGridAdapter = new NetworkGridAdapter(this, getDataSource());
	    	mCollectionOfKeys = new ArrayList<String>();
	    }
	    
		if (tv != null) {
		    tv.setText(getDataSource().getXLib().getString(getString(R.string.network)));
		}
		
		updateDevices();
		
	}

	@Override
	protected void onRestart() {
	    super.onRestart();
	}
	
	/**
	 * Example: XLib reports "A,B,PinTable" while the collection holds C; A and B are added and
	 * updated, PinTable is skipped, C is missing from keys2 so it is flagged lost, and the state
	 * panel shows a device. An empty result leaves the collection untouched and shows no device.
	 */
	void updateDevices() {
        // Update the offline devices
        XlibIfc ifc = this.getDataSource().getXLib();
        String result = ifc.getChildKeys("", XlibIfc.ParamRetrieveMode.CHILD_CONTAINERS_ONLY.ordinal());
        
        
        if (result.length() > 0) {
            String keysString [] = result.split(",");
            
            // The count is of the raw split, so PinTable counts toward the more-than-one
            // threshold.
            if (keysString.length > 1 && m_LoginManager == null) {
                m_LoginManager = new LoginManager(mDataSource, mFragNetworkState);
                getDataSource().addSubscriber(m_LoginManager);
            }

            for (String str : keysString) {
               if (str.contentEquals("PinTable"))
                   continue;
			
               if(!mCollectionOfKeys.contains(str)) 
            	   mCollectionOfKeys.add(str);
               else
            	   continue;
               
               if(mNetworkGridAdapter != null)
            	   mNetworkGridAdapter.doUpdate(str);
            }
            
            List<String> keys2 = Arrays.asList(keysString);
            
            // Lost keys stay in the collection, so the device remains in the grid with its lost
            // flag set.
            for(String key: mCollectionOfKeys) {
				if(!keys2.contains(key)) {
					if(mNetworkGridAdapter != null) {
						mNetworkGridAdapter.setDeviceLost(true, key);
					}
				}
			}
            
			mFragNetworkGrid.updateDevices(mNetworkGridAdapter);

			//populate network state fragment UI
	        if(!mCollectionOfKeys.isEmpty()) {
				mFragNetworkState.mIsDevice = true;
			} else {
				mFragNetworkState.mIsDevice = false;
			}
			mFragNetworkState.updateStateDisplay();
		}
		else {
			mFragNetworkState.mIsDevice = false;
			mFragNetworkState.updateStateDisplay();
		}
    }
	
	/**
	 * Acts only when XLib still reports child keys; it then drops the login subscriber and nulls
	 * both the collection and the adapter.
	 */
	void doUnsubscribeKeys() {
        XlibIfc ifc = this.getDataSource().getXLib();
        String result = ifc.getChildKeys("", XlibIfc.ParamRetrieveMode.CHILD_CONTAINERS_ONLY.ordinal());
        
        if (result.length() > 0) {
            List<String> keys = null;
            String keysString [] = result.split(",");
            if (keysString.length > 1 && m_LoginManager != null) {
                getDataSource().removeSubscriber(m_LoginManager);
                m_LoginManager = null;
            }
            
            keys = new Vector<String>();

            for (String str : keysString) {
               if (str.contentEquals("PinTable"))
                   continue;
               
               keys.remove(str);
             }
            
            mCollectionOfKeys.clear();
            mCollectionOfKeys = null;
            mNetworkGridAdapter.clear();
            mNetworkGridAdapter = null;
		}
        
	}
	
	@Override
	public void onNavBarNavigation(FragNavBar.NavType t) {
		if (t == FragNavBar.NavType.NAV_LEFT) {
		    doUnsubscribeKeys();
		    finish();
		}
		else if (t == FragNavBar.NavType.NAV_RIGHT) {
			XDataSource ds = this.getDataSource();
			
			// Settings open only for an admin access level; anyone else gets the login toast.
			if(LoginManager.getAccessLevel(ds).isAdminLogin()) {
				startActivity(new Intent(this, NetworkSettingsActivity.class));
			}
			else {
				toastLogin();
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		doUnsubscribeKeys();
		finish();
	}

	/**
	 * Online: a new name is added and updated, a known name has its lost flag cleared, and the
	 * panel shows a device. Offline: only the lost flag is set and the panel state is left as it
	 * was.
	 */
	@Override
	public void handleDevicePresence(boolean isOnline, String deviceName) {

		if(mCollectionOfKeys != null && mNetworkGridAdapter != null) {
			//if true then device online
			if(isOnline) {
				if(!mCollectionOfKeys.contains(deviceName)) {
					mCollectionOfKeys.add(deviceName);
					mNetworkGridAdapter.doUpdate(deviceName);
				}
				else
					mNetworkGridAdapter.setDeviceLost(false, deviceName);
				
				mFragNetworkGrid.updateDevices(mNetworkGridAdapter);
				mFragNetworkState.mIsDevice = true;
				mFragNetworkState.updateStateDisplay();
			} else {//device offline
				mNetworkGridAdapter.setDeviceLost(true, deviceName);
				mFragNetworkGrid.updateDevices(mNetworkGridAdapter);
			}
		}
	}
	
	@Override
	public void onDeviceSelected(String serial,  XlibIfc.XOperatingMode operation) {
		// Lost devices cannot be opened; others pass their serial under the "DeviceSerial" extra.
		if(mNetworkGridAdapter.isDeviceLost(serial)) {
			Toast.makeText(getApplicationContext(), getLabel(getString(R.string.device_lost)), Toast.LENGTH_LONG).show();
		}
		else {
			Intent mIntent = new Intent(this, DeviceDetailsActivity.class);
			mIntent.putExtra("DeviceSerial", serial);
			startActivity(mIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Any child activity returning RESULT_OK closes this screen as well.
	    if (resultCode == Activity.RESULT_OK) {
	        finish();
	    }
	}
	
	/**
	 * Whatever doUnsubscribeKeys did, a fresh adapter and empty collection replace the old ones,
	 * so the grid is shown empty and presence callbacks are accepted again.
	 */
	public void onDisconnect() {
		doUnsubscribeKeys();
		
		// Clear out the grid, we are not connected
		mNetworkGridAdapter = new NetworkGridAdapter(this, getDataSource());
        mCollectionOfKeys = new ArrayList<String>();
        mFragNetworkGrid.updateDevices(mNetworkGridAdapter);
			
		mFragNetworkState.mIsDevice = false;
		mFragNetworkState.updateStateDisplay();
	}

	@Override
	public void onNavBarNavigation(FragNavBar.NavType t, View v) {
		// This two-argument form shows the menu anchored on the button, while the one-argument
		// form opens network settings.
		if (t == FragNavBar.NavType.NAV_RIGHT)
			showPopup(v);
	}
	
	public void showPopup(View v) {
	    PopupMenu popup = new PopupMenu(getApplicationContext(), v);
	    // The ids 1 and 2 given here are the values the click switch tests.
	    popup.getMenu().add(1, 1, 1, getLabel(getString(R.string.more_settings)));
	    popup.getMenu().add(1, 2, 2, getLabel(getString(R.string.more_about))); //About Us
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  @Override
	    	   public boolean onMenuItemClick(MenuItem item) {
	    	         switch (item.getItemId()) {
	    	             case 1:
	    	                 startActivity(new Intent(getApplicationContext(), ApplicationSettingsActivity.class));
	    	                 break;
	    	             case 2:
	    	                 startActivity(new Intent(getApplicationContext(), AboutUsFragment.class));
	    	                 break;
	    	             case 3:
							Toast.makeText(getApplicationContext(), getLabel(getString(R.string.more_coming_soon)), Toast.LENGTH_LONG).show();
							break;
					}
	    	         return true;
	    	     }});
	    popup.show();
	}
	
	
}
