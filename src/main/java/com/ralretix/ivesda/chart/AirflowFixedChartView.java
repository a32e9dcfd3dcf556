package com.ralretix.ivesda.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.ivesda.R;
import com.ralretix.ivesda.SubscribingView;
import com.ralretix.ivesda.common.Utils;

public class AirflowFixedChartView extends View implements SubscribingView, AirflowDataSeries.DataSeriesDrawHelper, XDataConsumer, XDataSubscriber
{
	public static final String TAG = FixedChartView.class.getSimpleName();

	/*
	* Time units in ms, selected by index
	*/
	public static final long[] DISPLAY_INTERVALS = new long[]{
			1000, // 1 sec
			60 * 1000, // 1 min
			60 * 60 * 1000, // 1 hour
			24 * 60 * 60 * 1000, // 1 day
	}; // in ms
	public static final long[] DISPLAY_INTERVALS_INVERT = new long[]{
			1, // 1 sec
			60, // 1 min
			60 * 60, // 1 hour
			24 * 60 * 60, // 1 day
	}; // in s

	/**
	 * Scanned in order by getTimeDrawInterval, which takes the entry before the first one larger
	 * than a quarter of the span.
	 */
	static final long[] DRAW_INTERVALS_SEC = {
			1, 2, 5, 10, 15, 30, // secs
			60, 60 * 2, 60 * 5, 60 * 10, 60 * 15, 60 * 30, // mins
			60 * 60, 60 * 60 * 2, 60 * 60 * 3, 60 * 60 * 4, 60 * 60 * 6, 60 * 60 * 8, 60 * 60 * 12, // hours
			60 * 60 * 24, // days
			60 * 60 * 24 * 7, // weeks
			60 * 60 * 24 * 31 // month
	};
	static final long[] DRAW_INTERVALS_MIN = {
			1, 2, 5, 10, 15, 30, // mins
			60, 60 * 2, 60 * 5, 60 * 10, 60 * 15, 60 * 12, 60 * 20, // hours
			60 * 24, 60 * 24 * 2, 60 * 24 * 3, 60 * 24 * 5, // days
			60 * 24 * 7, 60 * 24 * 14, 60 * 24 * 21, // weeks
			60 * 24 * 31, 60 * 24 * 93, 60 * 24 * 186, 60 * 24 * 186 // months
	};

	protected static float m_NormalizedMax = 0f;
	protected static float m_NormalizedMin = 0f;

	// Attributes
	// -----------------------
	protected float mLeftBorder;
	protected float mBottomBorder;
	protected float mRightBorder;
	protected float mTopBorder;
	int mTextColour;
	int mGridColour;
	int mGridUpperLimitColour;
	int mGridCurrValueColour;
	int mLineColour;
	float mLineCurrPointRadius;
	int mLineDotColour;
	protected String[] m_Keys;
	protected long mStoredTimeSpanInMin;

	// Drawing helpers
	// -----------------------
	protected int[] mGridYs = new int[5]; // max size 5
	protected Rect mTmpDrawRect = new Rect();
	protected TextPaint mTextPaint = new TextPaint();
	protected Paint mGridPaint = new Paint();
	protected Paint mLinePaint = new Paint();

	// Line helpers
	// -----------------------
	protected float mPercentOverUpperLimitShown = 0.7f;
	protected AirflowDataSeries[] mLines;
	protected boolean isUpperLimitShown = false; // is the upper limit shown on the graph
	protected float mUpperLimit = 0;
	protected float mLowerLimit = 0;
	protected String mYLabel = "";
	protected String mYLabelId = ""; // the id for the label of the Y axis
	protected int index = 0;
	protected Paint m_Paint = new Paint();
	private int m_100PctLineYPosition = 0;
	protected String m_100Pct = "100%";


