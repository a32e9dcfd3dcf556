/*
 * Shows a detector's smoke level bar, alarm-level LEDs, fault/OK status and command buttons,
 * driven by the data source it subscribes to. onResume subscribes this fragment and a LoginManager
 * to the host activity's data source, hides the bar and LEDs when key parameters have no label,
 * and refreshes the command buttons; onPause removes both subscriptions. onData routes each
 * incoming key by suffix to the threshold, smoke, alarm, fault, operating-mode or pipe-name
 * handling, which feeds the SmokeDisplayChart. The chart also serves as the DeviceStateListener
 * for OK and operating state. The host must extend BaseDataAccessingActivity and implement
 * CameraStateListener.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.ImageSwitcherCustom;
import com.ralretix.ivesda.common.LoginManager;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as both the subscriber and its own consumer (getConsumer returns this), and refreshes the
 * buttons on access-level changes.
 */
public class FragDeviceState extends Fragment implements XDataConsumer, XDataSubscriber,
                                                         LoginManager.AccessLevelListener {

    /**
     * Implemented by the host activity; onAttach casts to it and setShowingCamera calls it on
     * every toggle, including once from onCreateView.
     */
    public interface CameraStateListener {

        void showCameraView(boolean show);
    }

    /**
     * Implemented by the SmokeDisplayChart in the layout, which onCreateView assigns as the
     * listener.
     */
    public interface DeviceStateListener {

        /**
         * The overall state of the device.
         * @param okState True if the display should reflect 'good' conditions.
         *                False if the display should reflect bad conditions such as
         *                an alarm level or fault.
         */
        public void notifyDeviceOKState(boolean okState);

        /**
         * The operating state of the device.
         * @param operativeState True if the device operating mode is enabled.
         *                       False otherwise.
         */
        void notifyDeviceOperatingState(boolean operativeState);
    }

    /**
     * View ids of the four alarm LEDs in the order alert, action, fire1, fire2; onResume hides
     * each of them when the device lacks the needed parameters.
     */
    protected static final int[] ALARM_LEVEL_LEDS = {
            R.id.led_alert, R.id.led_action, R.id.led_fire1, R.id.led_fire2
    };

    /**
     * Off-state drawables indexed like ALARM_LEVEL_LEDS; the MID, ON, COLOUR and ISOLATED arrays
     * below keep the same order.
     */
    protected static final int[] ALARM_LEVEL_LED_OFF = {
            R.drawable.led_alert_off, R.drawable.led_action_off,
            R.drawable.led_fire1_off, R.drawable.led_fire2_off
    };

    protected static final int[] ALARM_LEVEL_LED_MID = {
            R.drawable.led_alert_mid, R.drawable.led_action_mid,
            R.drawable.led_fire1_mid, R.drawable.led_fire2_mid
    };

    protected static final int[] ALARM_LEVEL_LED_ON = {
            R.drawable.led_alert_on, R.drawable.led_action_on,
            R.drawable.led_fire1_on, R.drawable.led_fire2_on
    };

    protected static final int[] ALARM_LEVEL_COLOUR = {
            R.drawable.led_alert_on, R.drawable.led_action_on,
            R.drawable.led_fire1_on, R.drawable.led_fire2_on
    };

    protected static final int[] ALARM_IS_ISOLATED  = {
            R.drawable.led_b_alert_on, R.drawable.led_b_action_on,
            R.drawable.led_b_fire1_on, R.drawable.led_b_fire2_on
    };

    /**
     * Filled from onData; FIRE1 also sets the top of the bar range and is the divisor for the
     * addressable-detector percentage.
     */
    protected SmokeThresholds m_SmokeThresholds = new SmokeThresholds();  //!< thresholds for bar chart

    /**
     * Created in onResume and cleared in onPause, so at most one LoginManager is subscribed while
     * resumed.
     */
    private LoginManager m_LoginManager;
    protected SmokeDisplayChart m_SmokeBar;
    /**
     * Combined with m_HasFaults in onOKStatusChange: the device is OK only when the level is NONE
     * and there are no faults.
     */
    protected AlarmLevelHandler.AlarmLevel m_CurrAlarmLevel = AlarmLevelHandler.AlarmLevel.NONE;
    protected boolean m_HasFaults = false;
    /**
     * Survives view recreation because onCreateView reapplies it through setShowingCamera.
     */
    protected boolean m_ShowingCamera = false;
    protected ImageView m_ViewSwitch;

    protected CameraStateListener m_CameraListener;
    protected DeviceStateListener m_DeviceStateListener;
    protected XlibIfc m_xlib;

    /**
     * Indexes into SUBS_KEYS, so the array order must match, e.g. SK_CURR_FIRE1 = 3 selects
     * CurrThresholds.Fire1Thresh.
     */
    protected final int SK_SMOKE_VALUE       = 0;
    protected final int SK_CURR_FIRE2        = 4;
    protected final int SK_CURR_FIRE1        = 3;
    protected final int SK_CURR_ACTION       = 2;
    protected final int SK_CURR_ALERT        = 1;
    protected final int SK_ALARM_LEVEL       = 5;
    protected final int SK_FAULT_PRESENT     = 6;
    protected final int SK_OPERATING_MODE    = 7;
    protected final int SK_ADR_PIPE_NAME     = 8;

    /**
     * Key suffixes returned by getKeys; onData matches full keys against them with endsWith,
     * adding a leading dot for the last four.
     */
    protected  String[] SUBS_KEYS = {
            "SmokeValue",
            "CurrThresholds.AlertThresh",
            "CurrThresholds.ActionThresh",
            "CurrThresholds.Fire1Thresh",
            "CurrThresholds.Fire2Thresh",
            "AlarmLevel",
            "Faults.FaultPresent",
            "OperatingMode",
            "Pipes.HighestSmokeLevelPipeName"
    };


    @Override
    public String[] getKeys() {
        return SUBS_KEYS;
    }

    /** Called when the subscription is first added to dataSource. */
    @Override
    public void onSubscribed(XDataSource ds) {

        // reflect any fault already present when subscribing
        String FaultPresentStr = ds.getXLib().getParam(ds.makeWholeKey("Faults.FaultPresent"));
        // A missing or empty value leaves m_HasFaults unchanged; a non-integer string makes
        // parseInt throw.
        if ((FaultPresentStr != null) && (FaultPresentStr.length() > 0)) {

            int FaultPresent = Integer.parseInt(FaultPresentStr);
            setHasFaults(FaultPresent != 0);
        }
    }

    @Override
    public XDataConsumer getConsumer() {

        return this;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The cast requires the host to extend BaseDataAccessingActivity.
        BaseDataAccessingActivity ba = (BaseDataAccessingActivity)getActivity();
        XDataSource ds = ba.getDataSource();
        ds.addSubscriber(this);

        // hide the bar and alarm level indicators when the device lacks these parameters
        XlibIfc xlib = ds.getXLib();
        // A null label for any one of these five keys hides the bar, the view switch and all four
        // LEDs; the FIRE2, fault, mode and pipe keys are not checked.
        if (xlib.getParamInfo(ds.makeWholeKey(SUBS_KEYS[SK_SMOKE_VALUE]), XlibIfc.ParamValue.LABEL.ordinal()) == null ||
            xlib.getParamInfo(ds.makeWholeKey(SUBS_KEYS[SK_CURR_FIRE1]), XlibIfc.ParamValue.LABEL.ordinal()) == null ||
            xlib.getParamInfo(ds.makeWholeKey(SUBS_KEYS[SK_CURR_ACTION]), XlibIfc.ParamValue.LABEL.ordinal()) == null ||
            xlib.getParamInfo(ds.makeWholeKey(SUBS_KEYS[SK_CURR_ALERT]), XlibIfc.ParamValue.LABEL.ordinal()) == null ||
            xlib.getParamInfo(ds.makeWholeKey(SUBS_KEYS[SK_ALARM_LEVEL]), XlibIfc.ParamValue.LABEL.ordinal()) == null)
        {
            m_SmokeBar.setVisibility(View.INVISIBLE);
            m_ViewSwitch.setVisibility(View.INVISIBLE);
            for (int element : ALARM_LEVEL_LEDS) {

                // getView() is available here because onResume runs after onCreateView has built
                // the layout.
                ImageView led = (ImageView)getView().findViewById(element);
                led.setVisibility(View.INVISIBLE);
            }
        }

        // setup for notification of login/out account changes
        if (m_LoginManager == null) {

            // The null check prevents a second LoginManager subscription if onResume runs again
            // without onPause in between.
            m_LoginManager = new LoginManager(ds, this);
            ds.addSubscriber(m_LoginManager);
        }

        // Sets the buttons from the current command list right away instead of waiting for an
        // access-level callback.
        updateUiComponents();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Added again by onResume.
        ((BaseDataAccessingActivity) getActivity()).getDataSource().removeSubscriber(this);

        // Dropping the reference lets the next onResume build and subscribe a fresh LoginManager.
        if (m_LoginManager != null) {

            BaseDataAccessingActivity parent = (BaseDataAccessingActivity) getActivity();
            XDataSource ds = parent.getDataSource();
            ds.removeSubscriber(m_LoginManager);
            m_LoginManager = null;
        }
    }

    /**
     * Shows each command button only when the global commands flag is set and the device's
     * comma-separated command list contains its exact name, otherwise sets it GONE; with no
     * activity it does nothing. Example: commands "Reset,Silence" show Reset and Silence and hide
     * Disable and Standby.
     */
    public void updateUiComponents() {

        BaseDataAccessingActivity ba = (BaseDataAccessingActivity)getActivity();
        if (ba != null) {

            XDataSource ds = ba.getDataSource();
            XlibIfc xlib = ds.getXLib();
            String allCmds = xlib.getCommands(ds.getRootKey());
            boolean showReset = false, showDisable = false, showStandby = false;
            boolean showSilence = false;
            // The split does not trim, so an entry with surrounding spaces will not match the
            // names below.
            String cmds[] = allCmds.split(",");
            List<String> list = Arrays.asList(cmds);

            // command buttons are only shown when the commands feature is enabled
            if(SplashScreen.g_CommandsFeat) {

                showReset = list.contains("Reset");
                // The Disable and Standby buttons are keyed on the SetIsolate and SetStandby
                // command names.
                showDisable = list.contains("SetIsolate");
                showStandby = list.contains("SetStandby");
                showSilence = list.contains("Silence");
            }

            // Any button may be absent from the layout, hence each null check.
            View btn = getView().findViewById(R.id.btn_reset);
            if (btn != null) {

                btn.setVisibility(showReset ? View.VISIBLE : View.GONE);
            }

            btn = getView().findViewById(R.id.btn_disable);
            if (btn != null) {

                btn.setVisibility(showDisable ? View.VISIBLE : View.GONE);
            }

            btn = getView().findViewById(R.id.btn_standby);
            if (btn != null) {

                btn.setVisibility(showStandby ? View.VISIBLE : View.GONE);
            }

            btn = getView().findViewById(R.id.btn_silence);
            if (btn != null) {

                btn.setVisibility(showSilence ? View.VISIBLE : View.GONE);
            }

        }
    }

    /** Called by activity when data is received for any of the keys we subscribed to. */
    @Override
    public void onData(XDataSource ds, String key, String value) {
        Log.d("AL_Active_Key", "KEY : " + key + "Value" + value);
        // Evaluated for every key because the smoke readout format depends on the device type.
        boolean isVEA = isAddressableDetector(ds);
        // The suffix tests run top to bottom and the first match wins.
        if (key.endsWith(SUBS_KEYS[SK_SMOKE_VALUE])) {

            // Float.valueOf throws on a non-numeric value, and nothing here catches it.
            float smokeVal = Float.valueOf(value);
            boolean isMetric = ds.getXLib().isMetricUnits();
            if (isVEA){
                 // Addressable detectors show smoke as a whole percentage of FIRE1, e.g. 0.06 with
                 // FIRE1 0.12 reads "50".
                 setSmokeLevel(smokeVal,getAddressabilitySmokeRate(smokeVal));
            } else {
                // Other devices show the raw value string followed by the percent-per-metre or
                // percent-per-foot unit label.
                if (isMetric) {
                    setSmokeLevel(smokeVal, value + " " + ds.getXLib().getString("IDS_UNITS_PERCENT_METRE"));
                } else {
                    setSmokeLevel(smokeVal, value + " " + ds.getXLib().getString("IDS_UNITS_PERCENT_FOOT"));
                }
            }
        }
        else if (key.endsWith(SUBS_KEYS[SK_CURR_ALERT])) {

            // onSmokeThresholdsChanged takes the top of the bar range from FIRE1.
            m_SmokeThresholds.setValue(SmokeThresholds.ALERT, Float.valueOf(value), false);
            onSmokeThresholdsChanged();
        }
        else if (key.endsWith(SUBS_KEYS[SK_CURR_ACTION])) {

            m_SmokeThresholds.setValue(SmokeThresholds.ACTION, Float.valueOf(value), false);
            onSmokeThresholdsChanged();
        }
        else if (key.endsWith(SUBS_KEYS[SK_CURR_FIRE1])) {

            m_SmokeThresholds.setValue(SmokeThresholds.FIRE1, Float.valueOf(value), false);
            onSmokeThresholdsChanged();
            if (isVEA) {

                // The last reading is redrawn against the new FIRE1 because the percentage depends
                // on it; these devices show no separate FIRE1 readout.
                float LastSmokeVal = m_SmokeBar.getValue();
                setSmokeLevel(LastSmokeVal, getAddressabilitySmokeRate(LastSmokeVal));
                m_SmokeBar.setFire1Readout("");
            } else {

                // Non-addressable devices show the raw FIRE1 threshold string next to the bar.
                m_SmokeBar.setFire1Readout(value);
            }
        }
        else if (key.endsWith(SUBS_KEYS[SK_CURR_FIRE2])) {

            m_SmokeThresholds.setValue(SmokeThresholds.FIRE2, Float.valueOf(value), false);
            onSmokeThresholdsChanged();
        }
        else if (key.endsWith("." + SUBS_KEYS[SK_ALARM_LEVEL])) {

            // The handler reads the level from the data source by key rather than from value.
            setAlarmLevel(AlarmLevelHandler.getAlarmLevel(ds, key));
        }
        else if (key.endsWith("." + SUBS_KEYS[SK_FAULT_PRESENT])) {

            // Any non-zero integer counts as a fault present.
            int v = Integer.parseInt(value);
            setHasFaults((v != 0));
        }
        else if (key.endsWith("." + SUBS_KEYS[SK_OPERATING_MODE])) {

            Log.d("OPERATIONAL_MODE", value );
            setOperatingMode(ds, key);
        } else if (key.endsWith("." + SUBS_KEYS[SK_ADR_PIPE_NAME])) {

            Log.d("ADR_PIPE_WITH_HISHEST_SMOKE", value );
            // A layout without this view silently skips the pipe name.
            TextView pipeView = (TextView)getView().findViewById(R.id.adr_pipe_name);
            if (pipeView != null) pipeView.setText(value);
        }
    }

    /**
     * Fails fast when the host doesn't implement CameraStateListener, because setShowingCamera
     * calls it without checking.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {

            m_CameraListener = (CameraStateListener)activity;
        } catch (ClassCastException e) {

            throw new ClassCastException("activity did not implement CameraStateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_device_state, container, false);
        // Each button is wired only if the layout contains it; every handler goes through
        // execCommand.
        Button btn = (Button)v.findViewById(R.id.btn_reset);
        if (btn != null) {

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onReset();
                }
            });
        }
        btn = (Button)v.findViewById(R.id.btn_silence);
        if (btn != null) {

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onSilence();
                }
            });
        }
        btn = (Button)v.findViewById(R.id.btn_disable);
        if (btn != null) {

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onDisable();
                }
            });
        }
        btn = (Button)v.findViewById(R.id.btn_standby);
        if (btn != null) {

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onStandby();
                }
            });
        }

        m_ViewSwitch = (ImageView)v.findViewById(R.id.view_switch);
        if (m_ViewSwitch != null) {

            m_ViewSwitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    onToggleCamMode();
                }
            });
        }
        // Reapplies the stored camera mode to the new switch image and notifies the host again.
        setShowingCamera(m_ShowingCamera);

        // The view with id bar_smoke must be a SmokeDisplayChart, which also implements
        // DeviceStateListener.
        m_SmokeBar = (SmokeDisplayChart)v.findViewById(R.id.bar_smoke);
        try {

            m_DeviceStateListener = m_SmokeBar;
        } catch (ClassCastException e) {

            throw new ClassCastException("SmokeDisplayChart did not implement DeviceStateListener");
        }
        // Pushes the current thresholds and OK state into the freshly created chart so it reflects
        // data received before the view was rebuilt.
        onSmokeThresholdsChanged();
        onOKStatusChange();

        return v;
    }

    /**
     * Requires an access level above NONE, then shows a confirmation dialog and executes cmd with
     * params at the device root key only when it is confirmed. Without a login it shows a short
     * toast with the localized need-login label instead.
     */
    protected void execCommand(final String cmd, final String params) {

        final BaseDataAccessingActivity act = (BaseDataAccessingActivity)getActivity();
        final XDataSource ds = act.getDataSource();
        if (LoginManager.getAccessLevel(ds).getLevel() != LoginManager.AccessLevel.NONE) {

            FragNetworkState.showConfirmationAlert(getActivity(),
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int which) {

                                                           ds.getXLib().execute(act.getDataSource().getRootKey(), cmd, params);
                                                       }
                                                   });
        } else {

            Toast.makeText(act, act.getLabel("IDS_UI_NEED_LOGIN"), Toast.LENGTH_SHORT).show();
        }
    }

    protected void onReset() {

        execCommand("Reset", "");
    }

    protected void onSilence() {

        execCommand("Silence", "");
    }

    protected void onDisable() {

        execCommand("Disable", "");
    }

    protected void onStandby() {

        execCommand("Standby", "");
    }

    protected void onToggleCamMode() {

        setShowingCamera(!m_ShowingCamera);
    }

    /**
     * The switch shows the icon for the other view: the detail-status icon while the camera is
     * shown, the camera icon otherwise.
     */
    protected void setShowingCamera(boolean show) {

        m_ShowingCamera = show;
        ImageSwitcherCustom.switchImage(m_ViewSwitch, m_ShowingCamera ? R.drawable.view_switch_detail_status : R.drawable.view_switch_cam, getActivity());
        m_CameraListener.showCameraView(m_ShowingCamera);
    }

    /**
     * The chart is told first, then the level is stored, so onOKStatusChange sees the new value.
     */
    protected void setAlarmLevel(AlarmLevelHandler.AlarmLevel lev) {

        m_SmokeBar.setAlarmLevel(lev);
        m_CurrAlarmLevel = lev;
        onOKStatusChange();
    }

    protected void setHasFaults(boolean hasFaults) {

        m_HasFaults = hasFaults;
        onOKStatusChange();
    }

    /**
     * Skips the update when the view is gone, e.g. data arriving after the view was destroyed.
     */
    protected void setSmokeLevel(float smokeVal, String txtVal) {

        View v = getView();
        if(v != null) {
            TextView txt;
            txt = (TextView) v.findViewById(R.id.smoke_readout);
            txt.setText(txtVal);

            m_SmokeBar.setValue(smokeVal);
        }
    }

    /**
     * The bar spans 0 to FIRE1, so readings above FIRE1 go past the range; until FIRE1 arrives the
     * top is whatever SmokeThresholds starts with.
     */
    protected void onSmokeThresholdsChanged() {

        m_SmokeBar.setRange(0, m_SmokeThresholds.getValue(SmokeThresholds.FIRE1));
        m_SmokeBar.setSmokeThresholds(m_SmokeThresholds);
    }

    /**
     * Example: level NONE with a fault present gives false; level NONE without faults gives true.
     */
    protected void onOKStatusChange() {

        boolean ok = (m_CurrAlarmLevel == AlarmLevelHandler.AlarmLevel.NONE) && !m_HasFaults;
        m_DeviceStateListener.notifyDeviceOKState(ok);
    }

    /** Called when the user's access level changes. */
    @Override
    public void onAccessLevelChanged(LoginManager.AccessLevel newLevel) {

        updateUiComponents();
    }

    /**
     * Notifies the device state listener whether the operating mode at the given key is ENABLED.
     */
    public void setOperatingMode(XDataSource ds, String key) {

        // Uses the parameter's numeric index, not the value string, and maps it to XOperatingMode
        // by ordinal; a null, non-numeric or out-of-range index is caught and logged, and the
        // listener is not notified.
        String indexStr = ds.getXLib().getParamInfo(key, XlibIfc.ParamValue.INDEX.ordinal());
        try {
            int index = Integer.parseInt(indexStr);
            XlibIfc.XOperatingMode mode = XlibIfc.XOperatingMode.values()[index];
            if (mode == XlibIfc.XOperatingMode.ENABLED)
                m_DeviceStateListener.notifyDeviceOperatingState(true);
            else
                m_DeviceStateListener.notifyDeviceOperatingState(false);

        } catch (Exception e) {

            Log.e("Invalid Operating mode index: ", key+ " = " + indexStr);
        }

    }

    /**
     * Compares the root key's label with the addressable_detector_type string resource;
     * getResources needs the fragment to be attached.
     */
    public boolean isAddressableDetector(XDataSource ds){
            XlibIfc xlib = ds.getXLib();
            String DevType = xlib.getLabel(ds.getRootKey());
            return (DevType!=null && DevType.equals(getResources().getString(R.string.addressable_detector_type)));

    }
    /**
     * Returns smoke over FIRE1 as a rounded percentage capped at 999, e.g. 0.3 over 0.1 gives
     * "300" and 1.2 over 0.1 gives "999"; it returns an empty string while FIRE1 is zero.
     */
    public String getAddressabilitySmokeRate(float smokeVal){

        String result = "";
        float maxRateValue = 0;
        maxRateValue = m_SmokeThresholds.getValue(SmokeThresholds.FIRE1);
        // Skipping a zero FIRE1 avoids dividing by zero, which would give an infinite or NaN rate.
        if (maxRateValue!=0){

            int smokeRateValue  = Math.round(smokeVal/maxRateValue*100);
            if (smokeRateValue>999) smokeRateValue = 999;
            result = String.valueOf(smokeRateValue);
        }
        return result;
    }
}
