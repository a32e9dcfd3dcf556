/*
 * Builds a vertical settings screen at runtime from a text config that the hosting activity
 * supplies. onAttach reads the config string and the shared data source from the activity, which
 * must provide both. onCreateView inflates an empty root and hands it to createFromViewConfig.
 * That method walks the '#'-separated elements in order: each panel element opens a new section
 * through addPanel, with finishPanel putting a divider between sections, and every other element
 * is inflated by addControl into the newest section and subscribed to the data source.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.util.Logger;

public class FragXlibViewConfigDisplay extends Fragment
{  
  /**
   * Contract the hosting activity must implement; the config string is read once in onAttach and
   * drives the whole layout.
   */
  public interface Host
  {
    public String getViewConfig();
  } 
  
  //Tags used:
  protected static final String T_VERTICAL_PANEL = "VPanel";
  protected static final String T_HORIZONTAL_PANEL = "HPanel";    
  /**
   * Public, but createFromViewConfig rejects the whole config as soon as it meets this tag.
   */
  public static final String T_PANEL_GROUP = "Group";  
  
  //Controls       
  protected static final String T_LABEL = "Label";
  /**
   * addControl matches each control tag exactly and case-sensitively to one layout, and a tag with
   * no matching layout adds nothing.
   */
  protected static final String T_FIXED_CHART = "FixedChart";
  protected static final String T_COMBO_BOX = "Combo";
  protected static final String T_CHECKBOX = "CheckBox";
  protected static final String T_SLIDER = "Slider";
  protected static final String T_TEXT_VIEW = "TextView";
  protected static final String T_ON_OFF_TEXT_VIEW = "OnOffTextView";
  protected static final String T_TEXT_EDIT = "TextEdit";
  protected static final String T_TIME_EDIT = "TimeEdit";
  protected static final String T_DATE_EDIT = "DateEdit";
  protected static final String T_SMOKE_THRESHOLD_VIEW = "SmokeThresholdView";
  protected static final String T_SMOKE_THRESHOLD_EDIT = "SmokeThresholdEdit";
  protected static final String T_CIRCULAR_USAGE_VIEW = "CircularProgressView";
  protected static final String T_OPERATION_PROGRESS_VIEW = "OperationProgressView";
  protected static final String T_OPERATION_PROGRESS_EDIT = "OperationProgressEdit";
  protected static final String T_AIR_FLOW_VIEW = "AirFlowView";
  protected static final String T_AIR_FLOW_PPVIEW = "AirFlowPPView";
  protected static final String T_ANALYTIC_VIEW="AnalyticsBarView";
  protected static final String T_AIR_FLOW_EDIT = "AirFlowEdit";
  protected static final String T_AIR_FLOW_PPEDIT = "AirFlowPPEdit";
  protected static final String T_RELAY_EDIT = "RelayEdit";
    
  //Data:
  protected String m_ViewConfig;
  /**
   * Taken from the activity in onAttach; the subscriber of every inflated control is registered
   * with it.
   */
  protected XDataSource m_DataSource;
  protected LinearLayout m_RootView;
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    try
    {
      // For an activity without Host the cast throws, and the exception is rethrown with a clearer
      // message, so the fragment cannot attach to such an activity.
      Host host = (Host) activity;  
      m_ViewConfig = host.getViewConfig();
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException("activity did not implement FragXlibViewConfigDisplay.Host");
    }
    
    try
    {
     
      // The same activity must also extend BaseDataAccessingActivity, because the controls need
      // its data source.
      BaseDataAccessingActivity act = (BaseDataAccessingActivity)activity;
      m_DataSource = act.getDataSource();      
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException("activity is not a BaseDataAccessingActivity");     
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.frag_config_panel_vert, container, false);  
    m_RootView = (LinearLayout)(v.findViewById(R.id.panel_root));
    // A missing root, a missing config or a failed parse all leave v null, so the fragment shows
    // no UI instead of a partly built screen.
    if (m_RootView == null)
      v = null;
    else  if (m_ViewConfig == null)
      v = null;
    else if (!createFromViewConfig(m_ViewConfig, m_RootView, inflater, container))
      v = null;
      
    
    return v;
  }
 
  /**
   * Example: "VPanel|Status#Label|Hello#HPanel|Controls#CheckBox|a,b" yields a vertical section
   * labelled Status that holds a Label with data ["Hello"], then a divider, then a horizontal
   * section Controls that holds a CheckBox with data ["a","b"]. Returns false at the first bad
   * element, and views added before that point stay in ForView.
   */
  protected boolean createFromViewConfig(String ViewConfig, LinearLayout ForView, LayoutInflater inflater, ViewGroup container)
  { 
    //ViewConfig parsing: 
    //format: <Type>|<Data1>,<Data2>,...,<DataN>#<Type1>|<Data1>,<Data2>,...,<DataN>#.....
    
    //Split the view up into its components
    String[] Elements = ViewConfig.split("#");
    
    LinearLayout AddTo = null;
    
    //Create them in order:
    for (int c = 0; c<Elements.length;c++)
    {
      //Split this one up into its components:
      String[] ElementData = Elements[c].split("\\|");
      // split drops trailing empty strings, so "Label|" gives one part and is rejected here, just
      // like "Label" or "a|b|c".
      if (ElementData.length != 2)
      {
        Log.e("FragXlibViewConfigDisplay", "Got invalid element, did not have format Type|Data!");        
        return false;
      }   
      
      //Panel groups are not accepted here.
      if (ElementData[0].contentEquals(T_PANEL_GROUP))
      {
        Logger.e("FragXlibViewConfigDisplay", "Unexpected PanelGroup found, rejecting config as this shouldn't be here!");
        return false;
      }
    
      //If the first one isnt a panel it is a problem
      if (c == 0 && (!ElementData[0].contentEquals(T_VERTICAL_PANEL) && !ElementData[0].contentEquals(T_HORIZONTAL_PANEL)))
      {      
        Logger.e("FragXlibViewConfigDisplay", "First element must be a panel!");       
        return false;
      }
      
      String[] Data = ElementData[1].split(",");
      
      // Anything that is not one of the two panel tags is a control. For a panel tag, a divider is
      // added first only when an earlier section exists, so dividers appear only between sections,
      // never before the first or after the last.
      if (!ElementData[0].contentEquals(T_VERTICAL_PANEL) && !ElementData[0].contentEquals(T_HORIZONTAL_PANEL))
      {
        //Add the view
        addControl(AddTo, ElementData[0], Data, inflater, m_DataSource);
      }
      else
      {
        //Really add this into a subpanel.
        if (AddTo != null)
        {
          //Add a divider if one was already added
          finishPanel(ForView, AddTo);          
        }
        //make a new subpanel here
        AddTo = addPanel(ForView, (ElementData[0].contentEquals(T_VERTICAL_PANEL)?true:false), Data, inflater);
      }
    }
    // Controls that fail to inflate are logged inside addControl and do not stop parsing, so true
    // here means only that every element passed the format checks.
    return true;
  }
  
  /**
   * Appends a full-width view, 4 pixels high and painted in the UI background colour, to Section,
   * below the section just finished. It also clears Section's padding; addTo itself is not
   * modified.
   */
  protected void finishPanel(LinearLayout Section, LinearLayout addTo)
  {
    
    View v = new View(getActivity());
    LinearLayout.LayoutParams params;
    
    params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 4);
    v.setBackgroundColor( getResources().getColor( R.color.ui_background ) );
    Section.setPadding(0, 0, 0, 0);
   
    Section.addView(v, params );
    
  }
  
  /**
   * Inflates the vertical or horizontal section layout, fills or hides its label from data[0], and
   * moves the section into root. Returns the inner section_root layout that later controls go
   * into, or null if an expected view is missing or inflation throws; such errors are logged, not
   * rethrown.
   */
  protected LinearLayout addPanel(LinearLayout root,   boolean Vertical, String[] data, LayoutInflater inflater)
  {
    int toload;
    LinearLayout result = null;
    if (Vertical)
    {
      toload = R.layout.ctrl_section_break_vert;
    }
    else
    {
      toload = R.layout.ctrl_section_break_horiz;
    }
    try
    {
      // Passing root with attachToRoot false lets the inflater build layout params that suit root,
      // without attaching the views yet.
      View AddMe = inflater.inflate(toload, root, false);
      if (AddMe != null)
      {
        View AddFrom = AddMe.findViewById(R.id.section); 
        if ( AddFrom != null)
        {
          TextView vLabel = (TextView)(AddFrom.findViewById(R.id.label));
          if (vLabel != null)
          {
            boolean setlabel = false;
            //Populate the label
            if (data.length > 0)
            {
              // An empty or null first item hides the label completely, so the section gets no
              // blank header line.
              String label = data[0];
              if (label != null && !label.isEmpty())
              {
                vLabel.setText(label);
                setlabel = true;
              }
            }
            if (!setlabel)
            {
              vLabel.setVisibility(View.GONE);             
            }
          }
          result = (LinearLayout)AddFrom.findViewById(R.id.section_root);
          if (result  != null)
          {
            //Now actually move this View from AddMe to root but with the correct config:
            //to save fuss, remove it and add it back in.
            ((ViewGroup)AddMe).removeView(AddFrom);
            AddFrom.setTag(data[0]);
            root.addView(AddFrom);          
          }
        }
      }       
    } 
    catch(Exception e)
    {
      Logger.e("FragXlibViewConfigDisplay", "Failed to add section break");
    }  
  
    return result;
  }
  //Controls
  public static void addControl(LinearLayout root,String Type, String[] Data, LayoutInflater inflater, XDataSource m_DataSource)
  {
    try
    {
      int ToInflate = -1;
      Log.d("AL_Active_Type", Type);
      if (Type.contentEquals(T_LABEL))      
        ToInflate = R.layout.ctrl_static_text_view;
      else if (Type.contentEquals(T_FIXED_CHART))
        ToInflate = R.layout.ctrl_fixed_chart;
      else if (Type.contentEquals(T_CHECKBOX))
        ToInflate = R.layout.ctrl_check_box;
      else if (Type.contentEquals(T_SLIDER))
        ToInflate = R.layout.ctrl_slider;
      else if (Type.contentEquals(T_TEXT_VIEW))        
        ToInflate = R.layout.ctrl_text_view;
      else if (Type.contentEquals(T_ON_OFF_TEXT_VIEW))
        ToInflate = R.layout.ctrl_on_off_text_view;
      else if (Type.contentEquals(T_TEXT_EDIT))
        ToInflate = R.layout.ctrl_edit_text;
      else if (Type.contentEquals(T_SMOKE_THRESHOLD_VIEW))
        ToInflate = R.layout.ctrl_smoke_threshold_view;
      else if (Type.contentEquals(T_SMOKE_THRESHOLD_EDIT))
        ToInflate = R.layout.ctrl_smoke_threshold_edit;
      else if (Type.contentEquals(T_CIRCULAR_USAGE_VIEW))
        ToInflate = R.layout.ctrl_circular_usage_view;
      else if (Type.contentEquals(T_OPERATION_PROGRESS_VIEW))
        ToInflate = R.layout.ctrl_operation_progress_view;
      else if (Type.contentEquals(T_AIR_FLOW_EDIT))
        ToInflate = R.layout.ctrl_air_flow_edit;
      else if (Type.contentEquals(T_AIR_FLOW_PPEDIT))
        ToInflate = R.layout.ctrl_air_flow_pp_edit;
      else if (Type.contentEquals(T_AIR_FLOW_VIEW))
        ToInflate = R.layout.ctrl_air_flow_view;
      else if (Type.contentEquals(T_ANALYTIC_VIEW))
        ToInflate= R.layout.ctrl_analytics_view;
      else if (Type.contentEquals(T_AIR_FLOW_PPVIEW))
        ToInflate = R.layout.ctrl_air_flow_pp_view;
      else if (Type.contentEquals(T_COMBO_BOX))
        ToInflate = R.layout.ctrl_combo;
      else if (Type.contentEquals(T_DATE_EDIT))
        ToInflate = R.layout.ctrl_date_edit;
      else if (Type.contentEquals(T_TIME_EDIT))
        ToInflate = R.layout.ctrl_time_edit;
      else if (Type.contentEquals(T_RELAY_EDIT))
        ToInflate = R.layout.ctrl_relays;
      View AddMe = null;
      // -1 means the tag matched no layout, so nothing is inflated or added.
      if (ToInflate != -1)
      {
        AddMe = inflater.inflate(ToInflate, root, false);      
      }      
      if (AddMe != null)
      {
        SubscribingView rtctrl = (SubscribingView)AddMe;
        // setStartupData runs before getSubscriber so the subscriber already reflects the data;
        // NetWorkDataHandler, for one, builds its subscription keys there.
        rtctrl.setStartupData(Data, m_DataSource);
        XDataSubscriber subs = rtctrl.getSubscriber();
        if ( subs != null)
        {          
          m_DataSource.addSubscriber(subs);
        }
        // The view joins root only after setup and subscription succeed, so an exception thrown
        // earlier leaves it out.
        root.addView(AddMe);
        
      }     
    }
    catch (Exception e)
    {
      Logger.e("FragXlibViewConfigDisplay", "Failed to add an element: " + Type + ", msg=" + e.getMessage());
    }
  }
}
