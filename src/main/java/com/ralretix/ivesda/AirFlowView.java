package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

/**
 * Vertical air-flow gauge for one pipe: pipe number on top, percent text, a bar scaled to the
 * thresholds, and raw flow at the bottom. It is driven by the keys it subscribes to.
 */
public class AirFlowView extends View implements SubscribingView, XDataConsumer, XDataSubscriber {

	// Pipe Active, Raw pipe flow, Pipe percentage flow, Urgent High, Minor High, Minor Low, Urgent Low
	protected String SUBS_KEYS[];
	/**
	 * These indices must match the order of the array built in setStartupData.
	 */
	protected final int SK_PIPE_ACTIVE = 0;
	protected final int SK_PIPE_RAW = 1;
	protected final int SK_PIPE_AVG = 2;
	protected final int SK_URGENT_HIGH = 3;
	protected final int SK_MINOR_HIGH = 4;
	protected final int SK_MINOR_LOW = 5;
	protected final int SK_URGENT_LOW = 6;
	
	// View sections
	protected Rect m_TopSection = new Rect();
	protected Rect m_MidSection = new Rect();
	protected Rect m_BottomSection = new Rect();
	
	// Drawing helper rects/radii
	protected Rect m_TopGapRect = new Rect();
	protected Rect m_BottomGapRect = new Rect();
	protected Rect m_BarRect = new Rect();
	protected Rect m_PercentFlowRect = new Rect();
	protected Rect m_TmpDrawRect = new Rect(); // cheap tmp/scratch rect for drawing
	/**
	 * Same index order as m_ThresholdLines: 0 urgent low, 1 minor low, 2 minor high, 3 urgent
	 * high.
	 */
	protected int m_ThresholdLineYPositions[] = new int[4];
	protected int m_100PctLineYPosition = 0;
	
	// Key bits of data we need
    protected int m_BarColour = this.m_DefaultBarColour;
    protected int m_BarBgColour = m_BarColour;
    protected boolean m_ShowThresholds = true;
    protected boolean m_ShowFlowLiters = true;
    protected boolean m_Enabled = true;
    /**
     * Index 3 (urgent high) also sets the top of the chart range in onData.
     */
    protected float m_ThresholdLines[] = new float[4];
    protected float[] m_UrgentHighMin = new float [1];
    protected float[] m_MinorHighMin = new float [1];
    protected float[] m_UrgentLowMin = new float [1];
    protected float[] m_MinorLowMin = new float [1];
    protected float[] m_UrgentHighMax = new float [1];
    protected float[] m_MinorHighMax = new float [1];
    protected float[] m_UrgentLowMax = new float [1];
    protected float[] m_MinorLowMax = new float [1];
    protected int m_LeftOffset = 0;
    protected int m_RightOffset = 0;
    protected int m_TopOffset = 0;
    
	// Custom data
	protected int m_TopCircleGap;
	protected int m_TopCircleRadius;
	protected int m_BottomCircleGap;
	protected int m_BottomCircleRadius;
	protected int m_GapChannelHalfWidth;
	protected int m_BarHalfWidth;
	protected int m_DisplayColour;
	protected int m_TextColour;
	protected int m_ThresholdColour;
	protected int m_PipeDisabledColour;
	protected int m_MinorFaultBarColour;
	protected int m_MajorFaultBarColour;
	protected int m_DefaultBarColour;
	protected int m_BottomPercentTextSize;
	protected Paint m_Paint;
	protected Paint m_PaintThresholdLine;
	
	// Text drawn in the view
	protected String m_PipeNumberTxt = "";
	protected String m_PipeFlowPercentTxt = "";
	protected String m_PipeFlowLitersTxt = "";

