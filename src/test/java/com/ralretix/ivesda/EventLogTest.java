/*
 * Drives a device's event log end to end through the real activities. openEventLog goes from the
 * network screen to the device's tile, then its details, then the event-log panel, running idle(0)
 * and follow after each step so that queued work and the started activity are in place before the
 * next lookup. criteria chooses a filter tab and search ticks categories and presses Search;
 * column reads one field of every result row and save presses Save and returns its alert. A search
 * must come before Save, because the Save button stays GONE until one has run.
 */
package com.ralretix.ivesda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;

import com.ralretix.ivesda.common.FragNavBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The event log of a device (ASP101: 56 entries in network.txt, newest first "Filter service due"
 * 2 h ago), reached as a user does: network screen, device tile, details screen, event-log panel.
 */
public class EventLogTest extends AppTestBase {

	/** Network screen → the tile of the device → its details → the event-log panel → ActivityCharts. */
	private Activity openEventLog(String device) {
		Activity network = openNetworkScreen();
		idle(0);
		GridView grid = (GridView) network.findViewById(R.id.network_grid);
		NetworkGridAdapter adapter = (NetworkGridAdapter) grid.getAdapter();
		int pos = 0;
		while (!adapter.getItem(pos, 0).getRootKey().equals(device)) pos++;
		// The view is built fresh from the adapter, and the position serves as both position and
		// id.
		grid.performItemClick(adapter.getView(pos, null, grid), pos, pos);
		idle(0);
		Activity details = follow(network);
		idle(0);
		// The panel is found by a tag equal to the loaded language's IDS_UI_EVENT_LOG string, so
		// the lookup follows whichever language is loaded.
		details.findViewById(R.id.detail_status).findViewWithTag(app().getXlib().getString("IDS_UI_EVENT_LOG")).performClick();
		Activity charts = follow(details);
		idle(0);
		return charts;
	}

	/**
	 * Builds every adapter row with no recycled view, so it counts all loaded rows, not just those
	 * on screen; this is why the count grows from 50 to 56 after scrolling.
	 */
	private static List<String> column(View root, int id) {
		ListView list = (ListView) root.findViewById(R.id.searchListView);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return out;
	}

	/** Opens the filter tab of ActivityCharts, chooses FragEventLog's tab (0 quick pick, 1 by date, 2 by count). */
	private static View criteria(Activity charts, int tab) {
		((TabHost) charts.findViewById(android.R.id.tabhost)).setCurrentTabByTag("eventfilter");
		idle(0);
		// The inner TabHost only exists inside tab_1 once the outer tab switch has been idled
		// through, which is why idle(0) comes first.
		View filter = charts.findViewById(R.id.tab_1);
		((TabHost) filter.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		idle(0);
		return filter;
	}

	/** Ticks the named categories and searches; returns the results' container. */
	private static View search(View filter, String... categories) {
		ViewGroup boxes = (ViewGroup) filter.findViewById(R.id.categories);
		// Only ticks boxes whose label equals one of the names and never unticks any; with no
		// names, the search runs on the tab's settings alone.
		for (int i = 0; i < boxes.getChildCount(); i++)
			for (String c : categories)
				if (((CheckBox) boxes.getChildAt(i)).getText().toString().equals(c)) ((CheckBox) boxes.getChildAt(i)).setChecked(true);
		filter.findViewById(R.id.search).performClick();
		idle(0);
		return filter.findViewById(R.id.content);
	}

	private static Button saveButton(Activity charts) {
		return (Button) ((FragNavBar) ((FragmentActivity) charts).getSupportFragmentManager().findFragmentById(R.id.nav_bar)).getButton(FragNavBar.NavType.NAV_RIGHT.ordinal());
	}

	/** Clicks Save; returns the alert that tells the file name. */
	private static AlertDialog save(Activity charts) {
		saveButton(charts).performClick();
		idle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Formats the time secondsAgo before now in GMT, matching how the list shows times; for
	 * example, 7200 gives the moment two hours ago and 10 * 86400 gives ten days ago.
	 */
	private static String gmt(String pattern, long secondsAgo) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(java.time.Instant.now().getEpochSecond() * 1000L - secondsAgo * 1000L));
	}

	private static void setDate(View filter, int container, String date, String time) {
		// The time field is found by the container: from_date_edit pairs with
		// from_time_picker_dialog, and any other container pairs with to_time_picker_dialog.
		View dates = filter.findViewById(R.id.realtabcontent);
		((EditText) dates.findViewById(container).findViewById(R.id.etxt_date)).setText(date);
		((EditText) dates.findViewById(container == R.id.from_date_edit ? R.id.from_time_picker_dialog : R.id.to_time_picker_dialog)
				.findViewById(R.id.etxt_time)).setText(time);
	}

