/*
 * Gives the app's full-screen landscape activities a shared data source and helpers for labels,
 * toasts and fragments. A subclass calls initDataSource with its root key to build the source over
 * the application's Xlib interface. onResume then activates the source and onPause deactivates it;
 * both do nothing until that call. getLabel resolves text keys through the same source, and
 * toastLogin builds on it.
 */
package com.ralretix.ivesda.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSourceImpl;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.R;
import com.ralretix.ivesda.app.AvantiDisplayApplication;

public class BaseDataAccessingActivity extends FragmentActivity
{
    /**
     * Null until initDataSource runs; the lifecycle methods and getLabel check for that.
     */
    protected XDataSourceImpl mDataSource;
    
    protected void initDataSource(String RootKey)
    {
        AvantiDisplayApplication app = (AvantiDisplayApplication) getApplication();
        XlibIfc xlib = app.getXlib();
        mDataSource = new XDataSourceImpl(RootKey, xlib);
    }

    public XDataSource getDataSource()
    {
        return mDataSource;
    }
    
    /**
     * Looks the key up through the data source's Xlib. If there is no source, or the lookup gives
     * null or an empty string, the key itself is returned, so a missing string shows the raw key
     * and a null key returns null.
     */
    public String getLabel(String label)
    {
        String sLabel = null;
        if((getDataSource() != null) && (label != null))
        {
            sLabel = getDataSource().getXLib().getString(label);
        }
        
        if(TextUtils.isEmpty(sLabel))
            sLabel = label;
        return sLabel;
    }

	/**
	 * Locks the screen to landscape, hides the status bar and keeps the display awake for the
	 * activity's lifetime.
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setKeepScreenOn(this, true);
	}
    @Override
    protected void onResume()
    {
        super.onResume();
        if(mDataSource != null)
        	mDataSource.activate();
    }

	protected void onDestroy()
	{
		super.onDestroy();		
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.navigation, menu);
		return true;
	}

    @Override
    protected void onPause()
    {
        super.onPause();
        if(mDataSource != null)
        	mDataSource.deactivate();
    }
	
	
    public void addChildFragment(int RidContatiner,Fragment cFragment){
		addChildFragment(RidContatiner, cFragment, false);
	}
	/**
	 * commitAllowingStateLoss lets the add go through even after the activity has saved its state.
	 * Any exception is printed and swallowed, so the caller gets no sign of failure. With isInBack
	 * true, Back undoes the add.
	 */
	public void addChildFragment(int RidContatiner,Fragment cFragment, boolean isInBack){
		try{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
    	    fragmentTransaction.add(RidContatiner, cFragment);
    	    if(isInBack)
    	    	fragmentTransaction.addToBackStack(null); 	
    	    
    	    fragmentTransaction.commitAllowingStateLoss();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	  public void toast(String sMessage)
	    {
	        Toast.makeText(this, sMessage, Toast.LENGTH_SHORT).show();
	    }

	  protected final void toastLogin()
	    {
	        Toast.makeText(this, getLabel("IDS_UI_NEED_LOGIN"), Toast.LENGTH_SHORT).show();
	    }
	public void setKeepScreenOn(Activity activity, boolean Keep){
		if (Keep)
		    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else 
		    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
	}

}
