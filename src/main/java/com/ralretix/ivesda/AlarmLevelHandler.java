/*
 * Reads an alarm level from a data source parameter's index and maps it to a colour resource ID,
 * which is the fire colour for every level above NONE.
 */
package com.ralretix.ivesda;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;

public class AlarmLevelHandler {
	protected static final int NUM_ALARM_LEVELS = 4;
	public enum AlarmLevel {
		NONE,
		ALERT,
		ACTION,
		FIRE1,
		FIRE2
	}
	/**
	 * Returns a resource ID rather than a packed colour value.
	 */
	public static int getAlarmLevelColor(AlarmLevel lev) {
		switch(lev) {
		case ALERT:
		case ACTION:
		case FIRE1:
		case FIRE2:
			return R.color.ui_smoke_fire;
		default:
			return R.color.ui_smoke_none;
		}
	}
	
	/**
	 * The index selects by enum order, so "2" gives ACTION; a non-numeric or out-of-range index
	 * throws and falls back to NONE.
	 */
	public static AlarmLevel getAlarmLevel(XDataSource ds, String key) {
		String indexStr = ds.getXLib().getParamInfo(key, XlibIfc.ParamValue.INDEX.ordinal());
		AlarmLevel level;
		try {
			int index = Integer.parseInt(indexStr);
			level = AlarmLevel.values()[index];
		} catch (Exception e) {
			level = AlarmLevel.NONE;
		}
		return level;
	}
}
