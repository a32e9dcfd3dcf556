/*
 * Holds one chart line as a list of time/value samples that the binary searches expect in
 * ascending time order. It finds the sample at or before a given time, trims the oldest entries,
 * and draws the line as steps through a helper that maps times and values to pixels. The helper
 * also draws a marker at the line's end. The data-source interface methods here do no work or
 * return fixed results.
 */
package com.ralretix.ivesda.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.ivesda.SubscribingView;
import com.ralretix.ivesda.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataSeries implements SubscribingView, XDataConsumer, XDataSubscriber
{

	protected String m_Label;
	protected String m_XKey;

	public float m_UpperLimit;
	public float m_LowerLimit;
	/**
	 * Created on first use by getBoundary, so that getter never returns null.
	 */
	private Boundary b;
	protected int m_LastSeenIndex = 0;
	protected int m_FirstSeenIndex = 0;
	/**
	 * Kept in ascending time order, which both binary searches need.
	 */
	protected ArrayList<TimeValue> m_Values = new ArrayList<TimeValue>();
	
	public DataSeries(String XKey)
	{
		m_XKey = XKey;
	}
	
	public void setBoundary(Boundary m_Boundary) {
		b = m_Boundary; 
	}
	
	public Boundary getBoundary() {
		if(b == null) {
			b = new Boundary();
		}
		return b;
	}
	public void setUpperLimit(final float limit) {
		m_UpperLimit = limit;
	}
	
	public void setLowerLimit(final float limit) {
		m_LowerLimit = limit;
	}
	
	public float getUpperLimit() {
		return m_UpperLimit;
	}
	
	public float getLowerLimit() {
		return m_LowerLimit;
	}
	
	public void setLabel(final String Label)
	{
		m_Label = Label;
	}
	
	public String getXKey()
	{
		return m_XKey;
	}

	public String getLabel() 
	{
		return m_Label;
	}
	
	public int getLastSeenIndex()
	{
		return m_LastSeenIndex;
	}
	
	public int getFirstSeenIndex()
	{
		return m_FirstSeenIndex;
	}
	
	public float getValue(int idx) {
	   return ((idx >= 0) && (idx < m_Values.size()))? m_Values.get(idx).m_Value : 0;
	}
	
	public void setLastSeenIndex(final int idx)
	{
		m_LastSeenIndex = idx;
		// Logs the sample count each time the index is set.
		Logger.d("Data size:",""+m_Values.size());
	}
	
	public void add(long Time, float Value)
	{
		m_Values.add(new TimeValue(Time, Value));
	}
	
	public void addAll(final List<TimeValue> mList) {
		// Copies the given list and reverses the copy, so a list that arrives newest first is
		// stored oldest first.
		m_Values = new ArrayList<TimeValue>(mList);
		Collections.reverse(m_Values);
	}
	
	public void clear()
	{
		m_Values.clear();
		m_LastSeenIndex = 0;
	}
	
	public void deleteOlderThan(long OldestAllowed)
	{
		deleteOlderThan();
	}
	
	/**
	 * Keeps at most 18000 samples by removing from the front, the oldest end; with 18005 samples
	 * the first 5 go.
	 */
	public void deleteOlderThan()
	{		
		if (m_Values.size() > 18000) {
			final int eraseTo = m_Values.size() - 18000;
		for (int count = eraseTo; count > 0; count--) {
			m_Values.remove(0);
		}
	}
	}
	
	/**
	 * Returns the sample at or just before FirstTime, so drawing starts one step left of the edge.
	 * With times 10, 20, 30 and FirstTime 25, the insertion point 2 becomes 1 (time 20); an exact
	 * hit on 20 also steps back, to 0. An empty list gives 0.
	 */
	protected int getFirstValueIndex(long FirstTime)
	{
        TimeValue tv = new TimeValue();
        tv.m_Time = FirstTime;
        int result = java.util.Collections.binarySearch(m_Values, tv,
                new Comparator<TimeValue>() {
                    public int compare(TimeValue o1, TimeValue o2) {
                    	return (o1.m_Time < o2.m_Time)? -1 : (o1.m_Time == o2.m_Time)? 0 : 1;
                    }
                });

        if (result < 0)
            result = ~result;
        if (result > 0)
            --result;

        return result;
    }
	
	/**
	 * Finds the sample in effect at a time: the comparator calls a list sample equal to the probe
	 * when the probe lies strictly between that sample and the next one. With times 10, 20, 30,
	 * the time 25 matches index 1. A time past the last sample or before the first finds nothing
	 * and returns -1, which getValue turns into 0.
	 */
	protected int getCurrentValueIndex(long FirstTime)
	{
        TimeValue tv = new TimeValue();
        tv.m_Time = FirstTime;
        int result = java.util.Collections.binarySearch(m_Values, tv,
                new Comparator<TimeValue>() {
                    public int compare(TimeValue o1, TimeValue o2) {
        					try{
                        		if(o1.m_Time == o2.m_Time) return 0;
                        		// indexOf scans the list on each comparison, so a lookup costs
                        		// linear time per binary-search step.
                        		if(m_Values.contains(o1)) {
                        			int i = m_Values.indexOf(o1);
                        			TimeValue v3 = m_Values.get((i == m_Values.size()-1)?i:i+1);
                        			if(o1.m_Time < o2.m_Time && v3.m_Time > o2.m_Time) 
                        				return 0;
                        		}
        					}catch(Exception e){}
        					return (int) (o1.m_Time - o2.m_Time);
                    }
                });

        if (result < 0)
        	result = -1;
        
        return result;
    }
	

	public void draw(Canvas canvas, Paint paint, long FromTime, float RightChartEdge, DataSeriesDrawHelper drawer) {
		draw(canvas, paint, FromTime, RightChartEdge, drawer, 0);
	}
	
	/**
	 * Draws a step line from the sample just before FromTime; index chooses which entry of the
	 * time divisor table scales the times.
	 */
	public void draw(Canvas canvas, Paint paint, long FromTime, float RightChartEdge, DataSeriesDrawHelper drawer, int index)
	{		
        float x = 0; 
        float y = 0;
        float prevx = 0;
        float prevy = 0;

        int first = getFirstValueIndex(FromTime);
        int c;
        for(c = first; c < m_Values.size(); ++c) {
        	TimeValue tv = m_Values.get(c);                	
        	x = drawer.convertToScreen(tv.m_Time  / FixedChartView.DISPLAY_INTERVALS_INVERT[index]);
        	y = drawer.convertToScreen(tv.m_Value);
        	if(c > first)
        	{
        		// Each new point gets a vertical segment at its X from the previous height, then a
        		// horizontal one back to the previous point.
        		canvas.drawLine(x,y,x,prevy, paint);
        		canvas.drawLine(x,prevy,prevx,prevy, paint);
        	}                  	               
        	prevx = x;
        	prevy = y;

        	// The first point past the right edge is still drawn so the line reaches the edge,
        	// then the loop stops.
        	if(x > RightChartEdge)
        		break;

        }                    

        // The end marker appears only when the loop ran off the end of the list; if even the last
        // sample lies past the edge, the break leaves c one short and no marker is drawn.
        if(!m_Values.isEmpty() && c == m_Values.size())                
        	drawer.drawDataSeriesEndPoint(prevx, prevy, canvas);

	}
	
	 /**
	  * Returns 1 when the earliest and latest sample times are more than 86400 apart, otherwise 0;
	  * min and max are searched so list order does not matter, and any exception also yields 0.
	  */
	 public int getTimeDiff(){
		try{ 
				if(this.m_Values.size() == 0) {
					return 0;
				}
				TimeValue minT  = Collections.min(this.m_Values, new Comparator<TimeValue>() {
					public int compare(TimeValue t1, TimeValue t2) {
						return Long.valueOf(t1.m_Time).compareTo(Long.valueOf(t2.m_Time));
					}
				});
				TimeValue maxT = Collections.max(this.m_Values, new Comparator<TimeValue>() {
					public int compare(TimeValue t1, TimeValue t2) {
						return Long.valueOf(t1.m_Time).compareTo(Long.valueOf(t2.m_Time));
					}
				});
				long diff = (maxT.m_Time - minT.m_Time);
				 if(diff > (60 * 60 * 24)) {
						return 1;
				} else {
					Logger.e("DataSeries", "Min Time:" + minT.m_Time + " Max Time:" + maxT.m_Time + " Time Diff:" + diff );
					return 0;
				}	
		}catch(Exception e)	 {
			e.printStackTrace();
		}
		return 0;		
	 }

	protected SimpleDateFormat s = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	@Override
	public String[] getKeys() {
		return null;
	}

	@Override
	public void setStartupData(String[] data, XDataSource DS) {
		
	}

	@Override
	public void onSubscribed(XDataSource ds) throws Exception {
		
	}

	/**
	 * Acts as its own consumer but returns no subscriber.
	 */
	@Override
	public XDataConsumer getConsumer() {
		return this;
	}

	@Override
	public void onData(XDataSource source, String key, String data) {
		
	}

	@Override
	public XDataSubscriber getSubscriber() {
		return null;
	}
	
	public static interface DataSeriesDrawHelper
	{
		public float convertToScreen(long Value);
		public float convertToScreen(float Value);
		public void drawDataSeriesEndPoint(float CurrX, float CurrY, Canvas canvas);
	}

	protected class TimeValue
	{
		public long m_Time = 0;
		public float m_Value = 0; 
		
		public TimeValue() {}
		public TimeValue(long time, float value)
		{
			m_Time = time;
			m_Value = value;
		}		
	}
	
	/**
	 * Holds upper and lower limit values with a key string for each, separate from the series' own
	 * limit fields.
	 */
	protected static class Boundary {
		public float m_UpperLimit;
		public float m_LowerLimit;
		public String mUpperKey;
		public String mLowerKey;

		public Boundary() {}
	}
};
