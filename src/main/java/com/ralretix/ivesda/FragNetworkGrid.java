/*
 * Shows the network's devices in a grid with a device count and a radio group that picks the sort
 * order. onAttach requires the host to implement DeviceSelectListener and to be a NetworkActivity,
 * and registers this fragment with it. The grid starts empty until the host passes an adapter to
 * updateDevices, which shows the count, attaches the adapter and reapplies the checked sort.
 * Tapping a cell reports that device's root key and operating mode to the host, then fetches and
 * logs the AlarmLocation child keys.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.util.Logger;

public class FragNetworkGrid extends Fragment implements XDataConsumer, RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemClickListener {

	/**
	 * The host activity, cast in onAttach; onGridSelection reports through it.
	 */
	protected DeviceSelectListener m_Listener;
	protected NetworkGridAdapter m_NetworkGridAdapter;
	protected TextView m_DeviceCountView;
	protected GridView m_NetworkGrid;
	protected XlibIfc m_xlib;
	private RadioGroup m_CriteriaGroup;
	private View mContainer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without the interface fails here with a clearer message, so attaching stops.
		try {
			m_Listener = (DeviceSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("activity did not implement DeviceSelectListener");
		}

		((NetworkActivity) activity).setFragNetworkGrid(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		sortDevices(checkedId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so onResume can relabel the tabs; it stays null until this method runs.
		mContainer = inflater.inflate(R.layout.frag_network_grid, container, false);

		m_NetworkGrid = (GridView) mContainer.findViewById(R.id.network_grid);
		m_DeviceCountView = (TextView) mContainer.findViewById(R.id.device_count);
		m_CriteriaGroup = (RadioGroup) mContainer.findViewById(R.id.criteriaGroup);

		m_NetworkGrid.setOnItemClickListener(this);

		return mContainer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// m_CriteriaGroup is assigned in onCreateView, which runs before this callback, so it is
		// non-null here.
		m_CriteriaGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tab and count labels are looked up by key through the activity's getLabel on every
		// resume, and are skipped if the view was never created.
		if(mContainer != null) {
			BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
			((RadioButton) mContainer.findViewById(R.id.tab_arlam))
					.setText(activity.getLabel("IDS_UI_NET_TAB_ALARM"));
			((RadioButton) mContainer.findViewById(R.id.tab_faults))
					.setText(activity.getLabel("IDS_UI_NET_TAB_FAULTS"));
			((RadioButton) mContainer.findViewById(R.id.tab_vesdazone))
					.setText(activity.getLabel("IDS_UI_NET_TAB_ZONE"));
			((TextView) mContainer.findViewById(R.id.device_count_label))
					.setText(activity.getLabel("IDS_UI_DEVICES"));
		}
	}

	public void onData(XDataSource source, String key, String data) {
	}

	/**
	 * A null or empty serial is ignored, so the listener only hears about real devices.
	 */
	protected void onGridSelection(String DeviceSerial, XlibIfc.XOperatingMode operation) {
		if (!TextUtils.isEmpty(DeviceSerial)) {
			m_Listener.onDeviceSelected(DeviceSerial, operation);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Needs updateDevices to have run first; until then m_NetworkGridAdapter is null. The item
		// at (position, 0) supplies both the serial, from its root key, and the operating mode.
		DeviceSelectListener listener = (DeviceSelectListener) getActivity();
		String DeviceSerial = m_NetworkGridAdapter.getItem(position, 0).getRootKey();
		NetWorkDataHandler netWorkDataHandler = m_NetworkGridAdapter.getItem(position, 0);
		listener.onDeviceSelected(DeviceSerial, netWorkDataHandler.getOperatingMode());

		// Get all keys of the container AlarmLocation
		String AlarmLocation = ((BaseDataAccessingActivity) getActivity()).getDataSource()
				.getXLib()
				.getChildKeys("AlarmLocation", XlibIfc.ParamRetrieveMode.CHILD_CONTAINERS_ONLY.ordinal());
		// The empty-string prefix turns a null result into the text "null" instead of failing.
		Logger.i("AlarmLocation", "" + AlarmLocation);
	}

	public void sortDevices(int checkedId) {
		// Faults is the fallback, so an id matching no tab keeps Faults; for example -1 from
		// getCheckedRadioButtonId when nothing is checked.
		SortType type = SortType.Faults;
		switch (checkedId) {
		case R.id.tab_arlam:
			type = SortType.Alarms;
			break;
		case R.id.tab_faults:
			type = SortType.Faults;
			break;
		case R.id.tab_vesdazone:
			type = SortType.VesdaZone;
			break;
		default:
			break;
		}
		// Before any adapter arrives the choice is dropped; updateDevices applies the checked tab
		// once one exists.
		if (m_NetworkGridAdapter != null) {
			m_NetworkGridAdapter.sortingDevices(type);
		}
	}

	/**
	 * Needs the view from onCreateView and a non-null adapter; each call replaces the previous
	 * adapter.
	 */
	public void updateDevices(NetworkGridAdapter adapter) {
		m_NetworkGridAdapter = adapter;

		m_DeviceCountView.setText(Integer.toString(m_NetworkGridAdapter.getCount()));
		m_NetworkGrid.setOnItemClickListener(this);
		m_NetworkGrid.setAdapter(m_NetworkGridAdapter);
		// A new adapter starts in its own order, so the tab that is already checked is applied to
		// it here.
		sortDevices(m_CriteriaGroup.getCheckedRadioButtonId());
	}

	/**
	 * toString returns the display name; for example Faults prints as "Faults First". sortDevices
	 * never selects WiringOrder.
	 */
	public enum SortType {
		Alarms("Alarms"), Faults("Faults First"), VesdaZone("By Vesda Zone"), WiringOrder(
				"Wiring Order");

		private final String m_friendlyName;

		SortType(String friendlyName) {
			m_friendlyName = friendlyName;
		}

		public String toString() {
			return m_friendlyName;
		}
	}

	/**
	 * Must be implemented by the host activity; onAttach enforces this.
	 */
	public interface DeviceSelectListener {
		/**
		 * an item in the grid has been selected
		 * 
		 * @param DeviceSerial serial number of selected item.
		 * @param operation operating mode.
		 */
		public void onDeviceSelected(String DeviceSerial, XlibIfc.XOperatingMode operation);
	}
}
