/*
 * Backs a grid of device tiles with a list of NetWorkDataHandler objects, one per monitored root
 * key, each subscribed to the shared XDataSource. When a handler reports a change to its alarm
 * level, fault flag or zone, the list is re-sorted by the current sort type; any other key only
 * triggers a redraw. getView fills a possibly recycled tile from the handler at that position,
 * with ViewHolderPattern caching child lookups in the tile's tag. A static list of DeviceInfo
 * records, shared by every adapter instance, tracks per-location analytics counts and whether they
 * were viewed. clear() detaches every handler's subscriber before emptying the list.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter presenting the monitored network devices as grid tiles.
 */
public class NetworkGridAdapter extends BaseAdapter {
	protected Context m_Context;

	protected XDataSource m_DataSource;
	protected List<NetWorkDataHandler> mList;
	/**
	 * Current sort order; kept in a field so data callbacks re-sort with whatever sortingDevices
	 * last chose, defaulting to Alarms.
	 */
	private FragNetworkGrid.SortType type = FragNetworkGrid.SortType.Alarms;

	/**
	 * Root keys of the devices to monitor; only the three-argument constructor sets it, and
	 * startUpdata reads it once.
	 */
	protected String[] m_DeviceKeys;

	/**
	 * Static, so the viewed/count records outlive any one adapter; created lazily by
	 * doVerifyDeviceInfo and matched to handlers by location string, not by root key.
	 */
	public static List<DeviceInfo> deviecInfo = null;

	/**
	 * Suffixes appended to a handler's root key to form the full data keys compared in the onData
	 * callbacks.
	 */
	protected static final String LOCATION_KEY = ".Location";
	protected static final String ALARM_KEY = ".AlarmLevel";
	protected static final String FAULT_KEY = ".Faults.FaultPresent";
	protected static final String ZONE_KEY = ".VesdaNet.VesdaZone";
	protected static final String OPERATING_MODE = ".OperatingMode";

	/**
	 * Create an empty adapter; devices are added later through doUpdate().
	 * 
	 * @param ctx
	 *            Application context.
	 * @param DataSource
	 *            VESDAnet source.
	 */
	public NetworkGridAdapter(Context ctx, XDataSource DataSource) {
		m_Context = ctx;
		m_DataSource = DataSource;
		mList = new ArrayList<NetWorkDataHandler>();

		// The list is still empty here, so this sort only triggers notifyDataSetChanged.
		sort(type);

	}

	public void doUpdate(String value) {
		doUpdateList(value);

	}

	/**
	 * Creates a handler for one root key, registers its subscriber with the data source and
	 * appends it to the end of the list; it takes its sorted place only once one of its alarm,
	 * fault or zone keys arrives. There is no duplicate check, so calling this twice with the same
	 * key adds two tiles.
	 */
	public void doUpdateList(String key) {

		final NetWorkDataHandler mDataHandler = new NetWorkDataHandler();
		final String[] data = new String[] { key };
		mDataHandler.setStartupData(data, m_DataSource);

		XDataSubscriber subs = mDataHandler.getSubscriber();
		m_DataSource.addSubscriber(subs);

		mDataHandler.addListener(new XDataConsumer() {

			public void onData(XDataSource source, String key, String value) {
				// contentEquals compares the whole key, e.g. root key "dev1" matches only
				// "dev1.AlarmLevel" here; only the three sort-relevant keys cause a re-sort, and
				// sort itself notifies.
				if (key.contentEquals(mDataHandler.getRootKey() + ALARM_KEY)) {
					NetworkGridAdapter.this.sort(type);

				} else if (key.contentEquals(mDataHandler.getRootKey()
						+ FAULT_KEY)) {
					NetworkGridAdapter.this.sort(type);

				} else if (key.contentEquals(mDataHandler.getRootKey()
						+ ZONE_KEY)) {
					NetworkGridAdapter.this.sort(type);
				} else {
					NetworkGridAdapter.this.notifyDataSetChanged();
				}
			}

		});

		mList.add(mDataHandler);

	}

	public NetworkGridAdapter(Context ctx, XDataSource DataSource,
			String[] DevKeys) {

		m_Context = ctx;
		m_DataSource = DataSource;
		m_DeviceKeys = DevKeys;
		mList = new ArrayList<NetWorkDataHandler>();
		// Handlers are created before the first sort so that sort orders every configured device.
		startUpdata();
		sort(type);

	}

