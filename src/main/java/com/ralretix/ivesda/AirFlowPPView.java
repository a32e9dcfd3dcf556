/*
 * Draws one pipe's air flow panel: a pipe number at the top, a percent reading below it, a
 * vertical bar in the middle that fills from the bottom, a raw flow reading in a bottom circle,
 * and optional threshold and 100% lines across the bar. setStartupData must run first, because it
 * builds the subscription keys that getKeys, onData and getEnableKey read. onLayout divides the
 * view's height into stacked rectangles. onData stores incoming values, rebuilds the chart range
 * and calls recalcDrawables, which turns values into bar and line y positions. onDraw then paints
 * everything from those cached positions.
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
import android.view.View;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;

/**
 *
 * The air flow circle -
 * inner rectangle so no additional padding needed
 */
public class AirFlowPPView
	extends View
	implements SubscribingView, XDataConsumer, XDataSubscriber
{
	// Keys we subscribe to - set in setStartupData, indexed by the SK_ values below
	protected String[] SUBS_KEYS;

	/**
	 * Each SK_ value indexes SUBS_KEYS in the order setStartupData builds it. SK_PIPE_RAW selects
	 * the AirFlowLPM key and SK_PIPE_AVG selects the AirFlowPercent key.
	 */
	protected final int SK_PIPE_ACTIVE = 0;
	protected final int SK_PIPE_RAW = 1;
	protected final int SK_PIPE_AVG = 2;
	protected final int SK_URGENT_HIGH = 3;
	protected final int SK_MINOR_HIGH = 4;
	protected final int SK_MINOR_LOW = 5;
	protected final int SK_URGENT_LOW = 6;


	@Override
	public XDataSubscriber getSubscriber()
	{
		return this;
	}

	@Override
	public String[] getKeys()
	{
		// This is null until setStartupData has run.
		return SUBS_KEYS;
	}

	@Override
	public void onSubscribed(XDataSource source)
	{
	}

	@Override
	public XDataConsumer getConsumer()
	{
		return this;
	}

	/**
	 * All of these are in view-local pixels and are set by onLayout or recalcDrawables.
	 * m_TmpDrawRect is only scratch space for text bounds.
	 */
	protected Rect m_TopSection, m_MidSection, m_BottomSection, m_TopGapRect, m_BottomGapRect, m_BarRect, m_PercentFlowRect, m_TmpDrawRect;
	// y positions of the threshold lines, same order as m_ThresholdLines
	protected int[] m_ThresholdLineYPositions = new int[4];
	/**
	 * Only updated while m_ShowThresholds is true.
	 */
	protected int m_100PctLineYPosition = 0;

	protected int m_BottomCircleRadius, m_BottomCircleGap,
		m_TopCircleRadius, m_TopCircleGap, m_BottomPercentTextSize;

	protected PorterDuffXfermode SRC_ATOP;

	protected Paint   m_Paint, m_PaintThresholdLine,
		srcPaint, dstPaint;

	protected int m_GapChannelHalfWidth, m_BarHalfWidth,
		m_DisplayColour, m_TextColour, m_ThresholdColour, // think about making the bar chart normal colour threshold-related
		m_PipeDisabledColour,
		m_DefaultBarColour, m_BarColour, m_BarBgColour;

	protected boolean m_ShowThresholds = true, m_Enabled = true;

	/**
	 * m_CurrChartValue holds the AirFlowPercent reading, and that reading sets the bar height.
	 */
	protected float m_MinChartValue, m_MaxChartValue, m_CurrChartValue;

	// below in order low, minor low, minor high, high
	protected float[] m_ThresholdLines = new float[4];

	// off values to fit within the surrounding circle - adjust as appropriate
	protected int m_LeftOffset = 0, m_RightOffset = 0, m_TopOffset = 0;

	protected String m_PipeNumberTxt = "";
	protected String m_PipeFlowPercentTxt = "";
	protected String m_PipeFlowLitersTxt = "";


	/**
	 * data[0] must parse as an int or NumberFormatException is thrown. The asserts only run when
	 * assertions are enabled. For data {"3"} the keys are "Pipes.3.PipeActive" through
	 * "Pipes.3.UrgentLow". Only an exact second entry "hide_thresholds" turns the lines off.
	 */
	@Override
	public void setStartupData(String[] data, XDataSource source)
	{
		assert data.length == 1 || data.length == 2;

		int num = Integer.parseInt(data[0]);
		assert num > 0;

		m_PipeNumberTxt = data[0];

		String Base = "Pipes." + m_PipeNumberTxt + ".";

		SUBS_KEYS = new String[] {Base + "PipeActive", Base + "AirFlowLPM", Base + "AirFlowPercent", Base + "UrgentHigh", Base + "MinorHigh", Base + "MinorLow", Base + "UrgentLow"};

		if (data.length == 2)
			if ("hide_thresholds".equals(data[1]))
				m_ShowThresholds = false;
	}

	public AirFlowPPView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);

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

		// internalInit has not run yet, so m_DefaultBarColour is still 0 here. internalInit later
		// sets both bar colours from attributes.
		m_BarColour = m_DefaultBarColour;
		m_BarBgColour = m_BarColour;

		m_ShowThresholds = true;

		m_Enabled = true;

		m_ThresholdLines = new float[4]; // below in order low, minor low, minor high, high

		// main centered square bits
		m_LeftOffset = 0; m_RightOffset = 0; m_TopOffset = 0;

		m_PipeNumberTxt = "";
		m_PipeFlowPercentTxt = "";
		m_PipeFlowLitersTxt = "";

		// Every field above must already be allocated, because internalInit and later callbacks
		// write into these arrays and rectangles.
		internalInit(ctx, attrs);
	}

	protected void internalInit(Context ctx, AttributeSet attrs)
	{
		TypedArray attributes = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.AirFlowView, 0, 0);

		try
		{
			// The typed array is recycled in finally, so it is released even if reading an
			// attribute throws.
			SRC_ATOP = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
			float DP = this.getResources().getDisplayMetrics().density;
			// SP is taken from the same density value as DP, so text sizes here do not follow the
			// user's font scale.
			float SP = this.getResources().getDisplayMetrics().density;

			m_TopCircleRadius = (int) attributes.getDimension(R.styleable.AirFlowView_afssv_TopCircleRadius, 20 * DP);
			m_TopCircleGap = (int) attributes.getDimension(R.styleable.AirFlowView_afssv_TopCircleGap, 15 * DP);
			m_BottomPercentTextSize = (int) attributes.getDimension(R.styleable.AirFlowView_afssv_BottomPercentTextSize, 25 * SP);

			m_BottomCircleGap = (int) attributes.getDimension(R.styleable.AirFlowView_afssv_BottomCircleGap, 15 * DP);
			m_BottomCircleRadius = (int) attributes.getDimension(R.styleable.AirFlowView_afssv_BottomCircleRadius, 45 * DP);

			// The width is truncated to int before it is halved. With 6dp at density 1.5 that is 9
			// pixels, and 9 / 2 gives a half width of 4.
			m_GapChannelHalfWidth = (int) attributes.getDimension(R.styleable.AirFlowView_afssv_GapChannelWidth, 6 * DP) / 2;
			m_BarHalfWidth = (int) attributes.getDimension(R.styleable.AirFlowView_afssv_BarWidth, 14 * DP) / 2;

			m_DisplayColour = attributes.getColor(R.styleable.AirFlowView_afssv_BackgroundColour, Color.BLACK);
			m_TextColour = attributes.getColor(R.styleable.AirFlowView_afssv_TextColour, Color.WHITE);
			m_ThresholdColour = attributes.getColor(R.styleable.AirFlowView_afssv_ThresholdLineColour, Color.GRAY);
			m_PipeDisabledColour = attributes.getColor(R.styleable.AirFlowView_afssv_PipeDisabledColour, Color.RED);

			m_DefaultBarColour = attributes.getColor(R.styleable.AirFlowView_afssv_DefaultBarColour, Color.CYAN);
			m_BarBgColour = attributes.getColor(R.styleable.AirFlowView_afssv_BarBackgroundColour, Color.GRAY);
		}
		finally
		{
			attributes.recycle();
		}

		// Until onData calls setRange, the range is 0 to 0.
		m_MinChartValue = m_MaxChartValue = m_CurrChartValue = 0.0f;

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
		m_PaintThresholdLine.setStrokeWidth(3.0f);

		m_BarColour = m_DefaultBarColour;
	}

	public int getMidSectionTop()
	{
		return m_MidSection.top;
	}

	public int getMidSectionBottom()
	{
		return m_MidSection.bottom;
	}

	public Rect getTopCircleRect()
	{
		// The result is the square that bounds the top circle. It is centred horizontally and
		// touches the top of the top section.
		int x = m_TopSection.centerX();
		int y = m_TopSection.top + m_TopCircleRadius;

		return new Rect(x - m_TopCircleRadius, y - m_TopCircleRadius, x + m_TopCircleRadius, y + m_TopCircleRadius);
	}

	/**
	 * Gets the key used to enable/disable parent when top circle is toggled
	 */
	public String getEnableKey()
	{
		return SUBS_KEYS[SK_PIPE_ACTIVE];
	}

	@Override
	public void onData(XDataSource source, String key, String value)
	{
		boolean Changed = false;


		// Keys are compared by suffix. Branches are tried in SK order and only the first match
		// counts. A key that matches nothing leaves Changed false, so nothing is recalculated or
		// redrawn.
		if (key.endsWith(SUBS_KEYS[SK_PIPE_ACTIVE]))
		{
			// should change top item Colour/etc
			m_Enabled = value.contentEquals("1");
			Changed = true;
		}
		else if (key.endsWith(SUBS_KEYS[SK_PIPE_RAW])) // raw in LPM
		{
			m_PipeFlowLitersTxt = value;
			Changed = true;
		}
		else if (key.endsWith(SUBS_KEYS[SK_PIPE_AVG]))
		{
			m_CurrChartValue = Float.parseFloat(value);
			// The cast truncates toward zero, so 87.9 becomes "87%".
			m_PipeFlowPercentTxt = Integer.toString((int) m_CurrChartValue) + "%";
			Changed = true;
		}
		else if (key.endsWith(SUBS_KEYS[SK_URGENT_HIGH]))
		{
			// A non-numeric value throws NumberFormatException inside setThreshold. That happens
			// before Changed is set, so no redraw follows.
			setThreshold(AirFlowThresholds.URGENT_HIGH, value);
			Changed = true;
		}
		else if (key.endsWith(SUBS_KEYS[SK_MINOR_HIGH]))
		{
			setThreshold(AirFlowThresholds.MINOR_HIGH, value);
			Changed = true;
		}
		else if (key.endsWith(SUBS_KEYS[SK_MINOR_LOW]))
		{
			setThreshold(AirFlowThresholds.MINOR_LOW, value);
			Changed = true;
		}
		else if (key.endsWith(SUBS_KEYS[SK_URGENT_LOW]))
		{
			setThreshold(AirFlowThresholds.URGENT_LOW, value);
			Changed = true;
		}

		if (Changed)
		{
			// The chart range is rebuilt on every accepted update. It starts at 0 and ends 10
			// above the urgent high threshold, so an urgent high of 150 gives a range of 0 to 160.
			// Until that threshold arrives, it is 0 and the range is 0 to 10.
			setRange(0.0f, m_ThresholdLines[AirFlowThresholds.URGENT_HIGH] + 10.0f); // range ends 10 above the urgent high threshold
			// recalcDrawables maps values using the range just set, so setRange has to come first.
			recalcDrawables();
			invalidate();
		}
	}

	protected void setThreshold(int which, String value)
	{
		float val = Float.parseFloat(value);
		// which is used directly as an index into m_ThresholdLines. Anything outside 0 to 3
		// throws.
		m_ThresholdLines[which] = val;
	}

	protected void recalcDrawables()
	{
		// new topbar pos
		m_BarRect.set(m_MidSection.centerX() - m_BarHalfWidth, m_MidSection.top, m_MidSection.centerX() + m_BarHalfWidth, m_MidSection.bottom);
		// The bottom stays at the middle section's bottom and only the top moves, so a larger
		// value makes a taller bar.
		m_BarRect.top = calcBarPixelYForValue(m_CurrChartValue);

		// When thresholds are hidden, the stored positions keep their last values, which start at
		// 0. onDraw does not draw them in that case.
		if (m_ShowThresholds)
		{
		// new threshold positions
			for (int c = 0; c < m_ThresholdLines.length; ++c)
				m_ThresholdLineYPositions[c] = calcBarPixelYForValue(m_ThresholdLines[c]);

			m_100PctLineYPosition = calcBarPixelYForValue(100.0f);
		}
	}

	public void setRange(float MinValue, float MaxValue)
	{
		m_MinChartValue = MinValue;
		m_MaxChartValue = MaxValue;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// All rectangles are built from 0 rather than from left and top, because drawing
		// coordinates are local to the view.
		int h = bottom - top;

		// Top bit
		int ypos = 0;
		int xpos = m_LeftOffset;
		int endx = right - left - m_RightOffset;
		// With defaults at density 1 the top section runs from 0 to 55, which is 2 × 20 + 15. The
		// percent strip then runs from 55 to 67, since 25 / 2 is 12.
		m_TopSection.set(xpos, ypos, endx, ypos + (m_TopCircleRadius * 2) + m_TopCircleGap);

		// bottom bit
		m_BottomSection.set(xpos, (h - (m_BottomCircleRadius * 2)) - (m_BottomCircleGap), endx, h);

		m_PercentFlowRect.set(xpos, m_TopSection.bottom, endx, m_TopSection.bottom + (m_BottomPercentTextSize / 2));

		// between
		m_MidSection.set(xpos, m_PercentFlowRect.bottom + (m_BottomPercentTextSize / 2), endx, m_BottomSection.top);

		// On a view too short for both ends, the middle section collapses to zero height instead
		// of becoming inverted.
		if (m_MidSection.top > m_MidSection.bottom)
			m_MidSection.bottom = m_MidSection.top;

		// This channel starts half a channel width above the gap below the top circle. With
		// defaults that is 55 − 15 − 3 = 37, and it ends at the section bottom.
		m_TopGapRect.set(m_TopSection.centerX() - m_GapChannelHalfWidth,
			m_TopSection.bottom - m_TopCircleGap - m_GapChannelHalfWidth,
			m_TopSection.centerX() + m_GapChannelHalfWidth,
			m_TopSection.bottom);

		m_BottomGapRect.set(m_BottomSection.centerX() - m_GapChannelHalfWidth,
			m_BottomSection.top,
			m_BottomSection.centerX() + m_GapChannelHalfWidth,
			m_BottomSection.centerY());

		// Bar and line positions depend on the middle section, so they must be recomputed after
		// every layout.
		recalcDrawables();
	}

	protected int getTextYCenterOffset(String str, Paint paint)
	{
		// The result is written into the shared m_TmpDrawRect. Half the ink height is what callers
		// add to or subtract from a centre y to get a centred baseline.
		paint.getTextBounds(str, 0, str.length(), m_TmpDrawRect);
		return m_TmpDrawRect.height() / 2;
	}

	protected int getBottomCircleRadiusForDrawing()
	{
		// The result is the smaller of the configured radius and half the section's shorter side.
		// For an 80 × 105 section with radius 45, half of 80 is 40, and 40 is used.
		int Min = m_BottomSection.width();

		if (m_BottomSection.height() < Min)
			Min = m_BottomSection.height();

		Min /= 2;

		if (m_BottomCircleRadius < Min)
			Min = m_BottomCircleRadius;

		return Min;
	}

	protected void drawBackground(Canvas canvas)
	{
		m_Paint.setStyle(Paint.Style.FILL);
		m_Paint.setColor(m_DisplayColour);
		m_Paint.setStrokeWidth(4);
	}

	public void toggle()
	{
		// Only the local flag changes. The next PipeActive update from onData overwrites it.
		m_Enabled = !m_Enabled;
		invalidate();
	}

	public boolean getEnableFlag()
	{
		return m_Enabled;
	}

	protected void drawPipeNumber(Canvas canvas)
	{
		int x = m_TopSection.centerX();
		int y = m_TopSection.top + m_TopCircleRadius;

		// The text is tinted only when the bar colour differs from the default, and afterwards it
		// is reset to the text colour that onDraw expects.
		if (m_BarColour != m_DefaultBarColour)
			m_Paint.setColor(m_BarColour);

		m_Paint.setTextSize(m_TopCircleRadius);
		y += getTextYCenterOffset(m_PipeNumberTxt, m_Paint);

		// TODO: THINK: Should come from TOP rect?

		canvas.drawText(m_PipeNumberTxt, x, y, m_Paint);

		if (m_BarColour != m_DefaultBarColour)
			m_Paint.setColor(m_TextColour);

	}

	protected void drawPipePercentFlow(Canvas canvas)
	{
		int x = m_PercentFlowRect.centerX();
		int y = m_PercentFlowRect.top + m_BottomPercentTextSize;

		if (m_Enabled)
		{
			// The division is integer, so 25 gives (25 / 3) × 2 = 16.
			m_Paint.setTextSize((m_BottomPercentTextSize / 3) * 2);
			y -= getTextYCenterOffset(m_PipeFlowPercentTxt, m_Paint);

			canvas.drawText(m_PipeFlowPercentTxt, x, y, m_Paint);
		}
		else
		{
			// When the pipe is disabled, a cross is drawn centred on the strip's top edge instead
			// of the text. Each arm reaches half the top circle radius from the centre.
			m_Paint.setColor(m_PipeDisabledColour);
			m_Paint.setStyle(Paint.Style.STROKE);

			int raysize = m_TopCircleRadius / 2;
			y = m_PercentFlowRect.top;

			canvas.drawLine(x - raysize, y - raysize, x + raysize, y + raysize, m_Paint); // same size ray as top circle
			canvas.drawLine(x - raysize, y + raysize, x + raysize, y - raysize, m_Paint);

			// The colour and style are restored so the raw flow text drawn next uses normal fill
			// text.
			m_Paint.setColor(m_TextColour);
			m_Paint.setStyle(Paint.Style.FILL);
		}
	}

	protected void drawPipeRawFlow(Canvas canvas)
	{
		int CurrBottomRadius = getBottomCircleRadiusForDrawing();

		int x = m_BottomSection.centerX();
		int y = m_BottomSection.bottom - CurrBottomRadius;

		// The text height is half the radius actually drawn, and the baseline is shifted so the
		// text centres on the circle centre.
		m_Paint.setTextSize(CurrBottomRadius / 2);
		m_Paint.getTextBounds(m_PipeFlowLitersTxt, 0, m_PipeFlowLitersTxt.length(), m_TmpDrawRect);

		y += getTextYCenterOffset(m_PipeFlowLitersTxt, m_Paint);

		canvas.drawText(m_PipeFlowLitersTxt, x, y, m_Paint);
	}

	protected void drawThresholdLines(Canvas canvas)
	{
		// All four stored positions are drawn, including thresholds that have not arrived yet and
		// still sit at value 0.
		for (int YPos: m_ThresholdLineYPositions)
			canvas.drawLine(m_BarRect.left, YPos, m_BarRect.right, YPos, m_PaintThresholdLine);
	}

	protected void draw100PctLine(Canvas canvas)
    {
		// The paint colour is saved and put back, so later drawing with m_Paint is not left grey.
		int color = m_Paint.getColor();

        m_Paint.setColor(m_ThresholdColour);
    	canvas.drawLine(m_BarRect.left, m_100PctLineYPosition, m_BarRect.right, m_100PctLineYPosition, m_Paint);
        m_Paint.setColor(color);
    }

	@Override
	public void onDraw(Canvas canvas)
	{
		// drawBackground only resets m_Paint to FILL style. The text calls that follow depend on
		// that style.
		drawBackground(canvas);

		m_Paint.setColor(m_TextColour);

		drawPipeNumber(canvas);
		drawPipePercentFlow(canvas);
		drawPipeRawFlow(canvas);

		// The bar is drawn before the lines so the lines appear on top of it.
		drawBarChartMasking(canvas);

		if (m_ShowThresholds)
		{
			drawThresholdLines(canvas);
			draw100PctLine(canvas);
		}

		// think about disabled colour & check, but if grey will come via the above

	}

	@Deprecated
	public void drawBarChart(Canvas canvas)
	{
		float radius = 10f;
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

	protected void drawBarChartMasking(Canvas canvas)
	{
		RectF r = new RectF(m_BarRect);
		r.top = m_MidSection.top;

		// The offscreen layer covers the full-height bar column. The SRC_ATOP blend below then
		// only composes against the rounded background, not against the rest of the view.
		final int sc = canvas.saveLayer(r, null, Canvas.MATRIX_SAVE_FLAG |
             Canvas.CLIP_SAVE_FLAG |
             Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
             Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
             Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		// flip so the bar fills from the bottom up
		canvas.rotate(180, r.centerX(), r.centerY());
		// After the rotation, local (0,0) lands on the column's bottom-right corner. Bitmaps drawn
		// at the origin therefore grow upward from the column bottom.
		canvas.translate(r.left, r.top);

		// draw dest
		m_Paint.setColor(m_BarBgColour);
		// The rounded background spans the whole column. Its pixels are the only place the fill
		// can land.
		canvas.drawBitmap(makeRoundRectDst(r), 0, 0, m_Paint);

		// SRC_ATOP keeps the fill only where the background already has pixels, so the bar takes
		// its rounded corners. For a 79 to 295 column with a bar top of 200, the fill covers 200
		// to 295.
		m_Paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		// draw rect

		m_Paint.setColor(m_BarColour);
	    canvas.drawBitmap(makeRectSrc(m_BarRect), 0, 0, m_Paint);
        // The xfermode is cleared so later drawing with m_Paint blends normally.
        m_Paint.setXfermode(null);

		// Restoring the layer composites the finished bar back onto the view.
		canvas.restoreToCount(sc);

	}

	protected int calcBarPixelYForValue(float val)
	{
		int drawHeight = m_MidSection.height();
		// The pixel offset is measured up from the bottom, so higher values give smaller y.
		return m_MidSection.bottom - BarChart.calcPercentageInPixels(drawHeight, m_MinChartValue, m_MaxChartValue, val);
	}

	@SuppressWarnings("unused")
	protected int calcBarPixelYForValueFromTop(float val)
	{
		int drawHeight = m_MidSection.height();
		return m_MidSection.top + BarChart.calcPercentageInPixels(drawHeight, m_MinChartValue, m_MaxChartValue, val);
	}

	 /**
	  * The result is a bitmap the size of the column holding the background rounded rectangle. The
	  * translate moves the rectangle's top-left corner to the bitmap origin.
	  */
	 public Bitmap makeRoundRectDst(RectF m_BarRect)
	    {
		 float radius = 15f;
			int width      = (int)  m_BarRect.width();
			int height     = (int) m_BarRect.height();
			// As in makeRectSrc: a middle section collapsed to zero height is drawn as 1 pixel.
			width = width == 0 ? 1 : width;
			height = height == 0 ? 1 : height;
			Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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

	    	// Bitmap.createBitmap rejects zero width or height, so zero-height bars still get a
	    	// 1-pixel bitmap.
	    	width = width == 0 ? 1 : width;
	    	height = height == 0 ? 1 : height;

			Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			RectF r = new RectF(m_BarRect);
			// Zeroing the origin and then translating still covers the whole bitmap. For rect
			// (30,200,44,295), r becomes (0,0,44,295) and is drawn at (−30,−200) to (14,95), which
			// fills the 14 × 95 bitmap.
			r.left = r.top = 0;
			c.translate(-m_BarRect.left, -m_BarRect.top);

			srcPaint.setColor(m_BarColour);
			c.drawRect(r, srcPaint);

			return bm;
	    }
}
