/*
 * Builds a two-column table of fault numbers and texts from numbered parameters under the
 * Faults.List key, rebuilding it whenever subscribed data arrives. The fragment subscribes in
 * onResume and unsubscribes in onPause, asking only for the list key; onCreateView does the first
 * fill and onData every later one. The static key helpers are shared with FragFaultCategory, which
 * maps categories to their count keys and filters its updates by them.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.util.Logger;

public class FragFaultList extends Fragment implements XDataSubscriber, XDataConsumer
{
	
	/**
	 * Set in onCreateView; onData skips refilling while it is null.
	 */
	private TableLayout table;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_fault_list, container, false);

		table = (TableLayout) v.findViewById(R.id.fault_table);
		fillTable(table);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			BaseDataAccessingActivity parent = (BaseDataAccessingActivity) this.getActivity();
			XDataSource ds = parent.getDataSource();
			ds.removeSubscriber(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any failure, such as a host that is not a BaseDataAccessingActivity, is printed instead
		// of thrown, leaving the fragment without updates.
		try {
			BaseDataAccessingActivity parent = (BaseDataAccessingActivity) this.getActivity();
			XDataSource ds = parent.getDataSource();
			ds.addSubscriber(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a number cell and a message cell to row; urgent faults use the major-fault color for
	 * both cells.
	 */
	protected void fillRow(TableRow row, int fault, String msg, boolean IsUrgent, Resources res, float dip) {
		TextView numberView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.textview, null);
		TextView messageView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.textview, null);
		messageView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

		numberView.setText(Integer.toString(fault));
		messageView.setText(msg);

		// Converts the pixel dimension back to dp for setTextSize, which takes sp units; e.g. 24
		// px at density 1.5 gives 16.
		float textSize = getActivity().getResources().getDimension(R.dimen.fault_message_size) / dip;

		numberView.setTextSize(textSize);
		messageView.setTextSize(textSize);

		int textcolor;
		if (IsUrgent)
			textcolor = res.getColor(R.color.ui_major_fault);
		else
			textcolor = res.getColor(R.color.text_light);

		numberView.setTextColor(textcolor);
		messageView.setTextColor(textcolor);

		// Paddings are written in dp and scaled to pixels: at density 1.5 the number gets 12 px on
		// the left and 15 px on the right.
		numberView.setPadding((int) (dip * 8), 0, (int) (dip * 10), 0);
		messageView.setPadding(0, 0, (int) (dip * 50), 0);

		messageView.setSingleLine(false);
		messageView.setGravity(Gravity.LEFT);

		row.addView(numberView);
		row.addView(messageView);
	}

	/**
	 * Synchronized so two fills on this fragment cannot interleave their remove and add steps; an
	 * exception is printed and leaves whatever rows were added before it.
	 */
	protected synchronized void fillTable(TableLayout tl) {
		if (tl != null) {
			try {
				tl.removeAllViews();
				// The density keeps its fraction (e.g. 1.5), so text sizes and paddings scale exactly;
				// the clamp keeps the text-size division in fillRow valid.
				float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getActivity().getResources().getDisplayMetrics());
				if (dip == 0) {
					dip = 1;
				}
				Resources res = getActivity().getResources();
				int evenRowBg = res.getColor(R.color.ui_foreground);
				int oddRowBg = res.getColor(R.color.ui_fault_list_alternate);
				BaseDataAccessingActivity act = (BaseDataAccessingActivity) getActivity();
				XDataSource ds = act.getDataSource();
				XlibIfc xlib = ds.getXLib();
				String keyBase = ds.makeWholeKey("Faults.List");

				boolean isEmpty=true;
				// faults are numbered from 1 until the first missing FaultId
				for (int c = 1;; c++) {
					String ThisFault = keyBase + "." + Integer.toString(c);
					// Fault c lives under keyBase plus "." plus c, e.g. the whole key for
					// Faults.List.2 followed by .FaultId; a null id ends the scan.
					String Id = xlib.getParam(ThisFault + ".FaultId");
					if (Id == null)
					{
						// Only a missing first fault shows the empty layout; otherwise the loop
						// just stops.
						if (isEmpty)
						{
							View v =LayoutInflater.from(getActivity()).inflate(R.layout.frag_faults_empty, null);
							tl.addView(v);
						}
						break;
					}
					isEmpty = false;
					String Txt = xlib.getParam(ThisFault + ".FaultText");
					String Urgent = xlib.getParam(ThisFault + ".IsUrgent");

					TableRow row = new TableRow(act);
					// Any IsUrgent value other than "0", ignoring case, marks the row urgent.
					fillRow(row, Integer.parseInt(Id), Txt, !Urgent.equalsIgnoreCase("0"), res, dip);

					// Rows start at c = 1, so the first, third and every later odd row get the
					// alternate color.
					row.setBackgroundColor((c % 2 == 1) ? oddRowBg : evenRowBg);
					tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				}
				Logger.v("Total Children", "" + tl.getChildCount());
				if(this.getView()!=null){
					ScrollView v = (ScrollView)this.getView().findViewById(R.id.faults_scroll);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps a category to its relative count key; DETECTOR and any category without its own case
	 * share Faults.Detector.
	 */
	public static String getFaultCatKey(XlibIfc.XFaultCategory cat) {
		String result;

		switch (cat) {
			case NETWORK:
				result = "Faults.Network";
				break;
			case FILTER:
				result = "Faults.Filter";
				break;
			case ASPIRATOR:
				result = "Faults.Aspirator";
				break;
			case FLOW:
				result = "Faults.Flow";
				break;
			case MODULE:
				result = "Faults.Module";
				break;
			case POWER:
				result = "Faults.Power";
				break;
                    case SMOKE_SENSOR:
                            result = "Faults.SmokeSensor";
                            break;
			case DETECTOR:
			default:
				result = "Faults.Detector";
				break;
		}

		return result;
	}

	/**
	 * Matches by suffix because keys arriving from the data source carry the prefix added by
	 * makeWholeKey; e.g. any key ending in Faults.Power counts.
	 */
	public static boolean isFaultCatKey(String key) {
		boolean result = false;

		XlibIfc.XFaultCategory[] cats = XlibIfc.XFaultCategory.values();

		for (int c = 0; c < XlibIfc.NUM_FAULT_FAULT_CATEGORIES; c++) {
			if (key.endsWith(FragFaultList.getFaultCatKey(cats[c]))) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Appends, without clearing tl, the faults stored under one category's key; row colors are
	 * swapped against fillTable, so odd rows get the foreground color, and a null IsUrgent counts
	 * as urgent.
	 */
	@Deprecated
	protected void fillForIndividualCategory(XlibIfc.XFaultCategory cat, TableLayout tl) {
		float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getActivity().getResources().getDisplayMetrics());
		Resources res = getActivity().getResources();
		int evenRowBg = res.getColor(R.color.ui_foreground);
		int oddRowBg = res.getColor(R.color.ui_fault_list_alternate);
		BaseDataAccessingActivity act = (BaseDataAccessingActivity) getActivity();
		XDataSource ds = act.getDataSource();
		String keyBase = ds.makeWholeKey(getFaultCatKey(cat));
		XlibIfc xlib = ds.getXLib();

		for (int c = 1;; c++) {
			String ThisFault = keyBase + "." + Integer.toString(c);
			String Id = xlib.getParam(ThisFault + ".FaultId");
			if (Id == null)
				break;
			String Txt = xlib.getParam(ThisFault + ".FaultText");
			String Urgent = xlib.getParam(ThisFault + ".IsUrgent");

			TableRow row = new TableRow(act);
			fillRow(row, Integer.parseInt(Id), Txt, !"0".equals(Urgent), res, dip);
			row.setBackgroundColor((c % 2 == 1) ? evenRowBg : oddRowBg);

			tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Nothing to do on subscription; the table is filled in onCreateView and refreshed in onData.
	 */
	@Override
	public void onSubscribed(XDataSource use) throws Exception
	{
	}

	@Override
	public void onData(XDataSource source, String key, String value)
	{
		// Any delivered key triggers a full rebuild, but only while the table exists and the
		// fragment is attached.
		if (table != null && getActivity() != null)
			fillTable(table);
		Logger.e(FragFaultList.class.getSimpleName(), "" + value);
	}

	@Override
	public XDataConsumer getConsumer()
	{
		return this;
	}

	@Override
	public String[] getKeys()
	{
		// Subscribes to the list key alone, not to the per-category count keys.
		return new String[]{"Faults.List"};
	}
}
