/*
 * Shows one icon per info category and switches each between an "on" and an "off" drawable,
 * depending on whether the data source reports a positive count under that category's key. The
 * fragment subscribes to the host activity's data source on resume and unsubscribes on pause.
 * onSubscribed, onData and the selection setters all lead to showActiveFaultCategories, which
 * redraws the icons. Clicks on a category view are passed to the host activity, which must
 * implement InfoCategoryListener, and the listener's answer decides whether that category becomes
 * the shown one.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;

public class FragInfoCategory extends Fragment implements XDataConsumer,XDataSubscriber{

	/**
	 * Implemented by the host activity, which returns whether the category is now shown. The
	 * second argument is true only when the same category was also the last one clicked.
	 */
	public interface InfoCategoryListener {
		boolean onInfoCategorySelection(XlibIfc.XInfoCategory cat,
				boolean selected);
	}

	protected XDataSource m_DataSource;
	protected InfoCategoryListener m_listener;
	protected boolean m_Subscribed = false;
	/**
	 * Indexed by XInfoCategory ordinal, one slot for each of the NUM_INFO_CATEGORIES.
	 */
	protected int[] m_FaultCategoryOnImage = new int[XlibIfc.NUM_INFO_CATEGORIES];
	/**
	 * Off-state drawables use the same indexing. Slots for categories other than INFO stay 0,
	 * because the constructor fills only INFO.
	 */
	protected int[] m_FaultCategoryOffImage = new int[XlibIfc.NUM_INFO_CATEGORIES];
	/**
	 * Valid only while m_HasLastCatClicked is true, just as m_ShowingCat is valid only while
	 * m_HasShowingCat is true.
	 */
	protected XlibIfc.XInfoCategory m_LastCatClicked;
	protected boolean m_HasLastCatClicked = false;
	protected XlibIfc.XInfoCategory m_ShowingCat;
	protected boolean m_HasShowingCat = false;

	public FragInfoCategory() {
		
		super();
		
		m_FaultCategoryOnImage[XlibIfc.XInfoCategory.INFO.ordinal()] = R.drawable.info_icon;
		m_FaultCategoryOffImage[XlibIfc.XInfoCategory.INFO.ordinal()] = R.drawable.info_disabel;
	}

	@Override
	public String[] getKeys() {
		// One key for each info category, as for the image arrays.
		String[] result = new String[XlibIfc.NUM_INFO_CATEGORIES];
		XlibIfc.XInfoCategory[] cats = XlibIfc.XInfoCategory.values();
		// Because getFaultCatKey maps every category to "Notifications.LastIndex", each entry of
		// the result holds that same key.
		for (int c = 0; c < result.length; c++)
			result[c] = FragInfoList.getFaultCatKey(cats[c]);
		return result;
	}

	@Override
	public void onSubscribed(XDataSource ds) {
		m_DataSource = ds;
		
		// Resets the shared flag before the first redraw with the new source.
		isActive = false;

		showActiveFaultCategories(getView());
	}

	@Override
	public XDataConsumer getConsumer() {
		return this;
	}

	/**
	 * INFO maps to faults_arrow_btn1, and any other category maps to fault_detector.
	 */
	protected int getCategoryViewId(XlibIfc.XInfoCategory cat) {
		switch (cat) {
		case INFO:
			return R.id.faults_arrow_btn1;

		default:
			return R.id.fault_detector;

		}
	}

	/**
	 * Every id, listed or not, yields INFO.
	 */
	protected XlibIfc.XInfoCategory getCategoryFromViewId(int id) {
		switch (id) {
		case R.id.faults_arrow_btn1:
			return XlibIfc.XInfoCategory.INFO;

		}
		return XlibIfc.XInfoCategory.INFO;
	}

	/**
	 * The redraw depends only on the counts in the data source. m_ShowingCat is not read by
	 * showActiveFaultCategories.
	 */
	protected void setSelectedCat(XlibIfc.XInfoCategory cat) {

		m_HasShowingCat = true;
		m_ShowingCat = cat;
		showActiveFaultCategories(getView());
	}

	protected void clearSelectedCat() {
		m_HasShowingCat = false;
		showActiveFaultCategories(getView());
	}
	
	/**
	 * Shared across calls. It is set per category by showActiveFaultCategories, set to true by
	 * onData, and reset by onSubscribed and onResume. When there is no activity or no data source,
	 * the value left from earlier decides the image.
	 */
	boolean isActive=false;
	

	
	/**
	 * Does nothing when Layout is null. For each category it reads the parameter under the
	 * category's whole key: "3" gives the on image, while "0" or null gives the off image.
	 * Non-numeric text makes Integer.parseInt throw here.
	 */
	protected void showActiveFaultCategories(View Layout) {

		if (Layout != null) {
			BaseDataAccessingActivity act = (BaseDataAccessingActivity) getActivity();
			XlibIfc.XInfoCategory[] cats = XlibIfc.XInfoCategory.values();
			for (int c = 0; c < XlibIfc.NUM_INFO_CATEGORIES; c++) {
				ImageView imageview = (ImageView) Layout
						.findViewById(getCategoryViewId(cats[c]));

				if (act != null && m_DataSource != null) {
					String tmp = m_DataSource
							.getXLib()
							.getParam(
									m_DataSource.makeWholeKey(FragInfoList
											.getFaultCatKey(cats[c])));
					if (tmp != null && Integer.parseInt(tmp) > 0) {
						isActive = true;
					} else {
						isActive = false;
					}
				}

				// c equals the category ordinal, which matches the indexing of the image arrays.
				int imageId = isActive ? m_FaultCategoryOnImage[c]: m_FaultCategoryOffImage[c];
				
				ImageSwitcher.switchImage(imageview, imageId, getActivity());
			}

		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			m_listener = (InfoCategoryListener) activity;
		} catch (ClassCastException e) {
			// A host that does not implement the listener fails at attach time with this message.
			throw new ClassCastException(
					"activity did not implement fault category listener");
		}
	}

	/**
	 * The second argument is true only on a repeated click, e.g. INFO then INFO. m_ShowingCat
	 * changes only when the listener accepts, but the last click is recorded either way.
	 */
	protected void setActiveCategory(XlibIfc.XInfoCategory cat) {
		m_HasShowingCat = m_listener.onInfoCategorySelection(cat,
				m_HasLastCatClicked ? m_LastCatClicked == cat : false);

		getView().findViewById(R.id.faults_arrow_btn1);

		if (m_HasShowingCat) {
			
			m_ShowingCat = cat;
			
		}

		m_HasLastCatClicked = true;
		
		m_LastCatClicked = cat;
		
		// Re-enables clicks that the click handlers blocked before calling this method.
		_block_area = false;
		
	}

	/**
	 * Set by a click handler before setActiveCategory runs and cleared at its end, so a click that
	 * arrives while it is set is ignored.
	 */
	private boolean _block_area = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(
				R.layout.frag_info_category, container, false);

		for (int c = 0; c < XlibIfc.NUM_INFO_CATEGORIES; c++) {
			View v = view.findViewById(getCategoryViewId(XlibIfc.XInfoCategory
					.values()[c]));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!_block_area) {
						_block_area = true;
						setActiveCategory(getCategoryFromViewId(v.getId()));
					}

					Log.d("FAULT_BLOCK", _block_area + "");

				}
			});
		}

		
		View v = view.findViewById(R.id.faults_arrow_btn1);	
		
		// Replaces the listener that the loop set on this view (INFO's view), so this click also
		// redraws the icons.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_block_area) {
					_block_area = true;
					setActiveCategory(getCategoryFromViewId(v.getId()));
				}
				showActiveFaultCategories(getView());
				Log.d("FAULT_BLOCK", _block_area + "");

			}
		});
		
	      

		// Uses the newly inflated view, because getView() still returns null while onCreateView
		// runs.
		showActiveFaultCategories(view);
		return view;
	}

	@Override
	public void onData(XDataSource source, String key, String value) {
		// The value is not used. Any key ending in a category key triggers a redraw, which reads
		// the counts again.
		if (FragInfoList.isFaultCatKey(key)) {
			isActive = true;
			Log.d("FaltInfoCount", key + " " + value);
			showActiveFaultCategories(getView());
			
			
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		isActive = false;
		
		// Subscribes on each resume; onPause removes the subscriber and clears m_Subscribed.
		if (!m_Subscribed) {
			BaseDataAccessingActivity ba = (BaseDataAccessingActivity) getActivity();
			ba.getDataSource().addSubscriber(this);
			m_Subscribed = true;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		((BaseDataAccessingActivity) getActivity()).getDataSource().removeSubscriber(this);
		m_Subscribed = false;
	}

}
