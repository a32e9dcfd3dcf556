package com.ralretix.ivesda;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class DeviceDetailsTest extends AppTestBase {

	/** Network screen, then a tap on the device's tile, as the app does. */
	private DeviceDetailsActivity openDevice(String serial) {
		Activity net = openNetworkScreen();
		idle(500);
		GridView grid = (GridView) net.findViewById(R.id.network_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (serial.equals(((NetworkGridAdapter) grid.getAdapter()).getItem(i).getRootKey())) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
				idle(0);
				return (DeviceDetailsActivity) follow(net);
			}
		}
		throw new AssertionError("no tile " + serial);
	}

	@Test
	public void explore() throws Exception {
		DeviceDetailsActivity a = openDevice("ASP101");
		idle(500);
		saveScreen(a, null, "i5_details");
		DeviceDetailsActivity b = openDevice("ADR201");
		idle(500);
		saveScreen(b, null, "i5_details_adr");
		assertTrue(a != null);
	}
}
