/*
 * Drives the connection screen in Robolectric. Each test stores connections through the app's
 * XlibIfc, reaches ConnectionSetupActivity from the splash screen or builds it directly, acts on
 * the views of the fragment in the detail frame, and checks rows, dialogs, toasts and the next
 * started activity. The view helpers look views up through shown(), so they act on whichever
 * fragment the last transaction left in the frame. Each click helper idles the main looper, so
 * fragment changes and dialogs settle before the next assertion.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralretix.avanti.XlibIfc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connection screen (ConnectionSetupActivity with FragEarlierConnections and
 * CreateConnectionFragment) through its own views, dialogs and the native stand-in.
 */
public class ConnectionSetupTest extends AppTestBase {

	private XlibIfc xlib() {
		return app().getXlib();
	}

	/** The fragment shown on top in the screen's detail frame. */
	private static Fragment shown(Activity setup) {
		// Every view helper goes through this lookup, so after the create and select buttons
		// switch fragments, the ids resolve in the new fragment. If no fragment is in the frame,
		// this returns null and view() throws.
		return ((FragmentActivity) setup).getSupportFragmentManager().findFragmentById(R.id.detail_content_frame);
	}

	private static View view(Activity setup, int id) {
		return shown(setup).getView().findViewById(id);
	}

	private static String text(Activity setup, int id) {
		return ((TextView) view(setup, id)).getText().toString();
	}

	/**
	 * setText still runs the EditText's input filters, so a value the filter refuses never reaches
	 * the field; the bad-IP test depends on this.
	 */
	private static void type(Activity setup, int id, String text) {
		((EditText) view(setup, id)).setText(text);
	}

	private static void click(Activity setup, int id) {
		view(setup, id).performClick();
		// Idling for zero time runs only the main-looper work that is already due, such as posted
		// fragment transactions and dialog setup.
		idle(0);
	}

