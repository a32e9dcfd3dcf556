/*
 * Keeps a list of time/value samples for one chart line, fills it from an XDataSource and draws it
 * on a Canvas as a stepped line. onSubscribed clears the list, sets the label and calls
 * refreshLine, and onData later sends each update either to the upper or lower limit or back to
 * refreshLine, then trims the list and invalidates the drawer. m_LastSeenIndex is the cursor
 * shared by refreshLine and readValues: zero makes refreshLine do one bulk range read, and any
 * other value makes it poll the numbered entries after it. Only the two-argument constructor sets
 * the drawer that draw and onData call.
 */
package com.ralretix.ivesda.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.SubscribingView;
import com.ralretix.ivesda.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AirflowDataSeries implements SubscribingView, XDataConsumer, XDataSubscriber 
{
	protected ArrayList<TimeValue> m_Values;
	protected String m_XKey;
	protected String m_Label;
	/**
	 * Number of the last archive entry read into m_Values; 0 means none yet, which makes
	 * refreshLine start with a bulk read.
	 */
	protected int m_LastSeenIndex;
	protected SimpleDateFormat dateFormat;
	protected float mUpperLimit;
	protected float mLowerLimit;
	protected String mUpperLimitKey;
	protected String mLowerLimitKey;
	
	
 public interface DataSeriesDrawHelper
 {
	 float convertToScreen(float Value);
	 
	 float convertToScreen(float min, float max, float value);
	 
	 float convertToScreen(long Value);
	 
	 long getStoredTimeSpan();
	 
	 void drawDataSeriesEndPoint(float x, float y, Canvas canvas);
	 
	 void invalidate();

	 void calcLayout();
	 
	 public int getIndex();
 }
	
	 
protected DataSeriesDrawHelper drawer;
	
protected class TimeValue
{
  public long m_Time;
  public float m_Value;
  
  public TimeValue()
  {
    m_Time = 0;
    m_Value = (float)0.0;
  }
  
  public TimeValue(long time, float value)
  {
    m_Time = time;
    m_Value = value;
  }
  
};


public AirflowDataSeries(DataSeriesDrawHelper drawer, String XKey)
{
  m_LastSeenIndex = 0;
  m_Values = new ArrayList<TimeValue>();
  m_XKey = XKey;
  dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
  mUpperLimit = 0;
  mLowerLimit = 0;
  this.drawer = drawer;
}

public AirflowDataSeries(String XKey)
{
	m_LastSeenIndex = 0;
	m_Values = new ArrayList<TimeValue>();
	m_XKey = XKey;
	dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	mUpperLimit = 0;
	mLowerLimit = 0;
}

public void setLabel(String Label)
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
  
/**
 * An index outside the list yields 0, the same result as a stored zero sample.
 */
public float getValue(int idx)
{
	if((idx >= 0) && (idx < m_Values.size()))
		return m_Values.get(idx).m_Value;
	else
	  return 0;
}
  
public void setLastSeenIndex(int idx)
{
  m_LastSeenIndex = idx;
  
  Logger.d("Data size:", "" +m_Values.size());
}
  
public void add(long Time, float Value)
{
  m_Values.add(new TimeValue(Time, Value));
}
  
public void clear()
{
  m_Values.clear();
  m_LastSeenIndex = 0;
}


/**
 * Keeps at most 5*60*60 = 18000 samples by removing from the front, e.g. 18005 samples lose their
 * five oldest.
 */
public void deleteOld()
{ 
	if (m_Values.size() > 5 * 60 * 60)
	{
		for(int eraseTo = m_Values.size() - 5 * 60 * 60; eraseTo > 0; eraseTo--)
      {
		    m_Values.remove(0);
     }
	}
}
  
/**
 * The binary search assumes m_Values is sorted by ascending time, and add only appends, so the
 * order the source delivers is kept.
 */
protected int getFirstValueIndex(long FirstTime)
{
  TimeValue tv = new TimeValue();
  tv.m_Time = FirstTime;
  int result = Collections.binarySearch(m_Values, tv, new Comparator<TimeValue>()
  {
    public int compare(TimeValue o1, TimeValue o2)
    {
      return (o1.m_Time < o2.m_Time) ? -1 : ((o1.m_Time == o2.m_Time) ? 0 : 1);
    };
  });
  
  // Turns the negative result -(insertion point)-1 back into the insertion point, e.g. times 10,
  // 20, 30 searched for 25 give -3, which becomes 2.
  if (result < 0) result = (result ^ 0xffffffff); //invert to get the insertion index
  // Steps back one sample so drawing starts with the value in effect at FirstTime: 2 becomes 1
  // (time 20), and an exact hit also moves back one.
  if (result > 0) result--; //it can be just the end of the prev interval
  return result;
}

/**
 * binarySearch passes the stored sample as o1, so a key lying strictly between a sample's time and
 * the next sample's time compares equal to that sample. A miss gives -1, and a found index is
 * returned plus one.
 */
protected int getCurrentValueIndex(long FirstTime)
{
  TimeValue tv = new TimeValue();
  tv.m_Time = FirstTime;
  int result = Collections.binarySearch(m_Values, tv, new Comparator<TimeValue>()
  {
    public int compare(TimeValue o1, TimeValue o2)
    {
      try 
      {
			if (o1.m_Time == o2.m_Time) return 0;
			
				if (m_Values.contains(o1))
				{
				  int i1 = m_Values.indexOf(o1);
				  
				  TimeValue tv3 = m_Values.get((i1 != m_Values.size() - 1) ? i1 + 1 : i1);
					if ((o1.m_Time < o2.m_Time) && (tv3.m_Time > o2.m_Time)) return 0;
				}
      } 
      catch (Exception e) {};
      
      return (int)(o1.m_Time - o2.m_Time);
    };
  });
  
  if (result < 0) result = -1;
  if (result > 0) result++;
  return result;
}


/**
 * Each sample is drawn as a vertical line at its own x from the previous y to its y, then a
 * horizontal line back to the previous x, so a value holds until the next sample.
 */
public void draw(Canvas canvas, Paint paint, long FromTime, float RightChartEdge, int index)
{
  float prevx = 0, prevy = 0;
  int first = getFirstValueIndex(FromTime), c;
  
  for(c = first; c < m_Values.size(); c++)
  {
    TimeValue tv = m_Values.get(c);
    float x = drawer.convertToScreen(tv.m_Time / FixedChartView.DISPLAY_INTERVALS_INVERT[index]);
    float y = drawer.convertToScreen(mLowerLimit, mUpperLimit, tv.m_Value);
    
    if (c > first)
    {
      canvas.drawLine(x, y, x, prevy, paint);    
      canvas.drawLine(x, prevy, prevx, prevy, paint);
    }
    
    prevx = x;
    prevy = y;
    
    // The loop stops after the first point past the right edge, so the last step still reaches the
    // edge.
    if (x > RightChartEdge)
    {
      break;
    }
  }

  // The end point marker is drawn only when the loop ran through every sample without breaking; an
  // empty list draws nothing.
  if (!m_Values.isEmpty() && (c == m_Values.size()))
    drawer.drawDataSeriesEndPoint(prevx, prevy, canvas);
}

public void draw(Canvas canvas, Paint paint, long FromTime, float RightChartEdge)
{
	  draw(canvas, paint, FromTime, RightChartEdge, 0);
}

/**
 * Returns 1 when the earliest and latest times are more than 24*60*60 units apart, otherwise 0. An
 * empty list also gives 0, and min/max do not depend on the list order.
 */
public int getTimeDiff()
{
	try{
	if(m_Values.size()!=0){
	TimeValue minTv = Collections.min(m_Values, new Comparator<TimeValue>() {
		public int compare(TimeValue t1, TimeValue t2) {
			return Long.valueOf(t1.m_Time).compareTo(
					t2.m_Time);
		}
	});
	TimeValue maxTv = Collections.max(m_Values, new Comparator<TimeValue>() {
		public int compare(TimeValue t1, TimeValue t2) {
			return Long.valueOf(t1.m_Time).compareTo(t2.m_Time);
		}
	});
	if (maxTv.m_Time - minTv.m_Time > 24 * 60 * 60) {
		return 1;
	}
	}}
	catch(Exception e)
	{e.printStackTrace();}
	return 0;
}

/**
 * The line key always comes first, followed by the lower and upper limit keys when they are set.
 */
public String []getKeys()
{
 List<String> mKeys = new ArrayList<String>();
 mKeys.add(getXKey());
 

 if (mLowerLimitKey != null)
 {
   mKeys.add(mLowerLimitKey);
 }
 
 if (mUpperLimitKey != null)
 {
   mKeys.add(mUpperLimitKey);
 }
 
  
 return mKeys.toArray(new String[] {});
}

 
/**
 * clear resets the cursor to 0, so refreshLine does a fresh bulk read; nothing is read when the
 * source has no label for the key.
 */
public void onSubscribed(XDataSource DS) throws Exception
{
  clear();

  String key = DS.makeWholeKey(getXKey());
  XlibIfc xlib = DS.getXLib();

  String label = xlib.getLabel(key);
 
if(label != null)
	{
	  setLabel(label);
	  
	  refreshLine(DS);
	  
	}
}

public XDataConsumer getConsumer()
{
  return this;
}

/**
 * Keys are matched by suffix, checking the upper limit, then the lower limit, then the line key; a
 * limit value that is not a number throws from parseFloat.
 */
public void onData(XDataSource source, String key, String value)
{
  boolean changed = false;
  
  if ((mUpperLimitKey != null) && (key.endsWith(mUpperLimitKey)))
  {
    float limit = Float.parseFloat(value);
    
    if (mUpperLimit != limit)
    {
      mUpperLimit = limit;
      this.drawer.calcLayout();
      // The received limit widens the static maximum shared through AirflowFixedChartView, and the
      // series then takes that shared value: a shared 50 and a received 40 leave mUpperLimit at
      // 50.
      AirflowFixedChartView.m_NormalizedMax = Math.max(limit, AirflowFixedChartView.m_NormalizedMax);
      this.mUpperLimit = AirflowFixedChartView.m_NormalizedMax;
      changed = true;
    }
  }
  else
    if ((mLowerLimitKey != null) && (key.endsWith(mLowerLimitKey)))
    {
      float limit = Float.parseFloat(value);
      
      if (mLowerLimit != limit)
      {
        mLowerLimit = limit;
        this.drawer.calcLayout();
        AirflowFixedChartView.m_NormalizedMin = Math.min(limit, AirflowFixedChartView.m_NormalizedMin);
        this.mLowerLimit = AirflowFixedChartView.m_NormalizedMin;
        changed = true;
      }
    }
    else
    {
	    String linekey =  getXKey();
	    
	    if (key.endsWith(linekey)) 
	    {
	    	refreshLine(source);
	    	deleteOld();
	      changed = true;
	    };
    }
  
  if (changed)
    drawer.invalidate();
}


public void setStartupData(String[] data, XDataSource DS){}

public XDataSubscriber getSubscriber()
{
  return this;
}

public void refreshLine(XDataSource source)
{
  XlibIfc xlib = source.getXLib();
  String linekey = source.makeWholeKey(getXKey());
  String tmp;

  int idx = getLastSeenIndex();
  
  if (idx == 0)
  {
    tmp = xlib.getParam(linekey + ".FirstIndex");
    
    if (tmp != null)
    {
      // Starts the cursor one below FirstIndex because readValues begins reading at cursor plus
      // one.
      idx = Integer.parseInt(tmp) - 1;
      setLastSeenIndex(idx);
    }
    
    int count = xlib.getChildCount(linekey, XlibIfc.ParamRetrieveMode.CHILD_CONTAINERS_ONLY.ordinal());
      		
    if (tmp != null)
    {
      readValues(source, count); 
      
      getLastSeenIndex();
    }
  }
  else
  {
	  
    // Polls one entry after another and stops at the first one that lacks a time or a value. For
    // example, with the cursor at 7 and entries 8 and 9 present, two samples are added and the
    // loop ends after trying 10.
    do 
    {
      idx++;
           
      tmp = xlib.getParam(linekey + "." + idx + ".ArchiveTime");
      
      if (tmp != null)
      {
        long time = Long.parseLong(tmp);
        tmp = xlib.getParam(linekey + "." + idx + ".ArchiveValue");
        if(tmp!=null)
        {
	        float fvalue = Float.parseFloat(tmp);
	        add(time, fvalue);
	        setLastSeenIndex(idx);
        }
      }
    }
    while (getLastSeenIndex() == idx);
  }
}
  
protected void readValues(XDataSource source, int count)
{
  XlibIfc xlib = source.getXLib();
  
  int first = getLastSeenIndex();
  int last = first + count;
  
  // Builds a range key from the cursor, e.g. cursor 99 and count 50 read "XKey.100-149", whose
  // time and value params are comma-separated lists.
  String linekey = source.makeWholeKey(getXKey() + "." + (first + 1) + "-" + last);
  
  String times = xlib.getParam(linekey + ".ArchiveTime");
  String values = xlib.getParam(linekey + ".ArchiveValue");
  // A list not available yet reads no sample, and the last seen index stays.
  if (times == null || values == null)
  {
    return;
  }
  
  int idxTime = 0;
  int idxValue = 0;
  boolean reading = true;
  int c;
  for(c = 0; reading && (c < count); c++)  	
  {
    long time;
    float fvalue;
    
    // A missing comma means this is the last entry, so the rest of the string is taken and the
    // loop ends after it.
    int nextIdx = times.indexOf(',', idxTime);
    if (nextIdx == -1)
    {
      reading = false;
      nextIdx = times.length();
    }
    try 
    {
      String tmp = times.substring(idxTime, nextIdx);
      time = Long.parseLong(tmp);
    }
    catch (Exception e) { break; }
    
    idxTime = nextIdx + 1;
    
    nextIdx = values.indexOf(',', idxValue);
    if (nextIdx == -1)
    {
      reading = false;
      nextIdx = values.length();
    }
    try
    {
      String tmp = values.substring(idxValue, nextIdx);
      fvalue = Float.parseFloat(tmp);
    }
    catch (Exception e){ break; }
    
    idxValue = nextIdx + 1;
    
    add(time, fvalue);
  }
  
  // Every exit path leaves c equal to the number of pairs added, because a parse failure breaks
  // before c is incremented.
  setLastSeenIndex(first + c);
}

}
