package com.ralretix.ivesda;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralretix.ivesda.common.BaseDataAccessingActivity;

/**
 * Detailed Status
 */
public class FragDetailStatus extends FragXlibViewConfigDisplay
{
	/**
	 * Chart type passed to ActivityCharts. Indices 0, 1 and 2 match the smoke, airflow and event
	 * log icons below.
	 */
	private String[] type = {"smoke", "airflow", "eventlog"};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState); // normal view inflation, etc.
		
	if ( v != null) {
		BaseDataAccessingActivity act = (BaseDataAccessingActivity)getActivity();
		
        // find the smoke trend icon
        // assume there is only one such tagged view
		String tag = act.getDataSource().getXLib().getString(act.getResources().getString(R.string.panel_smoke_trend));
          
        // Icons are found by tag text looked up through XLib. findViewWithTag returns the first
        // match, so only one view per tag gets a listener.
        View smoke_trend_icon = v.findViewWithTag(tag);
        
        if (smoke_trend_icon != null) {
        	smoke_trend_icon.setOnClickListener(new View.OnClickListener() {
            	
        		@Override
        		public void onClick(View v) {
        			BaseDataAccessingActivity act = (BaseDataAccessingActivity)getActivity();
               
        			// this is Parcelable - Needed to communicate using intents.
        			Bundle bundle = new Bundle();
        			bundle.putString("DeviceSerial", act.getDataSource()
        					.getRootKey());
        			bundle.putString("type", type[0]);

        			Intent intent = new Intent(act, ActivityCharts.class);
        			intent.putExtras(bundle);
        			act.startActivity(intent);
        			
        		}
        	});

        	// make detail views clickable and show highlight as hover - trend views 
        	// may not  be present, when the panel has not smoke view.	
        	View vCorner = smoke_trend_icon.findViewById(R.id.image_corner);
        	if (vCorner != null) 
        		vCorner.setVisibility(View.VISIBLE);
        }
   
        // find the air flow icon
        // assume there is only one such tagged view
	    tag = act.getDataSource().getXLib().getString(act.getResources().getString(R.string.panel_air_flow));
        View airflow_trend_icon = v.findViewWithTag(tag);
        
        if (airflow_trend_icon != null) {
        	
        	airflow_trend_icon.setOnClickListener(new View.OnClickListener() {
            	
        		@Override
        		public void onClick(View v) {
        			BaseDataAccessingActivity act = (BaseDataAccessingActivity)getActivity();
               
        			// this is Parcelable - Needed to communicate using intents.
        			Bundle bundle = new Bundle();
        			
        			bundle.putString("DeviceSerial", act.getDataSource()
        					.getRootKey());
        			bundle.putString("type", type[1]);

        			// Adds the pipe count and threshold mode found under the clicked view. The
        			// clicked view must be a ViewGroup for this cast to succeed.
        			iterateAirFlowControls((ViewGroup)v,bundle);       			
        			
        			Intent intent = new Intent(act, ActivityCharts.class);
        			intent.putExtras(bundle);
        					
        			act.startActivity(intent);
        			
        		}
        	});

        	// make detail views clickable and show highlight as hover - trend views 
        	// may not  be present, when the panel has not air flow view.	
        	View vCorner = airflow_trend_icon.findViewById(R.id.image_corner);
        	if (vCorner != null) 
        		vCorner.setVisibility(View.VISIBLE);
        }
        
        // find the event log icon
        // assume there is only one such tagged view
	    tag = act.getDataSource().getXLib().getString(act.getResources().getString(R.string.panel_eventlog));
        View eventlog_icon = v.findViewWithTag(tag);
        
        // The event log icon is only made clickable, and only gets its corner highlight, when the
        // feature flag is on.
        if (eventlog_icon != null && SplashScreen.g_EventLogFeat) {
        	eventlog_icon.setOnClickListener(new View.OnClickListener() {
            	@Override
        		public void onClick(View v) {
        			BaseDataAccessingActivity act = (BaseDataAccessingActivity)getActivity();
               
        			// this is Parcelable - Needed to communicate using intents.
        			Bundle bundle = new Bundle();

        			bundle.putString("DeviceSerial", act.getDataSource()
        					.getRootKey());
        			bundle.putString("type", type[2]);

        			Intent intent = new Intent(act, ActivityCharts.class);
        			intent.putExtras(bundle);
        					
        			act.startActivity(intent);
        		}
        	});

        	// make detail views clickable and show highlight as hover - trend views 
        	// may not  be present, when the panel has not eventLog	
        	View vCorner = eventlog_icon.findViewById(R.id.image_corner);
        	if (vCorner != null) 
        		vCorner.setVisibility(View.VISIBLE);
        }
                 
    }	
		return v;
	
 }
	/**
	 * Counts AirFlowPPView and AirFlowView children of vg. At the first child that is any other
	 * ViewGroup, it returns that subtree's result instead, so siblings after it are not counted.
	 * commonThresholds follows the last matched child, and AirFlowPPView is tested first, so a
	 * child matching both counts as per-pipe.
	 */
	public boolean iterateAirFlowControls(ViewGroup vg, Bundle bundle) 
	{
		int pipes = 0;
		boolean commonThresholds = true;
		for (int i = 0; i < vg.getChildCount(); i++) 
		{
			if (vg.getChildAt(i) instanceof AirFlowPPView) 	{ pipes++; commonThresholds = false; }
		    else if (vg.getChildAt(i) instanceof AirFlowView) { pipes++; commonThresholds = true; }
			else if (vg.getChildAt(i) instanceof ViewGroup)
			{
				return iterateAirFlowControls((ViewGroup) vg.getChildAt(i),bundle); 
			}
		}
		// When no pipes are found, the bundle is left untouched and false is returned.
		if (pipes > 0) {
			bundle.putBoolean("CommonThresholds", commonThresholds);
			bundle.putInt("PipeNumber", pipes);
			return true;
		}
		return false;
	}
}
