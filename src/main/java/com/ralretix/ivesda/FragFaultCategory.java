/*
 * Shows one icon per fault category, lit when the data source reports a positive count for it, and
 * passes category clicks to the host activity. The fragment subscribes on resume and unsubscribes
 * on pause; onSubscribed stores the data source and repaints, and onData repaints when a category
 * key arrives. Clicks go through setActiveCategory, which asks the listener whether a category is
 * now showing and records the last click, while _block_area drops further clicks until that call
 * ends.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.avanti.XlibIfc.XFaultCategory;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;

public class FragFaultCategory extends Fragment implements XDataConsumer , XDataSubscriber
{
	protected FaultCategoryListener m_listener;
	/**
	 * Null until onSubscribed runs; while null, showActiveFaultCategories draws every icon in its
	 * off state.
	 */
	protected XDataSource m_DataSource;
	/**
	 * Meaningful only when m_HasLastCatClicked is true; together they let setActiveCategory tell a
	 * repeated click on the same category from a first click.
	 */
	protected XFaultCategory m_LastCatClicked;
	protected XFaultCategory m_ShowingCat;
	protected boolean m_Subscribed = false;

	/**
	 * Indexed by XFaultCategory ordinal and filled in the constructor; a category not set there
	 * keeps 0 in both arrays.
	 */
	protected int[] m_FaultCategoryOnImage = new int[XlibIfc.NUM_FAULT_FAULT_CATEGORIES];
	protected int[] m_FaultCategoryOffImage = new int[XlibIfc.NUM_FAULT_FAULT_CATEGORIES];
	protected boolean m_HasLastCatClicked = false;
	protected boolean m_HasShowingCat = false;
	
	public FragFaultCategory()
	{
		m_FaultCategoryOnImage[XFaultCategory.NETWORK.ordinal()] = R.drawable.fault_network_on;
		m_FaultCategoryOffImage[XFaultCategory.NETWORK.ordinal()] = R.drawable.fault_network_off;
		m_FaultCategoryOnImage[XFaultCategory.FILTER.ordinal()] = R.drawable.fault_filter_on;
		m_FaultCategoryOffImage[XFaultCategory.FILTER.ordinal()] = R.drawable.fault_filter_off;
		m_FaultCategoryOnImage[XFaultCategory.ASPIRATOR.ordinal()] = R.drawable.fault_aspirator_on;
		m_FaultCategoryOffImage[XFaultCategory.ASPIRATOR.ordinal()] = R.drawable.fault_aspirator_off;
		m_FaultCategoryOnImage[XFaultCategory.FLOW.ordinal()] = R.drawable.fault_flow_on;
		m_FaultCategoryOffImage[XFaultCategory.FLOW.ordinal()] = R.drawable.fault_flow_off;
		m_FaultCategoryOnImage[XFaultCategory.MODULE.ordinal()] = R.drawable.fault_module_on;
		m_FaultCategoryOffImage[XFaultCategory.MODULE.ordinal()] = R.drawable.fault_module_off;
		m_FaultCategoryOnImage[XFaultCategory.POWER.ordinal()] = R.drawable.fault_power_on;
		m_FaultCategoryOffImage[XFaultCategory.POWER.ordinal()] = R.drawable.fault_power_off;
		m_FaultCategoryOnImage[XFaultCategory.DETECTOR.ordinal()] = R.drawable.fault_detector_on;
		m_FaultCategoryOffImage[XFaultCategory.DETECTOR.ordinal()] = R.drawable.fault_detector_off;
                m_FaultCategoryOnImage[XFaultCategory.SMOKE_SENSOR.ordinal()] = R.drawable.fault_smoke_sensor_on;
		m_FaultCategoryOffImage[XFaultCategory.SMOKE_SENSOR.ordinal()] = R.drawable.fault_smoke_sensor_off;
	}

	@Override
	public String[] getKeys()
	{
		// Nine slots: the loop writes one key per category from index 0, then the index after the
		// last category receives the list key, so that key is subscribed too.
		String[] result = new String[9];
		XlibIfc.XFaultCategory[] cats = XFaultCategory.values();
		int c;
		
		for (c=0;c<cats.length;c++)
		{
			result[c] = FragFaultList.getFaultCatKey(cats[c]);
		}
		result[c] = "Faults.List";
		
		return result;
	}
	
	@Override
	public void onSubscribed(XDataSource ds) 
	{
		m_DataSource = ds;
		showActiveFaultCategories(getView());
	}

	@Override
	public XDataConsumer getConsumer() 
	{
		return this;
	}

	public interface FaultCategoryListener 
	{
		boolean onFaultCategorySelection(XFaultCategory cat, boolean sameAsLast);
	}

	/**
	 * DETECTOR and any category without its own case share the detector view.
	 */
	protected int getCategoryViewId(XFaultCategory cat)
	{
		int result;
		
		switch (cat)
		{
			case NETWORK: 	result = R.id.fault_network; break;
			case FILTER: 	result = R.id.fault_filter; break;
			case ASPIRATOR:	result = R.id.fault_aspirator; break;
			case FLOW:		result = R.id.fault_flow; break;
			case MODULE:    result = R.id.fault_module; break;
			case POWER:		result = R.id.fault_power; break;
                        case SMOKE_SENSOR: result = R.id.fault_smoke_sensor; break;
			case DETECTOR: 
			default: 		result = R.id.fault_detector; break;
		}		
		
		return result;
	}

	/**
	 * Inverse of getCategoryViewId; an id not listed falls back to DETECTOR, so a click on an
	 * unexpected view reports the detector category.
	 */
	protected XFaultCategory getCategoryFromViewId(int id)
	{
		XFaultCategory result;
		
		switch (id)
		{
			case R.id.fault_network: 	result = XFaultCategory.NETWORK; break;
			case R.id.fault_filter: 	result = XFaultCategory.FILTER; break;
			case R.id.fault_aspirator:	result = XFaultCategory.ASPIRATOR; break;
			case R.id.fault_flow:		result = XFaultCategory.FLOW; break;
			case R.id.fault_module:     result = XFaultCategory.MODULE; break;
			case R.id.fault_power:		result = XFaultCategory.POWER; break;
                        case R.id.fault_smoke_sensor:		result = XFaultCategory.SMOKE_SENSOR; break;
			case R.id.fault_detector: 
			default: 		result = XFaultCategory.DETECTOR; break;
		}		
		
		return result;
	}

	/**
	 * clearSelectedCat only drops the flag, so m_ShowingCat keeps its last value after clearing.
	 */
	protected void setSelectedCat(XFaultCategory cat)
	{
		m_HasShowingCat = true;
		m_ShowingCat = cat;
		
		showActiveFaultCategories(getView());
	}
	
	protected void clearSelectedCat()
	{
		m_HasShowingCat = false;
		
		showActiveFaultCategories(getView());
	}
	
	protected void showActiveFaultCategories(View Layout)
	{
		if(Layout!=null){
			BaseDataAccessingActivity act = (BaseDataAccessingActivity)getActivity();
			XFaultCategory[] cats = XFaultCategory.values();
			// c walks enum ordinals, which is why cats[c] and both image arrays can share the same
			// index.
			for (int c=0;c<XlibIfc.NUM_FAULT_FAULT_CATEGORIES;c++)
			{
				ImageView imageview = (ImageView)Layout.findViewById(getCategoryViewId(cats[c])); 
				int imageId = m_FaultCategoryOffImage[c];
				boolean isActive = false;
				
				if  (act != null)
				{ 
					if (m_DataSource != null)
					{
						// Reads the whole key for the category, e.g. the full key ending in
						// Faults.Flow; a value of "3" lights the flow icon, while "0" or a missing
						// value leaves it off.
						String tmp = m_DataSource.getXLib().getParam(m_DataSource.makeWholeKey(FragFaultList.getFaultCatKey(cats[c])));
						if (tmp != null)
						{
							if (Integer.parseInt(tmp) > 0)
							{
								isActive = true;
							}
						}
					}
				}
				if (isActive)
				{
					imageId = m_FaultCategoryOnImage[c];				
				}
				
				ImageSwitcher.switchImage(imageview, imageId, getActivity());

			}

		}
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		try 
		{
			// The host must implement FaultCategoryListener; otherwise attachment fails with a
			// ClassCastException carrying a fixed message.
			m_listener = (FaultCategoryListener) activity;
        } 
		catch (ClassCastException e) 
		{
            throw new ClassCastException("activity did not implement fault category listener");
        }
	}
	
	protected void setActiveCategory(XlibIfc.XFaultCategory cat)
	{
		// sameAsLast is true only when an earlier click exists and was the same category, so the
		// first click always passes false; the listener's return value decides whether a category
		// now counts as showing.
		m_HasShowingCat = m_listener.onFaultCategorySelection(cat, m_HasLastCatClicked?(m_LastCatClicked == cat):false);
		// The arrow button is reset to the info icon on every selection, including the null
		// selection sent by the arrow button itself.
		View v = getView().findViewById(R.id.faults_arrow_btn);
		if (v != null)
		{
			ImageButton btn = (ImageButton)v;
			
			int imageId = R.drawable.info_icon;
			
			ImageSwitcher.switchImage(btn, imageId, getActivity());

		}
		if (m_HasShowingCat)
		{
			m_ShowingCat = cat;
		}
		// Recorded even when cat is null, so a later arrow click compares null with null and
		// reports sameAsLast as true.
		m_HasLastCatClicked = true;
		m_LastCatClicked = cat;
		

		// Releases the guard set in the click handlers; no other click is accepted until this line
		// runs.
		_block_area = false;
	}
	
	// set while a click is being handled so further clicks are ignored
	private boolean _block_area = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    View view = inflater.inflate(R.layout.frag_fault_category, container, false);
		// Each handler maps the clicked view's id back to its category instead of capturing c.
		for (int c=0;c<XlibIfc.NUM_FAULT_FAULT_CATEGORIES;c++)
		{
			View v = view.findViewById(getCategoryViewId(XFaultCategory.values()[c]));
			v.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if(!_block_area){
						_block_area = true;
						setActiveCategory(getCategoryFromViewId(v.getId()));
					}
					Log.d("FAULT_BLOCK", _block_area + "");
				}
			});
		}
		View v = view.findViewById(R.id.faults_arrow_btn);
		v.setOnClickListener(new View.OnClickListener() 
		{ 
			@Override
			public void onClick(View v) 
			{
				if(!_block_area){
					_block_area = true;
					setActiveCategory(null);
				}
				Log.d("FAULT_BLOCK", _block_area + "");
			}
		});
		// Paints with the freshly inflated view because getView() returns null until onCreateView
		// has returned.
		showActiveFaultCategories(view);

		return view;
	} 

	@Override
	public void onData(XDataSource source, String key, String value) 
	{
		if (FragFaultList.isFaultCatKey(key))
		{
			showActiveFaultCategories(getView());
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();		
		// Subscribes on each resume; onPause removes the subscriber and clears m_Subscribed.
		if(!m_Subscribed){
			BaseDataAccessingActivity ba = (BaseDataAccessingActivity)this.getActivity();
			ba.getDataSource().addSubscriber(this);
			m_Subscribed = true;
		}
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		((BaseDataAccessingActivity)this.getActivity()).getDataSource().removeSubscriber(this);
		m_Subscribed = false;
	}

}
