/*
 * Shows one device's details in landscape. The serial from the launching intent selects the data
 * source, a status panel fragment fills the detail area, and the fault and info category callbacks
 * toggle one list panel at a time below it. While resumed, the activity receives the library's
 * connection callbacks and shows an alert on disconnect; onPause clears that registration. Leaving
 * by the left nav button or by back unsubscribes the device's notification count and rewrites its
 * entry in NetworkGridAdapter's shared DeviceInfo list from FragInfoList's static fields before
 * finishing. Right navigation opens the edit activity, but only for admin logins.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.ralretix.avanti.ConnectionCallback;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.FragNavBar;
import com.ralretix.ivesda.common.LoginManager;
import com.ralretix.ivesda.util.CommonUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Class to handle Device details
 *
 */

public class DeviceDetailsActivity extends BaseDataAccessingActivity implements FragNavBar.NavListener,
                                                                                FragFaultCategory.FaultCategoryListener,
                                                                                FragInfoCategory.InfoCategoryListener,
                                                                                ConnectionCallback,
                                                                                FragDeviceState.CameraStateListener,
                                                                                FragXlibViewConfigDisplay.Host{

  /**
   * Static, so it holds the serial of the most recently created details screen. It is set in
   * onCreate and later used to build the subscription key and to find this device in the shared
   * list.
   */
  public static String deviceKey = null;
  /**
   * Nav bar fragment from the layout, which may be absent; onResume checks it for null before
   * hiding a button.
   */
  protected FragNavBar m_NavBar;
  /**
   * Most recent fault list fragment added, kept so a second press on the same category can remove
   * it.
   */
  protected Fragment   m_FaultListFrag;
  protected Fragment   m_InfotListFrag;
  /**
   * Static, so it keeps whatever getParent() returned for the most recently created instance.
   */
  public static Context currentContext=null;

  /**
   * Method called to display details of each device
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    currentContext= (Context) getParent();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    setContentView(R.layout.activity_device);
    // The launching intent must carry a "DeviceSerial" extra. initDataSource has to run before
    // setupDetailStatusPanel and onResume call getDataSource.
    deviceKey = getIntent().getExtras().getString("DeviceSerial");
    initDataSource(deviceKey);
    m_NavBar = (FragNavBar)getSupportFragmentManager().findFragmentById(R.id.nav_bar);
    setupDetailStatusPanel(); //method called to show device details
    // Starts with the device status view shown and the camera view hidden.
    showCameraView(false);
  }
  @Override
  protected void onResume() {
    super.onResume();
    // When SplashScreen's config feature flag is off, the right (edit) button is removed from the
    // layout rather than just disabled.
    if ( m_NavBar != null && SplashScreen.g_ConfigFeat == false) {
      View button = m_NavBar.getButton(FragNavBar.NavType.NAV_RIGHT.ordinal());
      if ( button != null )
        button.setVisibility(View.GONE);
    }
    XDataSource dBase = getDataSource();
    // Connection callbacks are wanted only while the screen is in the foreground; onPause sets the
    // callback back to null.
    dBase.getXLib().setConnectionCallabck(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    XDataSource dBase = getDataSource();
    dBase.getXLib().setConnectionCallabck(null);
  }

  /**
   * Method called to display device details
   */
  protected void setupDetailStatusPanel() {
    XDataSource    DS = getDataSource();
    String         Root = DS.getRootKey();
    XlibIfc xlib = DS.getXLib();
    xlib.getLabel(Root);

    FragDetailStatus Panel = new FragDetailStatus();
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    // replace swaps out any panel already in the container, including one the system restored.
    transaction.replace(R.id.detail_status, Panel);
    transaction.commit();

  }

  /**
   * Host method: the device's status panels. Null while there is no data source yet (a restored
   * panel attaches before initDataSource; setupDetailStatusPanel replaces it).
   */
  @Override
  public String getViewConfig() {
    XDataSource DS = getDataSource();
    return DS == null ? null : DS.getXLib().getViewConfig(DS.getRootKey(), true);
  }

  /**
   * Method called to unsubscribe device from the notification count
   */
  protected void doUnsubscribe(){
    XDataSource    DS = getDataSource();
    // The subscription key is the serial plus ".Notifications.Count"; for example, serial "A1"
    // gives "A1.Notifications.Count".
    DS.getXLib().unsubscribe(deviceKey + ".Notifications.Count");
  }
  /**
   * Method called to navigate options. Left navigation leaves the screen; right navigation opens
   * the edit activity for admin logins.
   */
  @Override
  public void onNavBarNavigation(FragNavBar.NavType t) {
    if ( t == FragNavBar.NavType.NAV_LEFT ) {
        // The order is unsubscribe, then update the shared list, then finish, so the grid's entry
        // is rewritten before this screen closes.
        doUnsubscribe();
        doUpdate();
        finish();
    } else if ( t == FragNavBar.NavType.NAV_RIGHT ) {
      XDataSource dBase = getDataSource();
      // Non-admin logins get the login toast instead of the edit screen.
      if(LoginManager.getAccessLevel(dBase).isAdminLogin()) {
        Bundle bundle = new Bundle();
        // The root key is passed under "DeviceSerial", the extra that DeviceEditActivity reads in
        // its onCreate.
        bundle.putString("DeviceSerial", dBase.getRootKey());
        Intent intent = new Intent(DeviceDetailsActivity.this, DeviceEditActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
      }
      else{
        toastLogin();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Back runs the same cleanup as left navigation.
    super.onBackPressed();
    doUnsubscribe();
    doUpdate();
    finish();
  }


  /**
   * Method shows the fault list for the selected category, or hides it when the category
   * is pressed again while the list is shown.
   */
  public boolean onFaultCategorySelection(XlibIfc.XFaultCategory fc, boolean SecondPress)
  {
    boolean ShouldHighlight = false;

    View FaultListFragView = findViewById(R.id.fault_list);
    // Any state other than GONE counts as visible, so INVISIBLE is treated as shown.
    boolean FaultListVisible = FaultListFragView.getVisibility() != View.GONE;
    View InfoListFragView  = findViewById(R.id.fault_list3);
    boolean InfoListVisible = InfoListFragView.getVisibility() != View.GONE;
    // Only one list panel is shown at a time, so opening the fault list hides the info list's
    // container.
    if ( InfoListVisible )
      InfoListFragView.setVisibility(View.GONE);

    // Toggle rule: a first press, or a press while the list is hidden, builds a fresh list and
    // returns true; pressing the same category again while it is shown removes it and returns
    // false.
    if ( SecondPress && FaultListVisible ) {
      if (m_FaultListFrag != null){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(m_FaultListFrag);
        transaction.commit();
      }
      FaultListFragView.setVisibility(View.GONE);
    } else {
      // A new fragment is created on every open, and replace discards the one already in the
      // container.
      m_FaultListFrag = new FragFaultList();

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      transaction.replace(R.id.fault_list, m_FaultListFrag);
      transaction.commit();
      FaultListFragView.setVisibility(View.VISIBLE);
      ShouldHighlight = true;
    }

    // The caller uses this to decide whether the category should stay highlighted.
    return ShouldHighlight;
  }


  /**
   * Method shows the info list for the selected category, or hides it when the category
   * is pressed again while the list is shown.
   */
  public boolean onInfoCategorySelection(XlibIfc.XInfoCategory fc, boolean SecondPress)
  {
    boolean ShouldHighlight = false;

    View InfoListFragView = findViewById(R.id.fault_list3);
    boolean InfoListVisible = InfoListFragView.getVisibility() != View.GONE;
    View FaultListFragView  = findViewById(R.id.fault_list);
    boolean FaultListVisible = FaultListFragView.getVisibility() != View.GONE;
    // This mirrors the fault handler: opening the info list hides the fault list's container.
    if ( FaultListVisible )
      FaultListFragView.setVisibility(View.GONE);

    // A second press on a shown info list closes it; any other press rebuilds it.
    if ( SecondPress && InfoListVisible ) {
      if (m_InfotListFrag != null){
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

    return ShouldHighlight;
  }

  /**
   * Method will display Device details or device view according selected option.
   */
  public void showCameraView(boolean Show)
  {
    // The layout is expected to hold the status view and the camera view side by side in the same
    // area.
    View DSV = findViewById(R.id.device_view);
    View CV = findViewById(R.id.cam_view);
    // If either view is missing from the layout, neither visibility changes.
    if ( DSV != null && CV != null ) {
      // Exactly one of the two views is visible after this call.
      DSV.setVisibility(Show ? View.GONE : View.VISIBLE);
      CV.setVisibility(Show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Nav events that carry a view are ignored here; only the single-argument overload acts.
   */
  @Override
  public void onNavBarNavigation(FragNavBar.NavType t, View v) {

  }

  /**
   * Shows an alert when the connection to the device is lost.
   */
  @Override
  public void onConnectionCallback(int state) {
    // Only state 3, CONN_DISCONNECTED, is handled; every other state is ignored.
    switch ( state ) {
      case 3:
        // Uses an empty title, the localized disconnect message and a "Close" button.
        CommonUtils.showAlert(DeviceDetailsActivity.this,
            "",
            getLabel("IDS_UI_CONN_DISCONNECTED"),
            "Close",
            true);
        break;
    }
  }
   /* Method to replace this device's entry in the shared DeviceInfo list.
   */
  private void doUpdate(){
    try {
      // This is NetworkGridAdapter's static list, so it is edited in place and the grid sees the
      // change.
      List<DeviceInfo> tempList = NetworkGridAdapter.deviecInfo;
      // A new object is built instead of editing the matching one, and it then takes that entry's
      // place.
      DeviceInfo deviceinfo = new DeviceInfo();
      for (DeviceInfo deviceInfo : tempList) {
        // Serials are matched ignoring case against the static deviceKey.
        if (deviceInfo.getSerialNo().equalsIgnoreCase(deviceKey)) {
          deviceinfo.setZoneName(FragInfoList.deviceInfoObj.getZoneName());
          // The previous count becomes FragInfoList's current_index and the current count resets
          // to 0.
          deviceinfo.setPreviousCount(FragInfoList.current_index);
          Log.d("Previous", "" + FragInfoList.deviceInfoObj + " >> " + FragInfoList.current_index);
          deviceinfo.setSerialNo(FragInfoList.deviceInfoObj.getSerialNo());
          deviceinfo.setCurrentCount(0);
          deviceinfo.setAlreadyViewedSign(FragInfoList.deviceInfoObj.getAlreadyViwedSign());
          // Remove and add during the for-each are followed at once by return, so iteration never
          // resumes on the modified list; the entry ends up at the list's end.
          NetworkGridAdapter.deviecInfo.remove(deviceInfo);
          NetworkGridAdapter.deviecInfo.add(deviceinfo);
          return;
        }
      }
    }catch (Exception e){
      // Any exception, for example from a null FragInfoList.deviceInfoObj, is printed and
      // swallowed so that leaving the screen still finishes.
      e.printStackTrace();
    }
  }
}
