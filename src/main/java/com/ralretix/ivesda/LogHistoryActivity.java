/*
 * Lists the saved event logs. onCreate sets up the banner and the list with its empty view and
 * adapter, then starts LoadLogsTask. The task fetches the list from the native library through the
 * data source in the background, then on the UI thread hides the loading view, shows the header
 * only when there are rows, and hands the rows to EventsLogAdapter.
 */
package com.ralretix.ivesda;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.FragNavBar;
import com.ralretix.ivesda.util.CommonUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LogHistoryActivity extends BaseDataAccessingActivity implements
		FragNavBar.NavListener {

	protected EventsLogAdapter mAdapter;
	protected ListView mEventsLogList;
	protected LinearLayout mLoadingLayout;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_event_logs);
		// This runs before the task starts because the task reads the log list through
		// getDataSource().
		initDataSource("");
		mLoadingLayout = (LinearLayout) findViewById(R.id.ll_loading);

		TextView tv = (TextView) findViewById(R.id.nav_banner);
		if (tv != null) {
			tv.setText(getLabel(getString(R.string.saved_event_logs)));
		}

		mEventsLogList = (ListView) findViewById(R.id.events_log_list);
		// The empty view is shown automatically whenever the adapter has no rows, including before
		// loading finishes.
		mEventsLogList.setEmptyView(findViewById(R.id.empty));
		mAdapter = new EventsLogAdapter();
		mEventsLogList.setAdapter(mAdapter);

		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
		// the thread pool is used here to start loading without waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LoadLogsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			new LoadLogsTask().execute(new String[0]);
		}

	}

	@Deprecated
	public List<HistoryData> getLogDetails(String logfiles_path) {
		File mFile = new File(logfiles_path);
		List<HistoryData> mList = new ArrayList<LogHistoryActivity.HistoryData>();
		if (mFile.exists()) {
			File[] files = mFile.listFiles();
			if (files == null) {
				mList = null;
			} else {
				for (int i = 0; i < files.length; i++) {
					if (!files[i].isDirectory()) {
						HistoryData historyData = new HistoryData();
						historyData.setName(files[i].getName().toString());
						DecimalFormat d = new DecimalFormat("#.##");
						historyData.setSize(d.format((files[i].length() / 1024))
								+ " KB");
						mList.add(historyData);

					}
				}
			}

		}
		return mList;
	}

	public List<HistoryData> getLogDetailsFromXlib(String logfiles_path) {
		String listSavedLogs = "";
		List<HistoryData> mList = new ArrayList<LogHistoryActivity.HistoryData>();
		try {
			// The library returns rows separated by '|', each holding name and size separated by
			// ','. For example, "a.log,12 KB|b.log,3 KB" gives two rows, and rows without exactly
			// two fields are skipped.
			listSavedLogs = getDataSource().getXLib().listSavedEventLogs();
			String[] data = listSavedLogs.split("[|]");
			if (data != null && data.length > 0) {
				for (int i = 0; i < data.length; i++) {
					HistoryData historyData = new HistoryData();
					String[] fields = data[i].split("[,]");
					if (fields.length == 2) {
						historyData.setName(fields[0]);
						historyData.setSize(fields[1]);
						mList.add(historyData);
					}
				}
			}

		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}

		return mList;
	}

	class LoadLogsTask extends
			AsyncTask<String, List<HistoryData>, List<HistoryData>> {

		@Override
		protected List<HistoryData> doInBackground(String... params) {
			return getLogDetailsFromXlib(CommonUtils.getLOGpath());
		}

		@Override
		protected void onPostExecute(List<HistoryData> l) {
			super.onPostExecute(l);
			mLoadingLayout.setVisibility(View.GONE);
			findViewById(R.id.layout_header).setVisibility(
					l.size() > 0 ? View.VISIBLE : View.GONE);
			mAdapter.addData(l);
		}
	}

	private class EventsLogAdapter extends BaseAdapter {

		private List<HistoryData> mList = new ArrayList<LogHistoryActivity.HistoryData>();

		public void addData(List<HistoryData> mList) {
			// The rows are copied, so later changes to the caller's list do not change what the
			// adapter shows.
			this.mList = new ArrayList<LogHistoryActivity.HistoryData>(mList);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public HistoryData getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder;
			// Rows are recycled: a new view is inflated only when none is offered, and its
			// TextViews are cached in a ViewHolder tag so they are not looked up again.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(LogHistoryActivity.this)
						.inflate(R.layout.save_event_logs_list_item, null);

				mHolder.name = (TextView) convertView.findViewById(R.id.name);
				mHolder.size = (TextView) convertView.findViewById(R.id.size);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// Both branches set a colour because a recycled row keeps the background from its old
			// position; even rows are light grey and odd rows transparent.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(LogHistoryActivity.this
						.getResources().getColor(R.color.light_gray));
			} else {
				convertView.setBackgroundColor(LogHistoryActivity.this
						.getResources().getColor(R.color.transparent));
			}
			mHolder.name.setText(getItem(position).getName());
			mHolder.size.setText(getItem(position).getSize());

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView size;
		}
	}

	private class HistoryData {
		private String name;
		private String size;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}
	}

	@Override
	public void onNavBarNavigation(FragNavBar.NavType t) {
		// Only the left button is handled, and it closes the screen.
		if (t == FragNavBar.NavType.NAV_LEFT) {
			finish();
		}
	}

	@Override
	public void onNavBarNavigation(FragNavBar.NavType t, View v) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