	protected void startUpdata() {

		if (m_DeviceKeys != null) {
			// Initialise a handler for each device we want to monitor. It must
			// be a local variable to ensure the closure (anonymous XDataConsumer
			// instance) accesses it's own copy, not the most recent, when it
			// initialises the key.
			for (final String key : m_DeviceKeys) {

				// device handler whose update events we shall listen to, to
				// this end we shall create a subscriber and register a
				// listener.
				final NetWorkDataHandler mDataHandler = new NetWorkDataHandler();
				final String[] data = new String[] { key };
				mDataHandler.setStartupData(data, m_DataSource);

				XDataSubscriber subs = mDataHandler.getSubscriber();
				m_DataSource.addSubscriber(subs);

				mDataHandler.addListener(new XDataConsumer() {

					public void onData(XDataSource source, String key,
							String value) {
						if (key.contentEquals(mDataHandler.getRootKey()
								+ ALARM_KEY)) {
							NetworkGridAdapter.this.sort(type);

						} else if (key.contentEquals(mDataHandler.getRootKey()
								+ FAULT_KEY)) {
							NetworkGridAdapter.this.sort(type);

						} else if (key.contentEquals(mDataHandler.getRootKey()
								+ ZONE_KEY)) {
							NetworkGridAdapter.this.sort(type);
						} else {
							NetworkGridAdapter.this.notifyDataSetChanged();
						}
					}

				});

				mList.add(mDataHandler);
			}
		}

	}

