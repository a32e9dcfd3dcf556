/*
 * Hosts a zoomable chart fed from the activity's data source. On the first resume it gives the
 * chart the keys "SmokeValueHistorical" and "CurrThresholds.Fire1Thresh" along with the data
 * source, then subscribes the chart. isSubscribed stops later resumes from subscribing it again.
 * Nothing here removes the subscription.
 */
package com.ralretix.ivesda;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralretix.avanti.XDataSource;
import com.ralretix.ivesda.chart.ZoomableChartView;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;

public class FragSmokeTrend extends Fragment {

	protected ZoomableChartView mChartView;
	protected boolean isSubscribed = false;
	/**
	 * Static, so it holds the activity from the latest first resume across all instances.
	 */
	public static BaseDataAccessingActivity ba;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_chart, container, false);

		mChartView = (ZoomableChartView) v.findViewById(R.id.chart);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set once and never reset, so the chart is subscribed a single time per fragment
		// instance.
		if (!isSubscribed) {
			ba = (BaseDataAccessingActivity) getActivity();
			XDataSource DS = ba.getDataSource();
			
			mChartView.setStartupData(new String[] { "SmokeValueHistorical",
					"CurrThresholds.Fire1Thresh" }, DS);
			
			ba.getDataSource().addSubscriber(mChartView);
			isSubscribed = true;
		}
	}
		
}
