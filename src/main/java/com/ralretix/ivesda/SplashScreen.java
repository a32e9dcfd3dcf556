/*
 * Startup screen that reads the data library's supported features into public static flags, works
 * out a cell width from the screen, and moves on after 1500 ms. With USB connectivity it first
 * starts USB comms and ends the process if they fail; otherwise it opens NetworkActivity on a
 * cleared task. Without USB it opens ConnectionSetupActivity and finishes.
 */
package com.ralretix.ivesda;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;

import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.app.AvantiDisplayApplication;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;

public class SplashScreen extends BaseDataAccessingActivity {

	// Set the duration of the splash screen
	public static final int SPLASH_DISPLAY_LENGTH = 1500;
	/**
	 * Feature flags, each set to true or false on every onCreate from isFeatureSupported; they
	 * stay false before the first run.
	 */
	public static boolean g_ConfigFeat = false;
	public static boolean g_EventLogFeat = false;
	public static boolean g_USBmodeFeat = false;
	public static boolean g_CommandsFeat = false;
	public static boolean g_LoginFeat = false;
	
	/**
	 * Two thirds of the screen width, split into four. Example: 1080 px gives (int)723.6 / 4 =
	 * 180. It stays 0 if calcCellWidth throws.
	 */
	public static int CELL_WIDHT = 0;

	protected XlibIfc mXlib;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requested before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The data source must be set up before getDataSource is used for the feature checks
		// below.
		initDataSource("");
		setContentView(R.layout.splash_screen);
		// A failure here is only logged, leaving CELL_WIDHT at its previous value.
		try {
			calcCellWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Get the features supported by the xLib layer.
		mXlib = getDataSource().getXLib();
		if (mXlib.isFeatureSupported(XlibIfc.XlibFeature.FEAT_CONFIG.ordinal())) {
			g_ConfigFeat = true;
		} else {
			g_ConfigFeat = false;
		}
		if (mXlib.isFeatureSupported(XlibIfc.XlibFeature.FEAT_EVENT_LOG.ordinal())) {
			g_EventLogFeat = true;
		} else {
			g_EventLogFeat = false;
		}
		if (mXlib.isFeatureSupported(XlibIfc.XlibFeature.FEAT_COMMANDS.ordinal())) {
			g_CommandsFeat = true;
		} else {
			g_CommandsFeat = false;
		}
		if (mXlib.isFeatureSupported(XlibIfc.XlibFeature.FEAT_LOGIN.ordinal())) {
			g_LoginFeat = true;
		} else {
			g_LoginFeat = false;
		}
		
		// Check if the USB connectivity enabled
		if (mXlib.isFeatureSupported(XlibIfc.XlibFeature.FEAT_CONNECTIVITY_USB.ordinal())) {
			g_USBmodeFeat = true;
			boolean commsStarted = mXlib.initComms("USB");

			if (!commsStarted) {
				// Exit the app.
				System.exit(0);
			} else {
			
				// The Handler is created on the main thread, so the navigation runs there after
				// the delay.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						doNavigateToNetworkScreen();

					}
				}, SPLASH_DISPLAY_LENGTH);
			}

		} else {
			g_USBmodeFeat = false;
			// run a delay for network/usb connection screen to be init after first screen
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					finishTaskAndGoNext();

				}
			}, SPLASH_DISPLAY_LENGTH);
		}

	}

	private void finishTaskAndGoNext() {
		Intent mainIntent = new Intent(SplashScreen.this,
				ConnectionSetupActivity.class);
		SplashScreen.this.startActivity(mainIntent);
		SplashScreen.this.finish();
	}

	private void calcCellWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int pixelHeight = metrics.heightPixels;
		CELL_WIDHT = (int) (metrics.widthPixels * 0.67) / 4;
	}

	private void doNavigateToNetworkScreen() {

		((AvantiDisplayApplication) getApplication()).setLabel("USB");
		Intent mIntent = new Intent();
		mIntent.setClass(this, NetworkActivity.class);
		// Clearing the task, together with finish, leaves no splash screen to return to.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mIntent);
		finish();

	}
}
