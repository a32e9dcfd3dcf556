/*
 * Shows the About screen: a localized title, the app's version name with the support library's
 * version under it, and an information block built from numbered label keys. onCreate binds a data
 * source with an empty key and registers this screen for connection callbacks. Each onResume runs
 * init again, so all labels and version text are refreshed every time the screen comes back to the
 * foreground.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralretix.avanti.ConnectionCallback;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.FragNavBar;

public class AboutUsFragment extends BaseDataAccessingActivity implements ConnectionCallback,FragNavBar.NavListener{


    private TextView mTxtVersion,mTxtVersionLabel,mTextInformation;
    private String version;
    private XlibIfc ifc;
    protected Context mContext;

    protected XDataSource m_DataSource;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_aboutus);
        initDataSource("");
        ifc = getDataSource().getXLib();
        ifc.setConnectionCallabck(this);
        mContext = getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    private void init() {
        TextView tv = (TextView) findViewById(R.id.nav_banner);
        mTxtVersion = (TextView) findViewById(R.id.txt_version);
        mTxtVersionLabel = (TextView) findViewById(R.id.txt_application_version);
        mTextInformation = (TextView)findViewById(R.id.txt_informationss);

        // The data source is fetched only once and then reused on later resumes.
        if(m_DataSource == null){
            m_DataSource = getDataSource();
        }

        tv.setText(getLabel("IDS_UI_ABOUT"));
        mTxtVersionLabel.setText(getLabel("IDS_UI_APP_VERSION"));

        // If the package lookup fails, version keeps its earlier value (null on the first run).
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The app version and the library version go on two lines, for example "2.1" then the
        // library's version string.
        StringBuilder builderVersion = new StringBuilder();
        builderVersion.append(version).append("\n");
        builderVersion.append(m_DataSource.getXLib().getLibVersion());
        mTxtVersion.setText(builderVersion.toString());


        StringBuilder buildInformation = new StringBuilder();

        String keyBase = "IDS_UI_ABOUT_LINE";
        int lineIndex = 1;
        String lineKey = keyBase+lineIndex;
        String lineValue = getLabel(lineKey);
        while(!lineValue.equals(lineKey)){

            // A value containing "MISSING" becomes an empty line, so the numbering of the
            // following lines still holds.
            if(!lineValue.contains("MISSING")) {
                buildInformation.append(lineValue).append("\n");
            }else{
                buildInformation.append("\n");
            }
            lineKey = keyBase+(++lineIndex);
            lineValue = getLabel(lineKey);
        }

        mTextInformation.setText(buildInformation.toString());

    }

    @Override
    public void onNavBarNavigation(FragNavBar.NavType t) {

    }

    @Override
    public void onNavBarNavigation(FragNavBar.NavType t, View v) {

    }

    @Override
    public void onConnectionCallback(int state) {

    }

}
