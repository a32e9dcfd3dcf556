/*
 * Shows a smoke level as a bar chart with threshold tags beside it, fed by a data subscription.
 * setStartupData must run before layout or data arrive: it stores the keys and builds the tag
 * manager, with four tags for five keys and three for four, which onData, calcRects and onDraw all
 * use. onData matches each incoming key by suffix. Key 0 sets the bar value; any other key stores
 * a threshold in m_SmokeThresholds and the tag label. It then recomputes layout and redraws.
 * calcRects centres the bar, lets BarChart place it, and puts each tag at the pixel height of its
 * threshold.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;

/**
 * Holds a BarChart, and then a ThresholdTagManager with one tag per threshold, as well as managing 
 * associated business logic relating to the very specific use in Smoke Display.
 */
public class SmokeThresholdsView extends BarChart
{
	/**
	 * Icon per tag index: setStartupData passes index i to getIconById for tag i.
	 */
	protected static final int[] ICONS = { R.drawable.black_alarm1_off, R.drawable.black_alarm2_off, R.drawable.black_fire1_off, R.drawable.black_fire2_off};
	
	/**
	 * Subscription keys in incoming order; index 0 is the smoke value and the rest are thresholds.
	 */
	protected String[] SUBS_KEYS;
   protected ThresholdTagManager m_TagManager;
  
	/*
	data as passed to setStartupData; its length tells whether a Fire 2 threshold is present.
	*/
	String[] startup_data = null;
	
	/**
	 * Key indices for the five-key layout; onData uses these for both layouts, and setThreshold
	 * shifts the tag down by one when only four keys are given.
	 */
	protected final int SK_SMOKE_VALUE = 0;
	protected final int SK_CURR_FIRE2 = 1;
	protected final int SK_CURR_FIRE1 = 2;
	protected final int SK_CURR_ACTION = 3;
	protected final int SK_CURR_ALERT = 4;

	protected final int SK_SMOKE_VALUE_4 = 0;
	protected final int SK_CURR_FIRE1_4 = 1;
	protected final int SK_CURR_ACTION_4 = 2;
	protected final int SK_CURR_ALERT_4 = 3;

	protected Rect m_TmpDrawRect = new Rect();

	protected SmokeThresholds m_SmokeThresholds = new SmokeThresholds();
	
	protected int m_TagSeparationGap;
	protected int m_TagTextPadding;
	protected int m_TagLineThickness;
	protected int m_BarChartTagGap;
	protected int m_TagYSize;
	
	protected float m_MaxBarChartSmokeLevelPercentOfFire2;
	/**
	 * Share of the view width given to the bar; calcRects splits the rest equally into left and
	 * right offsets for the tags.
	 */
	protected float m_TagChartProportion;
	
	protected int m_TextColour;
	protected int m_AlertActionColour;
	protected int m_Fire1Fire2Colour;
	
	protected Paint m_TagPaint;
	protected Paint m_TagTextPaint;
	
	public SmokeThresholdsView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		TypedArray a = ctx.getTheme().obtainStyledAttributes(
		      attrs,
		      R.styleable.SmokeThresholdsView,
		      0, 0 );
		
