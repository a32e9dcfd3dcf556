package com.ralretix.ivesda.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.R;
import com.ralretix.ivesda.SubscribingView;
import com.ralretix.ivesda.common.Utils;

/**
 * A chart for display a number of data series in a view showing they current
 * value and the value for a fixed amount of most recent time
 */
public class FixedChartView extends View implements SubscribingView, XDataConsumer, XDataSubscriber, DataSeries.DataSeriesDrawHelper {

    public static final String TAG = FixedChartView.class.getSimpleName();
    /**
     * Milliseconds per display unit (second, minute, hour, day), chosen by index. Dividing the
     * clock by the entry gives the current time in that unit.
     */
    public static final long DISPLAY_INTERVALS[] = {1000, 60 * 1000, 60 * 60 * 1000, 24 * 60 * 60 * 1000};
    /**
     * Seconds per display unit for the same indexes.
     */
    public static final long DISPLAY_INTERVALS_INVERT[] = {1, 60, 60 * 60, 24 * 60 * 60};

    /**
     * Candidate grid steps in display units for index 0, in ascending order. getTimeDrawInterval
     * stops at the first entry above a quarter span, so order matters.
     */
    final static long DRAW_INTERVALS_SEC[] = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 30 * 60, 1 * 60 * 60, 2 * 60 * 60, 3 * 60 * 60, 4 * 60 * 60, 6 * 60 * 60, 8 * 60 * 60, 12 * 60 * 60, 1 * 24 * 60 * 60, 7 * 24 * 60 * 60, 31 * 24 * 60 * 60};
    /**
     * Candidate grid steps for any other index, searched the same way.
     */
    final static long DRAW_INTERVALS_MIN[] = {1, 2, 5, 10, 15, 30, 60, 2 * 60, 5 * 60, 10 * 60, 15 * 60, 12 * 60, 20 * 60, 24 * 60, 48 * 60, 72 * 60, 120 * 60, 168 * 60, 336 * 60, 504 * 60, 31 * 24 * 60, 3 * 31 * 24 * 60, 6 * 31 * 24 * 60, 6 * 31 * 24 * 60};

    /**
     * One pixel row per horizontal grid line. The last entry is drawn as the upper limit line.
     */
    protected int mGridYs[] = new int[5];

    int mTextColour;
    int mGridColour;
    int mGridCurrValueColour;
    int mGridUpperLimitColour;
    int mLineColour;
    int mLineDotColour;
    float mLineCurrPointRadius;

    protected Rect mTmpDrawRect = new Rect();
    protected TextPaint mTextPaint = new TextPaint();
    protected Paint mGridPaint = new Paint();
    protected Paint mLinePaint = new Paint();

    protected float mTopBorder;
    protected float mLeftBorder;
    protected float mRightBorder;
    protected float mBottomBorder;

    /**
     * The plotted range tops out at this multiple of the upper limit, leaving room above the limit
     * line. For example, a limit of 100 shows values up to 110.
     */
    protected float mPercentOverUpperLimitShown = 1.1F; // Over the upper limit is 110% we should allow 10% as a margin

    protected DataSeries mLines[] = new DataSeries[0];
    protected String mUpperLimitKey;
    protected String mLowerLimitKey;
    protected float mUpperLimit = 0;
    protected float mLowerLimit = 0;
    protected String mYLabel = "";      // Left side label
    protected String mYLabelId = "";    // Id from which to get Locale specific label

    protected int index = 0;
    protected String mSmokeValue = null;

    private SmokeValue m_SmokeValue;

    protected long mStoredTimeSpanInMin;

    public FixedChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        internalInit(context, attrs);
    }

    @Override
    public XDataSubscriber getSubscriber() { return this; }

    @Override
    public void setStartupData(String[] data, XDataSource DS) {
        // data[0] holds the line keys separated by '|', data[1] the upper limit key and data[2]
        // the lower one. Missing limits leave their keys null.
        assert (data.length > 0);

        // First should always be the 'x' keys for the lines
        String SourceKeys = data[0];

        if (SourceKeys != null) {
            // split takes a regex, so the pipe is escaped. Unescaped, it would split between every
            // character.
            String[] keys = SourceKeys.split("\\|");

            mLines = new DataSeries[keys.length];

            for (int i = 0; i < keys.length; i++) {
                mLines[i] = new DataSeries(keys[i]);
            }
        }

        // Second & Third should always be the upper & lower limits if present
        if (data.length > 1) {
            mUpperLimitKey = data[1];
        }

        if (data.length > 2) {
            mLowerLimitKey = data[2];
        }

        // m_SmokeValue is created in internalInit, so it exists before startup data arrives. It is
        // registered as a subscriber in its own right.
        m_SmokeValue.setStartupData(data, DS);
        DS.addSubscriber(m_SmokeValue);
    }

    @Override
    public String[] getKeys() {
        // Keys are returned as line keys, then the upper limit, then the lower limit, each limit
        // only when set.
        int keyCount = mLines.length;
        int keyIndex = 0;

        if (mUpperLimitKey != null) {
            keyCount++;
        }

        if (mLowerLimitKey != null) {
            keyCount++;
        }

        String[] keys = new String[keyCount];

        // First the keys from the data series
        for (keyIndex = 0; keyIndex < mLines.length; keyIndex++) {
            keys[keyIndex] = mLines[keyIndex].getXKey();
        }

        if (mUpperLimitKey != null) {
            keys[keyIndex++] = mUpperLimitKey;
        }

        if (mLowerLimitKey != null) {
            keys[keyIndex] = mLowerLimitKey;
        }

        return keys;
    }

    @Override
    public void onSubscribed(XDataSource DS) {
        // When the data source is linked up the DS provides the
        // xlib for pulling data from
        DS.getXLib().isMetricUnits();
        mYLabel = DS.getXLib().getString(mYLabelId);

        // onDraw calls isEmpty on the label, so null is replaced.
        if (mYLabel == null) {
            mYLabel = "";
        }

        for (int i = 0; i < mLines.length; i++) {
            mLines[i].clear();  // Clear any old data before starting again

            // Try to get a line label for this data serie
            String key = DS.makeWholeKey(mLines[i].getXKey());
            String label = DS.getXLib().getLabel(key);

            if (label != null) {
                mLines[i].setLabel(label);
            }

            refreshLine(i, DS);
        }
    }

    @Override
    public XDataConsumer getConsumer() {
        return this;
    }

    protected void internalInit(Context context, AttributeSet attrs) {
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mGridPaint.setAntiAlias(true);
        mGridPaint.setStyle(Paint.Style.STROKE);

        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.FixedChartView,
                0, 0);

        // Set up the attribute paints
        try {
            float DP = getResources().getDisplayMetrics().density;      // convert DP to pixels
            float SP = getResources().getDisplayMetrics().density;

            // XML attribute: textSize
            mTextPaint.setTextSize(a.getDimension(R.styleable.FixedChartView_textSize, 16 * SP));   // text size attribute
            mTextColour = a.getColor(R.styleable.FixedChartView_textColour, Color.argb(0xFF, 0xB3, 0xB3, 0xB3));
            mTextPaint.setColor(mTextColour);

            mGridPaint.setStrokeWidth(a.getDimension(R.styleable.FixedChartView_gridWidth, 1 * DP));
            mGridColour = a.getColor(R.styleable.FixedChartView_gridColour, Color.argb(0xFF, 0x66, 0x66, 0x66));
            mGridUpperLimitColour = a.getColor(R.styleable.FixedChartView_gridUpperLimitColour, Color.argb(0xFF, 0xCE, 0x2E, 0x2E));
            mGridCurrValueColour = a.getColor(R.styleable.FixedChartView_gridCurrValueColour, Color.RED);

            mGridPaint.setColor(mGridColour);

            mLinePaint.setStrokeWidth(a.getDimension(R.styleable.FixedChartView_lineWidth, 1 * DP));
            mLineColour = a.getColor(R.styleable.FixedChartView_lineColour, Color.argb(0xFF, 0xF7, 0x93, 0x1E));
            mLineDotColour = a.getColor(R.styleable.FixedChartView_lineInnerDotColour, Color.BLACK);
            mLinePaint.setColor(mLineColour);
            mLineCurrPointRadius = a.getDimension(R.styleable.FixedChartView_lineCurrDotSize, 1 * DP);

            mStoredTimeSpanInMin = a.getInteger(R.styleable.FixedChartView_xDuration, 600);
            mLeftBorder = a.getDimension(R.styleable.FixedChartView_leftBorder, 10 * DP);
            mBottomBorder = a.getDimension(R.styleable.FixedChartView_bottomBorder, 10 * DP);
            mRightBorder = a.getDimension(R.styleable.FixedChartView_rightBorder, 10 * DP);
            mTopBorder = a.getDimension(R.styleable.FixedChartView_topBorder, 10 * DP);
            mYLabelId = a.getString(R.styleable.FixedChartView_yLabel);
        }
        finally {
            // The TypedArray must be recycled even if reading an attribute throws.
            a.recycle();
        }

        m_SmokeValue = new SmokeValue();
    }

    public void refreshLine(int line, XDataSource source) {
        XlibIfc xlib = source.getXLib();
        int idx;
        String tmp;

        final String linekey = source.makeWholeKey(mLines[line].getXKey());

        int storedIdx = mLines[line].getLastSeenIndex();

        // A last seen index of 0 marks a series not yet loaded, and its history is read in one
        // ranged request. Otherwise new entries are fetched one index at a time.
        if (storedIdx == 0) {
            idx = 0;
            int entryCount;

            tmp = xlib.getParam(linekey + ".FirstIndex");

            if (tmp != null) {
                // If this is a new series (storedIdx == 0) and the first index is
                // valid then read the last fixed series entries only
                idx = Integer.parseInt(tmp) - 1;

                mLines[line].setLastSeenIndex(idx);
            }

            // The child container count is used as the number of entries to request.
            entryCount = xlib.getChildCount(linekey, XlibIfc.ParamRetrieveMode.CHILD_CONTAINERS_ONLY.ordinal());

            if (tmp != null) {
                // Read the entries
                readValues(source, line, entryCount);

                storedIdx = mLines[line].getLastSeenIndex();
            }
        }
        else {
            // Entries are read at last seen + 1, + 2 and so on. The loop ends at the first index
            // lacking a time or a value, since only a complete pair advances the last seen index.
            do {
                idx = ++storedIdx;

                tmp = xlib.getParam(linekey + "." + idx + ".ArchiveTime");

                if (tmp != null) {
                    long time = Long.parseLong(tmp);
                    float fvalue;

                    tmp = xlib.getParam(linekey + "." + idx + ".ArchiveValue");

                    if (tmp != null) {
                        fvalue = Float.parseFloat(tmp);

                        // Add to the line to draw
                        mLines[line].add(time, fvalue);

                        // Update our last seen size
                        mLines[line].setLastSeenIndex(idx);
                    }
                }

                // Repeat until we don't have any more values to read
            }
            while (mLines[line].getLastSeenIndex() == idx);
        }
    }

    protected void readValues(XDataSource source, int line, int count)  {
        XlibIfc xlib = source.getXLib();

        // Start reading from the last read index OR the first valid index
        int first = mLines[line].getLastSeenIndex();

        // The last is just the start + the number of items to read
        int last = first + count;
        String linekey;

        // We want to start reading the items with the insex after the
        // first
        first++;

        // So now read the VALUE entries for this serie
        linekey = source.makeWholeKey(mLines[line].getXKey() + "." + first + "-" + last);

        // The range key asks for items first..last in one request. For example, last seen 41 with
        // count 10 asks for 42-51, and if all 10 parse, the last seen index becomes 51.
        String times = xlib.getParam(linekey + ".ArchiveTime");
        String values = xlib.getParam(linekey + ".ArchiveValue");

        // Times and values are parallel comma-separated lists. A list not available yet reads no
        // item, and the last seen index stays.
        if (times == null || values == null) {
            return;
        }

        int idxTime = 0;
        int idxValue = 0;
        int i;

        boolean reading = true;

        // The format should be a comma separated number of times and values
        for (i = 0; reading && (i < count); i++) {
            long time;
            float fvalue;

            // Look for the next comma defining an item
            int next = times.indexOf(',', idxTime);

            if (next == -1) {
                // No more values after this one
                next = times.length();

                // The field without a trailing comma is the last one. It is still parsed and added
                // before the loop ends.
                reading = false;
            }

            // Pick out the time string between the two commas (exclude the commas)
            try {
                String tmp = times.substring(idxTime, next);

                time = Long.parseLong(tmp);
            }
            catch (Exception ex) {
                // A bad or empty field stops reading without counting that item, so the last seen
                // index ends at the final good pair and the next refresh resumes after it.
                break;
            }

            idxTime = next + 1;

            next = values.indexOf(',', idxValue);

            if (next == -1) {
                // No more values after this one
                next = values.length();

                reading = false;
            }

            // Pick out the value string between the two commas (exclude the commas)
            try {
                fvalue = Float.parseFloat(values.substring(idxValue, next));
            }
            catch (Exception ex) {
                break;
            }

            idxValue = next + 1;

            // Add to the line to draw
            mLines[line].add(time, fvalue);
        }

        // Update our last seen size (value from 'i' will only be 0 if the
        // 1st item parse failed).
        mLines[line].setLastSeenIndex(first + i - 1);
    }

    @Override
    public void onData(XDataSource source, String key, String value) {
        boolean changed = false;

        Log.d("AL_SmokeValueHistorical", key);

        // Keys are matched by suffix, upper limit first. An unchanged value causes no relayout or
        // redraw, and non-numeric values throw NumberFormatException.
        if (mUpperLimitKey != null && key.endsWith(mUpperLimitKey)) {
            float limit = Float.parseFloat(value);

            if (mUpperLimit != limit) {
                mUpperLimit = limit;
                // Grid rows depend on the limits, so they are recomputed before the redraw.
                calcLayout();
                changed = true;
            }
        }
        else if (mLowerLimitKey != null && key.endsWith(mLowerLimitKey)) {
            float limit = Float.parseFloat(value);

            if (mLowerLimit != limit) {
                mLowerLimit = limit;
                calcLayout();
                changed = true;
            }
        }
        else {
            // Probably a data update
            for (int i = 0; i < mLines.length; i++) {
                String linekey = mLines[i].getXKey();

                // Only the first line whose key is a suffix of the update is refreshed.
                if (key.endsWith(linekey)) {
                    // Refresh the data set
                    refreshLine(i, source);

                    // See if we need to trim the samples
                    mLines[i].deleteOlderThan();

                    changed = true;

                    break;
                }
            }
        }

        // If there was a change then re-draw
        if (changed) {
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Starting at Integer.MAX_VALUE makes AT_MOST take the offered size, while UNSPECIFIED
        // keeps Integer.MAX_VALUE.
        int width = Integer.MAX_VALUE;
        int height = Integer.MAX_VALUE;

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                if (width > MeasureSpec.getSize(widthMeasureSpec)) {
                    width = MeasureSpec.getSize(widthMeasureSpec);
                }

                break;

            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                if (height > MeasureSpec.getSize(heightMeasureSpec)) {
                    height = MeasureSpec.getSize(heightMeasureSpec);
                }

                break;

            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Grid rows use getHeight, so they are recomputed once the size is known.
        calcLayout();
    }

    /**
     * Get the time span visible across the graph
     * @return Time span shown from the left to the right edge of the chart
     */
    protected long getVisibleTimeSpanInSec() {
        // The stored span is returned as is and treated in the current display unit. The xDuration
        // default is 600.
        return mStoredTimeSpanInMin;
    }

    /**
     * Get the graph's right hand edge time (in display units since the epoch, 1970)
     * @return System time to render as top right of chart
     */
    protected long getMaxVisibleTimeInSec() {
        // For example, index 1 gives minutes since the epoch. All times on the chart must use the
        // same unit.
        return System.currentTimeMillis() / DISPLAY_INTERVALS[this.index];
    }

    /**
     * Calculate the best interval between the draw times
     * @param TimeSpan Time visible on the chart (usually NOW - max history size)
     * @param ViewPixelsWide Number of pixels in the X (time) direction for the visible chart width
     * @return The optimal draw time interval between top times
     */
    protected long getTimeDrawInterval(long TimeSpan, float ViewPixelsWide) {
        // In an ideal world will have a time marker at the right, left and middle (+quarter marks)
        // If the time span cant show this then move up the the time interval steps
        long DrawInterval = 0;

        // The span is split into quarters and the largest step not above a quarter is chosen. For
        // example, a span of 600 gives 150, so the seconds table yields 120, because 300 is the
        // first entry above 150.
        TimeSpan = TimeSpan / 4;    // Lets try the idea of auto draw marks on the quarters

        // This is hideous to implement AND inflexible. Quite probably there is
        // a better algorithum to deal with it but this will do
        long[] intervals;

        if (this.index == 0) {
            intervals = DRAW_INTERVALS_SEC;
        }
        else {
            intervals = DRAW_INTERVALS_MIN;
        }

        // The result is never 0. A quarter span below the first entry returns the first entry, and
        // a quarter span past every entry returns the last one. This keeps the modulo in onDraw
        // from dividing by zero.
        for (int i = 0; i < intervals.length; i++) {
            DrawInterval = intervals[i];

            if (DrawInterval > TimeSpan) {
                if (i > 0) {
                    DrawInterval = intervals[i - 1];
                }

                break;
            }
        }

        return DrawInterval;
    }

    /**
     * Convert a time to an X pixel coordinate for the chart's current range and view
     * size
     * @param Time to convert to a X pixel coordinate
     * @return Pixel coordinate for time value
     */
    @Override
    public float convertToScreen(long Time) {
        float width = getWidth() - mLeftBorder - mRightBorder;
        long TimeSpan = getVisibleTimeSpanInSec();
        long FirstShownTime = getMaxVisibleTimeInSec() - TimeSpan;
        // Linear map: with a span of 600 and a 300 px plot width, a time 150 units after the first
        // shown time lands at 75 px plus the left border.
        float TimeAsX = (float)(Time - FirstShownTime)/ (float)TimeSpan * width;

        return TimeAsX + mLeftBorder;
    }

    /**
     * Convert an X pixel coordinate to a time for the chart's current
     * view and range
     * @param x Pixel coordinate to covbert to time
     * @return Time value for the pixel coordinate
     */
    protected long convertFromScreenToTime(float x) {
        float width = getWidth() - mLeftBorder - mRightBorder;
        long TimeSpan = getVisibleTimeSpanInSec();
        long FirstShownTime = getMaxVisibleTimeInSec() - TimeSpan;
        // Inverse of convertToScreen(long) using the same span and width, so x at the left border
        // maps to the first shown time.
        long Time = (long)((float)TimeSpan * ((x - mLeftBorder)/width));

        return Time + FirstShownTime;
    }

    /**
     * Convert a value on the y axis to a pixel coordinate
     * @param value Value to convert into a Y pixel coordinate for rendering
     * @return Y pixel coordinate for the supplied value
     */
    @Override
    public float convertToScreen(float value) {
        // So first we have to work out what proportion of the value is within
        // the range for the chart's upper and lower limits
        float maxValue = mUpperLimit * mPercentOverUpperLimitShown;
        float minValue = mLowerLimit;

        float valueWithinRange = value - minValue;
        // While both limits are still 0 the range is 0, and float division then gives NaN or
        // infinity instead of throwing.
        float valueWithinRangeAsPct = valueWithinRange / (maxValue - minValue);

        // Now we have a percent we can map onto the available view size for rendering
        float height = getHeight() - mBottomBorder - mTopBorder;
        // Worked example: limits 0 and 100 give a top of 110, so value 55 is 0.5 of the range.
        // With a 220 px view and 10 px borders, y = 10 + 100 + 0.5 = 110.5, returned as 109.5 from
        // the top.
        float y = mBottomBorder + (valueWithinRangeAsPct * height) + 0.5f;  // Add .5 to get half way up elements

        // Return the inverted (bottom left origin)
        return getHeight() - y;
    }

    @Override
    public void drawDataSeriesEndPoint(float x, float y, android.graphics.Canvas canvas) {
        mLinePaint.getColor();

        // Draws a line-coloured dot with an inner dot of half the radius. The colour is restored
        // afterwards because the paint is shared with the series lines.
        canvas.drawCircle(x, y, mLineCurrPointRadius, mLinePaint);

        // Draw a dot in the centre of the circle
        mLinePaint.setColor(mLineDotColour);
        canvas.drawCircle(x, y, mLineCurrPointRadius / 2.0f, mLinePaint);

        mLinePaint.setColor(mLineColour);
    }

    /**
     * Work out the position of the grid lines and where on screen we should try to place
     * the labels on the left of the graph
     * WARNING: Called by onLayout so watch out for dereferencing
     */
    protected void calcLayout() {
        // Calc the grid for Y swing
        float step = (mUpperLimit - mLowerLimit) / (float)(mGridYs.length - 1);

        // Five rows are spaced evenly from the lower to the upper limit, so 0 to 100 gives 0, 25,
        // 50, 75 and 100. The last row sits on the upper limit, not the 110% top. The rows depend
        // on height and both limits, so this is rerun from onLayout and on each limit change.
        for (int i = 0; i < mGridYs.length; i++) {
            mGridYs[i] = (int)convertToScreen((i * step) + mLowerLimit);
        }
    }

    protected int getTextYCenterOffset(String str, Paint paint) {
        paint.getTextBounds(str, 0, str.length(), mTmpDrawRect);

        return mTmpDrawRect.height() / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas is in the view's own coordinates, so the view's place in its parent
        // (getTop, getLeft) is no part of it.
        int top = 0;
        int left = 0;

        int width = getWidth();
        int height = getHeight();

        float LeftChartEdge = left + mLeftBorder;
        float RightChartEdge = width - mRightBorder;

        float x;
        float y;

        // Draw the left hand side y label if present
        if (!mYLabel.isEmpty()) {
            int yCenter = height / 2;

            // Rotate so the label reads from bottom to top
            canvas.save();
            // Rotate about the middle of the left border so the centred label runs from bottom to
            // top.
            canvas.translate(mLeftBorder / 2, yCenter);
            canvas.rotate(-90);

            canvas.drawText(mYLabel, 0, 0, mTextPaint);

            canvas.restore();
        }

        // Draw the grid first
        // Times first (X axis)
        long LatestTimeGridLine = getMaxVisibleTimeInSec();
        long TimeSpan = getVisibleTimeSpanInSec();
        long OldestTimeGridLine = LatestTimeGridLine - TimeSpan;

        long TimeDrawInterval = getTimeDrawInterval(TimeSpan, RightChartEdge - LeftChartEdge);

        // Update the Latest TimeGridline to a time which is a rounded TimeDrawInterval
        LatestTimeGridLine -= LatestTimeGridLine % TimeDrawInterval;

        float bottom = top + height - mBottomBorder, top2 = top + mTopBorder;

        // Right alignment makes each time label end at its grid line.
        mTextPaint.setTextAlign(Paint.Align.RIGHT);

        boolean ShowGridTimeSeconds;

        // Seconds appear in labels only when the step is under 60 units for index 0, or under 300
        // units otherwise.
        if (this.index == 0) {
            // Try to make sure we have a good but not hopeless view on the shortest time
            // samples.
            ShowGridTimeSeconds = TimeDrawInterval < 60;
        }
        else {
            ShowGridTimeSeconds = TimeDrawInterval < 5 * 60;
        }

        // Lines are laid from the newest time back toward, but not at, the oldest visible time.
        while (LatestTimeGridLine > OldestTimeGridLine) {
            x = convertToScreen(LatestTimeGridLine);

            canvas.drawLine(x, top2, x, bottom, mGridPaint);

            // Labels may hold several lines separated by newlines.
            String time = Utils.getAsTime(LatestTimeGridLine, ShowGridTimeSeconds, this.index);

            String[] split = time.split("\n");

            // Centre the first text line vertically within the bottom border
            y = top + height - mBottomBorder / 2 + getTextYCenterOffset(split[0], mTextPaint);

            for (String aSplit : split) {
                // Draw this line of the time label
                canvas.drawText(aSplit, x, y, mTextPaint);

                // ascent() is negative, so for usual fonts the sum is negative. Each further line
                // therefore goes above the previous one, one extra pixel apart.
                y += (mTextPaint.ascent() + mTextPaint.descent()) - 1; // Step to the next text line
            }

            LatestTimeGridLine -= TimeDrawInterval;
        }

        // Horizontal (Y) grid lines
        for (int i = 0; i < mGridYs.length; i++) {
            // Rows that map above the view's top come out negative and are skipped.
            if (mGridYs[i] >= 0) {

                if (i == mGridYs.length - 1) {
                    // This is the last horizontal on the graph, indicating the over
                    // limit marker. Need to draw it red and add smoke measure text
                    // above it
                    mGridPaint.setColor(mGridUpperLimitColour);

                    if (mSmokeValue != null) {
                        // With right alignment, the text ends half its width short of the chart's
                        // right edge. Its baseline sits half the text height above the limit row.
                        float textWidth = mTextPaint.measureText(mSmokeValue)/2;

                        y = mGridYs[i] - getTextYCenterOffset(mSmokeValue, mTextPaint);

                        canvas.drawText(mSmokeValue, RightChartEdge - textWidth, y , mTextPaint);
                    }
                }

                canvas.drawLine(LeftChartEdge, mGridYs[i] + top, RightChartEdge, mGridYs[i] + top, mGridPaint);
            }
        }

        // The shared paints were switched for the limit row and the time labels. Restore them so
        // the next draw starts from the defaults set in internalInit, which the centred y label
        // relies on.
        mGridPaint.setColor(mGridColour);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // Draw the actual data lines
        for (DataSeries mLine : mLines) {
            mLine.draw(canvas, mLinePaint, OldestTimeGridLine, RightChartEdge, this, this.index);
        }
    }

    /**
     * A non-null value is drawn above the upper limit row on the next draw.
     */
    protected void setSmokeLevel(String smoke) {
        mSmokeValue = smoke;
    }

    /**
     * Subscribes to the SmokeValueHistorical key. Its consumer is the enclosing chart, and its own
     * onData does nothing.
     */
    class SmokeValue implements SubscribingView, XDataConsumer, XDataSubscriber {
        @Override
        public String[] getKeys() {
            return new String[]{"SmokeValueHistorical"};
        }

        @Override
        public void onSubscribed(XDataSource DS) throws Exception {}

        @Override
        public XDataConsumer getConsumer() {
            return FixedChartView.this;
        }

        @Override
        public void onData(XDataSource source, String key, String value) {}

        @Override
        public void setStartupData(String[] data, XDataSource DS) {}

        @Override
        public XDataSubscriber getSubscriber() {
            return this;
        }
    }
}
