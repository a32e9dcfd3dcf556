/*
 * Builds an event-log filter screen and a results list that the search button opens in its place.
 * Three tab fragments (quick pick, by date, by event count) each turn their inputs into a Bundle
 * through the Data interface. The search click adds the checked category ids to that Bundle and
 * opens a SearchFragment with it. SearchFragment sends one request to the XLib of the activity's
 * data source, then fills its list row by row from EventLogListener callbacks and asks for older
 * pages when scrolled to the end. A nav-bar button, shown once a search has run, saves the event
 * log to a file named from the current time.
 */
package com.ralretix.ivesda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretix.avanti.EventLogListener;
import com.ralretix.avanti.XDataSource;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.FragNavBar;
import com.ralretix.ivesda.util.CommonUtils;
import com.ralretix.ivesda.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Hosts the tab host and category checkboxes; the host activity is expected to be a
 * BaseDataAccessingActivity for labels and data access.
 */
public class FragEventLog extends Fragment implements TabHost.OnTabChangeListener {
       
    /**
     * The tags given to the tabs also serve as the tags of their fragments, which lets the search
     * click find the fragment of the current tab.
     */
    protected FragmentTabHost m_TabHost;
    private Button search;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.eventlog_filter_criteria, container, false);        
        
        // Kept as a field so onActivityCreated can attach the click listener after the view
        // exists.
        search = (Button) v.findViewById(R.id.search);
        m_TabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
        // setup must run before addTab; passing the child fragment manager makes the tab fragments
        // children of this fragment, so they are looked up through getChildFragmentManager.
        m_TabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        
        // Empty defaults let the tabs still be built, with blank titles, when the activity is not
        // a BaseDataAccessingActivity and the cast below fails.
        String quickpick = "";
        String bydate = "";
        String byeventcount = "";
        
        try {
            BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
            quickpick = activity.getLabel("IDS_UI_LOG_QUICK_PICK"); 
            bydate = activity.getLabel("IDS_UI_LOG_BY_DATE");
            byeventcount = activity.getLabel("IDS_UI_LOG_BY_EVENT_COUNT");  
            search.setText(activity.getLabel(getActivity().getString(R.string.eventlog_search)));
        } catch (ClassCastException e) {
            Log.d("iVesda", e.getMessage());
        }
        
        // Tab order matters: index 0 is the quick pick, which setCurrentTab(0) selects first.
        m_TabHost.addTab(setIndicator(m_TabHost.newTabSpec("quickpick"), quickpick), QuickPickFrag.class, null);
        m_TabHost.addTab(setIndicator(m_TabHost.newTabSpec("bydate"), bydate), ByDateFrag.class, null);
        m_TabHost.addTab(setIndicator(m_TabHost.newTabSpec("byeventcount"), byeventcount), ByEventCountFrag.class, null);
        m_TabHost.setCurrentTab(0);
        m_TabHost.setOnTabChangedListener(this);
        m_TabHost.getTabWidget().setDividerDrawable(null);
       
        // getDimension returns pixels, and that pixel height is forced onto each tab indicator
        // view.
        int tabHeight = (int) getResources().getDimension(R.dimen.event_log_filter_tabs);
        for (int i = 0; i < m_TabHost.getTabWidget().getChildCount(); i++) {
           m_TabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabHeight; 
        }
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    
        // Listener is attached here rather than in onCreateView; onCreateView has already stored
        // the button.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button first becomes visible once a search is run, and its click
                // listener is attached here.
                showSaveBtn(true);
                SearchFragment s = new SearchFragment();
                // Each of the three tab fragment classes implements Data, so this cast holds for
                // any tab that has been shown.
                Data f = (Data)getChildFragmentManager().findFragmentByTag(m_TabHost.getCurrentTabTag());
                Bundle b = f.getBundle();
                ArrayList<Integer> cats = new ArrayList<>();
                LinearLayout boxes = (LinearLayout) getView().findViewById(R.id.categories);
                // Each child is a CheckBox made by addCategories, whose tag carries the Integer
                // category id; a child of another type would throw ClassCastException here.
                for (int i = 0; i < boxes.getChildCount(); i++) {
                    if (((CheckBox) boxes.getChildAt(i)).isChecked()) cats.add((Integer) boxes.getChildAt(i).getTag());
                }
                // The categories go into the same Bundle the tab built, so SearchFragment gets
                // filterType, its parameters and the categories as one argument set.
                b.putIntegerArrayList("categories", cats);
                s.setArguments(b);
                // Replaces R.id.content with the result list and adds it to the back stack, so
                // Back brings the filter screen back.
                getChildFragmentManager().beginTransaction().
                    replace(R.id.content, s).addToBackStack(null).commitAllowingStateLoss();
            }
        });
        
        addCategories();
    }
    
    /**
     * Rebuilds the category checkboxes from the category string of the data source, split into
     * alternating id and name tokens.
     */
    public void addCategories() {
        try {
            LinearLayout m_Root = (LinearLayout) getView().findViewById(R.id.categories);
            // Clearing first keeps repeated calls from doubling the checkboxes.
            m_Root.removeAllViews();
            
            BaseDataAccessingActivity act = (BaseDataAccessingActivity)getActivity();
            XDataSource m_DataSource = act.getDataSource();
            String categories = m_DataSource.getXLib().getEventLogCategories(m_DataSource.getRootKey());
            // Splitting on '=' or '|' gives alternating tokens: "3=Alarms|5=Faults" becomes
            // ["3","Alarms","5","Faults"], so even indices are ids and odd ones names.
            String[] cat = categories.split("[=|]");
            
            TextView categoryTitle = (TextView)getView().findViewById(R.id.category_title);            
            TextView creteriaTitle = (TextView)getView().findViewById(R.id.label_select_connection);
            creteriaTitle.setText(act.getLabel(getActivity().getString(R.string.eventlog_select_filter_criteria)));
            categoryTitle.setText(act.getLabel(getActivity().getString(R.string.categories)));

            float density  = getResources().getDisplayMetrics().density;
            // setTextSize(float) takes scaled-pixel units, so the pixel dimension is divided by
            // density to give back a density-independent size.
            float textSize = getResources().getDimension(R.dimen.small_text_label) / density;
    
            if (cat != null) {
                // Integer division drops an unpaired last token; an empty category string splits
                // to [""], length 1, which makes zero boxes.
                CheckBox[] box = new CheckBox[cat.length / 2];
                int j = 1;
                // j moves two tokens per box: box 0 reads tokens 0 and 1, box 1 reads tokens 2 and
                // 3, and so on.
                for (int i = 0, size = cat.length; i < size / 2; i++) {
                     box[i] = new CheckBox(getActivity());
                     box[i].setId(i);
                     // A non-numeric id throws NumberFormatException, caught below; boxes added
                     // before it stay on screen and the rest are skipped.
                     box[i].setTag(Integer.valueOf(cat[j - 1]));
                     box[i].setText(cat[j]);
                     box[i].setTextSize(textSize);
                     j += 2;
                     m_Root.addView(box[i]);
                }
            }
        } catch (Exception e) {
            if (Logger.DEBUG) {
                e.printStackTrace();
            }
        }
    }
        
    /**
     * Finds the nav bar fragment in the activity's fragment manager and uses its right-hand button
     * as the save button; the click listener is set again on each call.
     */
    public void showSaveBtn(boolean isShow) {
        FragNavBar navBar = (FragNavBar)
                this.getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_bar);
        Button save = (Button)navBar.getButton(FragNavBar.NavType.NAV_RIGHT.ordinal());
        save.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEventLog();
            }
        });
        
    }
    
    /**
     * Saves the event log through XLib under a ".txt" name built from the current local time, then
     * reports the outcome in a dialog or toast.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveEventLog() {
        try {
        SimpleDateFormat s = new SimpleDateFormat("ddMMyyy_HHmm");
        Calendar c = Calendar.getInstance();
        String path = s.format(c.getTime()).concat(".txt");
        BaseDataAccessingActivity act = (BaseDataAccessingActivity)this.getActivity();
        XDataSource m_DataSource = act.getDataSource();
        
        // A false return means the library did not save the file and leads to the failure toast.
        boolean isSaved = m_DataSource.getXLib().saveEventLog(m_DataSource.getRootKey(), path);
        if (isSaved) {
            String message;
            // Fallback text kept if the formatted message below cannot be built.
            message = act.getLabel("IDS_UI_SAVED_EVENT_LOGS");
            try {
                // The label is used as a format string with the file name filled in; a malformed
                // label throws, and the fallback message stays.
                message = String.format(act.getLabel("IDS_UI_FILE_SAVED"), path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            showAlert(this.getActivity(), "", message, act.getLabel(getString(R.string.ok)));
        } else {
            Toast.makeText(this.getActivity(), act.getLabel("IDS_UI_LOG_SAVE_FAILED"), Toast.LENGTH_SHORT).show();
        }
        } catch (Exception e) {
            Logger.e("SaveFile", "File write failed: ");
        }
    }
    
    /**
     * Builds a two-button dialog: the positive button only dismisses it, and the negative one
     * dismisses it and opens LogHistoryActivity.
     */
    public void showAlert(Context mContext, String title, String msg, String okText) {
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        
        String view_logs = (((BaseDataAccessingActivity)getActivity()).getLabel("IDS_UI_VIEW_LOGS"));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, view_logs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               alertDialog.dismiss();        
               startActivity(new Intent(getActivity(), LogHistoryActivity.class));
           }
        });
        
        // Must come before the lookup below, because the dialog's views are created when it is
        // first shown.
        alertDialog.show();
        
        // If the message view cannot be found, the exception is caught and the text keeps its
        // default alignment.
        try {
            TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);  
            messageText.setGravity(Gravity.CENTER);
        } catch(Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Implemented by each filter tab; getBundle must put a FilterType under "filterType" together
     * with the keys that requestEventsWithFilter reads for that type.
     */
    public interface Data {
        public Bundle getBundle();
 
        public enum FilterType {
            QUICKPICK, BY_EVENTCOUNT, BY_DATE
        }
    }
    
    /**
     * Shows event log rows as XLib delivers them through EventLogListener callbacks and asks for
     * older pages when the list is scrolled to its end.
     */
    @SuppressLint("ValidFragment")
    public static class SearchFragment extends Fragment implements EventLogListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
       
        protected ListView m_ResultList;
        protected TriToggleButton date;
        protected TriToggleButton seqno;
        protected TextView message;
        protected SimpleDateFormat m_DateTimeFormat;
        /**
         * Each row map uses these keys, and "to" gives, by the same index, the TextView each value
         * is shown in.
         */
        public String[] from = new String[] { "Date/Time", "Seq No", "Message" };
        public int[] to = new int[] { R.id.date_time, R.id.seq_number, R.id.message };
        private FilterAdpater m_Adapter;
        
        private String loading;
        private String loaded;
        private String denied;
        private TextView status;
        private Button stop;
        private Button filter;
        
        private XDataSource m_DataSource;
        /**
         * Sequence number the first unfiltered page starts from; stays 0 when the parameter is
         * empty.
         */
        private int m_FirstEventSeqId = 0;
        /**
         * Sequence number of the last row received; the next page starts one below it.
         */
        private int m_LastEventSeqId = 0;
        /**
         * Count of rows received so far, shown after the loaded label.
         */
        private int m_EventsNumber = 0;
        /**
         * True from a request that was accepted until a Finished or Denied status; onScroll pages
         * only while it is false.
         */
        private boolean m_RequestOutstanding = false;

        /**
         * Keeps the raw epoch seconds in each row map; it is not among the "from" keys, so it is
         * never shown.
         */
        private final String DATE = "date";
        private final boolean EVENT_LOG_DEBUG = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // The adapter is made once per fragment, not per view, and copies this list into its
            // own.
            List<Map<String, String>> m_List = new ArrayList<>();            
            m_Adapter = new FilterAdpater(getActivity(), m_List, R.layout.event_logs_list_item, from, to);
            m_DateTimeFormat = CommonUtils.getDateTimeLocalFormat(getActivity());
            // Rows are formatted in GMT, the zone ByDateFrag also parses its input in.
            m_DateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // The listener is registered on attach and cleared on detach, so callbacks only arrive
            // while the fragment is attached.
            try {
                BaseDataAccessingActivity act = (BaseDataAccessingActivity) activity;
                m_DataSource = act.getDataSource();
                m_DataSource.getXLib().setEventLogListener(this);
            } catch (ClassCastException e) {
                throw new ClassCastException("activity is not a BaseDataAccessingActivity");
            }
            
            // Gives the starting sequence number for the first unfiltered load.
            String SeqNumber = m_DataSource.getXLib().getParam(m_DataSource.makeWholeKey("EventLogSequenceNumber"));
            
            try {
                if (!SeqNumber.isEmpty()) {
                  m_FirstEventSeqId = Integer.parseInt(SeqNumber);
                }
            } catch (NumberFormatException e) {
                // A non-numeric value is rethrown, so attaching the fragment fails instead of
                // starting from 0.
                throw new NumberFormatException("EventLogSequenceNumber is not an integer!");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // A detached list takes no more event log callbacks.
            m_DataSource.getXLib().setEventLogListener(null);
        }
   
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         
            View v = inflater.inflate(R.layout.frag_event_log_search, container, false);
            m_ResultList = (ListView) ViewUtils.findViewById(v, R.id.searchListView);
            date = (TriToggleButton) ViewUtils.findViewById(v, R.id.date_time);
            seqno = (TriToggleButton) ViewUtils.findViewById(v, R.id.seq_number);
            message = (TextView) ViewUtils.findViewById(v, R.id.message);
            status = (TextView) ViewUtils.findViewById(v, R.id.status);
            stop = (Button) ViewUtils.findViewById(v, R.id.stop);
            filter = (Button) ViewUtils.findViewById(v, R.id.filter);
            // Stop and filter buttons start hidden; only stop is enabled later, when rows arrive.
            stop.setVisibility(View.GONE);
            filter.setVisibility(View.GONE);
       
            m_ResultList.setAdapter(m_Adapter);
            m_ResultList.setOnItemClickListener(this);
            m_ResultList.setOnScrollListener(this);
           
            return v;
        }
        
        /**
         * Must run before any request, because setEventLogState shows the loading text set here.
         */
        public void loadUiStrings() {
            BaseDataAccessingActivity activity = (BaseDataAccessingActivity)getActivity();
            date.setText(activity.getLabel("IDS_UI_DATETIME"));
            seqno.setText(activity.getLabel("IDS_UI_SEQNO"));
            message.setText(activity.getLabel("IDS_UI_MESSAGE"));
            loading= activity.getLabel("IDS_UI_EVENTS_LOADING");
            loaded = activity.getLabel("IDS_UI_EVENTS_LOADED");
            denied = activity.getLabel("IDS_UI_EVENTS_DENIED");
        }
        
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            loadUiStrings();
            
            List<Integer> categories = new ArrayList<>();
            
            // Without arguments (the event-log tab) the first load asks with an empty category
            // array; FragEventLog's search hands on the chosen filter and categories.
            Bundle args = getArguments();
            // With arguments the chosen filter and categories are used; without them the first 50
            // events are loaded from m_FirstEventSeqId.
            if (args != null) {
                requestEventsWithFilter((Data.FilterType) args.getSerializable("filterType"), args,
                        ViewUtils.toIntArray(args.getIntegerArrayList("categories")));
            } else {
                requestLastEvents(ViewUtils.toIntArray(categories));
            }
        }
        
        /**
         * Sends one request matching the filter type and marks it as in progress when XLib returns
         * a non-empty string; a null filterType throws NullPointerException at the switch.
         */
        public void requestEventsWithFilter(Data.FilterType filterType, Bundle params, final int[] categories) {
            String result = "";
            switch (filterType) {
                case QUICKPICK:
                    int TimeRange = params.getInt("TimeRange");
                    // TimeRange 0 comes from the "All" quick pick choice, which becomes a request
                    // for 100 events by count instead of a time range.
                    if(TimeRange == 0) {
                        result = m_DataSource.getXLib().requestEventLogByEventCount(m_DataSource.getRootKey(), categories, 100, 0, 0, true); 
                    } else {
                        result = m_DataSource.getXLib().requestEventLogQuickPick(m_DataSource.getRootKey(), categories, TimeRange);
                    }
                    break;
                case BY_DATE:
                    // Bundle.getInt gives 0 for a missing key, which is what a failed date parse
                    // in ByDateFrag leaves behind.
                    int StartTime = params.getInt("StartTime");
                    int EndDate = params.getInt("EndDate");
                    result = m_DataSource.getXLib().requestEventLogByDate(m_DataSource.getRootKey(), categories, StartTime, EndDate);
                    break;
                case BY_EVENTCOUNT:
                    // ByEventCountFrag puts 100 here when its field is empty; a non-numeric entry
                    // leaves the key out, so 0 is read.
                    int count = params.getInt("count");
                    result = m_DataSource.getXLib().requestEventLogByEventCount(m_DataSource.getRootKey(), categories, count, 0, 0, true);
                    break;
            }
            // An empty result is taken as a request that did not start, so the outstanding flag
            // stays off.
            if (!result.isEmpty()) {
                setEventLogState(true, loading);
            }
        }
        
        /**
         * First unfiltered page: 50 events from m_FirstEventSeqId with the given categories.
         */
        public void requestLastEvents(final int[] categories) {
            String result = m_DataSource.getXLib().requestEventLogByEventCount(m_DataSource.getRootKey(), categories, 50, m_FirstEventSeqId, 0, true);
            if (!result.isEmpty()) {
                setEventLogState(true, loading);
            }
        }
        
        /**
         * Next unfiltered page: 50 events from startFrom; onScroll passes null categories.
         */
        public void requestMoreEvents(final int[] categories, int startFrom) {
            String result = m_DataSource.getXLib().requestEventLogByEventCount(m_DataSource.getRootKey(), categories, 50, startFrom, 0, true);
            if (!result.isEmpty()) {
                setEventLogState(true, loading);
            }
        }
        
        /**
         * Maps the index onto EventLogRequestStatus by ordinal; only Finished and Denied act, and
         * both clear the outstanding flag so scrolling can page again.
         */
        @Override
        public void onLogStatus(int index) {
            if ((index >= EventLogRequestStatus.EV_Entry.ordinal()) && 
                (index <= EventLogRequestStatus.EV_Finished.ordinal()))
            {
                EventLogRequestStatus status = EventLogRequestStatus.values()[index];
                switch(status) {
                    case EV_Finished:
                        setEventLogState(false, loaded + m_EventsNumber);
                        Log.d("iVesda", "Finished EventLog request");
                        break;
                    case EV_Denied:
                        setEventLogState(false, denied);
                        Log.e("iVesda", "EventLog request DENIED!");
                        break;
                }
            } else {
                Log.e("iVesda", "Unknown EventLog request status!");
            }
        }
        
        /**
         * Delivers rows without a fault id by passing an empty one to the four-argument callback.
         */
        @Override
        public void onLogRecieve(int time, String message, int seqnum) {
            onLogRecieve(time, message, seqnum, "");
        }
        
        /**
         * Turns one received event into a row map, appends it to the adapter and records its
         * sequence number for paging.
         */
        @Override
        public void onLogRecieve(int time, String message, int seqnum, String fault_id) {
            stop.setEnabled(true);
            Map<String, String> data = new HashMap<>();
            Date dt = new Date();
            // The long literal keeps the product out of int range: 2,000,000,000 seconds times
            // 1000 would overflow an int.
            dt.setTime(time * 1000L);
            String date = m_DateTimeFormat.format(dt);
            data.put(from[0], date);
            data.put(from[1], Integer.toString(seqnum));
            data.put(from[2], message);
            data.put(DATE, Integer.toString(time));
            m_Adapter.addItem(data);
            m_LastEventSeqId = seqnum;
            m_EventsNumber++;

            // Keeps the request marked outstanding while rows arrive and shows the running count
            // after the loaded label.
            setEventLogState(true, loaded + m_EventsNumber);
        }
  
        @Override
        public void onItemClick(AdapterView<?> parent,
                View view, int pos, long id) {
            
        }   
             
        /**
         * Detects the end of the list: with first 40, visible 10 and total 50, 40 + 10 == 50, so a
         * next page is asked for.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0)) {
                // No new page is requested while a request is outstanding, which prevents
                // duplicate requests during one scroll. A filtered search (with arguments) pages
                // nothing, since the next pages ask without its filter.
                if (m_RequestOutstanding == false && getArguments() == null) {
                    // Sequence 1 ends the paging; otherwise the next page starts one below the
                    // last row received, e.g. 120 leads to a request from 119.
                    if (m_LastEventSeqId != 1) {
                        Log.d("iVesda", "Requested more events starting from: " + m_LastEventSeqId);
                        requestMoreEvents(null, m_LastEventSeqId - 1);
                    }
                }
            }
        }
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        /**
         * Stores the progress flag and updates the status text only while a request is in
         * progress.
         */
        protected void setEventLogState(boolean inProgress, String statusMessage) {
            if (m_RequestOutstanding != inProgress) {
                m_RequestOutstanding = inProgress;
            }
            if (m_RequestOutstanding) {
               status.setText(statusMessage);
            }
        }
        
        /**
         * Keeps its own row list, because SimpleAdapter's list is the empty one passed at
         * construction; getCount, getItem and getView all read this copy.
         */
        public class FilterAdpater extends SimpleAdapter {
            protected List<Map<String, ?>> data;
            protected int m_resId;

            public FilterAdpater(Context context, List<? extends Map<String, ?>> data,
                    int resource, String[] from, int[] to) {
                super(context, data, resource, from, to);
                this.m_resId = resource;
                // Copies the list passed in, so later rows only reach the adapter through addItem.
                this.data = new ArrayList<>(data);
            }
            
            /**
             * Appends a row and refreshes the list under a lock on the row list.
             */
            public void addItem(Map<String, ?> item) {
                synchronized (data) {
                    data.add(item);
                    notifyDataSetChanged();
                }
            }
            
            public List<?> getList() { 
                return data;
            }
            
            /**
             * Reuses convertView when given, fills each column from the row map through the
             * from/to pairs and shades even rows light gray.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                @SuppressWarnings("unchecked")
                Map<String, String> data = (Map<String, String>)getItem(position);
                
                if (convertView == null)
                    convertView = LayoutInflater.from(getActivity()).inflate(m_resId, parent, false);
                
                for (int i = 0; i < from.length; i++) {
                    TextView v = (TextView) NetworkGridAdapter.ViewHolderPattern.get(convertView, to[i]);
                    v.setClickable(false);
                    v.setText(data.get(from[i]));
                    v.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }
                
                if (position % 2 == 0) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.light_gray));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                
                return convertView;
            }
            
            @Override
            public int getCount() {
                return data.size();
            }
            
            @Override
            public Map<String, ?> getItem(int position) {
                return data.get(position);
            }
            
            @Override
            public long getItemId(int position) {
                return position;
            }
        }
    }
    
    /**
     * Replaces the default tab indicator with an inflated view showing the given title.
     */
    public TabHost.TabSpec setIndicator(TabHost.TabSpec spec, String title) {
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.chart_tab, null);
        TextView tabLabel = (TextView) tabView.findViewById(R.id.textViewTabLabel);
        tabLabel.setText(title);
        return spec.setIndicator(tabView);
    }
    
    /**
     * Offers fixed time ranges as radio buttons; days and TimeRange are parallel arrays joined by
     * index, e.g. 604800 = 7 × 86400 sits beside "Last Week".
     */
    public static class QuickPickFrag extends Fragment implements RadioGroup.OnCheckedChangeListener, Data {
        private RadioGroup m_Group;
        String[] days = new String [] {"All", "Today", "Yesterday", "Last Week", "Last Month"};
        int[] TimeRange = new int []   {   0    ,   86400 ,        172800, 604800 ,     2592000};
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Replaces the English defaults with labels from the activity; if the cast fails, the
            // defaults stay.
            try {
                BaseDataAccessingActivity act = (BaseDataAccessingActivity)this.getActivity();
                days = new String[] { act.getLabel("IDS_UI_LOG_ALL"), act.getLabel("IDS_UI_TODAY"), 
                                      act.getLabel("IDS_UI_LOG_LAST_DAY"), act.getLabel("IDS_UI_LOG_LAST_WEEK"), 
                                      act.getLabel("IDS_UI_LOG_LAST_MONTH") };
            } catch(ClassCastException e) {}
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return createRadioGroup();
        }
        
        public View createRadioGroup() {
            ScrollView scroll = new ScrollView(getActivity());
            m_Group = new RadioGroup(getActivity());
            RadioButton[] r = new RadioButton[days.length];
            
            for (int index = 0; index < r.length; index++) {
                r[index] = new RadioButton(getActivity());
                r[index].setTextSize((getResources().getDimension(R.dimen.small_text_label)) / getResources().getDisplayMetrics().density);
                r[index].setText(days[index]);
                // The button id equals its array index, so the checked id can index TimeRange in
                // getBundle.
                r[index].setId(index);
                m_Group.addView(r[index]);
            }
            
            // Checking index 0 ("All") up front means a button is checked by the time getBundle
            // reads it.
            m_Group.check(0);
            m_Group.setOnCheckedChangeListener(this);
            scroll.addView(m_Group);
            
            return scroll;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) { }

        @Override
        public Bundle getBundle() {
            Bundle b = new Bundle();
            b.putSerializable("filterType", Data.FilterType.QUICKPICK);
            b.putInt("TimeRange", TimeRange[m_Group.getCheckedRadioButtonId()]);
            return b;
        }
    }
    
    /**
     * Gives a date and time range read from two date fields and two time fields.
     */
    public static class ByDateFrag extends Fragment implements Data {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.filter_by_date_layout, container, false);    
            BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
            ((TextView) v.findViewById(R.id.from_label)).setText(activity.getLabel("IDS_UI_LOG_FROM"));
            ((TextView) v.findViewById(R.id.to_label)).setText(activity.getLabel("IDS_UI_LOG_TO"));
            return v;
        }
        
        /**
         * Parses the "from" and "to" fields into epoch seconds; if a parse fails, the exception is
         * printed and that key is left out, so it is read as 0.
         */
        @Override
        public Bundle getBundle() {
            Bundle b = new Bundle();
            
            try {
                ViewGroup fromLayout = (ViewGroup)getView().findViewById(R.id.from_date_edit);
                ViewGroup fromTimeLayout = (ViewGroup)getView().findViewById(R.id.from_time_picker_dialog);
                ViewGroup toLayout = (ViewGroup)getView().findViewById(R.id.to_date_edit);
                ViewGroup toTimeLayout = (ViewGroup)getView().findViewById(R.id.to_time_picker_dialog);
                
                // Both date fields share the id etxt_date, so each lookup is scoped to its own
                // container layout.
                EditText from_date = (EditText)ViewUtils.findViewById(fromLayout, R.id.etxt_date);
                EditText from_time = (EditText)ViewUtils.findViewById(fromTimeLayout, R.id.etxt_time);
                EditText to_date   =   (EditText)ViewUtils.findViewById(toLayout, R.id.etxt_date);
                EditText to_time   = (EditText)ViewUtils.findViewById(toTimeLayout, R.id.etxt_time);
                
                // Read as epoch seconds in GMT, the zone the result list shows times in.
                SimpleDateFormat f = new SimpleDateFormat("d/M/yyyy HH:mm");
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Milliseconds are divided by 1000 and cast to int to give the seconds the request
                // takes.
                b.putInt ("StartTime", (int) (f.parse(ViewUtils.getText(from_date) + " " + ViewUtils.getText(from_time)).getTime() / 1000));
                b.putInt ("EndDate", (int) (f.parse(ViewUtils.getText(to_date) + " " + ViewUtils.getText(to_time)).getTime() / 1000));
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            b.putSerializable("filterType", Data.FilterType.BY_DATE);
            return b;
        }
    }
    
    /**
     * Gives an event count, with optional date, time and before/after fields.
     */
    public static class ByEventCountFrag extends Fragment implements Data {
        
        private EditText date;
        private EditText time;
        private EditText count;
        private RadioGroup time_group;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.filter_by_eventcount, container, false);
            
            date       = (EditText)ViewUtils.findViewById(v, R.id.etxt_date); 
            time        = (EditText)ViewUtils.findViewById(v, R.id.etxt_time); 
            count     = (EditText)ViewUtils.findViewById(v, R.id.count); 
            time_group  = (RadioGroup)ViewUtils.findViewById(v, R.id.time_group);
            
            BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
            
            ((TextView) v.findViewById(R.id.from_label)).
                setText(activity.getLabel(getActivity().getString(R.string.event_count)));
            
            ((RadioButton) v.findViewById(R.id.before)).setText(activity.getLabel("IDS_UI_LOG_BEFORE"));
            ((RadioButton) v.findViewById(R.id.after)).setText(activity.getLabel("IDS_UI_LOG_AFTER"));
            
            return v;
        }

        @Override
        public Bundle getBundle() {
            // filterType is put first, so it is present even when reading the fields below throws.
            Bundle b = new Bundle();
            b.putSerializable("filterType", Data.FilterType.BY_EVENTCOUNT);
            
            try {
                String date_str = date.getText().toString().trim();
                String time_str = time.getText().toString().trim();
                String count_str = count.getText().toString().trim();
                
                // Date and time are stored together when either is filled in;
                // requestEventsWithFilter reads neither.
                if (!TextUtils.isEmpty(date_str) || !TextUtils.isEmpty(time_str)) {
                    b.putString ("date", date_str);
                    b.putString ("time", time_str);
                }
                
                if (!TextUtils.isEmpty(count_str)) {
                    // A non-numeric count throws here and is caught below, leaving "count" out of
                    // the bundle.
                    b.putInt ("count", Integer.valueOf(count_str));
                } else {
                    b.putInt ("count", 100);
                }
                
                // With no radio button checked, "isBefore" is left out.
                if (time_group.getCheckedRadioButtonId() != View.NO_ID) {
                    b.putBoolean ("isBefore", time_group.getCheckedRadioButtonId() == R.id.after);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }
    }
    
    /**
     * Small static helpers; the generic findViewById returns an unchecked cast, so a wrong type
     * fails where the result is assigned.
     */
    public static class ViewUtils {
        public static <T> T findViewById(View v, int resId) { return (T) v.findViewById(resId); }
        public static <T> T findViewById(Activity m_Activity, int resId) { return (T)m_Activity.findViewById(resId);  }
        public static String getText(EditText textView) { return textView.getText().toString().trim(); }
       
        /**
         * Unboxes the list into a new int array of the same length; an empty list gives an empty
         * array.
         */
        public static int[] toIntArray(List<Integer> list){
            int[] ret = new int[list.size()];
            int i = 0;
            for(Integer e : list)  
                ret[i++] = e.intValue();
            return ret;
        }
    }

	/**
	 * Tab changes need no action: the search click reads the current tab tag when it runs.
	 */
	@Override
	public void onTabChanged(String tabId) {
	    
	}

}
