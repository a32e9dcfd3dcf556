/*
 * Connection screen with two tab-like buttons that swap the detail frame between a list of earlier
 * connections and a create-connection form. onCreate loads the layout and data source and shows
 * the EULA, remembering whether it was already accepted. onResume wires the buttons and shows the
 * list, which receives that flag once. A non-null createConnectionFragment marks the form as
 * showing: back then returns to the list, and otherwise back exits the process.
 */
package com.ralretix.ivesda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.FragNavBar;

@SuppressLint("ResourceAsColor")
public class ConnectionSetupActivity extends BaseDataAccessingActivity implements View.OnClickListener,FragNavBar.NavListener {

    protected Button m_CreateConnection;
    protected Button m_SelectConnection;
    protected TextView m_Label_Select_connection;

    protected View mLeftNav;
    /**
     * This is set true only when the EULA was already accepted, and the first
     * showEarlierConnectionsFragment call consumes it.
     */
    private boolean tryLastUsedConnection=false;

    private TextView tv;
    /**
     * Non-null only while the create form is shown; every path that shows the list resets it, and
     * onBackPressed tests it.
     */
    private Fragment createConnectionFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_con_setup);
        initDataSource(""); // So Can get labels for these widgets
        EulaScreen eulaScreen = new EulaScreen(this);
        eulaScreen.show();
        // Read after show(); when the EULA was not yet accepted this stays false, so the list is
        // not asked to reuse the last connection.
        tryLastUsedConnection=eulaScreen.isAlreadyAccepted();
    }

    protected void removeLeftNavigation() {
        // mLeftNav is only looked up in doCreateMainUI, so these helpers do nothing before the
        // first resume.
        if (mLeftNav != null) {
            mLeftNav.setVisibility(View.GONE);

        }
    }

    protected void addLeftNavigation() {
        if (mLeftNav != null) {
            mLeftNav.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run first: showEarlierConnectionsFragment sets the buttons' colours, and the
        // buttons are only found here.
        doCreateMainUI();
        showEarlierConnectionsFragment();
    }

    private void doCreateMainUI() {
        tv = (TextView)findViewById(R.id.nav_banner);
        if(tv != null) {
            tv.setText(getLabel(getString(R.string.connection)));
        }

        m_CreateConnection = (Button) findViewById(R.id.btn_create_connection);
        m_SelectConnection = (Button) findViewById(R.id.btn_select_connection);

        m_Label_Select_connection = (TextView) findViewById(R.id.label_select_connection);
        mLeftNav = findViewById(R.id.nav_left);

        m_SelectConnection.setOnClickListener(this);
        m_CreateConnection.setOnClickListener(this);

        m_CreateConnection.setText(getLabel(getString(R.string.create_connection)));
        m_SelectConnection.setText(getLabel(getString(R.string.select_connection)));
        m_Label_Select_connection.setText(getLabel(getString(R.string.select_a_connection)));
        m_CreateConnection.setTextColor(this.getResources().getColor(R.color.white));
        m_SelectConnection.setTextColor(this.getResources().getColor(R.color.hover_effect));


        // Rebuilding the UI drops the form state, so a back press after this exits unless the
        // create button is pressed again.
        createConnectionFragment = null;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if(tv != null) {
            tv.setText(getLabel(getString(R.string.connection)));
        }
    }

    @Override
    public void onClick(View view) {
        // Any id without a case is ignored.
        switch (view.getId()) {
            case R.id.btn_discover_devices:
                // Opens NetworkActivity, then finishes this screen so it is not left beneath it.
                Intent mIntent=new Intent(this,NetworkActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(mIntent);
                finish();
                break;
            case R.id.btn_select_connection:
                showEarlierConnectionsFragment();
                m_CreateConnection.setTextColor(this.getResources().getColor(R.color.white));
                m_SelectConnection.setTextColor(this.getResources().getColor(R.color.hover_effect));

                createConnectionFragment = null;
                break;
            case R.id.btn_create_connection:
            	
                // A form that is already shown is removed first so that it can be replaced.
                if(createConnectionFragment != null) {
                    try {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(createConnectionFragment);
                        fragmentManager.executePendingTransactions();
                        fragmentTransaction.commit();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                }
                    // A new form is built only when the detail frame holds some other fragment; if
                    // the frame is empty or already holds a form, the field keeps its value.
                    Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.detail_content_frame);
                if(detailFragment != null) {
                    if( !(detailFragment instanceof CreateConnectionFragment)) {
                        createConnectionFragment = CreateConnectionFragment.newInstance(null);
                    }
                }
                addChildFragment(R.id.detail_content_frame, createConnectionFragment);
                if (tv != null) {
                    tv.setText(getLabel(getString(R.string.connection)));
                }
                // The colours are swapped so the create button shows as active and the select
                // button as inactive.
                m_SelectConnection.setTextColor(this.getResources().getColor(R.color.white));
                m_CreateConnection.setTextColor(this.getResources().getColor(R.color.hover_effect));
                break;
            default:
                break;
        }
    }

    @Override
    public void onNavBarNavigation(FragNavBar.NavType t, View v) {

        // The right button opens the settings and about menu, anchored on the tapped view.
        if (t == FragNavBar.NavType.NAV_RIGHT) {

            showPopup(v);
        }
    }

    @Override
    public void onNavBarNavigation(FragNavBar.NavType t) {
        // Left navigation closes the activity; right navigation is handled by the overload that
        // receives the view.
        if (t == FragNavBar.NavType.NAV_LEFT) {

            finish();
        } else if (t == FragNavBar.NavType.NAV_RIGHT) {


        }
    }

    public void showPopup(View v) {
        PopupMenu popup=new PopupMenu(getApplicationContext(), v);
        // Item ids 1 and 2 pick the branch in onMenuItemClick below.
        popup.getMenu().add(1,1, 1, getLabel(getString(R.string.more_settings)));
        popup.getMenu().add(1,2, 2, getLabel(getString(R.string.more_about)));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        startActivity (new Intent(getApplicationContext(),
                                ApplicationSettingsActivity.class));
                        break;
                    case 2:

                        startActivity (new Intent(getApplicationContext(),
                                AboutUsFragment.class));
                        break;
                    case 3:
                        Toast.makeText(getApplicationContext(), "Coming Soon", Toast.LENGTH_LONG).show();
                        break;
                }
                return true;
            }

        });

        popup.show();
    }

    protected void showEarlierConnectionsFragment() {

    	FragEarlierConnections mEarlierConnectionFragment;
        Bundle b = new Bundle();
        mEarlierConnectionFragment = new FragEarlierConnections();
        // Each call creates a fresh list fragment; the flag is passed once and then cleared, so
        // returning to the list later does not retry the last connection.
        b.putBoolean("TryLastUsedConnection",tryLastUsedConnection);
        mEarlierConnectionFragment.setArguments(b);
        tryLastUsedConnection=false;
        addChildFragment(R.id.detail_content_frame, mEarlierConnectionFragment);
        m_CreateConnection.setTextColor(this.getResources().getColor(R.color.white));
        m_SelectConnection.setTextColor(this.getResources().getColor(R.color.hover_effect));

        createConnectionFragment = null;
    }

    @Override
    public void onBackPressed() {
        if(createConnectionFragment != null) {
            this.doCreateMainUI();
            this.showEarlierConnectionsFragment();
        } else {
            // System.exit ends the whole process, not only this activity.
            System.exit(0);
        }
    }
}