	/* (non-Javadoc)
	 * @see com.ralretix.avanti.XDataSubscriber#setStartupData(java.lang.String[], com.ralretix.avanti.XDataSource)
	 */
	@Override
	public void setStartupData(String data[], XDataSource DS) {
		// data[0] is the pipe number and data[1] an optional display flag. parseInt throws for a
		// non-numeric pipe number even when assertions are off.
		assert(data.length == 1 || data.length == 2);
		this.DS = DS;
		int num = Integer.parseInt(data[0]);
		assert(num > 0);
		// The raw string is kept, so keys and text use it as given, e.g. {"2"} gives
		// "Pipes.2.PipeActive".
		m_PipeNumberTxt = data[0];
		String Base = "Pipes." + m_PipeNumberTxt + ".";
        SUBS_KEYS = new String[] {
        	Base + "PipeActive",
            Base + "AirFlowLPM", // L/min
            Base + "AirFlowPercent",
            "UrgentHigh",
            "MinorHigh",
            "MinorLow",
            "UrgentLow",
        };
        // Only one option is honoured; any other second value is ignored.
        if(data.length == 2) {
        	if(data[1].equals("hide_thresholds"))
        		m_ShowThresholds = false;
        	else if (data[1].equals("hide_raw_flow"))
        		m_ShowFlowLiters = false;
        }
	}
	
	@Override
	public XDataSubscriber getSubscriber() {
		return this;
	}

    XDataSource DS;

    @Override
	public String[] getKeys() {
		return SUBS_KEYS;
	}

	@Override
	public void onSubscribed(XDataSource ds) {
	}

	@Override
	public XDataConsumer getConsumer() {
		return this;
	}
	
