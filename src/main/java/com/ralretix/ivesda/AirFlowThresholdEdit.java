package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;

import java.text.DecimalFormat;

/*
 * View that shows threshold values for an airflow
 * It uses EditableThresholdTagManager to provide a list of thresholds
 * The user can adjust these values 
 * @see EditableThresholdTagManager
 */
class AirFlowThresholdEdit extends View implements SubscribingView, XDataConsumer, XDataSubscriber, EditableThresholdTagManager.Owner 
{
	/**
	 * These indexes run from the lowest threshold (0) to the highest (3) and index
	 * m_ThresholdLines, the tags and ICONS; setValue's clamping depends on this ascending order.
	 */
	protected static final int URGENT_LOW = 0;
	protected static final int MINOR_LOW = 1;
	protected static final int MINOR_HIGH = 2;
	protected static final int URGENT_HIGH = 3;
	
	// These are the indexes for sk for subs keys for the threshold values
	protected static final int SK_URGENT_HIGH = 0;
	protected static final int SK_MINOR_HIGH = 1;
	protected static final int SK_MINOR_LOW = 2;
	protected static final int SK_URGENT_LOW = 3;
	/**
	 * Ordered by the SK_ positions: position 0 feeds URGENT_HIGH and position 3 feeds URGENT_LOW.
	 */
	protected String[] SUBS_KEYS = { "UrgentHigh", "MinorHigh", "MinorLow", "UrgentLow" };
	
	// Icons to show for the thresholds
	// These have to match above thresholds
	protected static final int[] ICONS = {R.drawable.black_alarm1_off, R.drawable.black_alarm2_off, R.drawable.black_fire1_off, R.drawable.black_fire2_off};
	
	
	protected int m_ThresholdAreaTop = 0;					// Pixel Y of top of the threshold lines area
	protected int m_ThresholdAreaBottom = 0;				// Pixel Y of bottom of threshold lines
	private float m_MaxBarChartSmokeLevelPercentOfFire2;
	
	// User set values
	// See attrs.xml
	protected int m_LeftOffset;								// Pixels to leave from the left edge of the view to the end of the line	
	protected int m_RightOffset;							// Pixels to leave from the right edge of the view to the start of the line
	protected int m_TagXGap;								// Pixel gap between left/right tags and the lines
	protected int m_TagYGap;								// Pixel Y gap between top/bottom tags 
	protected int m_TagYSize;								// Pixel size of each tag
	protected float m_TagLineThickness;						// Pixel size for the line drawing thickness
	protected int m_UrgentHigh_MinorHigh_Colour;			// Colours used for drawing
	protected int m_MinorLow_UrgentLow_Colour;
	protected int m_TextColour;
	protected int m_ThresholdColour;
	
	// Editing management and drawing tools
	protected float[] m_EditedThresholdLines;				// Used when the user is editing a line
	protected Paint m_Paint = new Paint(); 					// Used for drawing stuff
	protected TextPaint m_TextPaint = new TextPaint();		// Used for drawing the tagg text 
	
	protected float[] m_ThresholdLines = new float[4];			// Threshold values
	protected int[] m_ThresholdLineYPositions = new int[4];		// Y pixel positions for the threshold lines adjusted to the Y axis of this view
	protected XDataSource m_DataSource;	
	protected float m_Min = 0;							// Min and max values used for conversion
	protected float m_Max = 100;						
																
	protected float m_TagChartProportion = 0.3f;			// Percentage size of chart occupied by tags
	protected int paddingRight = 5;
	protected EditableThresholdTagManager m_TagManager;			// Manager object for the tags

	public void setStartupData(String[] data, XDataSource DS)
	{
		m_DataSource = DS;
		
		// First extra field must be a positive number
		int num = Integer.parseInt(data[0]);
		// Only checked when assertions are enabled. parseInt throws NumberFormatException for
		// non-numeric text, and an empty data array throws before this line.
		assert num > 0;  
		
		// From here on getKeys and onData use this array instead of the field's initial one.
		SUBS_KEYS = new String[] {  "UrgentHigh", "MinorHigh", 
				 					"MinorLow", "UrgentLow" };
	}
	
	@Override 
	public XDataSubscriber getSubscriber() {  return this; }
	
	@Override
	public String[] getKeys() { return SUBS_KEYS; }

	@Override
	public void onSubscribed(XDataSource ds) { }

	
	@Override 
	public XDataConsumer getConsumer() { return this; }

	/*
	 * Constructor
	 * @param ctx Context of caller
	 * @param attrs attributes from XML. @see attrs.xml
	 */
	 public AirFlowThresholdEdit(Context ctx, AttributeSet attrs)
	 {
		super(ctx);
		initInternal(ctx, attrs);
	 }

