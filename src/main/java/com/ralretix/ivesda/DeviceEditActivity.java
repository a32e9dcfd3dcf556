/*
 * Edits a device's settings inside a library transaction. onCreate splits the device's view config
 * into named categories and lists them; picking one swaps in a FragXlibViewConfigDisplay panel,
 * which gets its config back through getViewConfig. A transaction is begun at startup: left
 * navigation cancels it and finishes, right navigation swaps in the commit status panel, and
 * beginCommit commits the transaction. Commit progress is passed on to that panel, and the
 * activity finishes once the stage reaches COMMIT_SUCCESS. The accept button stays disabled until
 * a local "com.ralretix.avanti.Edit" broadcast arrives.
 */
package com.ralretix.ivesda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.CommitController;
import com.ralretix.ivesda.common.FragNavBar;

import java.util.Vector;

/**
 * Class to handle device edit operations
 *
 */

public class DeviceEditActivity extends BaseDataAccessingActivity implements
                                                                          FragNavBar.NavListener,
                                                                          FragFaultCategory.FaultCategoryListener,
                                                                          XDataSource.CommitProgressListener,
                                                                          CommitController,
                                                                          FragInfoCategory.InfoCategoryListener,
                                                                          FragXlibViewConfigDisplay.Host
                                                                           {

  /**
   * Parsed categories, in the same order as the list rows, so array index i matches row i in
   * setCategory.
   */
  protected DeviceEditCategory[]           m_CategoryInfo;
  protected ListView                       m_CategoryList;
  protected ArrayAdapter<DeviceEditCategory> m_CategoryAdapter;
  /**
   * One status fragment is reused for every commit attempt, so progress callbacks always reach the
   * panel that startCommit shows.
   */
  protected FragCommitStatus               m_CommitStatusFrag = new FragCommitStatus();
  /**
   * Config of the category now shown. It starts empty, which makes the first setCategory call
   * always build a panel.
   */
  protected String                         m_CurrCategoryConfig = "";
  /**
   * Fault and info list fragments last added, kept so a second press can remove them.
   */
  protected Fragment                       m_FaultListFrag;
  protected  Fragment                       m_InfotListFrag;

  /**
   * Method is used to create a edit activity for Ives device
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    setContentView(R.layout.activity_device_edit);
    // Accept stays disabled until the "com.ralretix.avanti.Edit" broadcast arrives.
    setAcceptButtonEnable(false);
    LocalBroadcastManager.getInstance(this).registerReceiver(reciever,new IntentFilter(
      "com.ralretix.avanti.Edit"));

    Bundle Extras = getIntent().getExtras();
    // This is the same extra key that DeviceDetailsActivity puts in when it starts this screen.
    String DevKey = Extras.getString("DeviceSerial");
    initDataSource(DevKey);

    // The fault list starts hidden; the category callbacks show and hide it.
    findViewById(R.id.fault_list).setVisibility(View.GONE);

    m_CategoryList = (ListView)findViewById(R.id.device_menu_categories);

    // Lookup dynamic device tabs, select first one
    XDataSource dBase = getDataSource();
    String dataconfig = dBase.getXLib().getViewConfig(dBase.getRootKey(), false);

    TextView m_Settings_Label = (TextView) findViewById(R.id.label_settings);
    m_Settings_Label.setText(getLabel("IDS_UI_SETTINGS"));

    // DataConfig layout -
    // Group|[Name]#[Config Data for single category] ... Group|[Name]#[Config Data for single category]
    assert !dataconfig.isEmpty();
    // Worked example: "Group|Net#a=1Group|Time#b=2" splits into "", "Net#a=1" and "Time#b=2". The
    // leading empty piece is skipped, and each other piece gives the name before its first '#' and
    // the config after it.
    String[] PanelGroupConfigs = dataconfig.split("Group\\|");
    Vector<DeviceEditCategory> cats = new Vector<DeviceEditCategory>();
    for (int c = 0; c < PanelGroupConfigs.length; c++)
    {
      if ( !PanelGroupConfigs[c].isEmpty() ) {
        // Only the first '#' divides name from config, so a config may itself contain '#'.
        int Pos = PanelGroupConfigs[c].indexOf('#');
        String Name = PanelGroupConfigs[c].substring(0, Pos);
        String Config = PanelGroupConfigs[c].substring(Pos + 1);
        cats.add(new DeviceEditCategory(Name, Config));
      }
    }

    // The array is sized from the vector, so skipped empty pieces leave no null slots.
    m_CategoryInfo = new DeviceEditCategory[cats.size()];
    cats.toArray(m_CategoryInfo);

    m_CategoryAdapter = new DeviceEditCategoryListAdapter(this,
        R.layout.edit_device_category_item,
        m_CategoryInfo);

    m_CategoryList.setAdapter(m_CategoryAdapter);
    // A row click passes that row's category object to setCategory; clicking the category already
    // shown changes nothing.
    m_CategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        DeviceEditCategory cat = (DeviceEditCategory) av.getItemAtPosition(pos);
        setCategory(cat);
      }
    });

    // Registering here routes commit progress to handleCommitProgress.
    dBase.setCommitProgressListener(this);
    XlibIfc xlib = dBase.getXLib();
    // If the transaction cannot begin, a toast is shown and no category is selected, so the edit
    // area stays empty. Otherwise the first parsed category is opened.
    if (xlib.beginTransaction() == false){
      Toast.makeText(DeviceEditActivity.this, getLabel("IDS_UI_TRANS_BEGIN_FAIL"),Toast.LENGTH_SHORT).show();
    } else {
      setCategory(m_CategoryInfo[0]);
    }

  }

  /**
   * One-shot receiver: the first broadcast enables accept and then unregisters it, so later
   * broadcasts have no effect.
   */
  private BroadcastReceiver reciever = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      setAcceptButtonEnable(true);
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
  };

  @Override
  protected void onDestroy() {
    // This also unregisters the receiver for the case where the broadcast never arrived.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(reciever);
    super.onDestroy();
  }

  /**
   * used to get category of selected devices
   * @return method will return current category
   */
  @Override
  public String getViewConfig() {
    // setCategory stores the new config before committing the panel replacement, so the new panel
    // reads its own category's config.
    return m_CurrCategoryConfig;
  }

  /**
   * method is used to set category of selected devices
   * @param cat - selected category for which we are fetching data
   */
  public void setCategory(DeviceEditCategory cat) {
    String configForCategory = cat.getConfig();
    // The panel is rebuilt when nothing is shown yet or when the config differs. Selecting the
    // same category twice, or another category with an identical config string, does nothing the
    // second time.
    if(TextUtils.isEmpty(m_CurrCategoryConfig) || !m_CurrCategoryConfig.equals(configForCategory)){
      //If the configuration has changed, show a new panel for it.
      FragXlibViewConfigDisplay panel = new FragXlibViewConfigDisplay();
      m_CurrCategoryConfig = cat.getConfig();
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      transaction.replace(R.id.device_edit, panel);
      transaction.commit();

      //update the selected state of the category in the list
      for (int i = 0; i < m_CategoryInfo.length; ++i)
      {
        // Compared by reference, so only the exact object passed in is checked in the list.
        boolean isSelected = cat == m_CategoryInfo[i];
        m_CategoryList.setItemChecked(i, isSelected);
      }
    }
  }


  /**
   * used to perform category operations
   * @param t - type of the operation
   */
  @Override
  public void onNavBarNavigation(FragNavBar.NavType t) {
    XDataSource dBase = getDataSource();
    XlibIfc xlib = dBase.getXLib();
    if(t == FragNavBar.NavType.NAV_LEFT)
    {
      // A failed cancel only shows a toast; the screen finishes either way.
      if (xlib.cancelTransaction() == false){
         Toast.makeText(DeviceEditActivity.this, getLabel("IDS_UI_TRANS_BEGIN_FAIL"),Toast.LENGTH_SHORT).show();
      }
      finish();
    }
    else if(t == FragNavBar.NavType.NAV_RIGHT)
    {
        // This only shows the status panel; the commit itself starts when beginCommit is called.
        startCommit(true);
    }
  }

  /**
   * method shows the commit status panel, or restores the category list
   * @param isCommit - true to show the commit status, false to go back
   */
  public void startCommit(boolean isCommit) {
    FragmentManager fm = getSupportFragmentManager();
    if (isCommit) {

      // The category list is hidden while the commit status panel fills the edit area.
      findViewById(R.id.device_menu_categories).setVisibility(View.GONE);
      FragmentTransaction transaction = fm.beginTransaction();
      transaction.replace(R.id.device_edit, m_CommitStatusFrag);
      // Adding to the back stack lets popBackStack, or the back key, bring back the category panel
      // that was replaced.
      transaction.addToBackStack(null);
      transaction.commit();
    } else {
      findViewById(R.id.device_menu_categories).setVisibility(View.VISIBLE);
      // The pop happens only if an entry exists, so calling with false without an earlier true
      // just shows the list again.
      if (fm.getBackStackEntryCount() > 0 ){
        fm.popBackStack();
      }
    }
  }

  /**
   * method used to begin commit
   */
  @Override
  public void beginCommit(){
    XDataSource dBase = getDataSource();
    XlibIfc xlib = dBase.getXLib();
    xlib.commitTransaction();
  }

  /**
   * method used to cancel transaction
   */
  public void cancelTransaction()
  {
    XDataSource dBase = getDataSource();
    XlibIfc xlib = dBase.getXLib();
    xlib.cancelTransaction();
    // Cancelling and then beginning again leaves a fresh open transaction, so the user can keep
    // editing after backing out of the commit.
    xlib.beginTransaction();
    startCommit(false);
  }

  /**
   * method used to perform retry operation
   */
  public void retryTransaction()
  {
    XDataSource dBase = getDataSource();
    XlibIfc xlib = dBase.getXLib();
    // The transaction is cancelled before the status panel is shown again through the right-nav
    // path.
    xlib.cancelTransaction();
    onNavBarNavigation(FragNavBar.NavType.NAV_RIGHT);
  }

  /**
   * method used to display progress while commiting data
   * @param stage - current stage of the data
   * @param completion - present completion status
   */
  @Override
  public void handleCommitProgress(int stage, int  completion){
    // Progress reaches the panel before any finish, so the panel also receives the final stage.
    m_CommitStatusFrag.onProgress(stage, completion);
    int COMMIT_SUCCEEDED = FragCommitStatus.TransactionCommitState.COMMIT_SUCCESS.ordinal();
    // The stage is compared with COMMIT_SUCCESS's enum position, so every stage at or after it
    // closes the screen.
    if(stage >= COMMIT_SUCCEEDED){
      finish();
    }
  }

  /**
   * method used to set accept button enable or not
   * @param isEnabled whether button should in enabled state or not
   */
  public void setAcceptButtonEnable(boolean isEnabled)
  {
    FragNavBar navBar = (FragNavBar)getSupportFragmentManager().findFragmentById(R.id.nav_bar);
    // Assumes that the nav bar fragment and its right button exist in this layout.
    View v = navBar.getButton(FragNavBar.NavType.NAV_RIGHT.ordinal());
    v.setEnabled(isEnabled);
  }

  /**
   * method called to navigate options fault category
   */
  public boolean onFaultCategorySelection(XlibIfc.XFaultCategory fc, boolean SecondPress)
  {
    boolean ShouldHighlight = false;

    View FaultListFragView = findViewById(R.id.fault_list);
    // Any state but GONE counts as showing.
    boolean FaultListVisible = FaultListFragView.getVisibility() != View.GONE;
    View InfoListFragView  = findViewById(R.id.fault_list3);
    boolean InfoListVisible = InfoListFragView.getVisibility() != View.GONE;
    // Only one list is shown at a time; opening faults hides the info list container.
    if ( InfoListVisible )
      InfoListFragView.setVisibility(View.GONE);

    // Pressing the same category again while its list is shown closes the list and returns false;
    // any other press opens a new list and returns true.
    if ( SecondPress && FaultListVisible ) {
      if (m_FaultListFrag != null) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(m_FaultListFrag);
        transaction.commit();
      }
      FaultListFragView.setVisibility(View.GONE);
    } else {
      // Each open creates a new list fragment, which replaces whatever occupied the container.
      m_FaultListFrag = new FragFaultList();

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      transaction.replace(R.id.fault_list, m_FaultListFrag);
      transaction.commit();
      FaultListFragView.setVisibility(View.VISIBLE);
      ShouldHighlight = true;
    }

    return ShouldHighlight;
  }

  /**
   * method to navigate options like which category user given click
   */
  public boolean onInfoCategorySelection(XlibIfc.XInfoCategory fc, boolean SecondPress)
  {
    boolean ShouldHighlight = false;

    View InfoListFragView = findViewById(R.id.fault_list3);
    // This mirrors the fault handler with the two lists' roles swapped.
    boolean InfoListVisible = InfoListFragView.getVisibility() != View.GONE;
    View FaultListFragView  = findViewById(R.id.fault_list);
    boolean FaultListVisible = FaultListFragView.getVisibility() != View.GONE;
    if ( FaultListVisible )
      FaultListFragView.setVisibility(View.GONE);

    // A repeated press on a shown info list removes it; otherwise a fresh list is put in place.
    if ( SecondPress && InfoListVisible ) {
      if (m_InfotListFrag != null) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(m_InfotListFrag);
        transaction.commit();
      }

      InfoListFragView.setVisibility(View.GONE);
    } else {
      m_InfotListFrag = new FragInfoList();

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      transaction.replace(R.id.fault_list3, m_InfotListFrag);
      transaction.commit();
      InfoListFragView.setVisibility(View.VISIBLE);
      ShouldHighlight = true;
    }

    // True tells the caller to keep the category highlighted.
    return ShouldHighlight;
  }

  /**
   * Nav events that carry a view are ignored here.
   */
  @Override
  public void onNavBarNavigation(FragNavBar.NavType t, View v) {
  }
}
