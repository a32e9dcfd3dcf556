/*
 * Tests the network screen and the screens it opens, using the real activities. order and tile
 * read the adapter in its current sort, colours renders a tile's surface to sample its fill and
 * frame, and login steps through the user-list and PIN dialogs. menu opens the nav bar's popup,
 * and await polls the main looper for changes made on another thread. The tests cover tile
 * contents and state, the sort tabs, tapping a tile, the summary counts, login and logout, network
 * and application settings, About, a USB start with live changes, and unsubscribing on exit.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralretix.avanti.XlibIfc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network screen and the screens reached from it, through the real activities and
 * the native stand-in (stubs/xlib/network.txt; network_usb.txt for the USB start).
 */
public class NetworkScreenTest extends AppTestBase {

	/** R.color.ui_smoke_none and ui_smoke_fire, the tile's normal and alarm fills. */
	private static final int NONE = 0xFF4CAF50, FIRE = 0xFFD50000;

	private static NetworkGridAdapter grid(Activity net) {
		// Reads the activity's adapter field directly rather than asking the GridView for its
		// adapter.
		return ((NetworkActivity) net).mNetworkGridAdapter;
	}

	private static List<String> order(Activity net) {
		List<String> keys = new ArrayList<>();
		// Keys come out in display order, so this reflects whichever sort tab was last chosen.
		for (int i = 0; i < grid(net).getCount(); i++) keys.add(grid(net).getItemKey(i));
		return keys;
	}

	private static View tile(Activity net, String key) {
		GridView gv = (GridView) net.findViewById(R.id.network_grid);
		// Builds a fresh view for the key's current position, so it shows the state at the time of
		// the call.
		return grid(net).getView(order(net).indexOf(key), null, gv);
	}