	@Test
	public void lastEventsNewestFirstAndScrollingLoadsOlder() {
		Activity charts = openEventLog("ASP101");
		View tab = charts.findViewById(R.id.tab_3);
		List<String> seq = column(tab, R.id.seq_number);
		// The first page holds 50 of the 56 entries, newest first, so it runs from 56 down to 56 -
		// 49 = 7.
		assertEquals(50, seq.size());
		assertEquals("56", seq.get(0));
		assertEquals("7", seq.get(49));
		assertEquals("Filter service due", column(tab, R.id.message).get(0));
		assertTrue(column(tab, R.id.date_time).get(0).startsWith(gmt("M/d/yy", 7200)));
		String loaded = app().getXlib().getString("IDS_UI_EVENTS_LOADED");
		// The status line is the IDS_UI_EVENTS_LOADED text with the count appended directly.
		assertEquals(loaded + 50, ((TextView) tab.findViewById(R.id.status)).getText().toString());

		ListView list = (ListView) tab.findViewById(R.id.searchListView);
		// Selecting the last loaded row (index 49) loads the remaining six, down to entry 1.
		list.setSelection(49);
		idle(0);
		seq = column(tab, R.id.seq_number);
		assertEquals(56, seq.size());
		assertEquals("1", seq.get(55));
		assertEquals(loaded + 56, ((TextView) tab.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void quickPickAndCategoriesFilterTheSearch() {
		Activity charts = openEventLog("ASP101");
		View filter = criteria(charts, 0);
		((RadioGroup) ((ViewGroup) filter.findViewById(R.id.realtabcontent)).findViewById(1).getParent()).check(1);
		View result = search(filter);
		assertEquals(List.of("Filter service due", "Logout: Operator", "Login: Operator"), column(result, R.id.message));

		// The charts screen is left and opened again, so the category search starts from a new
		// filter screen.
		charts.onBackPressed();
		charts = openEventLog("ASP101");
		result = search(criteria(charts, 0), "Access");
		// The Access category yields 14 entries, and each message begins with "Log" (Login or
		// Logout).
		assertEquals(14, column(result, R.id.seq_number).size());
		for (String m : column(result, R.id.message)) assertTrue(m, m.startsWith("Log"));
	}

	@Test
	public void byDateFindsTheEntriesOfTheRange() {
		Activity charts = openEventLog("ASP101");
		View filter = criteria(charts, 1);
		// The range runs from ten days before now to three days before now, with the date in
		// d/M/yyyy and the time in HH:mm, both in GMT.
		setDate(filter, R.id.from_date_edit, gmt("d/M/yyyy", 10 * 86400), gmt("HH:mm", 10 * 86400));
		setDate(filter, R.id.to_date_edit, gmt("d/M/yyyy", 3 * 86400), gmt("HH:mm", 3 * 86400));
		View result = search(filter);
		assertEquals(List.of("Silence", "Aspirator speed changed to 3"), column(result, R.id.message));
	}

	@Test
	public void filterMatchingNothingShowsNoEntries() {
		Activity charts = openEventLog("ASP101");
		View filter = criteria(charts, 1);
		// A range wholly in 2001 matches nothing, so the result list is empty.
		setDate(filter, R.id.from_date_edit, "1/1/2001", "00:00");
		setDate(filter, R.id.to_date_edit, "31/12/2001", "23:59");
		assertEquals(0, column(search(filter), R.id.seq_number).size());
	}

	@Test
	public void saveAfterSearchTellsTheFileAndViewLogsOpensTheSavedLogs() {
		Activity charts = openEventLog("ASP101");
		assertEquals(View.GONE, saveButton(charts).getVisibility());
		View filter = criteria(charts, 2);
		((EditText) filter.findViewById(R.id.count)).setText("5");
		// With a count of 5, the newest five entries are returned in order, 56 down to 52.
		assertEquals(List.of("56", "55", "54", "53", "52"), column(search(filter), R.id.seq_number));
		assertEquals(View.VISIBLE, saveButton(charts).getVisibility());
		assertEquals("Save", saveButton(charts).getText().toString());

		AlertDialog alert = save(charts);
		// The file name is eight digits, an underscore, four digits, then .txt.
		assertTrue(text(alert, android.R.id.message).matches("Event log saved to \\d{8}_\\d{4}\\.txt"));
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(follow(charts) instanceof LogHistoryActivity);
	}

	@Test
	public void savedLogsListEachWithNameAndSize() throws Exception {
		// A saved log of another device is written first, so the list holds two files.
		app().getXlib().saveEventLog("ADR202", "0_earlier.txt");
		Activity charts = openEventLog("ASP101");
		search(criteria(charts, 0));
		AlertDialog alert = save(charts);
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		Activity logs = follow(charts);
		// Polls up to 100 times, 20 ms apart (about two seconds), while the loading view shows,
		// running the looper each time.
		for (int i = 0; i < 100 && logs.findViewById(R.id.ll_loading).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			idle(0);
		}
		ListView list = (ListView) logs.findViewById(R.id.events_log_list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.size)).getText());
		}
		// The seeded file comes first. The second name is cut from the alert message, and the
		// sizes are 123 B and 3 KB.
		assertEquals(List.of("0_earlier.txt 123 B", text(alert, android.R.id.message).replace("Event log saved to ", "") + " 3 KB"), rows);
	}
}
