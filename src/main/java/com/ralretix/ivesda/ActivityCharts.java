/*
 * Hosts a tab strip of chart fragments for one device, chosen by the intent's "type" extra: a
 * smoke trend tab, an air flow tab, or an event log tab paired with an event filter tab. Each
 * tab's tag is also the tag of the fragment placed in that tab's container, and showTab uses it to
 * build a fragment only when none exists yet. The selected tab's tag is saved in
 * onSaveInstanceState and restored in onCreate, which fires onTabChanged and so shows the matching
 * fragment. The nav bar's right button is hidden, and its left button closes the activity.
 */
package com.ralretix.ivesda;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.FragNavBar;

public class ActivityCharts extends BaseDataAccessingActivity implements FragNavBar.NavListener,TabHost.OnTabChangeListener {

	protected TabHost m_TabHost;
    protected ViewPager m_ViewPager;
	private final String SMOKE_TREND = "IDS_PANEL_SMOKETREND";
	private final String AIR_FLOW = "IDS_PANEL_AIR_FLOW";
	private final String EVENT_LOG = "IDS_UI_EVENT_LOG";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);
        // The "DeviceSerial" extra selects which device's data source the charts read.
        String DevKey = getIntent().getExtras().getString("DeviceSerial");
        initDataSource(DevKey);
		m_TabHost = (TabHost)findViewById(android.R.id.tabhost);
        m_TabHost.setup();

        // The "type" extra is matched without regard to case; a value matching none of the three
        // branches adds no tabs.
        if(getIntent().getExtras().getString("type").equalsIgnoreCase("smoke")){

            m_TabHost.addTab(setIndicator(getLabel(SMOKE_TREND), R.id.tab_1,"smoke"));
            m_TabHost.getTabWidget().setDividerDrawable(null);
            // The listener is attached only after the tab is added, and the first added tab is
            // already current, so no change event fires; the fragment is shown directly instead.
            m_TabHost.setOnTabChangedListener(this);
            m_TabHost.setCurrentTab(0);
            showTab("smoke",R.id.tab_1);

        }else if(getIntent().getExtras().getString("type").equalsIgnoreCase("airflow")) {

            m_TabHost.addTab(setIndicator(getLabel(AIR_FLOW), R.id.tab_2,"airflow"));
            m_TabHost.getTabWidget().setDividerDrawable(null);
            m_TabHost.setOnTabChangedListener(this);
            m_TabHost.setCurrentTab(0);
            showTab("airflow",R.id.tab_2);

        }else if(getIntent().getExtras().getString("type").equalsIgnoreCase("eventlog")) {

            m_TabHost.addTab(setIndicator(getLabel(EVENT_LOG), R.id.tab_3,"eventlog"));
            // The event log case has two tabs: the log in tab_3 and the filter in tab_1, whose
            // title is a label looked up by the text of a string resource.
            m_TabHost.addTab(setIndicator(getLabel(getString(R.string.eventlog_search)), R.id.tab_1,"eventfilter"));
            m_TabHost.getTabWidget().setDividerDrawable(null);
            m_TabHost.setOnTabChangedListener(this);
            m_TabHost.setCurrentTab(0);
            showTab("eventlog",R.id.tab_3);
        }

        // Restoring the saved tag switches tabs after the listener is attached, so onTabChanged
        // shows the fragment for that tab.
        if(savedInstanceState != null) {

            m_TabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));

        }
        // The nav bar fragment is looked up by its container id and its right button is removed
        // from layout.
        FragNavBar fragNavBar = (FragNavBar)getSupportFragmentManager().findFragmentById(R.id.nav_bar);
        Button btnNavRight = (Button) fragNavBar.getButton(FragNavBar.NavType.NAV_RIGHT.ordinal());
        btnNavRight.setVisibility(View.GONE);


    }

	/**
	 * Builds a tab whose header is an inflated chart_tab view showing title. The tag names the tab
	 * and, through showTab, its fragment; content is the id of the view the fragment goes into.
	 */
	public TabHost.TabSpec setIndicator(String title,int content, String tag) {
		LayoutInflater inflater = getLayoutInflater();

		View tabView = inflater.inflate(R.layout.chart_tab, null);
		TextView tabLabel = (TextView) tabView.findViewById(R.id.textViewTabLabel);
		tabLabel.setText(title);
		
		TabHost.TabSpec ts = m_TabHost.newTabSpec(tag);
		ts.setIndicator(tabView);
		ts.setContent(content);
		
		return ts;
	}

	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("tab", m_TabHost.getCurrentTabTag()); //save the tab selected
    }

    @Override
	public void onNavBarNavigation (FragNavBar.NavType t) {
		// Only the left nav button is handled; it closes the activity.
		if (t == FragNavBar.NavType.NAV_LEFT) {
			finish();
		}
	}





    @Override
	public void onBackPressed() {
		super.onBackPressed();
        finish();
	}

    @Override
    public void onTabChanged(String tabId) {
        // Uses the same tag-to-container pairs as onCreate; smoke and eventfilter both use tab_1
        // but are never added together.
        if (tabId.contentEquals("smoke")) {
            showTab("smoke", R.id.tab_1);
        }
        else if(tabId.contentEquals("airflow")) {
            showTab("airflow", R.id.tab_2);
        }
        else if(tabId.contentEquals("eventlog")) {
            showTab("eventlog", R.id.tab_3);
        }
        else if(tabId.contentEquals("eventfilter")) {
            showTab("eventfilter", R.id.tab_1);
        }
    }

    /**
     * Puts the fragment for tabId into placeholder under that tag. The "eventfilter" tag gets a
     * FragEventLog and any other tag not matched earlier gets a SearchFragment.
     */
    protected void showTab(String tabId,int placeholder)
    {
        Fragment frag;
        FragmentManager fm = getSupportFragmentManager();

        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // built only when none exists (committed now, so a second call before it would run finds it).
        if(fm.findFragmentByTag(tabId) == null) {

            if (tabId == "smoke"){
                frag = new FragSmokeTrend();
            }
            else if (tabId == "airflow") {
                frag = new FragAirFlow();
            }
            else if (tabId == "eventfilter") {
                frag = new FragEventLog();
            }
            else {
                frag = new FragEventLog.SearchFragment();
            }
            // commitNow applies the replace at once instead of queuing it.
            fm.beginTransaction().replace(placeholder, frag,tabId).commitNow();
        }
    }


    @Override
    public void onNavBarNavigation(FragNavBar.NavType t, View v) {

    }
}