	/** Centre and edge colours of the tile's SquareView as it draws itself. */
	private static int[] colours(View tile) {
		View sq = tile.findViewById(R.id.tilesurface);
		// Measuring and laying out at exactly 100×100 gives the view a size to draw at, before it
		// draws into an ARGB_8888 bitmap.
		int spec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
		sq.measure(spec, spec);
		sq.layout(0, 0, 100, 100);
		Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		sq.draw(new Canvas(bmp));
		// Pixel (50,50) samples the fill, and pixel (2,50), near the left edge, samples the frame,
		// if there is one.
		return new int[] { bmp.getPixel(50, 50), bmp.getPixel(2, 50) };
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static boolean shown(Activity a, int id) {
		return shown(a.getWindow().getDecorView(), id);
	}

	private static void assertArrayEquals(int[] expected, int[] actual) {
		// Compares by text so a failure prints both arrays; colours print as signed ints.
		assertEquals(Arrays.toString(expected), Arrays.toString(actual));
	}

	/** Lets the main looper run until the stand-in's live changes (on a thread of their own) make the condition true. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 tries 20 ms apart (about 10 s); if the condition is still false, the final
		// assert fails with "timed out".
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static View loginButton(Activity a) {
		return a.findViewById(R.id.nav_login).findViewById(R.id.login_button);
	}

	private static void clickRight(Activity a) {
		((ViewGroup) a.findViewById(R.id.nav_right)).getChildAt(0).performClick();
		idle(0);
	}

	private static void login(Activity a, int user, String pin) {
		loginButton(a).performClick();
		idle(0);
		// Each idle(0) lets the next dialog open, so getLatestDialog returns the user list here
		// and the PIN dialog below.
		AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(users).clickOnItem(user);
		idle(0);
		AlertDialog pinDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(pinDialog).getView()).setText(pin);
		pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** Opens item 1 (settings) or 2 (About) of the nav bar's menu and follows it. */
	private static Activity menu(Activity net, int item) {
		// The popup is opened from nav_main_setting, then its listener is called directly with the
		// item found by id 1 or 2.
		net.findViewById(R.id.nav_main_setting).findViewById(R.id.login_button).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		idle(0);
		return follow(net);
	}

	@Test
	public void gridShowsEveryDeviceWithTypeZoneLocationIconsAndState() throws Exception {
		Activity net = openNetworkScreen();
		idle(0);
		saveScreen(net, null, "4_network");
		// Four devices are on the grid.
		assertEquals("4", text(net, R.id.device_count));

		View asp101 = tile(net, "ASP101"), asp102 = tile(net, "ASP102"), adr202 = tile(net, "ADR202");
		assertEquals(Arrays.asList("Aspirating", "1", "Server room"),
				Arrays.asList(text(asp101, R.id.device_type), text(asp101, R.id.vesda_zone), text(asp101, R.id.location)));
		assertEquals("Addressable", text(adr202, R.id.device_type));
		assertTrue(shown(asp101, R.id.fault_count));
		assertFalse(shown(asp101, R.id.alarm_icon));
		assertTrue(shown(asp102, R.id.alarm_icon));
		assertFalse(shown(asp102, R.id.fault_count));
		assertFalse(shown(asp102, R.id.inotification_fault));

		// An enabled device has no isolated/standby frame; the lost one is greyed.
		assertArrayEquals(new int[] { NONE, NONE }, colours(asp101));
		// ADR202 is lost and ADR201 is not; the lost tile's centre differs from the normal fill.
		assertTrue(grid(net).isDeviceLost("ADR202"));
		assertFalse(grid(net).isDeviceLost("ADR201"));
		assertNotEquals(NONE, colours(adr202)[0]);
	}

	@Test
	public void gridSortsByAlarmsFaultsFirstAndZone() {
		Activity net = openNetworkScreen();
		// By default the device with an alarm (ASP102) leads. On the faults tab, the device with a
		// fault (ASP101) leads instead.
		assertEquals(Arrays.asList("ASP102", "ASP101", "ADR201", "ADR202"), order(net));
		net.findViewById(R.id.tab_faults).performClick();
		assertEquals(Arrays.asList("ASP101", "ASP102", "ADR201", "ADR202"), order(net));
		net.findViewById(R.id.tab_vesdazone).performClick();
		assertEquals("ASP101", order(net).get(0));
		assertEquals("ASP102", order(net).get(1));
		net.findViewById(R.id.tab_arlam).performClick();
		assertEquals("ASP102", order(net).get(0));
	}

	@Test
	public void tapOpensDeviceDetailsButALostDeviceShowsTheMessage() {
		Activity net = openNetworkScreen();
		idle(0);
		GridView gv = (GridView) net.findViewById(R.id.network_grid);
		int lost = order(net).indexOf("ADR202"), present = order(net).indexOf("ASP101");
		// Tapping the lost tile only shows a toast, and no activity starts.
		gv.performItemClick(tile(net, "ADR202"), lost, 0);
		assertEquals("The device is lost", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(net).getNextStartedActivity());

		gv.performItemClick(tile(net, "ASP101"), present, 0);
		// Tapping a present tile starts DeviceDetailsActivity, with the serial passed as
		// DeviceSerial.
		android.content.Intent next = shadowOf(net).getNextStartedActivity();
		assertEquals(DeviceDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ASP101", next.getStringExtra("DeviceSerial"));
	}

	@Test
	public void summaryShowsFaultAndAlarmCountsAndAGreenConnection() {
		Activity net = openNetworkScreen();
		idle(0);
		assertTrue(shown(net, R.id.fault_text) && shown(net, R.id.alarm_text));
		// With one fault and one alarm, both counts show and the normal text is hidden.
		assertFalse(shown(net, R.id.normal_text));
		assertEquals("1", text(net, R.id.fault_text));
		assertEquals("1", text(net, R.id.alarm_text));
		TextView label = (TextView) net.findViewById(R.id.connection_label);
		assertEquals("Lab", label.getText().toString());
		assertEquals(net.getResources().getColor(R.color.green), label.getCurrentTextColor());
	}

	@Test
	public void loginFromTheNavBarFollowsTheUserAndRefusesAWrongPin() {
		Activity net = openNetworkScreen();
		// User 1 with a wrong PIN stays logged out at access level 0; the same user with 2222 logs
		// in as Administrator and sees the reset button.
		login(net, 1, "9999");
		assertEquals("Login", ((Button) loginButton(net)).getText().toString());
		assertEquals("0", app().getXlib().getParam("CurrentAccessLevel"));

		login(net, 1, "2222");
		assertEquals("Logout", ((Button) loginButton(net)).getText().toString());
		assertEquals("Administrator", text(net.findViewById(R.id.nav_login), R.id.login_access_level));
		assertTrue(shown(net, R.id.btn_reset));

		// Pressing the button while logged in logs out and brings the access level back to 0.
		loginButton(net).performClick();
		idle(0);
		assertEquals("Login", ((Button) loginButton(net)).getText().toString());
		assertEquals("0", app().getXlib().getParam("CurrentAccessLevel"));
	}

	@Test
	public void networkSettingsAreForAdminsAndChangeThePinAndTheNetworkTime() {
		Activity net = openNetworkScreen();
		login(net, 0, "1111");
		// User 0 is not allowed into network settings, so the right nav action only shows a toast.
		clickRight(net);
		assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(net).getNextStartedActivity());

		// Logs out the first user before logging in user 1 as Administrator.
		loginButton(net).performClick();
		idle(0);
		login(net, 1, "2222");
		clickRight(net);
		Activity settings = follow(net);
		assertTrue(settings instanceof NetworkSettingsActivity);
		EditText current = (EditText) settings.findViewById(R.id.edt_current_password);
		EditText fresh = (EditText) settings.findViewById(R.id.edt_new_password);
		current.setText("1111");
		fresh.setText("4321");
		// A wrong current PIN fails. The right one succeeds, and the library then accepts 4321 for
		// Administrator.
		clickRight(settings);
		assertEquals("Action failed", ShadowToast.getTextOfLatestToast());
		current.setText("2222");
		clickRight(settings);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		assertTrue(app().getXlib().login("Administrator", "4321"));

		ListView options = (ListView) settings.findViewById(R.id.settings_options);
		// Option 1 shows the network-time pane.
		options.performItemClick(options.getChildAt(1), 1, 1);
		assertTrue(shown(settings, R.id.network_time));
		// In an afternoon, where a 12-hour clock would turn 09 into 21.
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Shifts the default zone so the local hour is 14. For example, with a UTC hour of 20 the
		// zone is GMT-06:00. UTC hours 0 to 23 give offsets from +14 down to -09.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - utcHour)));
		try {
			settings.findViewById(R.id.btn_time).performClick();
			Dialog picker = ShadowDialog.getLatestDialog();
			TimePicker hm = (TimePicker) picker.findViewById(R.id.timeHourMinutes);
			hm.setHour(9);
			hm.setMinute(5);
			((TimePicker) picker.findViewById(R.id.timeSeconds)).setMinute(7);
			picker.findViewById(R.id.btn_set).performClick();
			assertEquals("09:05:07", text(settings, R.id.btn_time));
			assertFalse(picker.isShowing());
		} finally {
			// Restores the zone even on failure, so later tests keep the real default.
			TimeZone.setDefault(zone);
		}
		// The commit pane that Save added is not on the back stack: Back leaves the settings.
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void applicationSettingsChangeLanguageAndUnitsAndShowVersions() {
		Activity net = openNetworkScreen();
		Activity settings = menu(net, 1);
		assertTrue(settings instanceof ApplicationSettingsActivity);
		// The second line of the version text is the library's version.
		assertEquals(app().getXlib().getLibVersion(), text(settings, R.id.txt_version).split("\n")[1]);
		((Spinner) settings.findViewById(R.id.sp_language)).setSelection(1);
		ListView options = (ListView) settings.findViewById(R.id.settings_options);
		options.performItemClick(options.getChildAt(1), 1, 1);
		assertTrue(shown(settings, R.id.smokeunit));
		((Spinner) settings.findViewById(R.id.sp_unit)).setSelection(1);
		// Language index 1 and unit index 1 are chosen, then Back leaves the screen. The library
		// then reports German, non-metric units, "%/ft" and the value 0.0037.
		settings.onBackPressed();

		XlibIfc xlib = app().getXlib();
		assertEquals("de", xlib.getLoadedLanguage());
		assertFalse(xlib.isMetricUnits());
		assertEquals("%/ft", xlib.getParamInfo("ASP101.SmokeValue", XlibIfc.ParamValue.UNITS.ordinal()));
		assertEquals("0.0037", xlib.getParam("ASP101.SmokeValue"));
		// A new settings activity shows the saved unit choice and the German label "Sprache".
		Activity again = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
		assertEquals(1, ((Spinner) again.findViewById(R.id.sp_unit)).getSelectedItemPosition());
		assertEquals("Sprache", ((TextView) ((ListView) again.findViewById(R.id.settings_options)).getChildAt(0)
				.findViewById(R.id.label)).getText().toString());
	}

	@Test
	public void aboutShowsVersionsAndAboutLines() {
		Activity about = menu(openNetworkScreen(), 2);
		assertTrue(about instanceof AboutUsFragment);
		assertTrue(text(about, R.id.txt_version).endsWith("\n" + app().getXlib().getLibVersion()));
		String lines = text(about, R.id.txt_informationss);
		assertTrue(lines.startsWith(app().getXlib().getString("IDS_UI_ABOUT_LINE1") + "\n"));
		// The About text has exactly three lines, and the first is IDS_UI_ABOUT_LINE1.
		assertEquals(3, lines.split("\n").length);
	}

	@Test
	public void usbStartOpensTheNetworkScreenThatFollowsLiveChangesUntilDisconnected() throws Exception {
		String normal = System.getProperty("xlib.network");
		try {
			// The property points the library at network_usb.txt, and start() restarts the app so
			// it is read; finally restores the usual file.
			System.setProperty("xlib.network", normal.replace("network.txt", "network_usb.txt"));
			app().start();
			Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			idle(SplashScreen.SPLASH_DISPLAY_LENGTH);
			// After the splash, a USB start goes straight to the network screen.
			final Activity net = follow(splash);
			assertTrue(net instanceof NetworkActivity);
			assertTrue(acceptAgreement());
			assertEquals("USB", text(net, R.id.connection_label));
			assertTrue(grid(net).isDeviceLost("USB2"));
			assertTrue(shown(net, R.id.normal_text));
			assertTrue(shown(tile(net, "USB1"), R.id.inotification_fault));
			// Its PIN table lists the Administrator (level 2) before the Operator (level 1).
			login(net, 1, "1111");
			assertEquals("Operator", text(net.findViewById(R.id.nav_login), R.id.login_access_level));

			// A second later USB2 comes back and USB1 goes into Fire 1.
			idle(1000);
			await(() -> !grid(net).isDeviceLost("USB2") && shown(net, R.id.alarm_text));
			assertEquals("1", text(net, R.id.alarm_text));
			assertEquals("USB1", order(net).get(0));
			assertEquals(FIRE, colours(tile(net, "USB1"))[0]);
			// On the USB2 tile the centre is the normal fill and the frame is grey.
			assertArrayEquals(new int[] { NONE, Color.GRAY }, colours(tile(net, "USB2")));

			// Another second later the link drops: the grid is cleared with the message.
			idle(1000);
			// When the link drops, the grid empties and the count reads 0.
			await(() -> grid(net).getCount() == 0);
			assertEquals("The connection was lost.", ShadowToast.getTextOfLatestToast());
			assertEquals("0", text(net, R.id.device_count));
		} finally {
			System.setProperty("xlib.network", normal);
		}
	}

	@Test
	public void leavingTheNetworkScreenRemovesTheLoginManagerItSubscribed() {
		NetworkActivity net = (NetworkActivity) openNetworkScreen();
		// The subscriber is kept, so that after Back, addSubscriber can show whether it was
		// removed.
		com.ralretix.ivesda.common.LoginManager subscribed = net.m_LoginManager;
		net.onBackPressed();
		assertTrue(net.isFinishing());
		// The data source takes a subscriber only once, so it takes this one again only if removed.
		assertTrue(net.getDataSource().addSubscriber(subscribed));
	}
}
