/*
 * Exercises the device details screen and its chart screen against the simulated network.
 * openDevice walks from the launcher through the connection list and network grid to a device's
 * tile, then builds the DeviceDetailsActivity that the tile started. Assertions read the screen's
 * views and, through field(), private state of custom views and the data source's subscription
 * map. views() collects descendants of a type in depth-first layout order, so get(0) means the
 * first such control in the panel tree. Commands need an Operator login through xlib and are
 * confirmed on the latest AlertDialog, and drawn() renders single views to bitmaps for pixel
 * checks.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.chart.AirflowZoomableChartView;
import com.ralretix.ivesda.chart.FixedChartView;
import com.ralretix.ivesda.chart.ZoomableChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device details screen (DeviceDetailsActivity) and its charts (ActivityCharts), reached as
 * the app does: the network screen, then a tap on the device's tile.
 */
public class DeviceDetailsTest extends AppTestBase {

	/**
	 * Each call repeats the whole path from the splash screen, storing the Lab connection again,
	 * so a test can call this several times and get a new details activity each time.
	 */
	private DeviceDetailsActivity openDevice(String serial) {
		Activity net = openNetworkScreen();
		GridView grid = (GridView) net.findViewById(R.id.network_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Tiles are matched on the grid item's getRootKey(), which must equal the serial, such
			// as "ASP102".
			if (serial.equals(((NetworkGridAdapter) grid.getAdapter()).getItem(i).getRootKey())) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
				idle(0);
				DeviceDetailsActivity a = (DeviceDetailsActivity) follow(net);
				// The 500 ms idle lets work the new screen schedules within that time run before
				// the caller looks at it.
				idle(500);
				return a;
			}
		}
		// A serial with no tile on the grid fails the test instead of returning null.
		throw new AssertionError("no tile " + serial);
	}

	/**
	 * Saves a picture of the chart screen. Robolectric's TabHost shadow adds the tab indicator to
	 * the TabHost itself, over the tab content, so it is hidden for the picture.
	 */
	private static void saveChartScreen(Activity charts, String name) throws Exception {
		ViewGroup host = (ViewGroup) charts.findViewById(android.R.id.tabhost);
		host.getChildAt(host.getChildCount() - 1).setVisibility(View.GONE);
		saveScreen(charts, null, name);
	}

	private XlibIfc xlib() {
		return app().getXlib();
	}

	private static FragDeviceState state(DeviceDetailsActivity a) {
		return (FragDeviceState) a.getSupportFragmentManager().findFragmentById(R.id.device_state);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A protected or private field of the view, declared in its class or a superclass. */
	private static Object field(Object o, String name) throws Exception {
		// The search climbs from the runtime class to Object, and the first class declaring the
		// name wins. A subclass field therefore hides a superclass field with the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> List<T> views(View root, Class<T> cls) {
		List<T> out = new ArrayList<>();
		// The root is checked before its children, which gives pre-order, that is layout, order.
		if (cls.isInstance(root)) out.add((T) root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
		return out;
	}

	/** The status panel whose label is the given string id, as FragDetailStatus finds it. */
	private View panel(DeviceDetailsActivity a, int labelRes) {
		// findViewWithTag matches with equals and returns the first match. The tag is the
		// library's translation of the string resource's text, so this depends on
		// xlib().getString.
		return a.findViewById(R.id.detail_status).findViewWithTag(xlib().getString(a.getString(labelRes)));
	}

	/** Taps a command button and accepts the confirmation. */
	private static void command(DeviceDetailsActivity a, int button) {
		a.findViewById(button).performClick();
		// The click must show the confirmation at once; the cast fails if the latest dialog is not
		// an AlertDialog.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The 100 ms idle lets the command's result reach the screen before the caller checks it.
		idle(100);
	}

	private static boolean sameImage(ImageView v, Activity a, int res) {
		Bitmap shown = ((BitmapDrawable) v.getDrawable()).getBitmap();
		Bitmap on = BitmapFactory.decodeResource(a.getResources(), res);
		// Only the centre pixel of each bitmap is compared, so two images that agree there count
		// as the same.
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == on.getPixel(on.getWidth() / 2, on.getHeight() / 2);
	}

	@Test
	public void liveStateShowsSmokeThresholdsAlarmFaultModeAndPipe() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP102");
		FragDeviceState s = state(a);
		// The readout is the smoke value with three decimals, a space, then the library's
		// percent-per-metre units string.
		assertEquals("0.152 " + xlib().getString("IDS_UNITS_PERCENT_METRE"), text(a, R.id.smoke_readout));
		assertEquals(0.2f, s.m_SmokeBar.m_SmokeThresholds.getValue(SmokeThresholds.FIRE1), 1e-6);
		assertEquals(2.0f, s.m_SmokeBar.m_SmokeThresholds.getValue(SmokeThresholds.FIRE2), 1e-6);
		assertEquals(0.152f, s.m_SmokeBar.getValue(), 1e-6);
		// ASP102 reports an Action alarm with no faults and is active, while ASP101 below has
		// faults, no alarm and pipe 2.
		assertEquals(AlarmLevelHandler.AlarmLevel.ACTION, s.m_CurrAlarmLevel);
		assertFalse(s.m_HasFaults);
		assertTrue(s.m_SmokeBar.m_DeviceActive);
		assertEquals("Pipe 1", text(a, R.id.adr_pipe_name));
		saveScreen(a, null, "details_alarm");

		a = openDevice("ASP101");
		s = state(a);
		assertEquals(AlarmLevelHandler.AlarmLevel.NONE, s.m_CurrAlarmLevel);
		assertTrue(s.m_HasFaults);
		assertEquals("Pipe 2", text(a, R.id.adr_pipe_name));
		String title = ((TextView) a.findViewById(R.id.nav_bar).findViewById(R.id.nav_banner)).getText().toString();
		// The title pattern allows any run of whitespace between the type, the bracketed number
		// and the location.
		assertTrue(title, title.matches("Aspirating\\s+\\[1\\]\\s+Server room"));

		// Addressable: the readout is the smoke as a percent of Fire1 (0.050 of 2.000).
		a = openDevice("ADR201");
		// 0.050 of 2.000 is 2.5 percent, shown as "3", so the readout is a whole number with the
		// half rounded up.
		assertEquals("3", text(a, R.id.smoke_readout));
	}

	@Test
	public void commandsAfterLoginChangeTheDeviceState() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP102");
		// All four command buttons show before any login.
		for (int id : new int[] {R.id.btn_reset, R.id.btn_silence, R.id.btn_disable, R.id.btn_standby})
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		// The idle lets the access level change reach the screen before commands are tried.
		xlib().login("Operator", "1111");
		idle(100);
		FragDeviceState s = state(a);
		// The first on-off text control in the status panels is the one the silence command turns
		// on.
		RTOnOffTextView silenced = views(a.findViewById(R.id.detail_status), RTOnOffTextView.class).get(0);
		assertEquals(xlib().getString("IDS_UI_OP_OFF"), silenced.m_Content.getText().toString());

		command(a, R.id.btn_silence);
		assertEquals(xlib().getString("IDS_UI_OP_ON"), silenced.m_Content.getText().toString());
		command(a, R.id.btn_reset);
		// Reset clears both the alarm level and the silenced state.
		assertEquals(AlarmLevelHandler.AlarmLevel.NONE, s.m_CurrAlarmLevel);
		assertEquals(xlib().getString("IDS_UI_OP_OFF"), silenced.m_Content.getText().toString());
		command(a, R.id.btn_disable);
		// Disable and Standby change the library's OperatingMode parameter, and either one makes
		// the smoke bar inactive.
		assertEquals("Isolated", xlib().getParam("ASP102.OperatingMode"));
		assertFalse(s.m_SmokeBar.m_DeviceActive);
		command(a, R.id.btn_standby);
		assertEquals("Standby", xlib().getParam("ASP102.OperatingMode"));
		assertFalse(s.m_SmokeBar.m_DeviceActive);
		saveScreen(a, null, "details_after_commands");

		// A device that lists only Reset and Silence shows only those.
		a = openDevice("ADR201");
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_reset).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_disable).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_standby).getVisibility());
	}

	@Test
	public void commandIsRefusedWithoutLogin() {
		DeviceDetailsActivity a = openDevice("ASP102");
		a.findViewById(R.id.btn_reset).performClick();
		assertEquals(xlib().getString("IDS_UI_NEED_LOGIN"), ShadowToast.getTextOfLatestToast());
		// An earlier dialog may still be the latest one, so the check is that no dialog is
		// showing, not that none exists.
		assertFalse("no confirmation", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(AlarmLevelHandler.AlarmLevel.ACTION, state(a).m_CurrAlarmLevel);
		// The refused command leaves the alarm at Action in both the fragment and the library.
		assertEquals("Action", xlib().getParam("ASP102.AlarmLevel"));
	}

	@Test
	public void viewSwitchTogglesStatusAndCameraView() {
		DeviceDetailsActivity a = openDevice("ASP101");
		View status = a.findViewById(R.id.device_view), camera = a.findViewById(R.id.cam_view);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(View.GONE, camera.getVisibility());
		// Each press of view_switch swaps which of the status and camera views is visible.
		a.findViewById(R.id.view_switch).performClick();
		assertEquals(View.GONE, status.getVisibility());
		assertEquals(View.VISIBLE, camera.getVisibility());
		a.findViewById(R.id.view_switch).performClick();
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(View.GONE, camera.getVisibility());
	}

	@Test
	public void faultCategoriesLightUpAndTapShowsEveryFaultUrgentMarked() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP101");
		// ASP101 has filter and flow faults but no power fault, so only the first two icons show
		// their on images.
		assertTrue(sameImage((ImageView) a.findViewById(R.id.fault_filter), a, R.drawable.fault_filter_on));
		assertTrue(sameImage((ImageView) a.findViewById(R.id.fault_flow), a, R.drawable.fault_flow_on));
		assertTrue(sameImage((ImageView) a.findViewById(R.id.fault_power), a, R.drawable.fault_power_off));

		a.findViewById(R.id.fault_filter).performClick();
		idle(100);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fault_list).getVisibility());
		List<TableRow> rows = views(a.findViewById(R.id.fault_list), TableRow.class);
		// The filter category lists two faults; the urgent one is drawn in the major-fault colour,
		// and the other in a different colour.
		assertEquals(2, rows.size());
		TextView normal = (TextView) rows.get(0).getChildAt(1), urgent = (TextView) rows.get(1).getChildAt(1);
		assertEquals("Filter service due", normal.getText().toString());
		assertEquals("Urgent low air flow, pipe 2", urgent.getText().toString());
		assertEquals(a.getResources().getColor(R.color.ui_major_fault), urgent.getCurrentTextColor());
		assertNotEquals(urgent.getCurrentTextColor(), normal.getCurrentTextColor());
		saveScreen(a, null, "details_faults");

		// A second tap on the same category hides the list again.
		a.findViewById(R.id.fault_filter).performClick();
		idle(100);
		assertEquals(View.GONE, a.findViewById(R.id.fault_list).getVisibility());
	}

	@Test
	public void notificationsListedWithTimeAndColourAndAppendedLive() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP101");
		a.findViewById(R.id.faults_arrow_btn1).performClick();
		idle(100);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fault_list3).getVisibility());
		TableLayout table = (TableLayout) a.findViewById(R.id.fault_table1);
		List<TableRow> rows = views(table, TableRow.class);
		assertEquals(2, rows.size());
		String first = ((TextView) rows.get(0).getChildAt(0)).getText().toString();
		// Each row reads as a time, " : ", then the message, and the pattern needs at least one
		// digit before the separator.
		assertTrue(first, first.matches(".*\\d.* : Filter service due"));
		// The two notifications are drawn in different colours.
		assertNotEquals(((TextView) rows.get(0).getChildAt(0)).getCurrentTextColor(),
				((TextView) rows.get(1).getChildAt(0)).getCurrentTextColor());

		// A command the device runs is noted as a new notification, appended at once.
		xlib().login("Operator", "1111");
		idle(100);
		command(a, R.id.btn_silence);
		rows = views(table, TableRow.class);
		// The silence command adds a third row ending "Command: Silence" without reopening the
		// list.
		assertEquals(3, rows.size());
		assertTrue(((TextView) rows.get(2).getChildAt(0)).getText().toString().endsWith("Command: Silence"));
		saveScreen(a, null, "details_notifications");
	}

	@Test
	public void statusPanelsShowEveryControlsValue() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP101");
		View panels = a.findViewById(R.id.detail_status);
		assertEquals("Aspirating detector", views(panels, RTStaticTextView.class).get(0).getText().toString());
		assertEquals("Server room", views(panels, RTTextView.class).get(0).m_Content.getText().toString());
		assertEquals(xlib().getString("IDS_UI_OP_OFF"), views(panels, RTOnOffTextView.class).get(0).m_Content.getText().toString());
		// The circular control's first text is "72 %".
		assertEquals("72 %", views(panels, CircularProgressView.class).get(0).m_Text[0]);
		OperationProgressView op = views(panels, OperationProgressView.class).get(0);
		// The operation progress control is not showing the library's off text, and it has
		// progress text.
		assertNotEquals(xlib().getString(a.getString(R.string.operation_progress_off)), op.m_Text[op.ON_OFF_DISPLAY]);
		assertFalse(op.m_Text[op.PROGRESS].isEmpty());
		SmokeThresholdsView thresholds = views(panels, SmokeThresholdsView.class).get(0);
		assertEquals(0.012f, thresholds.getValue(), 1e-6);
		// The threshold bar colour must not be fully transparent.
		assertNotEquals(0, Color.alpha((Integer) field(thresholds, "m_BarColour")));
		assertEquals(2.0f, ((SmokeThresholds) field(thresholds, "m_SmokeThresholds")).getValue(SmokeThresholds.FIRE2), 1e-6);
		FixedChartView chart = views(panels, FixedChartView.class).get(0);
		// The first line of the fixed chart holds 13 history points, and its upper limit is 0.2.
		assertEquals(13, ((List<?>) field(((Object[]) field(chart, "mLines"))[0], "m_Values")).size());
		assertEquals(0.2f, (Float) field(chart, "mUpperLimit"), 1e-6);
		List<AirFlowView> pipes = views(panel(a, R.string.panel_air_flow), AirFlowView.class);
		assertEquals(2, pipes.size());
		assertEquals("102%", pipes.get(0).m_PipeFlowPercentTxt);
		assertEquals("32.5", pipes.get(0).m_PipeFlowLitersTxt);
		// The array is cloned before sorting, so the view's own order of threshold lines is left
		// as it is.
		float[] limits = pipes.get(0).m_ThresholdLines.clone();
		Arrays.sort(limits);
		// Sorted, pipe 1's four flow limits are 70, 85, 115 and 130 percent.
		assertEquals("[70.0, 85.0, 115.0, 130.0]", Arrays.toString(limits));
		assertTrue(pipes.get(1).m_Enabled);

		a = openDevice("ADR201");
		panels = a.findViewById(R.id.detail_status);
		// ADR201's second per-pipe view (index 1) shows 112 percent, and its analytics control
		// shows the sector name and a smoke rate.
		AirFlowPPView pp = views(panels, AirFlowPPView.class).get(1);
		assertEquals("112%", pp.m_PipeFlowPercentTxt);
		AnalyticsView an = views(panels, AnalyticsView.class).get(0);
		assertEquals("Sector A", an.m_PipeNameTxt);
		assertEquals("0.040 %/m", an.m_PipeFlowPercentTxt);
	}

	@Test
	public void smokeTrendChartWithHistoryFire1ZoomPanAndLongPress() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP101");
		panel(a, R.string.panel_smoke_trend).performClick();
		// peekNextStartedActivity leaves the intent in the queue, so follow() can still start the
		// chart screen from it.
		Intent i = shadowOf(a).peekNextStartedActivity();
		assertEquals("smoke", i.getStringExtra("type"));
		assertEquals("ASP101", i.getStringExtra("DeviceSerial"));
		Activity charts = follow(a);
		idle(500);
		ZoomableChartView chart = (ZoomableChartView) charts.findViewById(R.id.chart);
		assertEquals(13, ((List<?>) field(((Object[]) field(chart, "mLines"))[0], "m_Values")).size());
		assertEquals(0.2f, (Float) field(chart, "mUpperLimit"), 1e-6);
		saveChartScreen(charts, "chart_smoke_trend");

		// The visible span is read before zooming so the change can be measured.
		long span = (Long) field(chart, "m_VisibleTimeSpanInSec");
		float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Double tap zooms in.
		for (int k = 0; k < 2; k++) {
			chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			t += 100;
		}
		idle(400);
		// A double tap scales the span to two thirds with integer division; for example 3600 s
		// becomes 2400 s.
		assertEquals(span * 2 / 3, (long) (Long) field(chart, "m_VisibleTimeSpanInSec"));
		// A drag to the right pans to earlier times.
		t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A 200 px drag to the right must leave a positive time offset, that is, the window
		// shifted back in time.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 200, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + 200, y, 0));
		assertTrue((Long) field(chart, "m_VisibleMaxTimeOffsetInSec") > 0);
		// A long press shows the value under the finger.
		t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The press is held with no up event while the looper runs for a second, which brings up
		// the readout.
		idle(1000);
		assertTrue((Boolean) field(chart, "m_ShowCurrValue"));
		// The readout text must be a value such as 0.012, three decimals below 0.1, and its box
		// must fit inside the chart's height.
		assertTrue((String) field(chart, "m_CurrValueText"), ((String) field(chart, "m_CurrValueText")).matches("0\\.0[1-9]\\d"));
		Rect readout = (Rect) field(chart, "m_CurrValueRect");
		assertTrue(readout.toShortString(), readout.top >= 0 && readout.bottom <= chart.getHeight());
	}

	@Test
	public void airFlowChartPerPipeWithLimits() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP101");
		panel(a, R.string.panel_air_flow).performClick();
		Intent i = shadowOf(a).peekNextStartedActivity();
		assertEquals("airflow", i.getStringExtra("type"));
		// The air-flow panel passes the pipe count, 2, and that the pipes share thresholds.
		assertEquals(2, i.getIntExtra("PipeNumber", 0));
		assertTrue(i.getBooleanExtra("CommonThresholds", false));
		Activity charts = follow(a);
		idle(500);
		AirflowZoomableChartView chart = (AirflowZoomableChartView) charts.findViewById(R.id.chart);
		Object[] lines = (Object[]) field(chart, "mLines");
		// The chart holds one line per pipe, each with 13 points, an upper limit of 130 and
		// "UrgentLow" as its lower limit key.
		assertEquals(2, lines.length);
		for (Object line : lines) {
			assertEquals(13, ((List<?>) field(line, "m_Values")).size());
			assertEquals(130f, (Float) field(line, "mUpperLimit"), 1e-6);
			assertEquals("UrgentLow", field(line, "mLowerLimitKey"));
		}
		saveChartScreen(charts, "chart_air_flow");
	}

	@Test
	public void backAndLeftNavSaveNotificationCountersAndClose() {
		DeviceDetailsActivity a = openDevice("ASP101");
		// The notification list is opened first, so closing the screen has a count to save.
		a.findViewById(R.id.faults_arrow_btn1).performClick();
		idle(100);
		((ViewGroup) a.findViewById(R.id.nav_left)).getChildAt(0).performClick();
		assertTrue(a.isFinishing());
		DeviceInfo saved = null;
		// The count is saved into the static device list kept by NetworkGridAdapter; ASP101's 2
		// matches the two notifications shown.
		for (DeviceInfo d : NetworkGridAdapter.deviecInfo)
			if (d.getSerialNo().equals("ASP101")) saved = d;
		assertNotNull(saved);
		assertEquals(2, saved.getPreviousCount());

		a = openDevice("ASP102");
		// The system back press also finishes the screen.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/**
	 * Thresholds reported close together just under Fire 2 keep every tag on the screen, and a tag
	 * pushed down takes its icon and touch area along. A pipe laid out too short still draws.
	 */
	@Test
	public void thresholdTagsNearTheTopAndAShortPipeDrawWhole() {
		DeviceDetailsActivity a = openDevice("ASP101");
		SmokeThresholdsView v = views(a.findViewById(R.id.detail_status), SmokeThresholdsView.class).get(0);
		ThresholdTag[] tags = v.m_TagManager.getTags();
		// Alert, Action and Fire 1 at one value, lowered until Fire 1's tag just fits below the top.
		float f = 2.0f;
		do {
			for (String k : new String[] {"AlertThresh", "ActionThresh", "Fire1Thresh"})
				v.onData(null, "ASP101.CurrThresholds." + k, Float.toString(f));
			f -= 0.001f;
		} while (tags[2].m_LineY < v.m_TagYSize);
		for (ThresholdTag t : tags) {
			// Every tag stays on screen, and its icon and drawn rectangle share its top.
			assertTrue(t.getTagRect().top >= 0);
			assertEquals(t.getTagRect().top, t.getIconRect().top);
			assertEquals(t.getTagRect().top, t.getTagDrawRect().top);
		}
		// Tag 0 lies wholly below tag 2, and tag 1 wholly below tag 3, so the pushed-down tags do
		// not overlap.
		assertTrue(tags[0].getTagRect().top > tags[2].getTagRect().bottom);
		assertTrue(tags[1].getTagRect().top > tags[3].getTagRect().bottom);

		a = openDevice("ADR201");
		AirFlowPPView pipe = views(a.findViewById(R.id.detail_status), AirFlowPPView.class).get(0);
		// Laid out only 100 px high, the pipe must still draw without throwing.
		pipe.layout(pipe.getLeft(), pipe.getTop(), pipe.getRight(), pipe.getTop() + 100);
		drawn(pipe);
	}

	@Test
	public void pausedAndResumedScreenKeepsOneNavBarSubscriptionOfEachKindAndItsData() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP101");
		// The data source's map goes from a parameter key to its list of subscribers; the
		// access-level count is taken before the pause and resume cycles.
		Map<?, ?> subs = (Map<?, ?>) field(a.getDataSource(), "m_Subscriptions");
		int managers = ((List<?>) subs.get("CurrentAccessLevel")).size();
		// Three pause and resume cycles must neither stack up nav label builders on the Location
		// key nor add access-level subscribers.
		for (int i = 0; i < 3; i++) {
			androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
			androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
			idle(0);
		}
		int builders = 0;
		for (Object s : (List<?>) subs.get("ASP101.Location"))
			if (s instanceof com.ralretix.ivesda.common.DeviceNavLabelBuilder) builders++;
		assertEquals(1, builders);
		assertEquals(managers, ((List<?>) subs.get("CurrentAccessLevel")).size());
		xlib().login("Operator", "1111");
		idle(0);
		// After the cycles, a login still reaches the nav bar's access level text.
		assertEquals("Operator", ((TextView) a.findViewById(R.id.nav_login).findViewById(R.id.login_access_level)).getText().toString());

		// Paused, the screen leaves none of the keys it dropped subscribed with the library.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		final List<String> fired = new ArrayList<>();
		// The listener records every key the library reports. After the pause and a logout,
		// CurrentAccessLevel must not be among them.
		xlib().setListener(new com.ralretix.avanti.XlibListener() {
			public void onParamChange(String key, String value) { fired.add(key); }
			public void onCommitProgress(int timeLeft, int percent) {}
			public void onDevicePresence(boolean present, String key) {}
		});
		xlib().logout();
		idle(0);
		assertFalse(fired.toString(), fired.contains("CurrentAccessLevel"));
	}

	@Test
	public void serviceDueInShowsItsDaysHoursAndMinutesInALocalTimeZone() {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// India's zone is offset by a half hour, so if the zone were used in formatting the
		// duration, it would show in the hours and minutes; the finally block restores the
		// default.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			DeviceDetailsActivity a = openDevice("ASP101");
			OperationProgressView op = views(a.findViewById(R.id.detail_status), OperationProgressView.class).get(0);
			// ASP101.ServiceDueIn is 1218600 s: 14 days, 2 hours and 30 minutes.
			assertEquals("14 days, 02:30", op.m_Text[op.PROGRESS]);
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	/** The chart screen that a tap on the device's panel opens. */
	private Activity openChart(String serial, int panelLabel) {
		DeviceDetailsActivity a = openDevice(serial);
		panel(a, panelLabel).performClick();
		Activity charts = follow(a);
		idle(500);
		return charts;
	}

	/** The view drawn on its own, on a transparent bitmap. */
	private static Bitmap drawn(View v) {
		// The view must already be laid out, since createBitmap throws for zero width or height.
		// The bitmap starts transparent, so undrawn pixels have alpha 0.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Whether the pixel is drawn, and in a colour with red well above blue (not grey). */
	private static boolean reddish(Bitmap b, int x, int y) {
		int c = b.getPixel(x, y);
		// A pixel counts only if something drew it and its red exceeds its blue by more than 80,
		// which rules out greys and whites.
		return Color.alpha(c) > 0 && Color.red(c) - Color.blue(c) > 80;
	}

	private static void touch(View v, long t, int action, float x, float y) {
		// Each event's down time equals its event time.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Six double taps in the middle: from 3600 s the span is 315 s. */
	private static void zoomIn(View chart) {
		// Twelve taps make six double taps: 100 ms between the taps of a pair and 400 ms after
		// each pair. With integer thirds the span goes 3600, 2400, 1600, 1066, 710, 473, 315.
		for (int k = 0; k < 12; k++) {
			long t = SystemClock.uptimeMillis();
			touch(chart, t, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, chart.getHeight() / 2f);
			touch(chart, t + 50, MotionEvent.ACTION_UP, chart.getWidth() / 2f, chart.getHeight() / 2f);
			idle(k % 2 == 0 ? 100 : 400);
		}
	}

	/** Two fingers brought slowly together, 1 px a step, from 400 px apart to 340 px. */
	private static void slowPinchOut(View v) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		for (int p = 0; p < 2; p++) {
			props[p] = new MotionEvent.PointerProperties();
			props[p].id = p;
			props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[p] = new MotionEvent.PointerCoords();
			at[p].y = v.getHeight() / 2f;
		}
		long t = SystemClock.uptimeMillis();
		// The gap shrinks from 400 to 340 px, 61 steps 10 ms apart, with both fingers kept
		// symmetric about the centre.
		for (int gap = 400; gap >= 340; gap--) {
			at[0].x = v.getWidth() / 2f - gap / 2f;
			at[1].x = v.getWidth() / 2f + gap / 2f;
			// The first step reports pointer index 1 going down, with the index shifted into the
			// action; the steps after it are moves.
			int action = gap == 400 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// The primary pointer's single-pointer down comes just before the second finger's
			// down.
			if (gap == 400) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, action, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The second finger lifts first, then the last up event ends the gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void smokeTrendLimitRowInPlaceAndSlowPinchZoomsOut() throws Exception {
		Activity charts = openChart("ASP101", R.string.panel_smoke_trend);
		ZoomableChartView chart = (ZoomableChartView) charts.findViewById(R.id.chart);
		// The chart sits 8 px into its frame; the red limit row is drawn at its own row, from the
		// left border.
		Bitmap b = drawn(chart);
		// mGridYs[4] is the row the red limit line is drawn on; pixels 1, 3 and 5 px right of the
		// left border must be reddish.
		int left = (int) (float) (Float) field(chart, "mLeftBorder"), limitRow = ((int[]) field(chart, "mGridYs"))[4];
		for (int x = left + 1; x <= left + 5; x += 2) assertTrue(x + "," + limitRow, reddish(b, x, limitRow));

		zoomIn(chart);
		// The six double taps bring the span to 315 s, and the slow pinch must widen it past 330
		// s.
		assertEquals(315L, field(chart, "m_VisibleTimeSpanInSec"));
		slowPinchOut(chart);
		assertTrue((Long) field(chart, "m_VisibleTimeSpanInSec") > 330);
	}

	@Test
	public void airFlowChartDrawsInsideItsBordersLongPressWaitsAndSlowPinchZoomsOut() throws Exception {
		Activity charts = openChart("ASP101", R.string.panel_air_flow);
		AirflowZoomableChartView chart = (AirflowZoomableChartView) charts.findViewById(R.id.chart);
		Bitmap b = drawn(chart);
		// mGridYs[0] is the bottom grid row; it must be drawn from the left border.
		int left = (int) (float) (Float) field(chart, "mLeftBorder"), bottomRow = ((int[]) field(chart, "mGridYs"))[0];
		// The bottom grid row at its own row from the left border, and pipe 2's latest flows of 0
		// drawn on it.
		for (int x = left + 1; x <= left + 5; x += 2) assertTrue(Color.alpha(b.getPixel(x, bottomRow)) > 0);
		int onRow = 0;
		// More than 50 reddish pixels in the right half of the bottom row show pipe 2's zero flows
		// on it.
		for (int x = chart.getWidth() / 2; x < chart.getWidth(); x++) if (reddish(b, x, bottomRow)) onRow++;
		assertTrue("pipe 2 pixels on the bottom row: " + onRow, onRow > 50);

		// A quick tap, then a press: the readout waits for the press's own long-press time.
		int lp = ViewConfiguration.getLongPressTimeout();
		float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A 50 ms tap, then 0.8 long-press timeouts of idle, then a new press at one timeout. Half
		// a timeout later there is no readout, and after a further full timeout there is; the
		// tap's own timer must not count.
		touch(chart, t, MotionEvent.ACTION_DOWN, x, y);
		touch(chart, t + 50, MotionEvent.ACTION_UP, x, y);
		idle(lp * 4 / 5);
		touch(chart, t += lp, MotionEvent.ACTION_DOWN, x, y);
		idle(lp / 2);
		assertFalse((Boolean) field(chart, "m_ShowCurrValue"));
		idle(lp);
		assertTrue((Boolean) field(chart, "m_ShowCurrValue"));
		// Its line starts at the top border.
		int top = (int) (float) (Float) field(chart, "mTopBorder"), lineX = (int) (float) (Float) field(chart, "m_CurrValuePixelX");
		b = drawn(chart);
		// The readout's line is checked just below the top border at its x, allowing one pixel to
		// the left.
		assertTrue(reddish(b, lineX, top + 2) || reddish(b, lineX - 1, top + 2));
		touch(chart, t + 2 * lp, MotionEvent.ACTION_UP, x, y);
		// A press that a parent cancels shows no readout.
		touch(chart, t += 3 * lp, MotionEvent.ACTION_DOWN, x, y);
		// A cancel 50 ms into a press must stop the readout, even after waiting two timeouts.
		touch(chart, t + 50, MotionEvent.ACTION_CANCEL, x, y);
		idle(2 * lp);
		assertFalse((Boolean) field(chart, "m_ShowCurrValue"));

		zoomIn(chart);
		assertEquals(315L, field(chart, "m_VisibleTimeSpanInSec"));
		slowPinchOut(chart);
		assertTrue((Long) field(chart, "m_VisibleTimeSpanInSec") > 330);
	}

	@Test
	public void statusControlsLaidOutShortOrInAScrollingParent() throws Exception {
		// An analytics bar laid out shorter than its percent text still draws.
		View panels = openDevice("ADR201").findViewById(R.id.detail_status);
		AnalyticsView an = views(panels, AnalyticsView.class).get(0);
		// A height of 20 px is shorter than the percent text, yet drawing must not throw.
		an.layout(0, 0, an.getWidth(), 20);
		drawn(an);
		// Measured by a scrolling parent (height unspecified), the circular view takes the height
		// of its text and gaps.
		DeviceDetailsActivity a = openDevice("ASP101");
		CircularProgressView c = views(a.findViewById(R.id.detail_status), CircularProgressView.class).get(0);
		// An exact width with an unspecified height is how a scrolling parent measures. The result
		// must not carry the too-small state bit and must equal the text size plus two gaps.
		c.measure(View.MeasureSpec.makeMeasureSpec(c.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(0, c.getMeasuredHeightAndState() & View.MEASURED_STATE_MASK);
		assertEquals(c.m_TextSize + 2 * c.m_Gap, c.getMeasuredHeight());
	}

	/** At density 1.5; the screen is built from the intent the tile starts, so it can be paused. */
	@Test
	@Config(qualifiers = "+hdpi")
	public void otherFaultCategoryKeepsTheListAndNotificationsOfAPauseAllAppearAtTheirSize() {
		Activity net = openNetworkScreen();
		((NetworkActivity) net).onDeviceSelected("ASP101", XlibIfc.XOperatingMode.ENABLED);
		ActivityController<DeviceDetailsActivity> c = Robolectric.buildActivity(DeviceDetailsActivity.class,
				shadowOf(net).getNextStartedActivity()).setup();
		DeviceDetailsActivity a = c.get();
		idle(500);
		a.findViewById(R.id.fault_filter).performClick();
		idle(100);
		// Tapping the flow category while the filter list is open keeps the fault list visible.
		a.findViewById(R.id.fault_flow).performClick();
		idle(100);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fault_list).getVisibility());

		a.findViewById(R.id.faults_arrow_btn1).performClick();
		idle(100);
		TableLayout table = (TableLayout) a.findViewById(R.id.fault_table1);
		assertEquals(2, views(table, TableRow.class).size());
		xlib().login("Operator", "1111");
		// The two commands run while the screen is paused; on resume both must appear, giving 2 +
		// 2 = 4 rows.
		c.pause();
		xlib().execute("ASP101", "Silence", "");
		xlib().execute("ASP101", "Reset", "");
		c.resume();
		idle(100);
		List<TableRow> rows = views(table, TableRow.class);
		assertEquals(4, rows.size());
		TextView silence = (TextView) rows.get(2).getChildAt(0);
		assertTrue(silence.getText().toString().endsWith("Command: Silence"));
		// The appended row's text size must match the medium label size within half a pixel at
		// density 1.5.
		assertEquals(a.getResources().getDimension(R.dimen.medium_text_label), silence.getTextSize(), 0.5f);
	}

	@Test
	public void chartsSetUpTheirDataOnceAcrossPauseAndResume() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP101");
		panel(a, R.string.panel_air_flow).performClick();
		// The controller keeps hold of the chart activity so it can be paused and resumed.
		ActivityController<ActivityCharts> c = Robolectric.buildActivity(ActivityCharts.class, shadowOf(a).getNextStartedActivity()).setup();
		idle(500);
		c.pause().resume();
		idle(500);
		Map<?, ?> subs = (Map<?, ?>) field(c.get().getDataSource(), "m_Subscriptions");
		// After pause and resume, pipe 1's historical flow key still has one subscriber.
		assertEquals(1, ((List<?>) subs.get("ASP101.Pipes.1.HistoricalFlow")).size());

		panel(a, R.string.panel_smoke_trend).performClick();
		c = Robolectric.buildActivity(ActivityCharts.class, shadowOf(a).getNextStartedActivity()).setup();
		idle(500);
		Object lines = field(c.get().findViewById(R.id.chart), "mLines");
		c.pause().resume();
		// For the smoke chart, the lines object must be the same instance after resume, so the
		// data is not set up again.
		assertSame(lines, field(c.get().findViewById(R.id.chart), "mLines"));
	}
}