	public AirFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		internalInit(context, attrs);
	}

    protected void internalInit(Context context, AttributeSet attrs) {
    	TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AirFlowView, 0, 0);
    
    	try
    	{
    		SRC_ATOP = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    		float DP = this.getResources().getDisplayMetrics().density; 
    		// This uses density rather than scaledDensity, so the default text size does not
    		// follow the user's font scale.
    		float SP = this.getResources().getDisplayMetrics().density;
    		
    		m_TopCircleRadius = (int) a.getDimension(R.styleable.AirFlowView_afssv_TopCircleRadius, 20.0f * DP);
    		m_TopCircleGap = (int) a.getDimension(R.styleable.AirFlowView_afssv_TopCircleGap, 15.0f * DP);
    		m_BottomPercentTextSize = (int) a.getDimension(R.styleable.AirFlowView_afssv_BottomPercentTextSize, 25.0f * SP);
    		m_BottomCircleGap = (int) a.getDimension(R.styleable.AirFlowView_afssv_BottomCircleGap, 15.0f * DP);
    		m_BottomCircleRadius = (int) a.getDimension(R.styleable.AirFlowView_afssv_BottomCircleRadius, 45.0f * DP);
    		// The division happens after the int cast: 6dp at density 2 gives 12px and a half
    		// width of 6, while 13px would give 6.
    		m_GapChannelHalfWidth = (int) a.getDimension(R.styleable.AirFlowView_afssv_GapChannelWidth, 6.0f * DP) / 2;
    		m_BarHalfWidth = (int) a.getDimension(R.styleable.AirFlowView_afssv_BarWidth, 14.0f * DP) / 2;
    		m_DisplayColour = a.getColor(R.styleable.AirFlowView_afssv_BackgroundColour, Color.BLACK);
    		m_TextColour = a.getColor(R.styleable.AirFlowView_afssv_TextColour, Color.WHITE);
    		m_ThresholdColour = a.getColor(R.styleable.AirFlowView_afssv_ThresholdLineColour, Color.GRAY);
    		m_PipeDisabledColour = a.getColor(R.styleable.AirFlowView_afssv_PipeDisabledColour, Color.RED);
    		m_DefaultBarColour = a.getColor(R.styleable.AirFlowView_afssv_DefaultBarColour, Color.CYAN);
    		m_BarBgColour = a.getColor(R.styleable.AirFlowView_afssv_BarBackgroundColour, Color.GRAY);
    		    		
    	}finally	{
    		a.recycle();
    	}
        // The range stays 0..0 until threshold data arrives and onData calls setRange.
        m_MinChartValue = 0.0f;
        m_MaxChartValue = 0.0f;        
        m_CurrChartValue = 0.0f;
        
        // Pre-allocate a few local objects
        m_Paint = new Paint();
        m_PaintThresholdLine = new Paint();
        srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    	// Setup paints        
        m_Paint.setAntiAlias(true);
        m_Paint.setColor(m_DisplayColour);
        m_Paint.setStyle(Style.FILL_AND_STROKE);
        m_Paint.setTextAlign(Align.CENTER);
        
        m_PaintThresholdLine.setColor(m_ThresholdColour);
        m_PaintThresholdLine.setStyle(Style.STROKE);
        m_PaintThresholdLine.setStrokeWidth(3.0f);
        
        // This is set after the attributes are read so it gets the resolved default colour.
        m_BarColour = m_DefaultBarColour; // Initial bar colour is in a good state
    }

    public int	getMidSectionTop() {
    	return m_MidSection.top;
    }
    
    public int getMidSectionBottom() {
    	return m_MidSection.bottom;
    }
    
	
    /**
     * A new Rect is built on each call, centred where drawPipeNumber draws the number.
     */
    public Rect getTopCircleRect() {
    	int x = m_TopSection.centerX();
    	int y = m_TopSection.top + m_TopCircleRadius;
    	return new Rect(x - m_TopCircleRadius, 
    			y - m_TopCircleRadius, 
    			x + m_TopCircleRadius, 
    			y + m_TopCircleRadius);
    }
    
	/**
	 * SUBS_KEYS is only built in setStartupData, which must run before this is called.
	 */
	public String getEnableKey() {
		return SUBS_KEYS[SK_PIPE_ACTIVE];
	}

	/**
	 * Keys are matched by suffix and only one branch runs per call. Any match rescales and redraws
	 * the whole view.
	 */
	@Override
	public void onData(XDataSource source, String key, String value) {
		boolean changed = false;
        Log.d("AirFlowView", key + "Values : " + value);
		if(key.endsWith(SUBS_KEYS[SK_PIPE_ACTIVE])) {
			// Only the exact value "1" enables the pipe; every other value disables it.
			m_Enabled = value.contentEquals("1");
			changed = true;
		} else if(key.endsWith(SUBS_KEYS[SK_PIPE_RAW])) {
			m_PipeFlowLitersTxt = value;
			changed = true;
		} else if(key.endsWith(SUBS_KEYS[SK_PIPE_AVG])) {
			// Update the percentage line thing down the middle of the bar/channel, as well as the text representation
			m_CurrChartValue = Float.parseFloat(value);
			m_PipeFlowPercentTxt = Integer.toString((int)m_CurrChartValue) + "%";			
			changed = true;
		} else if(key.endsWith(SUBS_KEYS[SK_URGENT_HIGH])) {
			setThreshold(AirFlowThresholds.URGENT_HIGH, value);
			changed = true;
		} else if(key.endsWith(SUBS_KEYS[SK_MINOR_HIGH])) {
			setMin(key);
			setThreshold(AirFlowThresholds.MINOR_HIGH, value);
			changed = true;
		} else if(key.endsWith(SUBS_KEYS[SK_MINOR_LOW])) {
			setThreshold(AirFlowThresholds.MINOR_LOW, value);
			changed = true;
		} else if(key.endsWith(SUBS_KEYS[SK_URGENT_LOW])) {
			setThreshold(AirFlowThresholds.URGENT_LOW, value);
			// Param info is fetched through DS, so setStartupData must have run first.
			setMinMaxValues(AirFlowThresholds.URGENT_LOW, key, value);
			changed = true;
		} 
		if(changed) {
			// The chart spans 0 to urgent high + 10, e.g. urgent high 130 gives 0..140. Pixel
			// positions depend on the range, so they are recalculated straight after.
			setRange(0, m_ThresholdLines[AirFlowThresholds.URGENT_HIGH] + 10);
			recalcDrawables();
			invalidate();
		}		
	}
	
	/**
	 * which follows the m_ThresholdLines order. If the value does not parse, this throws and the
	 * old value is kept.
	 */
	protected void setThreshold(int which, String value) {
		float val = Float.parseFloat(value);
		m_ThresholdLines[which] = val;
		
	}
	/**
	 * type follows the m_ThresholdLines order; any other value does nothing.
	 */
	protected void setMinMaxValues(int type, String key, String value){
		switch(type){
		case AirFlowThresholds.URGENT_LOW:
			m_UrgentLowMin[0] = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MIN.ordinal()));
			m_UrgentLowMax[0] = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MAX.ordinal()));
			break;
		case AirFlowThresholds.MINOR_LOW:
			m_MinorLowMin[0] = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MIN.ordinal()));
			m_MinorLowMax[0] = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MAX.ordinal()));
			break;
		case AirFlowThresholds.MINOR_HIGH:
			m_MinorHighMin[0] = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MIN.ordinal()));
			m_MinorHighMax[0] = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MAX.ordinal()));
			break;
		case AirFlowThresholds.URGENT_HIGH:
			m_UrgentHighMin[0] = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MIN.ordinal()));
			m_UrgentHighMax[0] = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MAX.ordinal()));
			break;
		default:
			break;
		}

	
	}
	/* Optimisation where we precalculate the various static draw positions used in onDraw() */
	protected void recalcDrawables() {
		// The bar first spans the full mid section, then its top is moved to the current value.
		m_BarRect.set(m_MidSection.centerX() - m_BarHalfWidth, 
				m_MidSection.top, 
				m_MidSection.centerX() + m_BarHalfWidth, 
				m_MidSection.bottom);		
		m_BarRect.top = calcBarPixelYForValue(m_CurrChartValue); // Set the top of the bar
		// Threshold positions are only refreshed when thresholds are shown, matching the check in
		// onDraw.
		if(m_ShowThresholds) {
			for(int c = 0 ; c < m_ThresholdLines.length ; c ++) {
				m_ThresholdLineYPositions[c] = calcBarPixelYForValue(m_ThresholdLines[c]);
			}
			// The 100 mark is placed on the same scale as the bar.
			m_100PctLineYPosition = calcBarPixelYForValue(100.0f);
		}
		
	}

	public void setMin(String key){
		m_MinChartValue = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MIN.ordinal()));
	}
	public void setMax(String key){
	}
	
	/**
	 * Sets the minimum and maximum value range as represented by the graph in
	 * arbitrary units
	 * 
	 * @param MinValue
	 *            Minimum value of the range as represented by the bottom of the bar
	 * @param MaxValue
	 *            Maximum value of the range as represented by the top of the bar
	 */
	public void setRange(float MinValue, float MaxValue) {
		// Nothing moves until recalcDrawables runs after this.
		m_MinChartValue = MinValue;
		m_MaxChartValue = MaxValue;
	}	
	
	/* (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Layout bounds are relative to the parent, so everything is rebuilt in the view's own
		// 0-based coordinates. Because trueTop is 0, trueLeft is just m_LeftOffset.
		int trueBottom = bottom - top, trueTop = 0;
		int trueLeft = trueTop + m_LeftOffset, trueRight = right - left - m_RightOffset;
		// The height is the circle diameter plus the gap, e.g. radius 40 and gap 30 give 110px.
		m_TopSection.set(trueLeft,
				trueTop, 
				trueRight, 
				trueTop + m_TopCircleRadius * 2 + m_TopCircleGap);
		
		// The bottom section is sized the same way from the bottom circle, e.g. radius 90 and gap
		// 30 give 210px.
		m_BottomSection.set(trueLeft,
				trueBottom - m_BottomCircleRadius * 2 - m_BottomCircleGap,  
				trueRight, 
				trueBottom);
		// The percent text gets half the text size here, and another half is left as a gap before
		// the mid section.
		m_PercentFlowRect.set(trueLeft,
				m_TopSection.bottom,
				trueRight,
				m_TopSection.bottom + m_BottomPercentTextSize / 2);
		// Must be placed after the others as it relies on their vars
		m_MidSection.set(trueLeft, 
				m_PercentFlowRect.bottom + m_BottomPercentTextSize / 2, 
				trueRight, 
				m_BottomSection.top);
		// On a view that is too short, the mid section collapses to zero height rather than
		// inverting.
		if(m_MidSection.top > m_MidSection.bottom)
			m_MidSection.bottom = m_MidSection.top; // Top can't be > bottom		
		m_TopGapRect.set(m_TopSection.centerX() - m_GapChannelHalfWidth,
				m_TopSection.bottom - m_TopCircleGap - m_GapChannelHalfWidth,
				m_TopSection.centerX() + m_GapChannelHalfWidth,
				m_TopSection.bottom);
		m_BottomGapRect.set(m_BottomSection.centerX() - m_GapChannelHalfWidth,
				m_BottomSection.top,
				m_BottomSection.centerX() + m_GapChannelHalfWidth,
				m_BottomSection.centerY());
		
		// Pixel positions depend on the mid section, so they must be recalculated after the
		// sections are set.
		recalcDrawables();
		
	}
	
	/** Returns the vertical offset from the centre that the Y axis should be adjusted by so as to vertically centralise the text on the centre of the drawing canvas based on the bounds of the string when drawn at the current settings.
	 */
	protected int getTextYCenterOffset(String text, Paint paint) {
		// This overwrites the shared scratch rect.
		paint.getTextBounds(text, 0, text.length(), m_TmpDrawRect);
		return m_TmpDrawRect.height() / 2;
	}
	
	/** Gets the radius to use for the bottom circle respecting whatever dimensions exist for the bottom section. */
	protected int getBottomCircleRadiusForDrawing() {
		// The radius is limited to half the smaller side of the section and to the configured
		// radius, e.g. 80x210 with a configured 90 gives 40.
		int smallest = m_BottomSection.width();
		if(m_BottomSection.height() < smallest)
			smallest = m_BottomSection.height();
		smallest /= 2;
		
		if(m_BottomCircleRadius < smallest)
			smallest = m_BottomCircleRadius;
		return smallest;
	}
	
	///// Drawing stuff
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas){
		// Order matters: the text is drawn before the bar, and the threshold lines after it so
		// they stay on top.
		drawBackground(canvas);
		m_Paint.setColor(m_TextColour);		
		drawPipeNumber(canvas);
		drawPipePercentFlow(canvas);
		if(m_ShowFlowLiters)
			drawPipeRawFlow(canvas);
		drawBarChartMasking(canvas);
		if(m_ShowThresholds) {
			drawThresholdLines(canvas);
			draw100PctLine(canvas);
		}
	}
	
	/**
	 * Sets up the paint for the background
	 * 
	 * @param canvas
	 *            Canvas the draw to
	 */
	protected void drawBackground(Canvas canvas) {
		// Nothing is drawn here. Later text drawing relies on this leaving m_Paint in FILL style.
		m_Paint.setStyle(Style.FILL);
		m_Paint.setColor(m_DisplayColour);		
		m_Paint.setStrokeWidth(4.0f);
	}
	
	/**
	 * Only the local flag changes; nothing is published to the data source.
	 */
	public void toggle(){
		m_Enabled = !m_Enabled;
		invalidate();
	}
	
	public boolean getEnableFlag(){
		return m_Enabled;
	}
	
	/** Draws the pipe number at the top of the air flow meter */
	protected void drawPipeNumber(Canvas canvas) {
    	int x = m_TopSection.centerX();
    	int y = m_TopSection.top + m_TopCircleRadius;
		// A non-default bar colour tints the pipe number. The colour is restored afterwards
		// because m_Paint is shared.
		if (m_BarColour != m_DefaultBarColour)
			m_Paint.setColor(m_BarColour);
		m_Paint.setTextSize(m_TopCircleRadius);
		// Modify Y to vertically centre the text in the circle
		y += getTextYCenterOffset(m_PipeNumberTxt, m_Paint);
		canvas.drawText(m_PipeNumberTxt,
				x, y, m_Paint);
		if (m_BarColour != m_DefaultBarColour)
			m_Paint.setColor(m_TextColour);
	}
		
	/** Draws the percentage flow text below the pipe number 
	 * If the pipe is disabled, draw an X
	 */
	protected void drawPipePercentFlow(Canvas canvas) {
		int x = m_PercentFlowRect.centerX();
		// y starts one full text size below the rect top and is then raised by half the text
		// height.
		int y = m_PercentFlowRect.top + m_BottomPercentTextSize;
		
		if(m_Enabled) {
			// Integer division comes first: a size of 50 gives 16*2 = 32, not 33.
			m_Paint.setTextSize((m_BottomPercentTextSize / 3) * 2);
			y -= getTextYCenterOffset( m_PipeFlowPercentTxt, m_Paint);
			canvas.drawText(m_PipeFlowPercentTxt,
				x,
				y, m_Paint);
		} else {
			// The X is centred on the top edge of the percent rect, with arms half the top radius
			// long. Colour and style are reset afterwards for the draws that follow.
			m_Paint.setColor(m_PipeDisabledColour);
			m_Paint.setStyle(Style.STROKE);
			int raysize = m_TopCircleRadius / 2;
			y = m_PercentFlowRect.top;
			// Top left to bottom right
			canvas.drawLine(x - raysize,
					y - raysize,
					x + raysize,
					y + raysize,
					m_Paint);
			// bottom left to top right
			canvas.drawLine(x - raysize,
					y + raysize,
					x + raysize,
					y - raysize,
					m_Paint);
			m_Paint.setColor(m_TextColour);
			m_Paint.setStyle(Style.FILL);
		}
	}
	
	protected void drawPipeRawFlow(Canvas canvas) {
		int CurrBottomRadius = getBottomCircleRadiusForDrawing();
    	int x = m_BottomSection.centerX();
    	int y = m_BottomSection.bottom - CurrBottomRadius;
		// The text size is half the radius that will actually be drawn.
		m_Paint.setTextSize(CurrBottomRadius / 2);
    	m_Paint.getTextBounds(m_PipeFlowLitersTxt, 0, m_PipeFlowLitersTxt.length(), m_TmpDrawRect); 
    	// Modify Y to vertically centre the text in the bottom circle
    	y += getTextYCenterOffset(m_PipeFlowLitersTxt, m_Paint);
		canvas.drawText(m_PipeFlowLitersTxt, x, y, m_Paint);
	}
        
	/** Drawables for the threshold lines using the previously calculated/set values */
	protected void drawThresholdLines(Canvas canvas) {
		for(int YPos : m_ThresholdLineYPositions) {
			canvas.drawLine(m_BarRect.left, YPos, m_BarRect.right, YPos, m_PaintThresholdLine);
		}
	}
	
	/** Draws the 100% marker line */
	protected void draw100PctLine(Canvas canvas) {
		// m_Paint is shared, so its colour is saved and restored.
		int color = m_Paint.getColor();
		m_Paint.setColor(m_ThresholdColour);
		canvas.drawLine(m_BarRect.left, m_100PctLineYPosition, m_BarRect.right, m_100PctLineYPosition, m_Paint);
		m_Paint.setColor(color);
	}
	
	/** Draws the little grey background bar and the coloured bar */
	@Deprecated
	public void drawBarChart(Canvas canvas) {
		int corner = 10;
		// A copy is used so m_Paint's state is left untouched.
		Paint p = new Paint(m_Paint);
		p.setColor(m_BarBgColour);
		p.setStyle(Style.FILL);
		RectF r = new RectF(m_BarRect);
		r.top = m_MidSection.top;
		canvas.drawRoundRect(r, corner, corner, p);
		canvas.drawRect(r, p);
		p.setColor(m_BarColour);		
		r.top = m_BarRect.top;
		canvas.drawRoundRect(r, corner, corner, p);
		canvas.drawRect(r, p);
	}	
	
	protected float m_CurrChartValue;
	protected float m_MinChartValue;
	protected float m_MaxChartValue;
		
	protected Paint srcPaint;
	protected Paint dstPaint;
	protected PorterDuffXfermode SRC_ATOP;
	/**
	 * The value bar is clipped to the rounded background so it takes the track's rounded outline.
	 */
	protected void drawBarChartMasking(Canvas canvas) {
		RectF r = new RectF(m_BarRect);
		r.top = m_MidSection.top;
		// An offscreen layer makes SRC_ATOP composite only against the track drawn here, not
		// against what is already on the canvas.
		int sc = canvas.saveLayer(r, null, Canvas.ALL_SAVE_FLAG);
		// The 180° turn makes the shorter value bitmap, drawn from the layer origin, fill from the
		// bottom of the track upward.
		canvas.rotate(180, r.centerX(), r.centerY());
		// Draw the background
		canvas.translate(r.left, r.top);
		m_Paint.setColor(m_BarBgColour);
		canvas.drawBitmap(makeRoundRectDst(r), 0, 0, m_Paint);
		// Draw the percentage bar
		m_Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));		
		m_Paint.setColor(m_BarColour);
		canvas.drawBitmap(makeRectSrc(m_BarRect), 0, 0, m_Paint);
		// The Xfermode is cleared because later draws, such as the 100% line, use m_Paint.
		m_Paint.setXfermode(null);
		canvas.restoreToCount(sc);
		
	}
		
	/** Converts a data value to a pixel drawing value taking into account the graphs min and max values as set via the data 
	 * @param val The value to be converted to a pixel position on the graph
	 * @return The vertical/y pixel position for the given value on the graph
	 */
	protected int calcBarPixelYForValue(float val) {
		// Screen Y grows downward, so the value height is subtracted from the bottom.
		int drawHeight = m_MidSection.height();
		return m_MidSection.bottom - BarChart.calcPercentageInPixels(drawHeight, m_MinChartValue, m_MaxChartValue, val);
	}
	
	/** Converts a data value to a pixel drawing value taking into account the graphs min and max values as set via the data 
	 * @param val The value to be converted to a pixel position on the graph
	 * @return The vertical/y pixel position for the given value on the graph
	 */
	protected int calcBarPixelYForValueFromTop(float val) {
		int drawHeight = m_MidSection.height();
		// This measures down from the top instead of up from the bottom.
		return m_MidSection.top + BarChart.calcPercentageInPixels(drawHeight, m_MinChartValue, m_MaxChartValue, val);
	}

	/**
	 * The parameter shadows the field; the translate puts the rect's own coordinates at the bitmap
	 * origin.
	 */
	public Bitmap makeRoundRectDst(RectF m_BarRect) {
		float radius = 15;
		int width = (int)m_BarRect.width(); int height = (int)m_BarRect.height();
		// A bitmap can't be empty
		if(width <= 0) width = 1;
		if(height <= 0) height = 1;
	    Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
	    Canvas c = new Canvas(bm); 
	    c.translate(-m_BarRect.left, -m_BarRect.top);
	    dstPaint.setColor(m_BarBgColour);
	    c.drawRoundRect(m_BarRect, radius, radius, dstPaint);  
	    return bm;
		
	}
	
	Bitmap makeRectSrc(Rect m_BarRect) {
	    int width = m_BarRect.width(); int height = m_BarRect.height();
	    if(width == 0) width = 1; 
	    if(height == 0) height = 1;
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
	    Canvas c = new Canvas(bm);  
	    RectF r = new RectF(m_BarRect);
	    r.left = 0; r.top = 0; // Adjust the rect for the new canvas/bitmap
	    c.translate(-m_BarRect.left, -m_BarRect.top);
	    srcPaint.setColor(m_BarColour);  
	    c.drawRect(r, srcPaint);
	    
	    return bm;
	}
}
