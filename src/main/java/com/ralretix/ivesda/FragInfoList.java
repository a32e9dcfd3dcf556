/*
 * Builds a table of notifications for the device whose serial equals
 * DeviceDetailsActivity.deviceKey, reading each entry's Text, Time and ColourIndex from the data
 * source under "Notifications.List.<n>". On creation it looks up that device's saved previous
 * count. fillTable then reads either upward from index 1 or, when that count exceeds 100, a window
 * that ends at LastIndex. While resumed, the fragment subscribes to Count and LastIndex, and
 * onData appends a row for each new index through fillTable(table, pos). On pause it unsubscribes
 * and writes the last shown index back into the shared device list as the new previous count.
 */
package com.ralretix.ivesda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.util.CommonUtils;
import com.ralretix.ivesda.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class FragInfoList extends Fragment implements XDataSubscriber, XDataConsumer {

	private TableLayout table;
	private Resources res;

	/**
	 * Set by getLastIndex to the matching device entry. doUpdate copies its zone name, serial and
	 * viewed sign.
	 */
	public static DeviceInfo deviceInfoObj = null;

	/**
	 * Index of the last entry whose row either fillTable variant handled. onPause saves it through
	 * doUpdate.
	 */
	public static int current_index = 0;

	/**
	 * The device's saved previous count, or 0 when no device matches. It chooses the branch of
	 * fillTable.
	 */
	private int lastindex = 0;

	private int colourNoAlarm;

	private int colourFire1, colourAnalytics, colourAlert, colourAction;
	
	private int colourWalkTest;

	int row_count = 0;

	private String txtCurrentTime = "";

	private String txtInfo = "";
	private String txtTempTime="";

	/**
	 * True while the full fillTable runs, so that onData ignores LastIndex updates during the
	 * rebuild.
	 */
	private boolean process_skip = false;

	/**
	 * Set in the windowed branch and by onData to the last LastIndex it handled. onData appends
	 * only indices greater than this.
	 */
	private int subscrib_last_index = 0;

	/**
	 * Latest "Notifications.Count" value. The windowed branch uses it as the window size.
	 */
	private int count = 0;
	View v;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // Kept in a field. fillTable(table, pos) later replaces it with the table's parent.
		 v = inflater.inflate(R.layout.frag_info_list, container, false);
		 table = (TableLayout) v.findViewById(R.id.fault_table1);
		 DisplayMetrics metrics=new DisplayMetrics();

		res = getActivity().getResources();

		colourAnalytics = res.getColor(R.color.not_col_analytics);

		colourNoAlarm = res.getColor(R.color.not_col_no_alarms);

		colourAlert = res.getColor(R.color.not_col_alert);

		colourAction = res.getColor(R.color.not_col_action);

		colourFire1 = res.getColor(R.color.not_col_fire1);
		
		colourWalkTest=res.getColor(R.color.not_col_walktest);

		// Must run before fillTable, because lastindex picks the branch.
		getLastIndex();

		fillTable(table);
		try
		{
			// With 7 or more rows, the view height is capped at 42% of the screen height, e.g.
			// 1920 px gives 806 px.
			if(table.getChildCount() >= 7)
			{
			  metrics = new DisplayMetrics();		 
			  getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			  
			  LinearLayout.LayoutParams  param=new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, ((int) (metrics.heightPixels*0.42)));		  
			  v.setLayoutParams(param);	
			}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		
		return v;
	}
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	/**
	 * Exceptions are printed, and lastindex keeps its value; examples are a null list or a null
	 * serial.
	 */
	private void getLastIndex() {

		List<DeviceInfo> tempList = NetworkGridAdapter.deviecInfo;
		try {

			for (DeviceInfo deviceInfo : tempList) {
				if (deviceInfo.getSerialNo().equalsIgnoreCase(
						DeviceDetailsActivity.deviceKey)) {
					deviceInfoObj = deviceInfo;
					lastindex = deviceInfo.getPreviousCount();
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();

		try {

			BaseDataAccessingActivity parent = (BaseDataAccessingActivity) getActivity();
			XDataSource ds = parent.getDataSource();				
			ds.removeSubscriber(this);	
			
			try
			
			{
				
				// Stores the last shown index as the device's previous count, which the next
				// getLastIndex reads.
				doUpdate(current_index);
				
			}
			
			catch (Exception e) {
				e.printStackTrace();
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		try
		{

			BaseDataAccessingActivity parent = (BaseDataAccessingActivity) getActivity();
			XDataSource ds = parent.getDataSource();
			
			// Matched by removeSubscriber in onPause, so onData runs only while resumed.
			ds.addSubscriber(this);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
        /**
         * Adds the text and a 1-pixel-wide EditText with no background, padding or cursor. Text
         * size is the dimension in pixels divided by pixels per dp, e.g. 24 px at 1.5 gives 16,
         * which setTextSize treats as sp.
         */
        @SuppressLint("NewApi")
		protected void fillRow(TableRow row, String time, String msg,Resources res,float dip,int textColour) {

		row.setOrientation(LinearLayout.HORIZONTAL);

		TextView textView = new TextView(getActivity());

		textView.setText(time + msg);
		textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        float textSize= getActivity().getResources().getDimension(R.dimen.medium_text_label);
          textSize =textSize/dip;
		textView.setTextSize(textSize);
		
		textView.setTextColor(textColour);
		textView.setPadding(5, 0, 5, 0);

		row.setFocusable(true);

		EditText dummy = new EditText(getActivity());

		dummy.setVisibility(View.VISIBLE);
		
		dummy.setWidth(1);
		
		dummy.setBackground(null);
         
        dummy.setPadding(0, 0, 0, 0);
       
		dummy.setCursorVisible(false);
		row.addView(textView);
		row.addView(dummy);
	}

	/**
	 * Clears the table and rebuilds it. It is synchronized with the one-row overload on this
	 * instance. An exception resets process_skip and is printed, and rows added before it stay.
	 */
	protected synchronized void fillTable(TableLayout tableLayout) {

		if (tableLayout != null) {

			try {

				 
				
				tableLayout.removeAllViews();
				                                                               
				// Pixels per dp on this display, e.g. 2.0 on a density-2 screen.
				float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
												1,getActivity().getResources().getDisplayMetrics()); 	
                  row_count+=dip;                          							
										                                     
               
				int evenRowBg = res.getColor(R.color.ui_foreground);

				int oddRowBg = res.getColor(R.color.ui_background);

				boolean isEmpty = true;

				process_skip = true;

				BaseDataAccessingActivity act = (BaseDataAccessingActivity) getActivity();

				XDataSource ds = act.getDataSource();

				XlibIfc xlib = ds.getXLib();

				String notificationsKey = ds.makeWholeKey("Notifications");

				String listKey = notificationsKey + ".List";

				int c = 0;

				int not_col_index;

				TableRow row;

				int beakdown_count=0;

				// Windowed branch, used for devices whose previous count is above 100.
				if (lastindex > 100) {

					try {

						count = Integer.parseInt(xlib
								.getParam(notificationsKey + ".Count"));

					} catch (Exception e) {
						e.printStackTrace();
					}

					String id_value = xlib.getParam(notificationsKey
							+ ".LastIndex");
					if (id_value == null) {

						process_skip = false;
						return;

					}

					// First index of the window, e.g. LastIndex 250 and Count 100 give 151.
					c = Integer.parseInt(id_value) - count + 1;
              
					// Exits only at the eleventh missing Time. Misses add up across the whole loop
					// rather than only consecutive ones, because beakdown_count is checked before
					// it is incremented.
					while (true) {

						Log.d("Count", " ==> " + c);
						txtInfo = "";
						subscrib_last_index = Integer.parseInt(xlib.getParam(notificationsKey + ".LastIndex"));
						txtInfo = xlib
								.getParam(listKey + "." + c + ".Text");

						txtCurrentTime = xlib.getParam(listKey + "." + c + ".Time");

						if (txtCurrentTime == null) {

							if (beakdown_count >= 10)
								break;
							beakdown_count++;
							process_skip = false;

							c++;
							continue;
						}
							
							
						
 String txtTempTime = getLongtoUniXCovert(txtCurrentTime);

							// A null or non-numeric ColourIndex throws here, and the outer catch
							// ends the fill.
							not_col_index = Integer.parseInt(xlib
									.getParam(listKey + "." + c + ".ColourIndex"));
							
							row = new TableRow(act);

							int textColour = 0;

							// There is no default case. An unlisted colour leaves textColour 0,
							// which as ARGB is fully transparent text.
							XlibIfc.NotificationColour not_col = XlibIfc
									.IntToNotificationColour(not_col_index);

							switch (not_col) {

							case NOT_COL_ANALYTICS:
								textColour = colourAnalytics;

								break;

							case NOT_COL_ADR_NO_ALARM:

								textColour = colourNoAlarm;
								break;

							case NOT_COL_ADR_ALERT:

								textColour = colourAlert;
								break;

							case NOT_COL_ADR_ACTION:

								textColour = colourAction;
								break;

							case NOT_COL_ADR_FIRE1:
								textColour = colourFire1;
								break;
							case NOT_COL_WALK_TEST:
							
								textColour=colourWalkTest;
								break;	
							}

							fillRow(row, txtTempTime, txtInfo,res,dip,textColour);

							// Shading follows the entry index, so odd entries get ui_background
							// and even ones get ui_foreground in either branch.
							row.setBackgroundColor(c % 2 == 1 ? oddRowBg: evenRowBg);
							
							
							
							tableLayout.addView(row, new TableLayout.LayoutParams(
									TableLayout.LayoutParams.WRAP_CONTENT,
									TableLayout.LayoutParams.WRAP_CONTENT));

							isEmpty = false;

							row.requestFocus();
							
							row.invalidate();

							
							current_index = c;
							c++;

					}

				} else {
					// Sequential branch: reads from index 1 and stops at the first index without a
					// Time.
					c = 1;
					while (true) {

						Log.d("Count", " ==> " + c);

						txtInfo = "";
						
						txtInfo = xlib.getParam(listKey + "." + c + ".Text");

						txtCurrentTime = xlib.getParam(listKey + "." + c + ".Time");

						// ColourIndex is parsed before the Time check, so a null ColourIndex ends
						// the fill through the outer catch.
						not_col_index = Integer.parseInt(xlib.getParam(listKey + "." + c + ".ColourIndex"));
						
						
						
						if (txtCurrentTime == null) {
                            process_skip = false;
							
							return;
							
							
						
						}
						
						 txtTempTime = getLongtoUniXCovert(txtCurrentTime);
						
						 // Stops the fill when LastIndex has no value.
						 String Id = xlib.getParam(notificationsKey + ".LastIndex");
						 
						 if(Id == null)
						 {
							 process_skip = false;
							 
							 break;
							 
						 }

						row = new TableRow(act);
						
                        int textColour = 0;

						XlibIfc.NotificationColour not_col = XlibIfc
								.IntToNotificationColour(not_col_index);

						switch (not_col) {

						case NOT_COL_ANALYTICS:
							textColour = colourAnalytics;

							break;

						case NOT_COL_ADR_NO_ALARM:

							textColour = colourNoAlarm;
							break;

						case NOT_COL_ADR_ALERT:

							textColour = colourAlert;
							break;

						case NOT_COL_ADR_ACTION:

							textColour = colourAction;
							break;

						case NOT_COL_ADR_FIRE1:
							textColour = colourFire1;
							break;
						case NOT_COL_WALK_TEST:
						
							textColour=colourWalkTest;
							break;	
						}

		
						fillRow(row, txtTempTime, txtInfo,res,dip,textColour);

						row.setBackgroundColor(c % 2 == 1 ? oddRowBg: evenRowBg);
						
						
						tableLayout.addView(row, new TableLayout.LayoutParams(
								TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));

						isEmpty = false;

						row.requestFocus();
						
						row.invalidate();

						current_index = c;
						c++;

						

					}

				}

				process_skip = false;

				// Adds the placeholder layout when neither branch added a row before leaving the
				// loop.
				if (isEmpty) {
					View emptyRow = LayoutInflater.from(getActivity())
							.inflate(R.layout.frag_faults_empty, null);
					tableLayout.addView(emptyRow);
				}

				if (getView() == null) {

				}
			} catch (Exception e) {
				process_skip = false;
				e.printStackTrace();

			}
		}

	}

	
	/**
	 * Appends a single row for entry pos unless the table already holds exactly pos children. When
	 * the entry has no Time, it adds nothing but still sets current_index to pos. Every exception
	 * is printed.
	 */
	protected synchronized void fillTable(TableLayout tableLayout, int pos) {
		try
		{
		if (tableLayout != null) {
			if (tableLayout == null || table.getChildCount() != pos) {
				
				try
				{
				// Past 7 rows, caps the parent's height at 42% of the screen height, just as
				// onCreateView does.
				if(table.getChildCount() > 7)
				{
					v=(View) tableLayout.getParent();
				  DisplayMetrics metrics = new DisplayMetrics();		 
				  getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				  
				  LinearLayout.LayoutParams  param=new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, ((int) (metrics.heightPixels*0.42)));		  
				  v.setLayoutParams(param);	
				}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				int evenRowBg = res.getColor(R.color.ui_foreground);

				int oddRowBg = res.getColor(R.color.ui_background);
				             			
				float dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						1,getActivity().getResources().getDisplayMetrics()); 	
				
				row_count+=dip;      
									    
                

				BaseDataAccessingActivity act = (BaseDataAccessingActivity) getActivity();

				XDataSource ds = act.getDataSource();

				XlibIfc xlib = ds.getXLib();

				String notificationsKey = ds.makeWholeKey("Notifications");

				String listKey = notificationsKey + ".List";

				txtInfo = "";

				txtInfo = xlib.getParam(listKey + "." + pos + ".Text");

				txtCurrentTime = xlib.getParam(listKey + "." + pos
						+ ".Time");

				int not_col_index = Integer.parseInt(xlib.getParam(listKey + "."
						+ pos + ".ColourIndex"));

				current_index = pos;

				if (txtCurrentTime != null) {

					String txtTempTime = getLongtoUniXCovert(txtCurrentTime);

					xlib.getParam(notificationsKey
							+ ".LastIndex");

					TableRow row = new TableRow(act);

					int textColour = 0;

					XlibIfc.NotificationColour not_col = XlibIfc.IntToNotificationColour(not_col_index);

					switch (not_col) {

					case NOT_COL_ANALYTICS:
						textColour = colourAnalytics;

						break;

					case NOT_COL_ADR_NO_ALARM:

						textColour = colourNoAlarm;
						break;

					case NOT_COL_ADR_ALERT:

						textColour = colourAlert;
						break;

					case NOT_COL_ADR_ACTION:

						textColour = colourAction;
						break;

					case NOT_COL_ADR_FIRE1:
						textColour = colourFire1;
						break;
					case NOT_COL_WALK_TEST:
					
						textColour=colourWalkTest;
						break;	
					}

					fillRow(row, txtTempTime, txtInfo,res,dip,textColour);

					row.setBackgroundColor(pos % 2 == 1 ? oddRowBg
							: evenRowBg);
					

					tableLayout.addView(row, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT,
							TableLayout.LayoutParams.WRAP_CONTENT));

					boolean isEmpty = false;

					row.requestFocus();
					
					row.invalidate(); 

					if (isEmpty) {
						View emptyRow = LayoutInflater.from(getActivity())
								.inflate(R.layout.frag_faults_empty, null);
						tableLayout.addView(emptyRow);
					}

					if (getView() == null) {

					}
				}

			}
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Every category maps to "Notifications.LastIndex".
	 */
	public static String getFaultCatKey(XlibIfc.XInfoCategory cat) {
		String ret = "Notifications.LastIndex";
		switch (cat) {
	
			default :
				ret = "Notifications.LastIndex";
	
				break;
		}

		return ret;
	}

	/**
	 * Matches any key ending in the category key, e.g. a prefixed "….Notifications.LastIndex".
	 */
	public static boolean isFaultCatKey(String key) {
		XlibIfc.XInfoCategory[] cats = XlibIfc.XInfoCategory.values();
		for (int c = 0; c < 7; c++) {
			if (key.endsWith(getFaultCatKey(cats[c])))
				return true;
		}
		return false;
	}

	@Override
	public String[] getKeys() {
		// These two keys correspond to the two branches of onData.
		return new String[] { "Notifications.Count","Notifications.LastIndex" };
	}

	@Override
	public void onSubscribed(XDataSource ds) throws Exception {
	}
      
	

	@Override
	public XDataConsumer getConsumer() {
		return this;
	}


	/**
	 * Keys containing "Count" only update count. Any other key is taken as LastIndex and appends
	 * the rows up to it when it exceeds subscrib_last_index. A non-numeric value is logged, not
	 * thrown.
	 */
	@Override
	public void onData(XDataSource source, String key, String value)
	{
		try 
		{
			if(-1 != key.indexOf("Count"))
			{
				count = Integer.parseInt(value);
			}
			else
			{
				// Ignored before onCreateView, while detached, or during a full rebuild.
				if (table != null && getActivity() != null && !process_skip)
				{
                     // The start is the larger of the last handled index and the row count. For
                     // example, last 5, 8 rows and value 10 append entries 9 and 10.
                     if (Integer.parseInt(value)> subscrib_last_index )
                     {
                     	// Several entries may arrive between two LastIndex updates, e.g. while
                     	// paused, so every one after the last shown is appended.
                     	for (int pos = Math.max(subscrib_last_index, table.getChildCount()) + 1; pos <= Integer.parseInt(value); pos++)
                     		fillTable(table,pos);
                     	subscrib_last_index = Integer.parseInt(value);
                     }
				}
			}
		} 
		catch (Exception e) 
		{
			// A failure, such as a non-numeric value, is logged with the value only.
			Logger.e(FragInfoList.class.getSimpleName(),""+value);
		}
		
	}

	
	
    /**
     * Replaces the matching device entry in the shared list with a new DeviceInfo. The new entry
     * has previous count = value and current count 0, with the other fields copied from
     * deviceInfoObj.
     */
    private void doUpdate(int value) {
		
		
		List<DeviceInfo> tempList = NetworkGridAdapter.deviecInfo;				
		
		DeviceInfo deviceinfo = new DeviceInfo();
		
		for (DeviceInfo deviceInfo : tempList) {
			
			 if(deviceInfo.getSerialNo().equalsIgnoreCase(DeviceDetailsActivity.deviceKey))
				{
				 deviceinfo.setZoneName(FragInfoList.deviceInfoObj.getZoneName());
                   deviceinfo.setPreviousCount(value);
                   
                   Log.d("Previous", FragInfoList.deviceInfoObj+" >> "+value);
                   
                   deviceinfo.setSerialNo(FragInfoList.deviceInfoObj.getSerialNo());
                   deviceinfo.setCurrentCount(0);
                   deviceinfo.setAlreadyViewedSign(FragInfoList.deviceInfoObj.getAlreadyViwedSign());
					
                   NetworkGridAdapter.deviecInfo.remove(deviceInfo);
					
					NetworkGridAdapter.deviecInfo.add(deviceinfo);
					
					
					// Leaving right after the remove and add keeps the loop from continuing over a
					// list it has just changed, which a fail-fast iterator would reject.
					break;
				}
			}
		}
		
	
	
	
	
	/**
	 * True when value exceeds 42% of the screen height in pixels, e.g. 1000 against 806 on a 1920
	 * px screen.
	 */
	boolean isCompetible(int value)
	{
		
		DisplayMetrics metrics=new DisplayMetrics();
		
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		
		
		int yValue = (int) (metrics.heightPixels*0.42);
		
		if(value > yValue)
		{
			return true;
		}
		else

		return false;
	}
	
	
	
	
	/**
	 * Formats a seconds-since-epoch string as local date-time text followed by " : ".
	 */
	private String getLongtoUniXCovert(String eventStartDateTime) {
		Calendar c=Calendar.getInstance();
		String startTime;
		if(eventStartDateTime.equals(null)) {

			startTime = "";
		} 
		else 
		{
			long values=0L;
			try
			{
				 // A non-numeric string leaves values at 0, so the epoch instant is formatted.
				 values = Long.valueOf(eventStartDateTime);
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// the value is in seconds since the epoch
			c.setTimeInMillis(values*1000);

			SimpleDateFormat df = CommonUtils.getDateTimeLocalFormat(getActivity());
			// Uses the device's default zone, so times show as local time.
			df.setTimeZone(TimeZone.getDefault());
			    startTime = df.format(c.getTime());
			
			startTime= startTime+" : ";
			

		}

		return startTime;
	}
	
	
	
}