	/** The connection list shown, rows as "name|address|Direct or Discover". */
	private static String rows(Activity setup) {
		ListView list = (ListView) view(setup, R.id.mListView);
		StringBuilder sb = new StringBuilder();
		// A list without an adapter and an empty list both give an empty string, which the create
		// test expects before anything is stored.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.txt_connection_name)).getText()).append('|')
					.append(((TextView) row.findViewById(R.id.txt_time)).getText()).append('|')
					.append(((TextView) row.findViewById(R.id.txt_date)).getText()).append(';');
		}
		return sb.toString();
	}

	private static void tapRow(Activity setup, int position) {
		ListView list = (ListView) view(setup, R.id.mListView);
		// The clicked row is a fresh view from getView rather than one attached to the list, and
		// both position and id are passed as the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle(0);
	}

	private static AlertDialog shownAlert() {
		Dialog d = ShadowDialog.getLatestDialog();
		// This fails the test unless the most recent dialog is an AlertDialog that is still
		// showing, so callers never get a closed or non-alert dialog.
		assertTrue(d instanceof AlertDialog && d.isShowing());
		return (AlertDialog) d;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	/** Taps the row and answers the password dialog that a connection without stored password opens. */
	private static void connectWithPassword(Activity setup, int position, String password) {
		tapRow(setup, position);
		AlertDialog dialog = shownAlert();
		((EditText) shadowOf(dialog).getView()).setText(password);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static String startedClass(Activity from) {
		// getNextStartedActivity takes the intent out of the queue, so a second call with nothing
		// new started returns null, and startedClass then answers null.
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void agreementDeclineLeavesAcceptIsNotAskedAgain() {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		idle(SplashScreen.SPLASH_DISPLAY_LENGTH);
		// The first activity after the splash screen shows the agreement, and declining it must
		// finish that activity.
		Activity first = follow(splash);
		press(shownAlert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());

		// Nothing was stored by the decline, so a new ConnectionSetupActivity asks again; this
		// time it is accepted.
		Activity second = Robolectric.buildActivity(ConnectionSetupActivity.class).setup().get();
		AlertDialog eula = shownAlert();
		press(eula, DialogInterface.BUTTON_POSITIVE);
		assertFalse(second.isFinishing());

		Robolectric.buildActivity(ConnectionSetupActivity.class).setup().get();
		// A third instance opens no new dialog, so the latest dialog is still the accepted one.
		// Acceptance outlives the activity that showed it.
		assertSame(eula, ShadowDialog.getLatestDialog());
	}

	@Test
	public void listShowsStoredConnections() {
		xlib().storeConnection("Lab", "ETH_DIR", NET_IP + ":502", NET_PASSWORD);
		xlib().storeConnection("Hall", "ETH_ANY", "127.0.0.9");
		Activity setup = startToConnectionScreen();
		assertEquals("Earlier connections", text(setup, R.id.earlier_conn_text));
		assertEquals("Lab|127.0.0.1:502|Direct;Hall|127.0.0.9|Discover;", rows(setup));

		// Going to the create form and back to the list rebuilds it with the same rows in the same
		// order.
		setup.findViewById(R.id.btn_create_connection).performClick();
		idle(0);
		setup.findViewById(R.id.btn_select_connection).performClick();
		idle(0);
		assertEquals("Lab|127.0.0.1:502|Direct;Hall|127.0.0.9|Discover;", rows(setup));
	}

	@Test
	public void createConnectionSavesAndCancelReturnsToList() {
		Activity setup = startToConnectionScreen();
		assertEquals("", rows(setup));
		setup.findViewById(R.id.btn_create_connection).performClick();
		idle(0);
		assertTrue(shown(setup) instanceof CreateConnectionFragment);
		type(setup, R.id.edt_conn_label, "Lab");
		type(setup, R.id.edt_ip, NET_IP);
		click(setup, R.id.discover);
		// Discover hides the IP row; switching back to direct shows it again with the typed
		// address kept.
		assertEquals(View.GONE, view(setup, R.id.ip_layout).getVisibility());
		click(setup, R.id.direct);
		assertEquals(View.VISIBLE, view(setup, R.id.ip_layout).getVisibility());
		assertEquals(NET_IP, text(setup, R.id.edt_ip));
		click(setup, R.id.cht_box_advance_option);
		assertEquals(View.VISIBLE, view(setup, R.id.tableRow3).getVisibility());
		type(setup, R.id.edt_port, "502");
		click(setup, R.id.cht_box_storepassword_option);
		assertEquals(View.VISIBLE, view(setup, R.id.tableRow4).getVisibility());
		type(setup, R.id.edt_pwd, NET_PASSWORD);
		EditText pwd = (EditText) view(setup, R.id.edt_pwd);
		// Only the variation bits are compared: the field starts masked as a password, and
		// show-password clears the variation to 0.
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType() & InputType.TYPE_MASK_VARIATION);
		click(setup, R.id.cht_box_showpassword_option);
		assertEquals(0, pwd.getInputType() & InputType.TYPE_MASK_VARIATION);

		click(setup, R.id.btn_connect);
		assertEquals("Connection saved", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(setup) instanceof FragEarlierConnections);
		assertEquals("Lab|127.0.0.1:502|Direct;", rows(setup));
		// The stored record must match this pattern: name, type, address with port, any number of
		// digits, then 0 and 1.
		assertTrue(xlib().getStoredConnections().matches("Lab,ETH_DIR,127\\.0\\.0\\.1:502,\\d+,0,1"));

		setup.findViewById(R.id.btn_create_connection).performClick();
		idle(0);
		type(setup, R.id.edt_conn_label, "Other");
		// Cancel discards the half-filled "Other" form, and the list still shows only Lab.
		click(setup, R.id.btn_cancel);
		assertTrue(shown(setup) instanceof FragEarlierConnections);
		assertEquals("Lab|127.0.0.1:502|Direct;", rows(setup));
	}

	@Test
	public void badIpIsFilteredOrRefusedWithItsMessage() {
		Activity setup = startToConnectionScreen();
		setup.findViewById(R.id.btn_create_connection).performClick();
		idle(0);
		type(setup, R.id.edt_conn_label, "Lab");
		// An octet above 255 is refused by the filter as a whole, leaving the field empty, while
		// an incomplete "127.0.0" passes typing and is refused only at connect.
		type(setup, R.id.edt_ip, "127.0.0.256");
		assertEquals("", text(setup, R.id.edt_ip));
		type(setup, R.id.edt_ip, "127.0.0");
		assertEquals("127.0.0", text(setup, R.id.edt_ip));
		click(setup, R.id.btn_connect);
		assertEquals("Please enter a valid IP address.", shadowOf(shownAlert()).getMessage().toString());
		assertTrue(shown(setup) instanceof CreateConnectionFragment);
		// The refused address leaves the stored connections empty.
		assertEquals("", xlib().getStoredConnections());
	}

	@Test
	public void editKeepsStoredPasswordAndDeleteRemoves() {
		xlib().storeConnection("Lab", "ETH_DIR", "127.0.0.9", NET_PASSWORD);
		xlib().storeConnection("Old", "ETH_ANY", "127.0.0.7");
		Activity setup = startToConnectionScreen();

		ListView list = (ListView) view(setup, R.id.mListView);
		// The long click goes straight to the list's listener, with a row view made by getView.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		idle(0);
		AlertDialog confirm = shownAlert();
		assertEquals("Do you want to edit this connection?", shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown(setup) instanceof CreateConnectionFragment);
		assertEquals("Lab", text(setup, R.id.edt_conn_label));
		// While editing, the label field is disabled and the button reads Update. The stored
		// password is not shown back in the password field.
		assertFalse(view(setup, R.id.edt_conn_label).isEnabled());
		assertEquals("127.0.0.9", text(setup, R.id.edt_ip));
		assertEquals("Update", text(setup, R.id.btn_connect));
		assertEquals("", text(setup, R.id.edt_pwd));
		type(setup, R.id.edt_ip, NET_IP);
		click(setup, R.id.btn_connect);
		assertEquals("Lab|127.0.0.1|Direct;Old|127.0.0.7|Discover;", rows(setup));
		// The password left empty keeps the stored one: the connection needs no password dialog.
		tapRow(setup, 0);
		// A tap that needs no password dialog starts NetworkActivity at once.
		assertEquals(NetworkActivity.class.getName(), startedClass(setup));

		list = (ListView) view(setup, R.id.mListView);
		// The delete icon is clicked inside a row view made by getView, so this depends on the
		// adapter attaching the icon's listener there.
		list.getAdapter().getView(1, null, list).findViewById(R.id.img_delete).performClick();
		idle(0);
		confirm = shownAlert();
		assertEquals("Are you sure you want to delete the IP details?", shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Lab|127.0.0.1|Direct;", rows(setup));
		// Deleting removes the record from the library's stored list, not only from the screen.
		assertFalse(xlib().getStoredConnections().contains("Old"));
	}

	@Test
	public void tapConnectionAsksPasswordAndOpensNetworkScreen() {
		xlib().storeConnection("Lab", "ETH_DIR", NET_IP);
		Activity setup = startToConnectionScreen();
		tapRow(setup, 0);
		AlertDialog dialog = shownAlert();
		// The password dialog is titled with the connection's name followed by "Password".
		assertEquals("Lab Password", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(NET_PASSWORD);
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		// getConnectionState is compared with the enum constant's ordinal.
		assertEquals(XlibIfc.TConnectionState.CONN_CONNECTED.ordinal(), xlib().getConnectionState());
		assertEquals("Lab", app().getLabel());
		assertTrue(follow(setup) instanceof NetworkActivity);
	}

	@Test
	public void wrongPasswordOrNoNetworkShowsTheirMessages() {
		xlib().storeConnection("Lab", "ETH_DIR", NET_IP);
		xlib().storeConnection("Far", "ETH_DIR", "127.0.0.9", NET_PASSWORD);
		Activity setup = startToConnectionScreen();

		connectWithPassword(setup, 0, "4321");
		assertEquals("Lab - Login failed", ShadowToast.getTextOfLatestToast());
		tapRow(setup, 1);
		assertEquals("Far - Connection not found", ShadowToast.getTextOfLatestToast());
		// Neither failed attempt starts an activity.
		assertNull(startedClass(setup));
	}

	@Test
	public void laterStartReconnectsToLastConnectionWithStoredPassword() {
		xlib().storeConnection("Lab", "ETH_DIR", NET_IP, NET_PASSWORD);
		Activity setup = startToConnectionScreen();
		tapRow(setup, 0);
		assertEquals(NetworkActivity.class.getName(), startedClass(setup));

		// After a successful connect, restarting the app and building the screen again reconnects
		// to the last connection without any tap.
		app().start();
		Activity again = Robolectric.buildActivity(ConnectionSetupActivity.class).setup().get();
		idle(0);
		assertEquals(NetworkActivity.class.getName(), startedClass(again));

		// Storing Lab again without a password leaves nothing to log in with, so the next start
		// must do nothing: no activity and no toast.
		xlib().storeConnection("Lab", "ETH_DIR", NET_IP);
		Activity noPassword = Robolectric.buildActivity(ConnectionSetupActivity.class).setup().get();
		idle(0);
		assertNull(startedClass(noPassword));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void menuOpensSettingsAndAboutAndDiscoverReachesItsHandler() {
		Activity setup = startToConnectionScreen();
		setup.findViewById(R.id.login_button).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		assertEquals("About", menu.getItem(1).getTitle().toString());
		// The menu items are fired through the popup's listener directly. Each startedClass call
		// takes its intent out of the queue, so About is checked on its own.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
		assertEquals(ApplicationSettingsActivity.class.getName(), startedClass(setup));
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(1));
		assertEquals(AboutUsFragment.class.getName(), startedClass(setup));

		setup.findViewById(R.id.btn_discover_devices).performClick();
		assertEquals(NetworkActivity.class.getName(), startedClass(setup));
		// Discover opens the network screen and finishes the connection screen.
		assertTrue(setup.isFinishing());
	}

	@Test
	public void portTypedInsideItsTextIsRangeCheckedAndConnectingStartsANewTask() {
		xlib().storeConnection("Lab", "ETH_DIR", NET_IP, NET_PASSWORD);
		Activity setup = startToConnectionScreen();
		setup.findViewById(R.id.btn_create_connection).performClick();
		idle(0);
		click(setup, R.id.cht_box_advance_option);
		EditText port = (EditText) view(setup, R.id.edt_port);
		type(setup, R.id.edt_port, "6000");
		// A 7 before the digits would make 76000; typing over the selected text leaves just 5.
		port.getText().insert(0, "7");
		assertEquals("6000", text(setup, R.id.edt_port));
		// Replacing the four selected characters 0 to 4 with "5" gives a port of 5.
		port.getText().replace(0, 4, "5");
		assertEquals("5", text(setup, R.id.edt_port));

		// Back on the list, tapping Lab, which has a stored password, connects without a dialog.
		setup.findViewById(R.id.btn_select_connection).performClick();
		idle(0);
		tapRow(setup, 0);
		Intent next = shadowOf(setup).getNextStartedActivity();
		assertEquals(NetworkActivity.class.getName(), next.getComponent().getClassName());
		// Only the two task flags are masked out of the intent's flags, and both must be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}
}
