/*
 * Robolectric tests drive the device edit screen along the path a user takes: the network grid
 * tile, the device details screen, a login through the user list and PIN dialogs, and then the
 * right nav button. Each step takes the intent that the previous screen started and builds the
 * next activity from it. The fields keep the details controller and the network activity so that
 * later steps can pause and resume them. Helpers collect controls by walking the edit panel's view
 * tree and send touches to the graphic threshold editors. Each test edits controls, then accepts
 * with the right nav, cancels with the left nav, or uses the commit pane, and reads the device
 * values back through the library's getParam.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.FragNavBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device edit screen (DeviceEditActivity), reached as the app reaches it: network screen, tile,
 * device details, admin login, right nav.
 */
public class DeviceEditTest extends AppTestBase {

	private ActivityController<NetworkActivity> network;
	/**
	 * Set by openDetails and paused by openEdit, then resumed in the commit test to check the
	 * banner on the details screen.
	 */
	private ActivityController<DeviceDetailsActivity> details;
	/**
	 * The network screen opened by openDetails; it is kept so the commit test can resume it and
	 * read the grid.
	 */
	private Activity net;

	private XlibIfc xlib() {
		return app().getXlib();
	}

	/** Network screen → tile of the device → device details. */
	private DeviceDetailsActivity openDetails(String device) {
		net = openNetworkScreen();
		GridView grid = (GridView) net.findViewById(R.id.network_grid);
		// Every tile whose root key equals the device is clicked; if no tile matches, nothing
		// starts and the assertNotNull below fails.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((NetworkGridAdapter) grid.getAdapter()).getItem(i).getRootKey().equals(device)) {
				// getView with a null convertView builds a fresh row to pass as the clicked view,
				// and the position doubles as the id.
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			}
		}
		// The shadow records the started intent without launching anything, so the test builds the
		// next activity itself.
		Intent next = shadowOf(net).getNextStartedActivity();
		assertNotNull(next);
		// The network screen is paused the way the system would pause it, so a later resume runs a
		// real pause and resume cycle.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(net);
		details = Robolectric.buildActivity(DeviceDetailsActivity.class, next).setup();
		idle(0);
		return details.get();
	}

	/** Login button of the nav bar → user from the PIN table → PIN. */
	private void login(Activity a, String user, String pin) {
		a.findViewById(R.id.login_button).performClick();
		idle(0);
		// The latest dialog is the user list opened by the login button, and the row whose label
		// equals the user is clicked.
		ShadowAlertDialog users = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		CharSequence[] items = users.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(user)) users.clickOnItem(i);
		}
		// The PIN dialog is read as the latest dialog, so this step depends on the user click
		// having opened it.
		AlertDialog pinDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(pinDialog).getView()).setText(pin);
		pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	private static View navButton(Activity a, FragNavBar.NavType t) {
		// The nav bar is a support fragment found by id, and a button's index is the NavType
		// ordinal, so the enum order must match the button order.
		FragNavBar bar = (FragNavBar) ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager()
				.findFragmentById(R.id.nav_bar);
		return bar.getButton(t.ordinal());
	}

	/** Device details of ASP101, admin login, right nav → the edit screen. */
	private DeviceEditActivity openEdit() {
		// Administrator with PIN 2222 may edit; the refusal test shows that Operator with PIN 1111
		// may not.
		DeviceDetailsActivity d = openDetails("ASP101");
		login(d, "Administrator", "2222");
		navButton(d, FragNavBar.NavType.NAV_RIGHT).performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		assertNotNull(next);
		// The details screen is paused, not destroyed, so
		// acceptShowsCommitProgressThenClosesWithNewValues can resume it.
		details.pause();
		DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class, next).setup().get();
		idle(0);
		return edit;
	}

	/**
	 * A pre-order, depth-first walk that includes the root, so the list follows layout order,
	 * which the get(index) calls rely on.
	 */
	private static <T extends View> List<T> find(View root, Class<T> cls) {
		List<T> out = new ArrayList<>();
		if (cls.isInstance(root)) out.add(cls.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) root).getChildAt(i), cls));
			}
		}
		return out;
	}

	/** The controls of the shown category panel. */
	private static <T extends View> List<T> controls(Activity a, Class<T> cls) {
		// Only views under the edit panel are searched, so the category list and the nav bar are
		// left out.
		return find(a.findViewById(R.id.device_edit), cls);
	}

	private static void pickCategory(DeviceEditActivity edit, int pos) {
		ListView list = (ListView) edit.findViewById(R.id.device_menu_categories);
		// Categories are chosen by position, in the order asserted by the first test: 0 General, 1
		// Smoke thresholds, 2 Air flow limits, 3 Air flow limits per pipe, 4 Relays, 5 Clock.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle(0);
	}

	private static boolean acceptEnabled(Activity a) {
		// Idles first so that state changes from earlier clicks reach the nav bar before its
		// enabled state is read.
		idle(0);
		return navButton(a, FragNavBar.NavType.NAV_RIGHT).isEnabled();
	}

	private static EditText textEdit(Activity a, int index) {
		// The index counts RTEditText controls in panel order; in General, 0 is the location and 1
		// is the flow fault delay.
		return controls(a, RTEditText.class).get(index).findViewById(R.id.edittext);
	}

	/** Drags a threshold tag of the view up (dy < 0) or down, as a finger would. */
	private static void drag(View v, ThresholdTag tag, int dy) {
		// The gesture starts at the centre of the tag's drawn rectangle so the down lands on the
		// tag; dy = -30 ends the move 30 pixels higher.
		android.graphics.Rect r = tag.getTagDrawRect();
		touch(v, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(v, MotionEvent.ACTION_MOVE, r.centerX(), r.centerY() + dy);
		touch(v, MotionEvent.ACTION_UP, r.centerX(), r.centerY() + dy);
	}

	private static void touch(View v, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// The event goes through dispatchTouchEvent, so the view's normal dispatch and listeners
		// handle it.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Taps the top circle of a pipe of an air-flow editor. */
	private static void tapPipe(View editor, View pipe, android.graphics.Rect circle) {
		// The circle rectangle is in the pipe's coordinates; adding the pipe's left and top gives
		// editor coordinates.
		int x = pipe.getLeft() + circle.centerX(), y = pipe.getTop() + circle.centerY();
		// onTouchEvent is called directly on the editor, bypassing dispatch to its children, so
		// the editor itself handles the tap.
		editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		editor.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private float param(String key) {
		// A value that is not numeric throws NumberFormatException and fails the test.
		return Float.parseFloat(xlib().getParam(key));
	}

	@Test
	public void editBeginsTransactionAndListsCategories() throws Exception {
		DeviceEditActivity edit = openEdit();
		ListView list = (ListView) edit.findViewById(R.id.device_menu_categories);
		String[] names = {"General", "Smoke thresholds", "Air flow limits", "Air flow limits per pipe", "Relays", "Clock"};
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.label);
			assertEquals(names[i], row.getText().toString());
		}
		assertTrue(list.isItemChecked(0));
		assertEquals("Server room", textEdit(edit, 0).getText().toString());
		// Accept stays disabled until a value is changed.
		assertFalse(acceptEnabled(edit));
		saveScreen(edit, null, "edit_1_general");
	}

	@Test
	public void controlsOfEveryCategoryChangeParametersAndEnableAccept() throws Exception {
		DeviceEditActivity edit = openEdit();
		// The first check box in General is the one asserted later as LatchingAlarms going from 0
		// to 1.
		controls(edit, RTCheckBox.class).get(0).<CheckBox>findViewById(R.id.checkbox).performClick();
		assertTrue(acceptEnabled(edit));
		Spinner combo = controls(edit, Spinner.class).get(0);
		// Position 2 becomes the value High; the idle lets the spinner's selection notification
		// run before the next step.
		combo.setSelection(2);
		idle(0);
		SeekBar slider = controls(edit, SeekBar.class).get(0);
		// setProgress does not call the tracking callbacks, so onStopTrackingTouch is called by
		// hand; progress 6 is stored as AspiratorSpeed 7.
		slider.setProgress(6);
		controls(edit, RTSlider.class).get(0).onStopTrackingTouch(slider);
		textEdit(edit, 0).setText("Lab 2");

		pickCategory(edit, 4);
		List<RTCheckBox> relays = controls(edit, RTCheckBox.class);
		// General and Relays are separate panels, so the eight boxes here are relays only; the
		// first maps to Relays.1 with the alert key.
		assertEquals(8, relays.size());
		relays.get(0).<CheckBox>findViewById(R.id.checkbox).performClick();
		saveScreen(edit, null, "edit_2_relays");

		// Pending until the commit: the device still has its old values.
		assertEquals("0", xlib().getParam("ASP101.LatchingAlarms"));
		assertEquals("Standard", xlib().getParam("ASP101.SensitivityProfile"));
		assertEquals("0", xlib().getParam("ASP101.Relays.1.IDS_UI_RELAY_ALERT"));
		// The right nav commits every pending change from both categories in one step.
		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		idle(0);
		assertEquals("1", xlib().getParam("ASP101.LatchingAlarms"));
		assertEquals("High", xlib().getParam("ASP101.SensitivityProfile"));
		assertEquals("7", xlib().getParam("ASP101.AspiratorSpeed"));
		assertEquals("Lab 2", xlib().getParam("ASP101.Location"));
		assertEquals("1", xlib().getParam("ASP101.Relays.1.IDS_UI_RELAY_ALERT"));
	}

	@Test
	public void graphicEditorsAndClockChangeParameters() throws Exception {
		DeviceEditActivity edit = openEdit();
		String[] smoke = {"AlertThresh", "ActionThresh", "Fire1Thresh", "Fire2Thresh"};
		float[] before = new float[4];
		// Snapshots all four smoke thresholds so the test can count how many change.
		for (int i = 0; i < 4; i++) before[i] = param("ASP101.CurrThresholds." + smoke[i]);

		pickCategory(edit, 1);
		idle(100);
		SmokeThresholdsEditView thresholds = controls(edit, SmokeThresholdsEditView.class).get(0);
		saveScreen(edit, null, "edit_3_thresholds");
		// Only the Alert tag is dragged 30 pixels up, so exactly one of the four thresholds must
		// differ after the commit.
		drag(thresholds, thresholds.m_TagManager.getTags()[SmokeThresholds.ALERT], -30);
		assertTrue(acceptEnabled(edit));

		pickCategory(edit, 2);
		idle(100);
		AirFlowEditView common = controls(edit, AirFlowEditView.class).get(0);
		saveScreen(edit, null, "edit_4_air_flow");
		// URGENT_LOW is dragged 30 pixels down, which must bring UrgentLow below 70 while MinorLow
		// stays 85.
		drag(common.m_ThresholdEdit, common.m_ThresholdEdit.m_TagManager.getTags()[AirFlowThresholdEdit.URGENT_LOW], 30);
		// Child 1 is the pipe whose PipeActive for pipe 2 is asserted as 0 after the tap on its
		// top circle.
		AirFlowView pipe2 = (AirFlowView) common.getChildAt(1);
		tapPipe(common, pipe2, pipe2.getTopCircleRect());

		pickCategory(edit, 3);
		idle(100);
		AirFlowPPEditView perPipe = controls(edit, AirFlowPPEditView.class).get(0);
		saveScreen(edit, null, "edit_5_air_flow_per_pipe");
		AirFlowThresholdPPEdit pipe1Limits = perPipe.m_ThresholdEdit.get(0);
		// Pipe 1's URGENT_HIGH is dragged up, so it must exceed 130 while pipe 2 stays at 130.
		drag(pipe1Limits, pipe1Limits.m_TagManager.getTags()[AirFlowThresholdEdit.URGENT_HIGH], -30);
		AirFlowPPView pipe1 = (AirFlowPPView) perPipe.getChildAt(0);
		tapPipe(perPipe, pipe1, pipe1.getTopCircleRect());

		pickCategory(edit, 5);
		// Hour 9 is stored as DayStart 32400, which is 9 × 3600 seconds.
		controls(edit, TimePicker.class).get(0).setCurrentHour(9);
		controls(edit, RTDateEdit.class).get(0).findViewById(R.id.btn_datepicker).performClick();
		idle(0);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in both DatePicker and Calendar, so 5 is June here and 5 again in
		// the assertion below.
		date.updateDate(2027, 5, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		saveScreen(edit, null, "edit_6_clock");

		// This single accept commits the edits from all four categories at once.
		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		idle(0);
		assertTrue(edit.isFinishing());
		int changed = 0;
		for (int i = 0; i < 4; i++) if (param("ASP101.CurrThresholds." + smoke[i]) != before[i]) changed++;
		assertEquals(1, changed);
		assertTrue(param("ASP101.UrgentLow") < 70);
		assertEquals(85, param("ASP101.MinorLow"), 0);
		assertEquals("0", xlib().getParam("ASP101.Pipes.2.PipeActive"));
		assertEquals("0", xlib().getParam("ASP101.Pipes.1.PipeActive"));
		assertTrue(param("ASP101.Pipes.1.UrgentHigh") > 130);
		assertEquals(130, param("ASP101.Pipes.2.UrgentHigh"), 0);
		assertEquals("32400", xlib().getParam("ASP101.Clock.DayStart"));
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Clock.Date is in seconds, so it is multiplied by 1000 for Calendar, which reads it in
		// the default time zone.
		c.setTimeInMillis(Long.parseLong(xlib().getParam("ASP101.Clock.Date")) * 1000);
		assertEquals(2027, c.get(java.util.Calendar.YEAR));
		assertEquals(5, c.get(java.util.Calendar.MONTH));
	}

	@Test
	public void relayKeysFollowTheLoadedLanguage() {
		// The language preference is set and the app restarted before the screen opens, so the
		// relay panel is built under the German labels.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("language", "Deutsch").commit();
		app().start();
		DeviceEditActivity edit = openEdit();
		pickCategory(edit, 4);
		List<RTCheckBox> relays = controls(edit, RTCheckBox.class);
		// Relay 0 starts unchecked and relay 2 starts checked, and the committed key stays
		// IDS_UI_RELAY_ALERT under the German language.
		assertFalse(relays.get(0).<CheckBox>findViewById(R.id.checkbox).isChecked());
		assertTrue(relays.get(2).<CheckBox>findViewById(R.id.checkbox).isChecked());
		relays.get(0).<CheckBox>findViewById(R.id.checkbox).performClick();
		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		idle(0);
		assertEquals("1", xlib().getParam("ASP101.Relays.1.IDS_UI_RELAY_ALERT"));
	}

	/** Clears the field, then types the text key by key. */
	private static void type(EditText field, String text) {
		// The field is cleared, then each character is appended, so text watchers see every value
		// in turn: "1", then "12".
		field.setText("");
		for (char c : text.toCharArray()) field.append(String.valueOf(c));
	}

	@Test
	public void textTypedKeyByKeyIsCommittedOnlyWhenWithinLimits() {
		// Flow fault delay: 5..60, 15 in force.
		DeviceEditActivity edit = openEdit();
		EditText delay = textEdit(edit, 1);
		assertEquals("15", delay.getText().toString());
		type(delay, "12");
		assertEquals("12", delay.getText().toString());
		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		idle(0);
		// 12 lies within 5..60, so it is committed.
		assertEquals("12", xlib().getParam("ASP101.FlowFaultDelay"));

		// A second edit screen is built from the same intent, with 12 now in force.
		edit = Robolectric.buildActivity(DeviceEditActivity.class, edit.getIntent()).setup().get();
		idle(0);
		delay = textEdit(edit, 1);
		// Typing passes through "7", which is within limits, yet the parameter stays 12, so only
		// the final value 75 counts and it is out of range.
		type(delay, "75");
		assertEquals("75", delay.getText().toString());
		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		idle(0);
		assertEquals("12", xlib().getParam("ASP101.FlowFaultDelay"));
	}

	@Test
	public void acceptShowsCommitProgressThenClosesWithNewValues() {
		DeviceEditActivity edit = openEdit();
		textEdit(edit, 0).setText("Lab 3");
		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		// Pending fragment transactions are run so the commit pane and its state view exist before
		// the loop reads them.
		edit.getSupportFragmentManager().executePendingTransactions();
		TextView state = edit.findViewById(R.id.state);
		List<String> shown = new ArrayList<>();
		// The main looper runs one task at a time and each new non-empty state text is recorded,
		// so brief states are caught and repeats of the same text are dropped.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			String s = state.getText().toString();
			if (!s.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s))) shown.add(s);
		}
		assertEquals(List.of("Sending:", "Sending:1/1", "Sent", "Refreshing:1/1", "Settings refreshed", "Success"), shown);
		assertTrue(edit.isFinishing());

		// The new value on the device details screen and in the grid.
		details.resume();
		idle(0);
		TextView banner = details.get().findViewById(R.id.nav_banner);
		assertTrue(banner.getText().toString(), banner.getText().toString().contains("Lab 3"));
		details.pause();
		// The network activity has no controller here, so the instrumentation resumes it directly.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(net);
		idle(0);
		GridView grid = (GridView) net.findViewById(R.id.network_grid);
		boolean inGrid = false;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView location = grid.getAdapter().getView(i, null, grid).findViewById(R.id.location);
			// Any row showing the new location is enough.
			inGrid |= location.getText().toString().equals("Lab 3");
		}
		assertTrue(inGrid);
	}

	@Test
	public void commitPaneCancelReturnsToEditingInANewTransaction() {
		DeviceEditActivity edit = openEdit();
		EditText location = textEdit(edit, 0);
		// Changing the location and setting it back leaves nothing to send, so the commit pane
		// stays open with that message.
		location.setText("Lab 4");
		location.setText("Server room");
		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		idle(0);
		TextView state = edit.findViewById(R.id.state);
		assertEquals("No changes to send", state.getText().toString());
		assertFalse(edit.isFinishing());

		// Cancel shows the category list again; the later edit is only pending until the next
		// accept.
		edit.findViewById(R.id.cancel).performClick();
		idle(0);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.device_menu_categories).getVisibility());
		textEdit(edit, 0).setText("Lab 5");
		assertEquals("Server room", xlib().getParam("ASP101.Location"));
		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		idle(0);
		assertEquals("Lab 5", xlib().getParam("ASP101.Location"));
		assertTrue(edit.isFinishing());
	}

	@Test
	public void commitPaneRetryCommitsAgain() {
		DeviceEditActivity edit = openEdit();
		textEdit(edit, 0).setText("Lab 6");
		textEdit(edit, 0).setText("Server room");
		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		idle(0);
		// Retry with nothing pending gives the same message and keeps the screen open.
		edit.findViewById(R.id.retry).performClick();
		idle(0);
		TextView state = edit.findViewById(R.id.state);
		assertEquals("No changes to send", state.getText().toString());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void leftNavCancelsAndTheDeviceKeepsItsValues() {
		DeviceEditActivity edit = openEdit();
		controls(edit, RTCheckBox.class).get(0).<CheckBox>findViewById(R.id.checkbox).performClick();
		textEdit(edit, 0).setText("Nowhere");
		// The left nav finishes the screen, and the changed box and location are never written; no
		// toast appears.
		navButton(edit, FragNavBar.NavType.NAV_LEFT).performClick();
		idle(0);
		assertTrue(edit.isFinishing());
		assertEquals("0", xlib().getParam("ASP101.LatchingAlarms"));
		assertEquals("Server room", xlib().getParam("ASP101.Location"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nonAdminIsRefusedAndBeginFailureIsShown() {
		DeviceDetailsActivity d = openDetails("ASP101");
		// Before any login, the right nav starts nothing; an operator login then gets the
		// need-login toast.
		navButton(d, FragNavBar.NavType.NAV_RIGHT).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
		login(d, "Operator", "1111");
		navButton(d, FragNavBar.NavType.NAV_RIGHT).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
		assertEquals(d.getLabel("IDS_UI_NEED_LOGIN"), ShadowToast.getTextOfLatestToast());

		// Started without an admin login, the library refuses the transaction.
		Intent i = new Intent(d, DeviceEditActivity.class).putExtra("DeviceSerial", "ASP101");
		DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class, i).setup().get();
		idle(0);
		assertEquals(edit.getLabel("IDS_UI_TRANS_BEGIN_FAIL"), ShadowToast.getTextOfLatestToast());
		// After the begin failure the edit panel is left with no controls.
		assertEquals(0, ((ViewGroup) edit.findViewById(R.id.device_edit)).getChildCount());
	}

	/**
	 * After an edit the threshold editors take the device's values again, and an edit whose
	 * gesture is cancelled is neither kept nor sent.
	 */
	@Test
	public void thresholdEditorsTakeDataAfterAnEditAndDropACancelledEdit() {
		DeviceEditActivity edit = openEdit();
		pickCategory(edit, 1);
		idle(100);
		SmokeThresholdsEditView smoke = controls(edit, SmokeThresholdsEditView.class).get(0);
		drag(smoke, smoke.m_TagManager.getTags()[SmokeThresholds.ALERT], -30);
		// A device value pushed through onData after an edit must be drawn, here Fire1 at 0.3.
		smoke.onData(null, "ASP101.CurrThresholds.Fire1Thresh", "0.3");
		assertEquals(0.3f, smoke.getDrawnSmokeThresholds().getValue(SmokeThresholds.FIRE1), 1e-6);
		// A gesture ended by cancel keeps Action at its earlier 0.14.
		cancelledDrag(smoke, smoke.m_TagManager.getTags()[SmokeThresholds.ACTION], -30);
		assertEquals(0.14f, smoke.getDrawnSmokeThresholds().getValue(SmokeThresholds.ACTION), 1e-6);

		pickCategory(edit, 2);
		idle(100);
		AirFlowThresholdEdit common = controls(edit, AirFlowEditView.class).get(0).m_ThresholdEdit;
		drag(common, common.m_TagManager.getTags()[AirFlowThresholdEdit.URGENT_LOW], 30);
		common.onData(null, "ASP101.MinorHigh", "120");
		assertEquals(120, common.getThreshold(AirFlowThresholdEdit.MINOR_HIGH), 0);
		cancelledDrag(common, common.m_TagManager.getTags()[AirFlowThresholdEdit.MINOR_LOW], 30);
		assertEquals(85, common.getThreshold(AirFlowThresholdEdit.MINOR_LOW), 0);
		// The tag label reverts along with the value.
		assertEquals("85", common.m_TagManager.getTags()[AirFlowThresholdEdit.MINOR_LOW].m_TxtLabel);

		pickCategory(edit, 3);
		idle(100);
		AirFlowThresholdPPEdit pipe1 = controls(edit, AirFlowPPEditView.class).get(0).m_ThresholdEdit.get(0);
		drag(pipe1, pipe1.m_TagManager.getTags()[AirFlowThresholdPPEdit.URGENT_HIGH], -30);
		pipe1.onData(null, "ASP101.Pipes.1.MinorHigh", "120");
		assertEquals(120, pipe1.getThreshold(AirFlowThresholdPPEdit.MINOR_HIGH), 0);
		cancelledDrag(pipe1, pipe1.m_TagManager.getTags()[AirFlowThresholdPPEdit.MINOR_LOW], 30);
		assertEquals(85, pipe1.getThreshold(AirFlowThresholdPPEdit.MINOR_LOW), 0);

		navButton(edit, FragNavBar.NavType.NAV_RIGHT).performClick();
		idle(0);
		assertTrue(edit.isFinishing());
		// The committed values are the ones from before the cancelled gestures.
		assertEquals(0.14f, param("ASP101.CurrThresholds.ActionThresh"), 1e-6);
		assertEquals(85, param("ASP101.MinorLow"), 0);
		assertEquals(85, param("ASP101.Pipes.1.MinorLow"), 0);
	}

	/** Starts dragging a tag as drag does, then the gesture is cancelled. */
	private static void cancelledDrag(View v, ThresholdTag tag, int dy) {
		// Same as drag, but the gesture ends with ACTION_CANCEL instead of ACTION_UP.
		android.graphics.Rect r = tag.getTagDrawRect();
		touch(v, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(v, MotionEvent.ACTION_MOVE, r.centerX(), r.centerY() + dy);
		touch(v, MotionEvent.ACTION_CANCEL, r.centerX(), r.centerY() + dy);
	}

	@Test
	public void clockDateKeepsItsDateWhenAnEmptyValueArrives() {
		DeviceEditActivity edit = openEdit();
		pickCategory(edit, 5);
		EditText date = controls(edit, RTDateEdit.class).get(0).findViewById(R.id.etxt_date);
		String shown = date.getText().toString();
		assertFalse(shown.isEmpty());
		// The library reports the date parameter with no value.
		xlib().onParamChange("ASP101.Clock.Date", "");
		idle(0);
		assertEquals(shown, date.getText().toString());
	}

	@Test
	public void datePickerShownWhenTheScreenIsRecreatedIsBuiltAgain() {
		DeviceEditActivity edit = openEdit();
		pickCategory(edit, 5);
		controls(edit, RTDateEdit.class).get(0).findViewById(R.id.btn_datepicker).performClick();
		idle(0);
		// The screen is recreated while the picker is open; the latest dialog must be a newly
		// built date picker that is showing.
		edit.recreate();
		idle(0);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof DatePickerDialog && picker.isShowing());
	}
}
