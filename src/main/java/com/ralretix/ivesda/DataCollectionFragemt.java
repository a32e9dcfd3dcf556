/*
 * A settings page, implementing ApplicationSettingsActivity.DataXchanger, that offers language and
 * measurement-unit choices and shows the application and library versions. The data source comes
 * from the host in onAttach, onCreateView finds the views, and onActivityCreated fills both
 * spinners and the version text from the library. The DataXchanger getters read the current
 * spinner positions, so they rely on onActivityCreated having run. setSelection shows the language
 * panel for position 0 and the unit panel for 1, and hides both for any other value.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralretix.avanti.XDataSource;
import com.ralretix.ivesda.ApplicationSettingsActivity.DataXchanger;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCollectionFragemt extends BaseFragment implements  OnCheckedChangeListener, OnItemSelectedListener, DataXchanger {

	protected static final String T_CHECKBOX = "CheckBox";
	protected static final String T_LABEL = "Label";

	protected LinearLayout m_RootView;

	
	protected XDataSource m_DataSource;
	
	public DataCollectionFragemt() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails unless the host is a BaseDataAccessingActivity; it is rethrown with a
		// clearer message.
		try {
			BaseDataAccessingActivity act = (BaseDataAccessingActivity) activity;
			m_DataSource = act.getDataSource();
		} catch (ClassCastException e) {
			throw new ClassCastException("activity is not a BaseDataAccessingActivity");
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private View mContainer;
	
	private View m_Layout_Language;
	private View m_Layout_Version;
	private View m_Layout_Unit;
	private Spinner mUnitSpinner;
	private Spinner mLanguageSpinner;	
	
	protected TextView mTxtVersion;
	private TextView mTxtVersionLabel;
	private String version;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			
		mContainer = inflater.inflate(R.layout.frag_data_collection, container, false);
		m_RootView = (LinearLayout)mContainer.findViewById(R.id.panel_root);

		m_Layout_Language = mContainer.findViewById(R.id.language);
		mLanguageSpinner = (Spinner)mContainer.findViewById(R.id.sp_language);	
		
		m_Layout_Version = mContainer.findViewById(R.id.version);
		
		m_Layout_Unit = mContainer.findViewById(R.id.smokeunit);
		mUnitSpinner = (Spinner)mContainer.findViewById(R.id.sp_unit);
		mLanguageSpinner = (Spinner)mContainer.findViewById(R.id.sp_language);	
		mTxtVersion =  (TextView)mContainer.findViewById(R.id.txt_version);
		mTxtVersionLabel = (TextView)mContainer.findViewById(R.id.txt_application_version);
		// If the layout has no panel_root, the fragment returns no view.
		return m_RootView == null ? null : mContainer;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		BaseDataAccessingActivity activity = (BaseDataAccessingActivity)getActivity();
		// Read again from the activity when onAttach obtained null.
		if(m_DataSource == null) {
		    m_DataSource =  activity.getDataSource();
		}
		String listlang = m_DataSource.getXLib().listLanguages();
		((TextView)mContainer.findViewById(R.id.select_language)).setText(activity.getLabel("IDS_UI_LANGUAGE_SEL"));
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		if(!TextUtils.isEmpty(listlang)) {
			// The list alternates code and label, split on commas or pipes, so
			// "en,English|fr,French" gives two entries. An unpaired last token gives none.
			String[] split = listlang.split("[,\\|]");
			for (int i = 0; i + 1 < split.length; i += 2) {
				Map<String, String> lang = new HashMap<String, String>();
				lang.put("LanguageCode", split[i]);
				lang.put("LanguageLabel", split[i + 1]);
				data.add(lang);
			}
		}
		SimpleAdapter languageAdapter = new SimpleAdapter(getActivity(), data, android.R.layout.simple_dropdown_item_1line,
				new String[] { "LanguageLabel" }, new int[] { android.R.id.text1 });
		mLanguageSpinner.setAdapter(languageAdapter);
		
		((TextView)mContainer.findViewById(R.id.select_smokeunit)).setText(activity.getLabel("IDS_UI_UNITS_SEL"));
		// Order matters: index 0 is metric and index 1 is imperial, which is what setIsMetric and
		// the selection below assume.
		final List<Map<String, String>> unitdata = new ArrayList<Map<String, String>>();
		Map<String, String> metricUnit = new HashMap<String, String>();
		metricUnit.put("unit", activity.getLabel("IDS_UI_UNITS_METRIC"));
		unitdata.add(metricUnit);
		Map<String, String> imperialUnit = new HashMap<String, String>();
		imperialUnit.put("unit", activity.getLabel("IDS_UI_UNITS_IMPERIAL"));
		unitdata.add(imperialUnit);
		SimpleAdapter unitAdapter = new SimpleAdapter(getActivity(), unitdata, android.R.layout.simple_dropdown_item_1line,
				new String[] { "unit" }, new int[] { android.R.id.text1 });
		mUnitSpinner.setAdapter(unitAdapter);
		
		 mTxtVersionLabel.setText(activity.getLabel("IDS_UI_APP_VERSION"));
         try {
         	 PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	         // If the package lookup fails, version stays null and StringBuilder writes it as
	         // "null".
	         version = pInfo.versionName;
	      } catch (PackageManager.NameNotFoundException e) {
	         e.printStackTrace();
	      }
         // The version text has two lines: the application version, then the library version.
         StringBuilder builder = new StringBuilder();
         builder.append(version).append("\n");
         builder.append(m_DataSource.getXLib().getLibVersion());
		 mTxtVersion.setText(builder.toString());
		
		 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		 String loadedLanguage = m_DataSource.getXLib().getLoadedLanguage();
		 // Selects the entry whose code equals the library's loaded language. If none matches, the
		 // spinner keeps its default position.
		 int index = -1;
		 for (Map<String,String> l: data) {
			index++;
			if (l.get("LanguageCode").equals(loadedLanguage)) {
				mLanguageSpinner.setSelection(index);
				break;
			}
		 }
		 mLanguageSpinner.setOnItemSelectedListener(this);
		 // The unit spinner starts from the library's current unit setting.
		 boolean isMetric = m_DataSource.getXLib().isMetricUnits();
		 if (isMetric) {
			 mUnitSpinner.setSelection(0);
		 } else {
			 mUnitSpinner.setSelection(1);
		 }
		 boolean is_data_collection = m_DataSource.getXLib().getDataCollectionState();
		 // The library's state is the default when the preference is absent.
		 is_data_collection = preferences.getBoolean("is_data_collection", is_data_collection);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {	
	}
	
	
	@Override
	public String getLanguage() {
		// Returns the display label of the selected language; getLanguageCode returns its code
		// from the same map.
		return (String) ((Map) mLanguageSpinner.getAdapter().getItem(mLanguageSpinner.getSelectedItemPosition()))
				.get("LanguageLabel");
	}
	
	@Override
	public String getLanguageCode() {
		return (String) ((Map) mLanguageSpinner.getAdapter().getItem(mLanguageSpinner.getSelectedItemPosition())).get("LanguageCode");
	}
	
	@Override
	public void setIsMetric() {
		// Writes the spinner choice back to the library: position 0 means metric.
		if (mUnitSpinner.getSelectedItemPosition() == 0) {
			m_DataSource.getXLib().setUnits(true);
		} else {
			m_DataSource.getXLib().setUnits(false);
		}
	}
	@Override
	public boolean isDataCheck() {
		// This page has no data-collection control and always reports false.
		return false;
	}
	
	@Override
	public void setSelection(int position) {
		// Only the language and unit panels are toggled; the version panel keeps its layout
		// visibility.
		m_Layout_Language.setVisibility(position == 0 ?View.VISIBLE :View.GONE);
		m_Layout_Unit.setVisibility(position == 1 ?View.VISIBLE :View.GONE);
	}
}