	/**
	 * Remove all items from list, with a notifyDataSetChanged().
	 */
	public void clear() {
		// Each subscriber is detached from the data source before the list is emptied, so dropped
		// handlers stop receiving updates through this adapter.
		for (NetWorkDataHandler mHandler : mList) {
			m_DataSource.removeSubscriber(mHandler.getSubscriber());
		}
		mList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Remember the given sort order and re-sort the device list with it.
	 * 
	 * @param type
	 *            the attribute to use when sorting.
	 */
	public void sortingDevices(FragNetworkGrid.SortType type) {
		// Stored before sorting so later data callbacks keep using this order.
		this.type = type;
		sort(type);
	}

	/**
	 * Sort the device list in place by the given attribute. Secondary keys are
	 * sorted first so the stable sort keeps them as tie breakers.
	 * 
	 * @param type
	 *            the attribute to use when sorting.
	 */
	private void sort(FragNetworkGrid.SortType type) {

		// Collections.sort is stable, so sorting by the least significant key first and the most
		// significant last gives a multi-key order: two devices with equal alarm level stay
		// ordered by fault flag and, if that also ties, by ascending zone number.
		if (type.equals(FragNetworkGrid.SortType.Alarms)) {

			Comparator<NetWorkDataHandler> comparator = new CategoryComaparator(
					type);

			Comparator<NetWorkDataHandler> zoneComparator = new CategoryComaparator(
					FragNetworkGrid.SortType.VesdaZone);
			Comparator<NetWorkDataHandler> faultComparator = new CategoryComaparator(
					FragNetworkGrid.SortType.Faults);

			Collections.sort(mList, zoneComparator);
			Collections.sort(mList, faultComparator);
			Collections.sort(mList, comparator);

		} else if (type.equals(FragNetworkGrid.SortType.Faults)) {
			// Faults order: faulted devices first, ties broken by ascending zone.
			Comparator<NetWorkDataHandler> comparator = new CategoryComaparator(
					type);
			Comparator<NetWorkDataHandler> zoneComparator = new CategoryComaparator(
					FragNetworkGrid.SortType.VesdaZone);

			Collections.sort(mList, zoneComparator);
			Collections.sort(mList, comparator);

		} else {
			// Any other type, such as VesdaZone, uses a single comparator, and ties keep their
			// existing order.
			Comparator<NetWorkDataHandler> comparator = new CategoryComaparator(
					type);
			Collections.sort(mList, comparator);

		}

		// Every re-sort moves tiles, so the grid must redraw; the data callbacks rely on this
		// notify.
		notifyDataSetChanged();
	}

	/**
	 * Compares two handlers on the one attribute chosen at construction; sort types not handled in
	 * the switch return 0, leaving their relative order unchanged.
	 */
	public class CategoryComaparator implements Comparator<NetWorkDataHandler> {
		private final FragNetworkGrid.SortType mSortType;

		public CategoryComaparator(FragNetworkGrid.SortType type) {
			mSortType = type;
		}

		public int compare(NetWorkDataHandler lhs, NetWorkDataHandler rhs) {
			int retval = 0;

			switch (mSortType) {
			case Alarms:
				// Arguments are swapped so the list runs in descending alarm-level order by the
				// level's compareTo.
				retval = rhs.getAlarmLevel().compareTo(lhs.getAlarmLevel());
				break;
			case VesdaZone:
				// Ascending zone number, e.g. zones 3 and 7 give -4, so zone 3 sorts first.
				retval = lhs.toIntVesdaZone() - rhs.toIntVesdaZone();
				break;
			case Faults:
				// Faulted devices sort before fault-free ones; two with the same flag compare
				// equal.
				if (lhs.getFaultPresent() && !rhs.getFaultPresent())
					retval = -1;
				else if (!lhs.getFaultPresent() && rhs.getFaultPresent())
					retval = 1;
				else
					retval = 0;
				break;
			}

			return retval;
		}
	}

	/**
	 * @return The number of devices in the grid.
	 */
	public int getCount() {
		return mList.size();
	}

	/**
	 * @return The device handler at the given position.
	 */
	public NetWorkDataHandler getItem(int position) {

		// Plain lookup with no side effects, used by getView and the per-item accessors.
		return mList.get(position);
	}

	/**
	 * Obtain the device handler at the given position and mark its analytics
	 * as viewed.
	 * 
	 * @return The device handler at the given position.
	 */
	public NetWorkDataHandler getItem(int position, int i) {
		// Ensures deviecInfo has a record for the locations before it is searched below.
		doVerifyDeviceInfo(mList);
		NetWorkDataHandler m_DataSourceList = mList.get(position);

		// Only devices with pending analytics have their record replaced: the entry for the
		// matching location is swapped for a new one with current count 0 and the viewed flag set,
		// keeping the previous count. The loop breaks straight after remove and add, so the
		// iterator is not advanced after the list changes.
		if (m_DataSourceList.getAnalyticsCount() > 0) {
			DeviceInfo tempDeviceInfo1 = null;
			DeviceInfo deviceinfo = new DeviceInfo();
			for (Iterator iterator = deviecInfo.iterator(); iterator.hasNext();) {
				tempDeviceInfo1 = (DeviceInfo) iterator.next();

				if (m_DataSourceList.getLocation().equals(
						tempDeviceInfo1.getZoneName())) {
					deviecInfo.remove(tempDeviceInfo1);

					deviceinfo.setZoneName(m_DataSourceList.getLocation());
					deviceinfo.setSerialNo(m_DataSourceList.getSerialNo());
					deviceinfo.setCurrentCount(0);
					deviceinfo.setAlreadyViewedSign(true);
					deviceinfo.setPreviousCount(tempDeviceInfo1
							.getPreviousCount());

					deviecInfo.add(deviceinfo);
					break;
				}
			}

			return mList.get(position);

		}

		return mList.get(position);
	}

	/**
	 * @return Always 0; items have no stable IDs.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * @return The root key of the device at the given position.
	 */
	public String getItemKey(int position) {
		return getItem(position).getRootKey();

	}

	/**
	 * @return Whether the device at the given position reports a fault.
	 */
	public boolean isItemFaultPresent(int position) {
		return getItem(position).getFaultPresent();
	}

	/**
	 * @return The alarm level of the device at the given position.
	 */
	public AlarmLevelHandler.AlarmLevel getItemAlarmLevel(int position) {
		return getItem(position).getAlarmLevel();
	}

	/**
	 * Build the grid tile for the device at the given position.
	 */

	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates only when no recycled tile is passed in; a recycled tile keeps its SparseArray
		// tag, so the lookups below hit the cache.
		if (convertView == null) {
			LayoutInflater factory = (LayoutInflater) m_Context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = factory.inflate(R.layout.network_grid_custom_item,
					null, false);
		}

		ImageView m_AlarmIcon = ViewHolderPattern.get(convertView,
				R.id.alarm_icon);

		ImageView m_FaultCountString = ViewHolderPattern.get(convertView,
				R.id.fault_count);

		TextView m_TypeString = ViewHolderPattern.get(convertView,
				R.id.device_type);
		TextView m_ZoneString = ViewHolderPattern.get(convertView,
				R.id.vesda_zone);
		TextView m_LocationString = ViewHolderPattern.get(convertView,
				R.id.location);
		SquareView squareView = ViewHolderPattern.get(convertView,
				R.id.tilesurface);
		RelativeLayout mainRelative = ViewHolderPattern.get(convertView,
				R.id.titlesureface1);

		// Two separate LayoutParams, each CELL_WIDHT by CELL_WIDHT, one per view, make both the
		// tile and its surface square.
		RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
				SplashScreen.CELL_WIDHT, SplashScreen.CELL_WIDHT);

		RelativeLayout.LayoutParams rel_btn1 = new RelativeLayout.LayoutParams(
				SplashScreen.CELL_WIDHT, SplashScreen.CELL_WIDHT);

		mainRelative.setLayoutParams(rel_btn);
		squareView.setLayoutParams(rel_btn1);

		ImageView m_Info_fault = ViewHolderPattern.get(convertView,
				R.id.inotification_fault);

		if (getItem(position).getAnalyticsCount() > 0) {

		}

		boolean analytic_counts = false;
		// The info badge shows only when the analytics count has grown past the previous count,
		// e.g. 5 against 3 shows it and 3 against 3 hides it.
		if (getItem(position).getAnalyticsCount() > getItem(position)
				.getAnalyticPreviousCount()) {
			analytic_counts = true;

		}