		try
		{
         DisplayMetrics dm = new DisplayMetrics();
         ((WindowManager) getContext().getSystemService(
                 Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
         float DP = dm.density;
         
		   // Sizes default to dp values scaled by screen density, so at density 2 the separation
		   // gap default is 20 px.
		   m_TagSeparationGap = (int) a.getDimension(R.styleable.SmokeThresholdsView_stv1_tagSeparationGap, 10*DP);
		   m_TagTextPadding = (int) a.getDimension(R.styleable.SmokeThresholdsView_stv4_tagTextPadding, 2*DP);
		   m_TagLineThickness = (int) a.getDimension(R.styleable.SmokeThresholdsView_stv2_tagLineThickness, 2*DP);
		   m_BarChartTagGap = (int) a.getDimension(R.styleable.SmokeThresholdsView_stv0_barChartTagGap, 20*DP);
		   m_TagYSize = (int) a.getDimension(R.styleable.SmokeThresholdsView_stv3_tagYSize, 32*DP);
	      
	       /* read value of 20 in 0-100% representation, so add 1 to make 120% */
		   m_MaxBarChartSmokeLevelPercentOfFire2 = 1 + a.getInteger(R.styleable.SmokeThresholdsView_stv9_maxSmokePercentOfFire2, 20) / 100.0f;
		   
		   m_TagChartProportion = a.getFloat(R.styleable.SmokeThresholdsView_stv8_tagChartProportion, 0.3f);
		   
		   m_TextColour = a.getColor(R.styleable.SmokeThresholdsView_stv5_textColour, Color.BLACK);
		   m_AlertActionColour = a.getColor(R.styleable.SmokeThresholdsView_stv6_alertActionColour, Color.argb(0xFF, 0xFF, 0xBE, 0));
		   m_Fire1Fire2Colour = a.getColor(R.styleable.SmokeThresholdsView_stv7_fire1Fire2Colour, Color.RED);
		}
		finally
		{
			// Recycled in finally so the styled attributes are released even if reading one
			// throws.
			a.recycle();
		}
		
		m_TagPaint = new Paint();
		m_TagPaint.setAntiAlias(true);
		m_TagPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_TagPaint.setStrokeWidth(m_TagLineThickness);
		m_TagTextPaint = new Paint();
		m_TagTextPaint.setAntiAlias(true);
		m_TagTextPaint.setTextAlign(Paint.Align.CENTER);
		m_TagTextPaint.setColor(m_TextColour);
	}
	
	@Override
	public void setStartupData(String[] dataNames, XDataSource ds)
	{
		// The smoke key plus at least one threshold key is expected, since the tag count is the
		// key count minus one.
		assert(dataNames.length > 1);
		// The keys are cloned for subscription, while startup_data keeps the caller's array, whose
		// length setThreshold checks on each update.
		SUBS_KEYS = dataNames.clone();
		startup_data = dataNames;
		
		// Built only on the first call; later calls recolour and re-icon the existing tags.
		if (m_TagManager == null)
		{
			m_TagManager = new ThresholdTagManager(getContext(), dataNames.length - 1);
		}
		
		// Only a five-key list yields a fourth tag, so index 3 is touched only then.
		if(dataNames.length == 5)
		{
			m_TagManager.getTags()[3].setColour(m_Fire1Fire2Colour); 
			// FIRE2
		}
		m_TagManager.getTags()[2].setColour(m_Fire1Fire2Colour);//FIRE 1
		m_TagManager.getTags()[1].setColour(m_AlertActionColour);//Action
		m_TagManager.getTags()[0].setColour(m_AlertActionColour);//Alert
		
		m_TagManager.getTags()[0].setIcon(getIconById(0));
		m_TagManager.getTags()[1].setIcon(getIconById(1));
		m_TagManager.getTags()[2].setIcon(getIconById(2));
		if(dataNames.length==5)
		{
			m_TagManager.getTags()[3].setIcon(getIconById(3));
		}
		
	}
	
	protected Bitmap getIconById(int param)
	{
		return BitmapFactory.decodeResource(getResources(), ICONS[param]);
	}

	@Override
	public String[] getKeys()
	{
		return SUBS_KEYS;
	}

	@Override
	public void onSubscribed(XDataSource ds)
	{
		// Nothing
	}
	
	@Override
	public XDataConsumer getConsumer()
	{
		return this;
	}
	
	@Override
	public void onData(XDataSource source, String key,  String val)
	{
		// The first key whose suffix matches wins; an unmatched key leaves index at -1 and nothing
		// changes. A smoke value that is not a number makes parseFloat throw out of this method.
		boolean draw = false;
		int index = -1;
		for(int j=0; j < SUBS_KEYS.length; j++)
		{
			if(key.endsWith(SUBS_KEYS[j]))//SmokeSource
			{
				index = j;
				break ;
			}
		}
		if(index==SK_SMOKE_VALUE)
		{
			//set chart to new value.
			float smokelevel = Float.parseFloat(val);		
			setValue(smokelevel);
			draw = true;
		}
		else if(index != -1 && readIncomingThresholds())
		{
			// With five keys, an alert key at index 4 gives tag 0. With four keys the same switch
			// applies: key 1 (Fire 1) gives tag 3, which setThreshold shifts to slot 2; key 2
			// gives slot 1; key 3 gives slot 0.
			int tag = -1;
			switch(index)
			{
			case SK_CURR_ALERT:
				tag = 0;break;
			case SK_CURR_ACTION:
				tag = 1;break;
			case SK_CURR_FIRE1:
				tag = 2;break;
			case SK_CURR_FIRE2:
				tag = 3;break;	
			}
			if (tag != -1)
			{
				setThreshold(tag, val);
				draw = true;
			}
		}
		if(draw)
		{
			// Layout is recomputed before invalidate so the tags move to the new threshold heights
			// and bar range.
			calcRects();
      	this.invalidate();
		}
	}
	
	/**
	 * Stores the value and shows the raw string as the tag label. For the top threshold it also
	 * sets the chart range to 0 through that value, so the highest threshold sits at the chart
	 * top.
	 */
	protected void setThreshold(int tag, String threshVal)
	{
		float val = Float.parseFloat(threshVal);
		if(startup_data.length==5)
		{
			m_SmokeThresholds.setValue(tag, val, false);
			m_TagManager.setThresholdLabel(tag, threshVal);
			// Fire 2 sets the top of the chart
			if(tag==3)
			{
				setRange(0, m_SmokeThresholds.getValue(3));
			}
		} else
		{
			m_SmokeThresholds.setValue(tag-1, val, false);
			m_TagManager.setThresholdLabel(tag-1, threshVal);
			// without Fire 2, Fire 1 sets the top of the chart
			if((tag -1 )==2)
			{
				setRange(0, m_SmokeThresholds.getValue(2));
			}
		}
	}
	
	/**
	 * Hook that gates threshold updates in onData; here every threshold is accepted.
	 */
	protected boolean readIncomingThresholds()
	{
		return true;
	}

	/**
	 * Thresholds that calcRects positions the tags from; here these are the received values.
	 */
	protected SmokeThresholds getDrawnSmokeThresholds()
	{
		return m_SmokeThresholds;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void calcRects()
	{
		int height = getHeight();
		int width = getWidth();
		
		// Example: width 1000 and proportion 0.3 give a 300 px bar and 350 px offsets on each
		// side. The offsets are set before super.calcRects so BarChart lays out the bar with them.
		int BarWidth = (int) (m_TagChartProportion * width);
		
		m_LeftOffset = (width - BarWidth)/2;
		m_RightOffset = m_LeftOffset;
		super.calcRects();
		
		/* calculate a Y value for each tag, so we can evenly space the tags */
		SmokeThresholds ThresholdsToDrawWith = getDrawnSmokeThresholds();
		
		// One Y per tag, from the threshold at the same index, so tag i follows threshold i.
		int[] YValues = new int[m_TagManager.getTags().length];
		for(int c = 0; c < YValues.length; c++)
		{
			YValues[c] = calcBarPixelYForValue(ThresholdsToDrawWith.getValue(c));
		}
		
		int TagSize = m_TagManager.calcRects(
				height, 
				width, 
				m_LeftOffset, 
				m_RightOffset, 
				m_TagSeparationGap,
				m_BarChartTagGap,
				m_TagYSize, 
				YValues);
		
		
		// Text size is the returned tag size less three paddings; with a 64 px tag and 4 px
		// padding this is 64 - 12 = 52.
		m_TagTextPaint.setTextSize(TagSize - m_TagTextPadding*3);
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Recomputed after super.onLayout so getWidth and getHeight hold the new size.
		calcRects();
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Tags are drawn after the bar so they sit on top of it.
		m_TagManager.draw(canvas, m_TagPaint, m_TagTextPaint);
	}
	
	
	/**
	 * Flips the bar's pixel offset so bigger values sit higher. Example: height 500 and border 10
	 * give drawHeight 480; an offset of 240 gives y = 480 - 240 + 10 = 250.
	 */
	protected int calcBarPixelYForValue(float val)
	{
		int drawHeight = getHeight() - getBorderSize() * 2;
		return drawHeight - calcPercentageInPixels(drawHeight, m_MinValue, m_MaxValue, val) + getBorderSize();
	}
}