	/*
	 * Internal initialisation hook
	 * @param ctx Context of caller
	 * @param attrs attributes from XML. @see attrs.xml
	 */	 
	public void initInternal(Context ctx, AttributeSet attrs)
	 {
		 // Load attributes
		 // Use dp to device independent pixel conversions
		 {
			 // The TypedArray must be recycled after use; the finally block does this even if one
			 // of the reads throws.
			 TypedArray a = ctx.getTheme().obtainStyledAttributes( attrs, R.styleable.AirFlowEditView, 0, 0 );
		       	 
			 try
		     {      		 
		    	 // Measures screen density and calculates conversion from scale independent pixels to real pixels
				 DisplayMetrics dm = new DisplayMetrics();
				 ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
				 // Defaults below are given in dp and scaled by this factor, e.g. density 2.0
				 // turns 80 dp into 160 px. Values set in XML come back from getDimension already
				 // in pixels.
				 float DP = dm.density;		// Density pixels per dp
				 
		    	 // Read the attributes. These can be pixel values or standard paint system values
				 
				 m_LeftOffset = 		(int)a.getDimension(R.styleable.AirFlowEditView_leftoffset, 80 * DP);
				 m_RightOffset = 		(int)a.getDimension(R.styleable.AirFlowEditView_rightoffset, 80 * DP);
				 m_TagXGap = 			(int)a.getDimension(R.styleable.AirFlowEditView_tagxgap, 20 * DP);
				 m_TagYGap = 			(int)a.getDimension(R.styleable.AirFlowEditView_tagygap, 5 * DP);
				 m_TagYSize = 			(int)a.getDimension(R.styleable.AirFlowEditView_tagysize, 34 * DP);
				 m_TagLineThickness =	a.getDimension(R.styleable.AirFlowEditView_taglinethickness, 1 * DP);
				 m_TextColour = 		a.getColor(R.styleable.AirFlowEditView_textcolour, Color.BLACK);
				 m_ThresholdColour = 	a.getColor(R.styleable.AirFlowEditView_thresholdcolour, Color.WHITE);
				 m_UrgentHigh_MinorHigh_Colour = a.getColor(R.styleable.AirFlowEditView_urgenthigh_minorhighcolour, Color.RED);
				 m_MinorLow_UrgentLow_Colour =	a.getColor(R.styleable.AirFlowEditView_minorlow_urgentlowcolour, Color.argb(0xff,0xff,0xbe,0x00));
				 // Turns a percentage into a multiplier for the chart maximum, e.g. the default 20
				 // gives 20/100 + 1 = 1.2, so the chart tops out at 120% of UrgentHigh.
				 m_MaxBarChartSmokeLevelPercentOfFire2 = a.getInteger(R.styleable.AirFlowEditView_maxbarchartsmokelevelpercentoffire2, 20)/100.0f + 1;
		    }
		    finally 
		    { 
		        a.recycle();
		    }		 		 		 
		 }
		 
		// Manager object for the tags
		m_TagManager = new EditableThresholdTagManager(4, this);

		// Set every tag to the threshold colour
		m_TagManager.getTags()[URGENT_HIGH].setColour(m_ThresholdColour);
		m_TagManager.getTags()[MINOR_HIGH].setColour(m_ThresholdColour);
		m_TagManager.getTags()[MINOR_LOW].setColour(m_ThresholdColour);
		m_TagManager.getTags()[URGENT_LOW].setColour(m_ThresholdColour);
		
		// Internal initialisation
		m_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_Paint.setStrokeWidth(m_TagLineThickness);
		m_Paint.setAntiAlias(true);	
		
		// Text paint controls
		m_TextPaint.setTextAlign(Paint.Align.CENTER);			// Alignment		
		m_TextPaint.setColor(m_TextColour);				// Colour
		m_TextPaint.setAntiAlias(true);							// Anti aliasing
	 }
	
	/*
	 * Returns a bitmap for a particular threshold
	 */
	protected Bitmap getIconById(int which)
	{
		// Decodes the resource on every call; which must be 0..3 to index ICONS.
		return BitmapFactory.decodeResource(getResources(), ICONS[which]);
	}
	
	
	/*
	 * Set the area within which the threshold lines will appear
	 * This is used so that when you create more than one view they can be all the same height
	 * This view will expand the lines out to this size
	 * @param top Pixel Y from top of window
	 * @param bottom Pixel Y from top of window, not height from bottom of window
	 */
	public void setThresholdArea(int top, int bottom)
	{
		m_ThresholdAreaTop = top;
		m_ThresholdAreaBottom = bottom; 
	}
	
