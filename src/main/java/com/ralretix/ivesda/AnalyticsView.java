/*
 * Draws one analytics channel as a vertical bar gauge, with a label near the top and the current
 * reading with its units near the bottom. setStartupData must run first, because it builds the two
 * subscription keys from the channel number. onData matches incoming keys against those keys and
 * stores either the label or the reading; for a reading it also re-reads the key's MIN and MAX as
 * the chart range. onLayout splits the view into stacked rectangles, and recalcDrawables turns the
 * range and reading into the bar's top pixel. onDraw paints only from these stored values, with
 * the bar drawn in an offscreen layer that clips it to a rounded background.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class AnalyticsView extends View implements SubscribingView, XDataConsumer, XDataSubscriber
{
	
	// SUBS_KEYS is the list of keys we subscribe to from XDataSource
	protected String[] SUBS_KEYS;
	/**
	 * Indexes into SUBS_KEYS; the array built by setStartupData has entries only for
	 * SK_PIPE_ACTIVE and SK_PIPE_RAW.
	 */
	protected final int SK_PIPE_ACTIVE = 0;
	protected final int SK_PIPE_RAW = 1;
	protected final int SK_PIPE_AVG = 2;
	protected final int SK_URGENT_HIGH = 3;
	protected final int SK_MINOR_HIGH = 4;
	protected final int SK_MINOR_LOW = 5;
	protected final int SK_URGENT_LOW = 6;

	protected String m_PipeNumberTxt;
	protected String m_PipeFlowPercentTxt;
	protected String m_PipeNameTxt;
	protected String m_PipeFlowLitersTxt;
	protected int m_TextColour;
	protected int m_DisplayColour;
	protected int m_ThresholdColour;

	protected int m_TopCircleGap;
	protected int m_BottomPercentTextSize;
	protected int m_BottomCircleGap;

	protected Rect m_TopSection;
	protected Rect m_MidSection;
	protected Rect m_BottomSection;
    protected Rect m_TopGapRect;
    protected Rect m_BottomGapRect;
    protected Rect m_BarRect;
	protected Rect m_PercentFlowRect;
	protected Rect m_TmpDrawRect;
    protected int m_DefaultBarColour;

    /**
     * Pixel rows for the four m_ThresholdLines values, filled by recalcDrawables only while
     * m_ShowThresholds is true.
     */
    protected int[] m_ThresholdLineYPositions;
	protected int m_100PctLineYPosition;
	protected int m_BarColour;
	protected int m_BarBgColour;
	protected int m_GapChannelHalfWidth;
	protected int m_BarHalfWidth;
	protected int m_PipeDisabledColour;
	protected boolean m_ShowThresholds;
	protected boolean m_Enabled;
	protected float m_MinChartValue;
	protected float m_MaxChartValue;
	protected float m_CurrChartValue;

	/**
	 * Threshold values in chart units, stored by index through setThreshold, so the index must be
	 * 0 to 3.
	 */
	protected float[] m_ThresholdLines;

	protected float[] m_UrgentHighMin;
	protected float[] m_MinorHighMin;
	protected float[] m_UrgentLowMin;
	protected float[] m_MinorLowMin;
	protected float[] m_UrgentHighMax;
	protected float[] m_MinorHighMax;
	protected float[] m_UrgentLowMax;
	protected float[] m_MinorLowMax;

    protected int m_MinorFaultBarColour;
    protected int m_MajorFaultBarColour;



	protected Paint m_Paint;
	protected Paint m_PaintThresholdLine;
	protected int m_LeftOffset;
	protected int m_RightOffset;
	protected int m_TopOffset;

	protected PorterDuffXfermode SRC_ATOP;
	protected Paint srcPaint;
	protected Paint dstPaint;
	/**
	 * Kept from setStartupData; setMin reads parameter info through it, so it only works after
	 * startup data has been set.
	 */
	XDataSource DS;

	@Override
	public void setStartupData(String[] data, XDataSource DS)
	{
		// data[0] is the channel number: it is parsed to check that it is numeric (a
		// NumberFormatException otherwise) but kept as text, so channel 3 gives the keys
		// Analytics.3.Type and Analytics.3.SmokeValue.
		assert(data.length == 1 || data.length == 2);
		this.DS = DS;
		int num = Integer.parseInt(data[0]);
		assert(num > 0);   // pipe numbers start at 1
		m_PipeNumberTxt = data[0];
		String base = "Analytics." + m_PipeNumberTxt + ".";
		SUBS_KEYS = new String[] { base + "Type", base + "SmokeValue" };
		if(data.length == 2)
		{
			// Any second entry other than hide_thresholds leaves threshold lines shown.
			if("hide_thresholds".equals(data[1]))
			{
				m_ShowThresholds = false;
			}
		}
	}

	@Override
	public XDataSubscriber getSubscriber() { return this; }

	@Override
	public String[] getKeys() { return SUBS_KEYS; }

	@Override
	public void onSubscribed(XDataSource ds)
	{

	}

	@Override
	public XDataConsumer getConsumer() { return this; };



	public AnalyticsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		m_TopSection = new Rect();
		m_MidSection = new Rect();
		m_BottomSection = new Rect();
		m_TopGapRect = new Rect();
		m_BottomGapRect = new Rect();
		m_BarRect = new Rect();
		m_PercentFlowRect = new Rect();
		m_TmpDrawRect = new Rect();
		
		m_ThresholdLineYPositions = new int[4];
		m_100PctLineYPosition = 0;
		// m_DefaultBarColour is still 0 at this point; internalInit reads the real default and
		// assigns m_BarColour again at its end.
		m_BarColour = m_DefaultBarColour;
		m_BarBgColour=m_BarColour;
        m_ShowThresholds = true;
        m_Enabled = true;

		m_ThresholdLines = new float[4];

		m_UrgentHighMin = new float[1];
		m_MinorHighMin = new float[1];
		m_UrgentLowMin = new float[1];
		m_MinorLowMin = new float[1];
		m_UrgentHighMax = new float[1];
		m_MinorHighMax = new float[1];
		m_UrgentLowMax = new float[1];
		m_MinorLowMax = new float[1];

		m_LeftOffset = 0;
		m_RightOffset = 0;
		m_TopOffset = 0;

		
		m_PipeNumberTxt = "";
		m_PipeFlowPercentTxt = "";
		m_PipeNameTxt = "Diesel Trace";
		m_PipeFlowLitersTxt = "";

		// Reads the XML attributes last, so it replaces the m_BarBgColour and m_BarColour values
		// set above.
		internalInit(context, attrs);
	}

	/**
	 * Each attribute of R.styleable.Analytic falls back to the given default when unset.
	 */
	protected void internalInit(Context context, AttributeSet attrs) {
		// Retrieve attributes from XML
		TypedArray a = context.getTheme ().obtainStyledAttributes (
		attrs, R.styleable.Analytic, 0, 0
		);

		try
		{
			SRC_ATOP = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
			// Both factors use density, so the text-size default scales like the other dimensions
			// and does not follow the user's font scale.
			float DP = getResources().getDisplayMetrics().density;
			float SP = getResources().getDisplayMetrics().density;

			m_TopCircleGap = 0;
			m_BottomPercentTextSize = (int) a.getDimension(R.styleable.Analytic_an01_bottomPercentTextSize, 25.0F * SP);
			m_BottomCircleGap = 0;

			// The cast happens before the halving, so the half-width is an integer: a 14 dp
			// default at density 2.0 gives 28 px, then 14 px on each side of the centre; an odd
			// width such as 27 px loses a pixel.
			m_GapChannelHalfWidth = (int) a.getDimension(R.styleable.Analytic_an03_gapChannelWidth, 6.0f * DP) / 2;
			m_BarHalfWidth = (int) a.getDimension(R.styleable.Analytic_an04_barWidth, 14.0f * DP ) / 2;

			m_DisplayColour = a.getColor(R.styleable.Analytic_an05_backgroundColour, Color.BLACK);
			m_TextColour = a.getColor(R.styleable.Analytic_an06_textColour, Color.WHITE);
			m_ThresholdColour = a.getColor(R.styleable.Analytic_an07_thresholdColour, Color.GRAY);
			m_PipeDisabledColour = a.getColor(R.styleable.Analytic_an08_pipeDisabledColour, Color.RED);
            m_DefaultBarColour = a.getColor(R.styleable.Analytic_an09_defaultBarColour, getResources().getColor(R.color.device_normal));
            m_BarBgColour = a.getColor(R.styleable.Analytic_an12_barBackgroundColour, Color.GRAY );
		}
		finally
		{
			// Recycling in finally releases the TypedArray even if a lookup throws; it must not be
			// used after this.
			a.recycle ();
		}
		
		m_MinChartValue = 0.0f;
		m_MaxChartValue = 0.0f;
		m_CurrChartValue = 0.0f;
		
		m_Paint = new Paint();
		m_PaintThresholdLine = new Paint();
		srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_Paint.setAntiAlias(true);
		m_Paint.setColor(m_DisplayColour);
		m_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_Paint.setTextAlign(Paint.Align.CENTER);
		m_PaintThresholdLine.setColor(m_ThresholdColour);
		m_PaintThresholdLine.setStyle(Paint.Style.STROKE);
		m_PaintThresholdLine.setStrokeWidth(3);
		m_BarColour = m_DefaultBarColour;

	}

	public int getMidSectionTop() { return m_MidSection.top; }
	public int getMidSectionBottom() { return m_MidSection.bottom; }
	/**
	 * Returns the Type key, whose updates in onData set the label and mark the view enabled.
	 */
	public String getEnableKey() { return SUBS_KEYS[SK_PIPE_ACTIVE]; }

	@Override
	public void onData(XDataSource source, String key, String value)
	{
		// Only a reading update sets this, so a label update stores its text without recalculating
		// or redrawing.
		boolean valuesChanged = false;
		// Matching uses endsWith, so a key with extra text in front of the built key still
		// matches.
		if(key.endsWith(SUBS_KEYS[SK_PIPE_ACTIVE]))
		{
			m_PipeNameTxt = (value);
			m_Enabled = true;
		}
		else if(key.endsWith(SUBS_KEYS[SK_PIPE_RAW]))
		{
			// A non-numeric value throws NumberFormatException here, before any stored text or
			// range changes.
			m_CurrChartValue = Float.parseFloat(value);
			// Shown text is the value, a space, then the units of the same key.
			m_PipeFlowPercentTxt = value+" " + source.getXLib().getParamInfo(key, XlibIfc.ParamValue.UNITS.ordinal());
			Log.d("Analytics_values" ,key+"Values : "+value);
			valuesChanged = true;

		}

		else if(key.endsWith(SUBS_KEYS[SK_PIPE_RAW]))
		{

			m_PipeFlowLitersTxt = value;
		}
		if(valuesChanged)
		{
			// The range is re-read from the key's MIN and MAX on every value update. Positions
			// are recalculated before invalidate so onDraw sees the new bar top.
			setRange(Float.parseFloat(source.getXLib().getParamInfo(key, XlibIfc.ParamValue.MIN.ordinal())), Float.parseFloat(source.getXLib().getParamInfo(key, XlibIfc.ParamValue.MAX.ordinal())));
			recalcDrawables();
			invalidate();
		}
	}

	protected void setThreshold(int which, String value)
	{
		float val = Float.parseFloat(value);

		m_ThresholdLines[which] = val;
	}
	protected void recalcDrawables()
	{
		// The bar is horizontally centred in the mid section and is 2 × m_BarHalfWidth wide; only
		// its top follows the reading, while its bottom stays on the mid section bottom.
		m_BarRect.set(m_MidSection.centerX() - m_BarHalfWidth, m_MidSection.top, m_MidSection.centerX() + m_BarHalfWidth, m_MidSection.bottom);
		m_BarRect.top = calcBarPixelYForValue(m_CurrChartValue);

		if(m_ShowThresholds)
		{
			for(int c = 0; c < m_ThresholdLines.length; c++)
			{
				m_ThresholdLineYPositions[c] = calcBarPixelYForValue(m_ThresholdLines[c]);
			}
			// Positioned at chart value 100 on the same scale as the bar.
			m_100PctLineYPosition = calcBarPixelYForValue(100.0f);
		}
	}
	

	/**
	 * Requires DS from setStartupData; it reads only the minimum and leaves m_MaxChartValue
	 * unchanged.
	 */
	public void setMin(String key)
	{
		m_MinChartValue = Float.parseFloat(DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.MIN.ordinal()));
	}
	public void setMax(String key)
	{

	}
	/**
	 * Stores the range without recomputing pixels; the caller must run recalcDrawables, as onData
	 * does, for the bar to follow.
	 */
	public void setRange(float MinValue, float MaxValue)
	{
		m_MinChartValue = MinValue;
		m_MaxChartValue = MaxValue;
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Rectangles are in view-local coordinates starting at 0; with the zero gaps from
		// internalInit, a 300 px tall view and text size 50 give a top section of 0–0, a
		// percent-flow band of 0–25, a mid section of 50–300 and a bottom section of 300–300.
		int vHeight = bottom - top;
		int l = m_LeftOffset;
		int r = (right - left) - m_RightOffset;
		int t = 0;

		m_TopSection.set(l, t, r, m_TopCircleGap + t);
		m_BottomSection.set(l, vHeight + t - m_BottomCircleGap, r, vHeight);
		
		m_PercentFlowRect.set(l, m_TopSection.bottom, r, m_TopSection.bottom + (m_BottomPercentTextSize / 2));
		m_MidSection.set(l, m_PercentFlowRect.bottom + (m_BottomPercentTextSize / 2), r, m_BottomSection.top);
		// A view shorter than the header bands would give a negative mid height; clamping keeps it
		// at zero so the bar maths never sees a negative height.
		if(m_MidSection.top > m_MidSection.bottom)
		{
			m_MidSection.bottom = m_MidSection.top;
		}
		
		int rhw = m_GapChannelHalfWidth;
		m_TopGapRect.set(m_TopSection.centerX() - rhw, m_TopSection.bottom - m_TopCircleGap - rhw, m_TopSection.centerX() + rhw, m_TopSection.bottom);
		m_BottomGapRect.set(m_BottomSection.centerX() - rhw, m_BottomSection.top, m_BottomSection.centerX() + rhw, m_BottomSection.centerY());
		// Pixel positions depend on the mid section, so they are recomputed after every layout.
		recalcDrawables();
	}

	/**
	 * Measures into the shared m_TmpDrawRect, overwriting what it held, and returns half the
	 * glyph-bound height in pixels; for example, text 18 px tall gives 9.
	 */
	protected int getTextYCenterOffset(String str, Paint paint) {
		paint.getTextBounds(str, 0, str.length(), m_TmpDrawRect);
		return m_TmpDrawRect.height() / 2;
	}

	/**
	 * Draws nothing; it only resets m_Paint to fill style, the display colour and stroke width 4
	 * before the other draw steps.
	 */
	protected void drawBackground(Canvas canvas) {
		m_Paint.setStyle(Paint.Style.FILL);
		m_Paint.setColor(m_DisplayColour);
		m_Paint.setStrokeWidth(4);
    }

	/**
	 * Flips the flag that decides whether the label and reading text or the crossed marker is
	 * drawn; a later Type update in onData sets it back to true.
	 */
	public void toggle() {
		m_Enabled = !m_Enabled;
		invalidate();
	}

	public boolean getEnableFlag() {
		return m_Enabled;
	}

	/**
	 * Uses the bar colour only when it differs from the default, then restores the text colour so
	 * the draws that follow are unaffected.
	 */
	protected void drawPipeNumber(Canvas canvas) {
		int x = m_TopSection.centerX();
		int y = m_TopSection.top + 0;
		if (m_BarColour != m_DefaultBarColour)
		{
				m_Paint.setColor(m_BarColour);
		}
		m_Paint.setTextSize(0);
		y += getTextYCenterOffset(m_PipeNumberTxt, m_Paint);
		canvas.drawText(m_PipeNumberTxt, x, y, m_Paint);
		if(m_BarColour != m_DefaultBarColour)
		{
			m_Paint.setColor(m_TextColour);
		}
	}

	protected void drawPipePercentFlow(Canvas canvas) {
		int x = m_PercentFlowRect.centerX();
		// With size 30 the text is drawn at 20 px, and its baseline starts 25 px below the band
		// top before being raised by half the label's measured height.
		int y = m_PercentFlowRect.top + m_BottomPercentTextSize -5 ;
		if (m_Enabled)
		{

			m_Paint.setTextSize((m_BottomPercentTextSize / 3) * 2);
            y -=getTextYCenterOffset(m_PipeNameTxt, m_Paint) ;
			canvas.drawText(m_PipeNameTxt, x, y, m_Paint);

		}
		else
		{
			// The colour and style changed for the marker are set back to text colour and fill at
			// the end, because the later text draws rely on them.
			m_Paint.setColor(m_PipeDisabledColour);
			m_Paint.setStyle(Paint.Style.STROKE);

			int raysize = 0;
			y = m_PercentFlowRect.top;
			canvas.drawLine(x - raysize, y - raysize, x + raysize, y + raysize, m_Paint);
			canvas.drawLine(x - raysize, y + raysize, x + raysize, y - raysize, m_Paint);

			m_Paint.setColor(m_TextColour);
			m_Paint.setStyle(Paint.Style.FILL);
		}
	}

    protected void drawBottomPipePercentFlow(Canvas canvas) {
        int x = m_BottomSection.centerX();
        int y = m_BottomSection.bottom;
        m_Paint.setTextSize(0);
        m_Paint.getTextBounds(m_PipeFlowLitersTxt, 0, m_PipeFlowLitersTxt.length(), m_TmpDrawRect);
        if (m_Enabled)
        {
            // The offset is measured at whatever size the paint already has, before the size is
            // set to two-thirds of m_BottomPercentTextSize.
            y -= getTextYCenterOffset(m_PipeFlowPercentTxt, m_Paint);
            m_Paint.setTextSize((m_BottomPercentTextSize / 3) * 2);
            m_Paint.setColor(m_TextColour);

            canvas.drawText(m_PipeFlowPercentTxt, x, y, m_Paint);
        }
        else
        {
            m_Paint.setColor(m_PipeDisabledColour);
            m_Paint.setStyle(Paint.Style.STROKE);

            int raysize = 0;
            // The disabled marker is placed on the percent-flow band top, not in the bottom
            // section.
            y = m_PercentFlowRect.top;
            canvas.drawLine(x - raysize, y - raysize, x + raysize, y + raysize, m_Paint);
            canvas.drawLine(x - raysize, y + raysize, x + raysize, y - raysize, m_Paint);

            m_Paint.setColor(m_TextColour);
            m_Paint.setStyle(Paint.Style.FILL);
        }
    }

	protected void drawPipeRawFlow(Canvas canvas) {
		int CurrBottomRadius = 0;
		int x = m_BottomSection.centerX();
		// The text is anchored on the bottom section's bottom edge and shifted down by half its
		// measured height.
		int y = m_BottomSection.bottom - CurrBottomRadius;
		m_Paint.setTextSize(0);
		m_Paint.getTextBounds(m_PipeFlowLitersTxt, 0, m_PipeFlowLitersTxt.length(), m_TmpDrawRect);
		y += getTextYCenterOffset(m_PipeFlowLitersTxt, m_Paint);
		canvas.drawText(m_PipeFlowLitersTxt, x, y, m_Paint);
	}

	protected void drawThresholdLines(Canvas canvas)
	{
	}

	protected void draw100PctLine(Canvas canvas)
	{
		// Saves and restores the paint colour so the threshold colour does not carry into later
		// draws.
		int c = m_Paint.getColor();
		m_Paint.setColor(m_ThresholdColour);
		canvas.drawLine(m_BarRect.left, m_100PctLineYPosition, m_BarRect.right, m_100PctLineYPosition, m_Paint);
		m_Paint.setColor(c);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		drawBackground(canvas);
		// drawBackground only configures m_Paint, so the text colour has to be set after it.
		m_Paint.setColor(m_TextColour);

		drawPipeNumber(canvas);
		drawPipePercentFlow(canvas);
		drawBottomPipePercentFlow(canvas);
		drawBarChartMasking(canvas);
		// The reading text is drawn again after the bar, so it sits above any bar pixels it
		// overlaps.
		drawBottomPipePercentFlow(canvas);
	}



	@Deprecated
	public void drawBarChart(Canvas canvas)
	{
		// Draws the background rounded rectangle first and then the filled part over it; each
		// drawRect after a drawRoundRect covers the rounded corners of the same rectangle.
		float radius = 10.0f;
        Paint p = new Paint(m_Paint);
        p.setColor(m_BarBgColour);
        p.setStyle(Paint.Style.FILL);
		RectF r = new RectF(m_BarRect);
        r.top = m_MidSection.top;
		canvas.drawRoundRect(r, radius, radius, p);
		canvas.drawRect(r, p);

		p.setColor(m_BarColour);
        r.top = m_BarRect.top;
		canvas.drawRoundRect(r, radius, radius, p);
		canvas.drawRect(r, p);
	}

    // Draws the bar upside down into an offscreen layer, clipped to a rounded background shape
    protected void drawBarChartMasking(Canvas canvas)
    {
        RectF bmBounds = new RectF(m_BarRect);
        bmBounds.top = m_MidSection.top;
        // The bounds run from the mid section top down to m_BottomPercentTextSize above the bar
        // bottom, and keep the bar's width.
        bmBounds.bottom = bmBounds.bottom - m_BottomPercentTextSize;
        // A mid section no taller than the text leaves no room for the bar, and a bitmap of that
        // height cannot be made.
        if (bmBounds.height() <= 0) return;
        // saveLayer gives an offscreen buffer, so SRC_ATOP composites only against the background
        // drawn into it and not the view behind; restoreToCount merges it back.
        int sc = canvas.saveLayer(bmBounds, null, Canvas.ALL_SAVE_FLAG);


        // After rotating 180° about the centre and translating, drawing at (0,0) lands at the
        // visual bottom-right of the bounds and bitmaps extend up and to the left, so the bar
        // bitmap fills upward from the bottom.
        canvas.rotate(180f, bmBounds.centerX(), bmBounds.centerY());
        canvas.translate(bmBounds.left, bmBounds.top);
        m_Paint.setColor(m_BarBgColour);
        canvas.drawBitmap(makeRoundRectDst(bmBounds), 0.0f, 0.0f, m_Paint);

        // SRC_ATOP keeps the bar's pixels only where the rounded background is already opaque, so
        // the bar takes the rounded corners and is cut off at the bounds.
        m_Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        m_Paint.setColor(m_BarColour);

        canvas.drawBitmap(makeRectSrc(m_BarRect), 0.0f, 0.0f, m_Paint);

        // Clearing the xfermode matters because m_Paint is shared with every text draw.
        m_Paint.setXfermode(null);
        canvas.restoreToCount(sc);


    }

	
	protected int calcBarPixelYForValue(float val)
	{
		int drawHeight = m_MidSection.height();

		// Measures upward from the mid section bottom: the pixel offset that
		// BarChart.calcPercentageInPixels returns for val within the chart range, over a span of
		// the mid height minus the mid top, is subtracted from the bottom.
		return m_MidSection.bottom - BarChart.calcPercentageInPixels((drawHeight - m_MidSection.top), m_MinChartValue, m_MaxChartValue, val);
	}

    protected int calcBarPixelYForValueFromTop(float val)
    {
        int drawHeight = m_MidSection.height();

        // Uses the same scale but measures downward from the mid section top, over the full mid
        // height.
        return m_MidSection.top + BarChart.calcPercentageInPixels(( drawHeight), m_MinChartValue, m_MaxChartValue, val);
    }

    public Bitmap makeRoundRectDst(RectF m_BarRect)
    {
        // The parameter hides the field of the same name; shifting the canvas by the rectangle's
        // corner draws the rounded shape at the bitmap origin, and the int casts truncate
        // fractional sizes.
        float radius = 15.0f;
        Bitmap bm = Bitmap.createBitmap((int) m_BarRect.width(), (int) m_BarRect.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.translate(-m_BarRect.left, -m_BarRect.top);
        dstPaint.setColor(m_BarBgColour);
        c.drawRoundRect(m_BarRect, radius, radius, dstPaint);
        return bm;
    }
    Bitmap makeRectSrc(Rect m_BarRect)
    {
        int width = m_BarRect.width();
        int height = m_BarRect.height();
        // Bitmap.createBitmap rejects a zero width or height, which an empty bar would produce, so
        // one pixel is used instead.
        if (width == 0) width = 1;
        if (height == 0) height = 1;
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        // With left and top set to zero and the canvas shifted by the rectangle's corner, the
        // drawn rectangle covers the whole bitmap.
        RectF r = new RectF(m_BarRect);
        r.left=0.0f;
        r.top=0.0f;
        c.translate(-m_BarRect.left, -m_BarRect.top);
        srcPaint.setColor(m_BarColour);
        c.drawRect(r, srcPaint);
        return bm;
    }

}
