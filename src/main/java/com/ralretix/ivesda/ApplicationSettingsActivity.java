/*
 * Shows a settings screen that lists two translated option labels and passes the chosen row to a
 * fragment implementing DataXchanger. updateUi needs the data source from initDataSource, looks up
 * every label through the Xlib string table, and finds the fragment. A row click forwards the
 * index to that fragment and updates which row is checked. On back, the fragment's data-collection
 * flag and language are saved to the default shared preferences, and they are also applied to Xlib
 * when the fragment reports a language code.
 */
package com.ralretix.ivesda;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.FragNavBar;

public class ApplicationSettingsActivity extends BaseDataAccessingActivity implements FragNavBar.NavListener {
    protected TextView m_Settings_Label;
    protected ListView m_Settings_OptionsList;
    protected DataXchanger m_DataXchange;
    /**
     * Holds two labels, language and then smoke unit, in list order; the row positions passed to
     * setSelection index this array.
     */
    protected final String[] options = new String[2];
    protected SharedPreferences preferences;
    /**
     * The row checked on first display; setSelection does not update it.
     */
    protected int selectedPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_application_settings);

        // Must come before updateUi, which reads getDataSource.
        initDataSource("");

        updateUi();
    }

    public void updateUi() {
        XDataSource DS = getDataSource();
        TextView tv = (TextView) findViewById(R.id.nav_banner);
        XlibIfc xLib = DS.getXLib();
        if(tv != null)
        {
            tv.setText(xLib.getString(getString(R.string.application_settings)));
        }
        options[0] = xLib.getString(getString(R.string.language));
        options[1] = xLib.getString(getString(R.string. smoke_unit));


        m_Settings_OptionsList = (ListView) findViewById(R.id.settings_options);
        m_Settings_Label = (TextView) findViewById(R.id.label_settings);
        m_Settings_Label.setText(xLib.getString(getString(R.string.settings)));

        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this,R.layout.applications_settings_item,R.id.label, options);

        m_Settings_OptionsList.setAdapter(mAdapter);

        // The cast requires the fragment with this id to be a DataCollectionFragemt, and
        // setSelection and onBackPressed rely on it being present.
        m_DataXchange = (DataCollectionFragemt) getSupportFragmentManager().findFragmentById(R.id.data_collection_fragemt);
        m_Settings_OptionsList.setItemChecked(selectedPos, true);

        m_Settings_OptionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(position);
            }
        });

    }
    @Override
    public void onNavBarNavigation(FragNavBar.NavType t)
    {
        if(t == FragNavBar.NavType.NAV_LEFT)
        {
            finish();
        }
        else if(t == FragNavBar.NavType.NAV_RIGHT)
        {
        }
    }
    public void setSelection(final int pos) {

        m_DataXchange.setSelection(pos);
        // Checks only the chosen row and clears the others, giving single-choice behaviour
        // whatever mode the list is in.
        for (int c = 0; c < options.length; c++)
        {
            m_Settings_OptionsList.setItemChecked(c, pos == c);
        }


    }

    @Override
    public void onNavBarNavigation(FragNavBar.NavType t, View v) {

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity but this method keeps running; commit writes
        // the preferences synchronously before Xlib is updated.
        super.onBackPressed();
        preferences.edit().putBoolean("is_data_collection", m_DataXchange.isDataCheck()).putString("language", m_DataXchange.getLanguage()).commit();
        m_DataXchange.setIsMetric();
        // The data-collection state and language reach Xlib only when a non-empty language code is
        // reported; setIsMetric is called either way.
        if(!TextUtils.isEmpty(m_DataXchange.getLanguageCode())) {
            XDataSource DS = getDataSource();

            XlibIfc xLib = DS.getXLib();
            xLib.setDataCollectionState(m_DataXchange.isDataCheck());
            xLib.loadLanguage(m_DataXchange.getLanguageCode());
        }
    }

    public interface DataXchanger {
        boolean isDataCheck();

        String getLanguage();
        String getLanguageCode();
        void setSelection(int pos);

        void setIsMetric();
    }

}