	public AirflowFixedChartView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		mLines = new AirflowDataSeries[0];
		internalInit(ctx, attrs);
	}

	@Override
	public void setStartupData(String[] data, XDataSource DS)
	{
		assert (data.length > 0);

		// data[0] = series key
		// data[1] = upper limit key
		// data[2] = lower limit key
		// data[3] = extra subscribeTo keys
		String SourceKeys = data[0];
		if (SourceKeys != null)
		{
			// One series per "|" separated key, in order.
			String[] keys = SourceKeys.split("\\|");
			mLines = new AirflowDataSeries[keys.length];
			for (int c = 0; c < keys.length; c++)
			{
				mLines[c] = new AirflowDataSeries(this, keys[c]);
			}
		}

		String mUpperLimit = data[1];
		if (mUpperLimit != null)
		{
			// Limit keys are matched to series by position: the c-th key goes to the c-th series.
			String[] keys = mUpperLimit.split("\\|");
			for (int c = 0; c < keys.length; c++)
			{
				mLines[c].mUpperLimitKey = keys[c];
			}
		}

		if (data.length >= 3)
		{
			String mLowerLimit = data[2];
			if (mLowerLimit != null)
			{
				String[] keys = mLowerLimit.split("\\|");
				for (int c = 0; c < keys.length; c++)
				{
					mLines[c].mLowerLimitKey = keys[c];
				}
			}
		}

		if (data.length >= 4)
		{
			String allKeys = data[3];
			if (allKeys != null)
			{
				m_Keys = allKeys.split("\\|");
				// This view subscribes for the extra keys before any series subscribes.
				DS.addSubscriber(this);
			}
		}


		// Register data handlers after we set the keys above
		for (int c = 0; c < mLines.length; c++)
		{
			XDataSubscriber subs = mLines[c].getSubscriber();
			DS.addSubscriber(subs);
		}
		// onDraw calls isEmpty() on the label, so a missing string becomes "".
		mYLabel = DS.getXLib().getString(mYLabelId);
		if (mYLabel == null)
		{
			mYLabel = "";
		}
	}

	protected void internalInit(Context ctx, AttributeSet attrs)
	{
		// These bounds are static, so creating any instance resets them for every instance.
		m_NormalizedMax = 0f;
		m_NormalizedMin = 0f;

		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mGridPaint.setAntiAlias(true);
		mGridPaint.setStyle(Paint.Style.STROKE);

		mLinePaint.setAntiAlias(true);
		mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// airflows > 100%
		m_Paint.setAntiAlias(true);
		m_Paint.setStyle(Paint.Style.STROKE);
		m_Paint.setColor(Color.CYAN);

		TypedArray typedArray = ctx.getTheme().obtainStyledAttributes(
				attrs, R.styleable.FixedChartView, 0, 0);
		try
		{
			// defaults are in DP (assumes mdpi)
			float DP = getResources().getDisplayMetrics().density;
			float SP = getResources().getDisplayMetrics().density;

			mTextPaint.setTextSize(typedArray.getDimension(
					R.styleable.FixedChartView_textSize, SP * 16f));
			mTextColour = typedArray.getColor(
					R.styleable.FixedChartView_textColour,
					Color.argb(255, 179, 179, 179));
			mTextPaint.setColor(mTextColour);

			mGridPaint.setStrokeWidth(typedArray.getDimension(
					R.styleable.FixedChartView_airflowLineThickness, DP * 1f));
			// The over-100% line uses the same thickness attribute as the grid lines.
			m_Paint.setStrokeWidth(typedArray.getDimension(
					R.styleable.FixedChartView_airflowLineThickness, DP * 1f));
			mGridColour = typedArray.getColor(
					R.styleable.FixedChartView_gridColour,
					Color.argb(255, 102, 102, 102));
			mGridUpperLimitColour = typedArray.getColor(
					R.styleable.FixedChartView_gridUpperLimitColour,
					Color.argb(255, 206, 46, 46));
			mGridCurrValueColour = typedArray.getColor(
					R.styleable.FixedChartView_gridCurrValueColour,
					Color.RED);
			mGridPaint.setColor(mGridColour);

			mLinePaint.setStrokeWidth(typedArray.getDimension(
					R.styleable.FixedChartView_lineThickness, 1f * DP));
			mLineColour = typedArray.getColor(
					R.styleable.FixedChartView_dataLineColour,
					Color.argb(255, 247, 147, 30));
			mLineDotColour = typedArray.getColor(
					R.styleable.FixedChartView_lineDotColour,
					Color.BLACK);
			mLinePaint.setColor(mLineColour);
			mLineCurrPointRadius = typedArray.getDimension(
					R.styleable.FixedChartView_lineCurrPointRadius, 1f * DP);

			mStoredTimeSpanInMin = typedArray.getInteger(
					R.styleable.FixedChartView_storedTimeSpanInMin, 60 * 10);

			mLeftBorder = typedArray.getDimension(
					R.styleable.FixedChartView_leftBorder, DP * 10f);
			mBottomBorder = typedArray.getDimension(
					R.styleable.FixedChartView_bottomBorder, DP * 10f);
			mRightBorder = typedArray.getDimension(
					R.styleable.FixedChartView_rightBorder, DP * 10f);
			mTopBorder = typedArray.getDimension(
					R.styleable.FixedChartView_topBorder, DP * 10f);

			mYLabelId = typedArray.getString(R.styleable.FixedChartView_yAxisLabel);
		}
		finally
		{
			// Recycled in finally so the TypedArray is returned even if reading an attribute
			// throws.
			typedArray.recycle();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// UNSPECIFIED leaves the size at Integer.MAX_VALUE; AT_MOST caps it at the spec size.
		int width = Integer.MAX_VALUE;
		int height = Integer.MAX_VALUE;

		switch (MeasureSpec.getMode(widthMeasureSpec))
		{
			case MeasureSpec.AT_MOST:
				if (width > (MeasureSpec.getSize(widthMeasureSpec)))
				{
					width = MeasureSpec.getSize(widthMeasureSpec);
				}
				break;
			case MeasureSpec.EXACTLY:
				width = MeasureSpec.getSize(widthMeasureSpec);
				break;
			case MeasureSpec.UNSPECIFIED:
				break;
		}
		switch (MeasureSpec.getMode(heightMeasureSpec))
		{
			case MeasureSpec.AT_MOST:
				if (height > (MeasureSpec.getSize(heightMeasureSpec)))
				{
					height = MeasureSpec.getSize(heightMeasureSpec);
				}
				break;
			case MeasureSpec.EXACTLY:
				height = MeasureSpec.getSize(heightMeasureSpec);
				break;
			case MeasureSpec.UNSPECIFIED:
				break;
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Recalculate the layout after a change to width/height
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// Grid rows depend on the view height, so they are rebuilt on every layout.
		calcLayout();
	}

	/**
	 * @return The stored visible time span in seconds. Override this if it
	 *         changes in some scenarios
	 */
	protected long getVisibleTimeSpanInSec()
	{
		return mStoredTimeSpanInMin;
	}

	/**
	 * @return The furthest forward time that is displayed in seconds. Override
	 *         this if it changes in some scenarios
	 */
	protected long getMaxVisibleTimeInSec()
	{
		// Current time in units of DISPLAY_INTERVALS[index], e.g. seconds for index 0 and minutes
		// for index 1.
		return System.currentTimeMillis() / DISPLAY_INTERVALS[index];
	}

	protected long getTimeDrawInterval(long TimeSpan, float ViewPixelsWide)
	{
		long quarterSpan = TimeSpan / 4;

		long[] intervals;
		if (index == 0)
		{
			// sec interval
			intervals = DRAW_INTERVALS_SEC;
		}
		else
		{
			// min interval
			intervals = DRAW_INTERVALS_MIN;
		}

		for (int c = 0; c < intervals.length; c++)
		{
			if (intervals[c] > quarterSpan)
			{
				if (c > 0)
				{
					c--;
				}
				return intervals[c];
			}
		}

		// No entry exceeds the quarter span, so the widest interval is used.
		return intervals[intervals.length - 1];
	}

	@Override
	public float convertToScreen(long Time)
	{
		float width = getWidth() - mLeftBorder - mRightBorder;

		long TimeSpan = getVisibleTimeSpanInSec();
		long FirstShownTime = getMaxVisibleTimeInSec() - TimeSpan;

		// Linear map of time onto the plot width, e.g. width 200, span 600 and Time 150 after the
		// first shown time gives 50 px past the left border.
		float TimeAsX = ((float) (Time - FirstShownTime) / TimeSpan) * width;

		return (mLeftBorder + TimeAsX);
	}

	protected long convertFromScreenToTime(float x)
	{
		float width = getWidth() - mLeftBorder - mRightBorder;

		long TimeSpan = getVisibleTimeSpanInSec();
		long FirstShownTime = getMaxVisibleTimeInSec() - TimeSpan;

		long Time = (long) (TimeSpan * ((x - mLeftBorder) / width));
		return Time + FirstShownTime;
	}

	@Override
	public float convertToScreen(float value)
	{
		// where the line point should be, expressed as a percentage of the
		// drawable area
		float maxValue = mUpperLimit / mPercentOverUpperLimitShown;
		float minValue = mLowerLimit;
		// Range top is the upper limit divided by mPercentOverUpperLimitShown: limits 0 and 100
		// give a top of about 143, so the limit sits at 70% of the plot height.
		float valueWithinRangeAsPct = (value - minValue) / (maxValue - minValue);

		float height = getHeight() - mBottomBorder - mTopBorder;
		float y = (mBottomBorder + (valueWithinRangeAsPct * height)) + 0.5f /* for drawY */;
		// Screen Y grows downward, so the distance from the bottom is subtracted from the height.
		return getHeight() - y;
	}

	@Override
	public float convertToScreen(float m_MinChartValue,
								 float m_MaxChartValue, float val)
	{
		calc100PctLinePosition(m_MinChartValue, m_MaxChartValue);

		// The bottom border is above the view's bottom edge, so it is subtracted.
		return calcBarPixelYForValue(m_MinChartValue, m_MaxChartValue, val)
				- mBottomBorder;
	}


	/**
	 * Calculates the y position of the 100% line
	 */
	protected void calc100PctLinePosition(float m_MinChartValue,
										  float m_MaxChartValue)
	{
		m_100PctLineYPosition = (int) (calcBarPixelYForValue(m_MinChartValue,
				m_MaxChartValue, 100) - mBottomBorder);
	}

	protected int calcBarPixelYForValue(float m_MinChartValue,
										float m_MaxChartValue, float val)
	{
		// The range spans the plot between the bottom and top borders.
		int drawHeight = (int) (getHeight() - mBottomBorder - mTopBorder);
		return getHeight()
				- AirflowFixedChartView.calcPercentageInPixels(
				drawHeight, m_NormalizedMin,
				m_NormalizedMax, val);
	}

	public static int calcPercentageInPixels(int DrawAreaSize, float Min,
											 float Max, float Curr)
	{
		if (Curr > Max)
		{
			Curr = Max;
		}
		if (Curr < Min)
		{
			Curr = Min;
		}

		// After clamping, Curr lies in [Min, Max]. If Max equals Min, 0/0 gives NaN and the int
		// cast returns 0.
		float percent = ((Curr - Min) / (Max - Min));
		return (int) (DrawAreaSize * percent);
	}

	/**
	 * Override this if you want to make the last point something
	 * bigger/different.
	 * If you do, you need to have reserved some space else this will be point
	 * be cut be off by drawing area.
	 */
	@Override
	public void drawDataSeriesEndPoint(float x, float y, Canvas canvas)
	{
		// Outer circle in the line colour, inner dot at half radius in the dot colour.
		int color = mLinePaint.getColor();
		canvas.drawCircle(x, y, mLineCurrPointRadius, mLinePaint);
		mLinePaint.setColor(mLineDotColour);
		canvas.drawCircle(x, y, mLineCurrPointRadius / 2, mLinePaint);
		// Restores the line colour so the next series is not drawn in the dot colour.
		mLinePaint.setColor(mLineColour);
	}

	@Override
	public void calcLayout()
	{
		int height = getHeight();
		// Grid lines span only this fraction of the view height, starting at the bottom border.
		height = (int) (height * mPercentOverUpperLimitShown);

		// int division: height 500 gives 350 here, step 87, and rows at 490, 403, 316, 229 and 142
		// with a bottom border of 10.
		float step = height / (mGridYs.length - 1);
		float line = mBottomBorder;
		for (int c = 0; c < mGridYs.length; c++)
		{
			mGridYs[c] = (int) (getHeight() - line);
			line = line + step;
		}
	}

	protected int getTextYCenterOffset(String str, Paint paint)
	{
		paint.getTextBounds(str, 0, str.length(), mTmpDrawRect);
		return mTmpDrawRect.height() / 2;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The canvas is in the view's own coordinates, so the view's place in its parent (getTop,
		// getLeft) is no part of it.
		int top = 0;
		int left = 0;
		int width = getWidth();
		int height = getHeight();

		float LeftChartEdge = left + mLeftBorder;
		float RightChartEdge = width - mRightBorder;

		// Draw the Y axis label
		// -----------------------
		if (!mYLabel.isEmpty())
		{
			// Translate to the center and rotate our canvas, then set back when
			// done
			canvas.save();
			canvas.translate(mLeftBorder / 2, height / 2);
			canvas.rotate(-90);
			canvas.drawText(mYLabel, 0, 0, mTextPaint);
			canvas.restore();
		}

		// Draw time grid lines
		// -----------------------
		long LatestTimeGridLine = getMaxVisibleTimeInSec();
		long TimeSpan = getVisibleTimeSpanInSec();
		long OldestTimeGridLine = LatestTimeGridLine - TimeSpan;
		long TimeDrawInterval = getTimeDrawInterval(TimeSpan, RightChartEdge
				- LeftChartEdge);
		// Aligns grid lines to whole multiples of the interval, e.g. 1000 with interval 120
		// becomes 960.
		LatestTimeGridLine = LatestTimeGridLine
				- (LatestTimeGridLine % TimeDrawInterval);


		// bit of hacking going on here in terms of padding. make it nicer
		float bottom = top + height - mBottomBorder;
		// Time labels are right aligned here; alignment goes back to CENTER after the grid, which
		// the 100% label relies on.
		mTextPaint.setTextAlign(Paint.Align.RIGHT); // right align the first line
		// so we can adjust

		boolean ShowGridTimeSeconds;
		if (index == 0)
		{
			ShowGridTimeSeconds = TimeDrawInterval < 60;
		}
		else
		{
			ShowGridTimeSeconds = TimeDrawInterval < 300;
		}

		while (LatestTimeGridLine > OldestTimeGridLine)
		{
			float timeX = convertToScreen(LatestTimeGridLine);
			canvas.drawLine(timeX, top + mTopBorder, timeX, bottom,
					mGridPaint);


			String time = Utils.getAsTime(LatestTimeGridLine, ShowGridTimeSeconds, index);
			String[] split = time.split("\n");

			float y = top + height - mBottomBorder / 2
					+ getTextYCenterOffset(split[0], mTextPaint);
			for (String line : split)
			{
				canvas.drawText(line, timeX, y, mTextPaint);
				// ascent() is negative, so with ascent -12 and descent 3 the next line goes up by
				// 10 pixels.
				y = y + mTextPaint.ascent() + mTextPaint.descent() - 1;
			}


			LatestTimeGridLine = LatestTimeGridLine - TimeDrawInterval;
		}

		// Draw horiz grid lines
		// -----------------------
		for (int c = 0; c < mGridYs.length; c++)
		{
			// Rows with a negative Y are not drawn.
			if (mGridYs[c] >= 0)
			{
				canvas.drawLine(LeftChartEdge, mGridYs[c] + top, RightChartEdge,
						mGridYs[c] + top, mGridPaint);
			}
		}

		mGridPaint.setColor(mGridColour);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		// Draw lines
		// -----------------------
		for (AirflowDataSeries mLine : mLines)
		{
			mLine.draw(canvas, mLinePaint, OldestTimeGridLine, RightChartEdge, index);
		}

		// draw line for 100% if exists
		if (m_100PctLineYPosition > 0)
		{
			// Draw 100% at the end of the line
			m_100PctLineYPosition = (int) (calcBarPixelYForValue(
					m_NormalizedMin, m_NormalizedMax, 100) - mBottomBorder);
			float textWidth = mTextPaint.measureText(m_100Pct) / 2;
			float y = m_100PctLineYPosition - getTextYCenterOffset(m_100Pct, mTextPaint);
			// draw text with a bit of padding
			int color = mTextPaint.getColor();
			mTextPaint.setColor(m_Paint.getColor());
			// With CENTER alignment, shifting left by half the text width makes the label end at
			// the right chart edge.
			canvas.drawText(m_100Pct, RightChartEdge - textWidth, y, mTextPaint);
			canvas.drawLine(LeftChartEdge, m_100PctLineYPosition,
					RightChartEdge, m_100PctLineYPosition, m_Paint);
			mTextPaint.setColor(color);
		}
	}

	@Override
	public XDataSubscriber getSubscriber()
	{
		return this;
	}

	@Override
	public XDataConsumer getConsumer()
	{
		return this;
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public long getStoredTimeSpan()
	{
		return mStoredTimeSpanInMin;
	}

	@Override
	public String[] getKeys()
	{
		return m_Keys;
	}

	// XDataConsumer
	// --------------------------------------------------------------------------------------------
	@Override
	public void onData(XDataSource source, String key, String value)
	{
	}

	// XDataSubscriber
	// --------------------------------------------------------------------------------------------
	@Override
	public void onSubscribed(XDataSource ds) throws Exception
	{
	}
}