	/*
	 * Data handler
	 */
	@Override
	public void onData(XDataSource source, String key, String value)
	{
		boolean changed = false;
		// The drawn values come from the edit copy while editing, so updates are dropped rather
		// than overwriting the line under the user's finger.
		if (!isEditing())		// Absolutely do not respond if editing
		{
			// Incoming keys may carry a prefix, so only the ending is compared. The first match
			// wins.
			if (key.endsWith(SUBS_KEYS[SK_URGENT_HIGH]))
			{
				setThreshold(URGENT_HIGH, value);
				changed = true;
			}
			else if (key.endsWith(SUBS_KEYS[SK_MINOR_HIGH]))
			{
				setThreshold(MINOR_HIGH, value);
				changed = true;
			}
			else if (key.endsWith(SUBS_KEYS[SK_MINOR_LOW]))
			{
				setThreshold(MINOR_LOW, value);
				changed = true;
			}
			else if (key.endsWith(SUBS_KEYS[SK_URGENT_LOW]))
			{
				setThreshold(URGENT_LOW, value);
				changed = true;
			}
		}

		// Only keys that set a threshold cause a relayout and redraw.
		if (changed)
		{
			recalcDrawables();
			invalidate();
		}
	}
	 
	/*
	 * Returns true if we are currently editing
	 */
	protected boolean isEditing() { return m_EditedThresholdLines != null; }

	/* 
	 * Returns the given threshold
	 */
	protected float getThreshold(int which) { return isEditing() ? m_EditedThresholdLines[which] : m_ThresholdLines[which]; }
	
	/*
	 * Set the given threshold from a text value
	 * @param which Which threshold
	 * @param value Textual value for the threshold
	 */
	protected void setThreshold(int which, String value)
	{
		// A malformed or null value throws here, before any state changes, and the exception is
		// not caught in this view.
		float val = Float.parseFloat(value);
		m_ThresholdLines[which] = val;
		// The label truncates toward zero, e.g. 2.9 shows "2", while the stored value keeps its
		// fraction.
		m_TagManager.getTags()[which].setLabel(Integer.toString((int)val));
		// Only the highest threshold rescales the chart, e.g. UrgentHigh 50 with multiplier 1.2
		// gives a range of 0..60.
		if (which == URGENT_HIGH) setRange(0, getThreshold(which) * m_MaxBarChartSmokeLevelPercentOfFire2);
	}
	
	/**
	 * Set the range of values represented  
	 * @param MinValue Minimum value representable by this bar.
	 * @param MaxValue Maximum value representable by this bar
	 */
	public void setRange(float MinValue, float MaxValue)
	{
		m_Min = MinValue;
		m_Max = MaxValue;
	}	
	