		m_LocationString.setText(getItem(position).getLocation());
		m_ZoneString.setText(getItem(position).getVesdaZone());
		m_TypeString.setText("" + getItem(position).getType());

		m_LocationString.setSelected(true); // Marquee
		m_TypeString.setSelected(true); // Marquee

		// Every visibility and colour below is set on both branches because a recycled tile may
		// still show the previous device's state.
		if (isItemFaultPresent(position))
			m_FaultCountString.setVisibility(View.VISIBLE);
		else
			m_FaultCountString.setVisibility(View.GONE);

		// FIRE1 and FIRE2 get the alarm colour and one icon; any other level besides NONE shows a
		// different icon on the normal colour.
		if (getItemAlarmLevel(position) == AlarmLevelHandler.AlarmLevel.NONE) {

			squareView.setNormalColor();
			m_AlarmIcon.setVisibility(View.GONE);
		}

		else if (getItemAlarmLevel(position) == AlarmLevelHandler.AlarmLevel.FIRE1
				|| getItemAlarmLevel(position) == AlarmLevelHandler.AlarmLevel.FIRE2) {
			m_AlarmIcon.setVisibility(View.VISIBLE);

			m_AlarmIcon.setImageResource(R.drawable.gride_alarm_icon);
			squareView.setAlarmColor();

		} else {
			m_AlarmIcon.setImageResource(R.drawable.a_gride_alarm_icon);
			m_AlarmIcon.setVisibility(View.VISIBLE);
			squareView.setNormalColor();
		}

		// Runs after the alarm branch, so every tile gets an enable or disable colour call
		// whatever its alarm level.
		if (getItem(position).getOperatingMode() == XlibIfc.XOperatingMode.ENABLED) {
			squareView.setEnableColor();
		} else {
			squareView.setDisableColor();
		}

		if (analytic_counts) {
			m_Info_fault.setVisibility(View.VISIBLE);

		} else {
			m_Info_fault.setVisibility(View.GONE);

		}

		// Reflects the flag stored through setDeviceLost.
		squareView.setLost(getItem(position).isDeviceLost());

		return convertView;
	}

	public View getView1(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			LayoutInflater factory = (LayoutInflater) m_Context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = factory.inflate(R.layout.network_grid_item, null,
					false);

		}

		return convertView;
	}

	/**
	 * A static Holder class used to abstract out the ViewHolder pattern.
	 */
	public static class ViewHolderPattern {

		/**
		 * Caches child views in a SparseArray kept as the view's tag, so findViewById runs once
		 * per id per tile; any other kind of tag object on the view would make this cast fail.
		 */
		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

	public void doVerifyDeviceInfo(List<NetWorkDataHandler> mList) {
		if (deviecInfo == null) {
			deviecInfo = new ArrayList<DeviceInfo>();
		}
		// The merge runs only when the counts differ, e.g. 4 records against 5 handlers; handlers
		// whose location already has a record are skipped, and new records start unviewed with
		// previous count 0 and the handler's current analytics count.
		if (deviecInfo.size() != mList.size()) {
			boolean alreadyListed;
			for (NetWorkDataHandler mHandler : mList) {
				alreadyListed = false;
				for (Iterator iterator = deviecInfo.iterator(); iterator
						.hasNext();) {
					DeviceInfo tempDeviceInfo = (DeviceInfo) iterator.next();

					if (mHandler.getLocation().equals(
							tempDeviceInfo.getZoneName())) {

						alreadyListed = true;
						break;

					}

				}
				if (!alreadyListed) {
					DeviceInfo tempDeviceInfo = new DeviceInfo();
					tempDeviceInfo.setAlreadyViewedSign(false);
					tempDeviceInfo.setCurrentCount(mHandler
							.getAnalyticsCount());
					tempDeviceInfo.setPreviousCount(0);
					tempDeviceInfo.setSerialNo(mHandler.getSerialNo());
					tempDeviceInfo.setZoneName(mHandler.getLocation());
					deviecInfo.add(tempDeviceInfo);

				}

			}

		}

	}

	/**
	 * Updates only the first handler whose root key matches; an unknown key changes nothing.
	 */
	public void setDeviceLost(boolean lost, String rootKey) {
		for (NetWorkDataHandler deviceHandler : mList) {

			if (deviceHandler.getRootKey().equals(rootKey)) {
				deviceHandler.setDeviceLost(lost);
				break;
			}
		}

	}

	/**
	 * A root key not in the list reports false.
	 */
	public boolean isDeviceLost(String rootKey) {
		for (NetWorkDataHandler deviceHandler : mList) {

			if (deviceHandler.getRootKey().equals(rootKey)) {
				return deviceHandler.isDeviceLost();
			}
		}
		return false;

	}
}
