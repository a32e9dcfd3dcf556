package com.ralretix.ivesda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.ralretix.ivesda.app.AvantiDisplayApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start, from the launcher, through the real Application and the native stand-in. It also saves
 * a picture of each screen it reaches under target/screens/ (the README's start command).
 */
public class StartTest extends AppTestBase {

	@Test
	public void launcherShowsSplashThenConnectionScreenWithAgreement() throws Exception {
		assertTrue(app() instanceof AvantiDisplayApplication);
		assertNotNull(app().getXlib());

		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		saveScreen(splash, null, "1_splash");
		idle(SplashScreen.SPLASH_DISPLAY_LENGTH);
		assertTrue(splash.isFinishing());

		Activity next = follow(splash);
		assertTrue(next instanceof ConnectionSetupActivity);
		Dialog eula = ShadowDialog.getLatestDialog();
		assertTrue(eula instanceof AlertDialog && eula.isShowing());
		saveScreen(next, eula, "2_connection_agreement");

		((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(eula.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(next).getBoolean("eula_accepted", false));
		assertNotNull(next.findViewById(R.id.mListView));
		saveScreen(next, null, "3_connection");
	}

	@Test
	public void languageChosenInSettingsIsLoadedAtStart() {
		String english = app().getXlib().getString("IDS_UI_CANCEL");
		assertEquals("en", app().getXlib().getLoadedLanguage());
		assertFalse(english.isEmpty());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("language", "Deutsch").commit();
		app().start();
		assertEquals("de", app().getXlib().getLoadedLanguage());
		String german = app().getXlib().getString("IDS_UI_CANCEL");
		assertFalse(german.isEmpty());
		assertNotEquals(english, german);
	}

	@Test
	public void startExtractsTheStringTablesAgainAfterAFailedCopyAndGoesOnWithoutThem() throws Exception {
		java.io.File files = app().getFilesDir(), en = new java.io.File(files, "lang_en.txt");
		java.io.File marker = new java.io.File(files, app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName);
		// A new version whose copy of lang_en.txt fails (a folder is in its way) copies it at the next start.
		marker.delete();
		assertTrue(en.delete() && en.mkdir());
		app().start();
		assertTrue(en.delete());
		app().start();
		assertTrue(en.isFile());

		// With the version extracted and no string table left, the library lists no languages; the start goes on.
		marker.createNewFile();
		assertTrue(en.delete() && new java.io.File(files, "lang_de.txt").delete());
		app().start();
		assertEquals("", app().getXlib().listLanguages());
	}
}