	@Override
	public void onDraw(Canvas canvas)
	{
		m_TagManager.draw(canvas, m_Paint, m_TextPaint);		
	}	

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		// The view size is only known after layout, so pixel positions are recomputed here.
		recalcDrawables();
	}	

	/*
	 * Recalculate all pixel dependent variables after a layout or value change
	 */
	protected void recalcDrawables()
	{
		int height = getHeight();
		int width = getWidth();
		// Zero means the area was never set; the first recalculation then fills it with the view
		// height.
		if (m_ThresholdAreaBottom == 0) m_ThresholdAreaBottom = height;	// Fill the whole area if nothing set
		
		for (int c=0; c<m_ThresholdLines.length; c++)
			m_ThresholdLineYPositions[c] = calcBarPixelYForValue(getThreshold(c));
		
		// The tag manager positions the tags from the line Y values and returns the tag size it
		// settled on.
		int TagSize = m_TagManager.calcRects(height, width, m_LeftOffset, m_RightOffset, m_TagYGap, m_TagXGap, m_TagYSize, m_ThresholdLineYPositions);        
		
		// Text is half the tag size, using integer division, e.g. a tag size of 41 gives 20 px
		// text.
		m_TextPaint.setTextSize(TagSize / 2);
	}

	/*
	 * Calculate a Y pixel value that represents the given threshold value
	 * @param val Value to convert to pixels
	 */
	protected int calcBarPixelYForValue(float val)
	{
		int drawHeight = getHeight();
		// Canvas Y grows downwards, so the pixel height of the value is subtracted from the view
		// height; if the helper returns 50 px in a 200 px view, the line is drawn at Y 150.
		return drawHeight - BarChart.calcPercentageInPixels(drawHeight, m_Min, m_Max, val);
	}

	@Override
	public int getWindowHeight() { return getHeight(); }

	@Override
	public void notifyStartEditing()
	{
		 // A copy, so the dragged values do not touch m_ThresholdLines until editing ends; a
		 // non-null copy is also what isEditing tests.
		 m_EditedThresholdLines = m_ThresholdLines.clone();	// Used for visual editing
		 
		 // Scroll views may intercept the touch events otherwise
	     ViewParent parent = getParent();
	     // Without this, a scrolling parent could take over the drag gesture partway through.
	     if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
	}

	/*
	 * Internal event used to adjust a tag 
	 * @param tag What tag is being adjusted
	 * @param PctChange Percentage ammount of change + and -
	 * @param FineOrCoarse True if fine, false if course
	 */
	@Override
	public String notifyTagAdjusted(int Tag, float PctChange, boolean FineOrCoarse)
	{
		// Total adjustable range
		float AdjustRange = FineOrCoarse ? 0.01f : getThreshold(URGENT_HIGH);
		
		// Alter the Value according to the percentage
		float f = PctChange * AdjustRange;
		
		// Current value
		float currVal = getThreshold(Tag);
		
		// Coarse steps scale with the current UrgentHigh value, fine steps with a fixed 0.01. With
		// PctChange 0.1 and UrgentHigh 50, coarse adds 5 and fine adds 0.001.
		float newVal = currVal + f;

		// Make sure the new value remains in range
		// Can only go up till the value below, and down to till the above
		setValue(m_EditedThresholdLines, Tag, newVal, true);
		
		// Text representation of the new value
		DecimalFormat df = new DecimalFormat("#.###");	// Keep it consistent
		// Re-read after setValue because clamping may have moved the value.
		newVal = m_EditedThresholdLines[Tag];			// Get the real value, may have been corrected by the set above
		
		// If this is level 4 then we also need to change the max of the chart
		if (Tag == URGENT_HIGH) m_Max = m_MaxBarChartSmokeLevelPercentOfFire2 * newVal;
		
		// Moves the tag to the new value; the redraw comes from onTouchEvent when the tag manager
		// reports the event as handled.
		recalcDrawables();
		
		// The result has at most three decimals and no trailing zeros, e.g. 1.23456 gives "1.235"
		// and 2.0 gives "2".
		return df.format(newVal);
	}	
	
	/*
	 * Set threshold value. Will make sure the value remains in range after this operation
	 * @param which Which threshold
	 * @param threshold Value to set
	 */
	public void setValue(float[] m_Values, int which, float value, boolean makevalid)
	{
		// The value is raised to the lower neighbour first and then lowered to the upper
		// neighbour, so the upper neighbour wins if the two neighbours are out of order. With
		// neighbours 10 and 20, an input of 25 becomes 20 and an input of 5 becomes 10.
		m_Values[which] = value;
		
		// Make sure the new value remains in range
		// Can only go up till the value below, and down to till the above
		if (makevalid)
		{
			if (which > URGENT_LOW) if (m_Values[which] < m_Values[which-1]) m_Values[which] = m_Values[which-1]; 
			if (which < URGENT_HIGH) if (m_Values[which] > m_Values[which+1]) m_Values[which] = m_Values[which+1]; 

			// Applied last, so the result is never negative, even when a neighbour is.
			if (m_Values[which] < 0) m_Values[which] = 0;		// Probably not practical, just good form		
		}
	}	
	
	@Override
	public void notifyEndEditing(boolean Cancelled)
	{
		// The values before this edit, kept when the edit is cancelled or cannot be sent.
		float[] stored = m_ThresholdLines;
		// Cloned so that the committed array and the edit copy remain separate objects.
		m_ThresholdLines = m_EditedThresholdLines.clone();
		// Editing is over: drawing and data updates use m_ThresholdLines again.
		m_EditedThresholdLines = null;
		boolean sent = false;
		try
		{
			String key;
			
			if (!Cancelled)
			{
				key = m_DataSource.makeWholeKey(SUBS_KEYS[SK_URGENT_HIGH]);
				m_DataSource.getXLib().setParam(this.getContext(),key,Float.toString(m_ThresholdLines[URGENT_HIGH]));
				
				key = m_DataSource.makeWholeKey(SUBS_KEYS[SK_MINOR_HIGH]);
				m_DataSource.getXLib().setParam(this.getContext(),key,Float.toString(m_ThresholdLines[MINOR_HIGH]));
				
				key = m_DataSource.makeWholeKey(SUBS_KEYS[SK_MINOR_LOW]);
				m_DataSource.getXLib().setParam(this.getContext(),key,Float.toString(m_ThresholdLines[MINOR_LOW]));
				
				key = m_DataSource.makeWholeKey(SUBS_KEYS[SK_URGENT_LOW]);
				m_DataSource.getXLib().setParam(this.getContext(),key,Float.toString(m_ThresholdLines[URGENT_LOW]));
				sent = true;
			}
		}
		catch (Exception ex)
		{
		}
		// A cancelled or unsent edit shows the stored values again, with the labels and range
		// that dragging changed.
		if (!sent) for (int c = 0; c < stored.length; c++) setThreshold(c, Float.toString(stored[c]));
		// Runs whether or not sending the parameters threw.
		recalcDrawables();
	}	
	
    @Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Returning false leaves the event for the parent; the view only redraws when the tag
		// manager used the event.
		boolean result = m_TagManager.onTouchEvent(event);
		if (result) invalidate();
		return result;		
	}
	
}
