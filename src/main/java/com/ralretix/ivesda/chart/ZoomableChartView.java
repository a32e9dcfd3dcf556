/*
 * Adds touch control of the time window to the fixed chart. A pinch or a double tap changes the
 * visible span in seconds, a one-finger drag shifts the window back from the live edge, and a
 * press held still past the long-press timeout shows the series values under the finger. The
 * window is held in two fields, the span and an offset subtracted from the base class's latest
 * visible time, and the base drawing reads them through the two overridden getters. onTouchEvent
 * passes each event to both detectors before its own handling, and a Handler posts the long-press
 * check on down and removes it on up or cancel. onData also picks up the threshold's units and
 * decimal precision used to format the shown values.
 */
package com.ralretix.ivesda.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.FragSmokeTrend;
import com.ralretix.ivesda.R;
import com.ralretix.ivesda.common.Utils;

public class ZoomableChartView extends FixedChartView
{
    protected final long DEFAULT_VISIBLE_TIME_SPAN_IN_SEC = 60 * 60;  // An hour in seconds

    /**
     * Width of the visible window in seconds; scaling keeps it between MIN_VISIBLE_SPAN and
     * mStoredTimeSpanInMin.
     */
    protected long m_VisibleTimeSpanInSec = DEFAULT_VISIBLE_TIME_SPAN_IN_SEC;
    protected long m_VisibleMaxTimeOffsetInSec = 0;  // 0 means most recent time is at live edge, positive values for time before this

    /**
     * Lower bound for the span; reaching it while zooming in can switch index from 1 to 0.
     */
    protected final long MIN_VISIBLE_SPAN = 10;  // seconds

    protected ScaleGestureDetector m_ScaleDetector;

    protected boolean m_PointerDown = false;              // Set TRUE if a pointer down detect, else set FALSE in an up detect
    protected boolean m_PointerMovedSinceDown = false;    // Set TRUE if a pointer move since down, else set FALSE when the pointer goes down
    protected boolean m_IgnoreTouchWhileScaling = false;  // Set TRUE while a scaling is detected, and stays TRUE until a down. Used to avoid panning after inadvertant lifting of fingers during a scaling.
    /**
     * Screen x at which the last pan step was applied; each move pans by the time between this and
     * the new x, so the steps add up to the whole drag.
     */
    protected float m_DragLastX = 0.0f;
    protected float m_DownX = 0.0f;
    protected float m_DownY = 0.0f;
    protected GestureDetector m_GestureDetector;
    /**
     * Touch slop in pixels, set in internalInit; a move beyond it in x or y from the down point
     * marks the press as moved and stops a pending long press from showing values.
     */
    protected float LONG_PRESS_MOVE_TOLERANCE;

    /**
     * Readout state: shown while a long press is held, with its time, joined text, cursor x and
     * label box, all filled by updateCurrValues.
     */
    protected boolean m_ShowCurrValue = false;
    protected long m_CurrValueTime = 0;
    protected String m_CurrValueText = "";
    protected float m_CurrValuePixelX;
    protected Rect m_CurrValueRect = new Rect();

    /**
     * String id read from the yLabel attribute; onData resolves it through the data source's XLib
     * into mYLabel.
     */
    protected String mYLabelId;
    /**
     * Decimal places for non-addressable readouts; onData replaces it with the threshold
     * parameter's precision.
     */
    protected int mSmokePrecision = 4;

    private Context ctx = null;

    private AttributeSet attrs;
    
    //Long press
    protected final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * view, and longPressRun runs on that thread.
     */
    protected Handler m_Handler = new Handler();
    protected boolean m_IsLongPress = false;
    
    public ZoomableChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.ctx = context;
        this.attrs = attrs;
    }

    @Override
    protected void internalInit(Context context, AttributeSet attributeSet)
	{
    	super.internalInit(context, attributeSet);
    	this.ctx = context;
    	
    	m_ScaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
    	
    	// Read from the FixedChartView styleable and recycled once yLabel has been taken.
    	TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.FixedChartView, 0 ,0);
    	m_GestureDetector = new GestureDetector(context, new GestureListener());

        LONG_PRESS_MOVE_TOLERANCE = ViewConfiguration.get(context).getScaledTouchSlop();
        mYLabelId = styledAttributes.getString(R.styleable.FixedChartView_yLabel);
        styledAttributes.recycle();
	}

	protected class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        public ScaleGestureListener()
        {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Returning true tells the detector the event is handled, so the next factor is
            // measured from this event rather than accumulated; scaleVisibleView always returns
            // true.
            return scaleVisibleView(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Returning true lets the detector go on and deliver onScale for this gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        }
    }

    @Override
    protected long getVisibleTimeSpanInSec()
    {
        return m_VisibleTimeSpanInSec;
    }

    @Override
    protected long getMaxVisibleTimeInSec()
    {
        // A positive offset moves the newest visible time back from the base class's latest time;
        // with 0 the window ends at that time.
        return super.getMaxVisibleTimeInSec()-m_VisibleMaxTimeOffsetInSec;
    }

    protected boolean scaleVisibleView(ScaleGestureDetector detector)
    {
    	float scale = detector.getScaleFactor();
    	boolean isChanged = false;

        // The detector's factor exceeds 1 when the fingers spread, so its inverse shrinks the span
        // and zooms in: factor 2 turns 3600 s into 1800 s.
        scale = 1/scale;

        float FocusX = detector.getFocusX();
        // Time under the focus point before the span changes, compared afterwards to hold that
        // point still.
        long PrevTime = convertFromScreenToTime(FocusX);

        // Rounded away from the old span, so that a factor close to 1 still changes a short span:
        // 200 s with factor 0.99 gives 203 s, and 3600 s with factor 1.2 gives 3000 s.
        m_VisibleTimeSpanInSec = (long) (scale > 1 ? Math.ceil(m_VisibleTimeSpanInSec * scale) : Math.floor(m_VisibleTimeSpanInSec * scale));

        // Zooming out past mStoredTimeSpanInMin clamps the span; if index was 0 it becomes 1 and
        // the focus pan is skipped for this step.
        if (m_VisibleTimeSpanInSec > mStoredTimeSpanInMin)
        {
        	m_VisibleTimeSpanInSec = mStoredTimeSpanInMin;
            
            if(index == 0) {
            	index = 1;
            	isChanged = true;
            }
        }
        else if (m_VisibleTimeSpanInSec < MIN_VISIBLE_SPAN)
        {
            m_VisibleTimeSpanInSec = MIN_VISIBLE_SPAN;

            // Likewise at the lower bound, index goes from 1 to 0 and the pan is skipped.
            if(index == 1) {
            	index = 0;
            	isChanged = true;
            }
        }

        if(!isChanged) {
        	long NewTime = convertFromScreenToTime(FocusX);
        	// The pan is cut short when panVisibleView clamps at the live edge, so near that edge
        	// the focus can drift.
        	panVisibleView(NewTime - PrevTime);  // Keep the original x-screen's time value
        }

        invalidate();
        Log.i("invalidate", "scale : " + scale);
        return true;
    }

    protected boolean scaleVisibleView(MotionEvent e)
    {
    	// A double tap always zooms in: 1/1.5 makes the span about two thirds of its old value, so
    	// 3600 s becomes 2400 s.
    	float scale = 1.5f;
    	boolean isChanged = false;
        
        scale = 1/scale;

        float FocusX = e.getX();
        long PrevTime = convertFromScreenToTime(FocusX);

        // The compound assignment multiplies in float and truncates back to long, so 10 s gives 6,
        // which is then clamped to MIN_VISIBLE_SPAN.
        m_VisibleTimeSpanInSec *= scale;

        if (m_VisibleTimeSpanInSec > mStoredTimeSpanInMin)
        {
        	m_VisibleTimeSpanInSec = mStoredTimeSpanInMin;
            
            if(index == 0) {
            	index = 1;
            	isChanged = true;
            }
        }
        else if (m_VisibleTimeSpanInSec < MIN_VISIBLE_SPAN)
        {
            m_VisibleTimeSpanInSec = MIN_VISIBLE_SPAN;

            if(index == 1) {
            	index = 0;
            	isChanged = true;
            }
        }

        if(!isChanged) {
        	long NewTime = convertFromScreenToTime(FocusX);
        	panVisibleView(NewTime - PrevTime);  // Keep the original x-screen's time value
        }

        invalidate();
        return true;
    }

    protected void panVisibleView(long TimeDiff)
    {
        // The offset counts seconds back from the base latest time; the clamp at 0 stops panning
        // past the live edge, and no upper bound is applied here.
        m_VisibleMaxTimeOffsetInSec += TimeDiff;

        if (m_VisibleMaxTimeOffsetInSec < 0) m_VisibleMaxTimeOffsetInSec = 0;
    }

    /**
     * Called from longPressRun after the timeout; a press that moved beyond the slop, or that
     * turned into a pinch, shows nothing.
     */
    protected void onLongPress()
    {
        // If the pointer has not moved since down, show the values at the down position
        if(!m_PointerMovedSinceDown)
        {
            updateCurrValues(m_DownX);
            m_ShowCurrValue = true;
            invalidate();
        }

    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    { 	
        // Both detectors see every event, the scale detector first; the gesture detector's result
        // is not used, and here it only serves double taps.
        boolean result = m_ScaleDetector.onTouchEvent(event);
        m_GestureDetector.onTouchEvent(event);

        boolean IsScaling = m_ScaleDetector.isInProgress();

        if(IsScaling)  // If pinch-scaling, cancel any other down/up state
        {
            // Marking the press as moved also keeps a pending long press from showing values once
            // the pinch ends.
            m_IgnoreTouchWhileScaling = true;
            m_PointerMovedSinceDown = true;
        }

        if(IsScaling == false)
        {
            switch (event.getActionMasked())
            {
                case (MotionEvent.ACTION_DOWN):
                {
                    // Each down starts a new gesture: it records the start point, clears the moved
                    // and scaling flags, and schedules longPressRun after the system long-press
                    // timeout.
                    m_PointerDown = true;
                    m_PointerMovedSinceDown = false;
                    m_DragLastX = m_DownX = event.getX();
                    m_DownY = event.getY();
                    m_IgnoreTouchWhileScaling = false;
                    
                    //Long press
                    m_Handler.postDelayed(longPressRun, LONG_PRESS_TIMEOUT);
                    break;
                }

                case (MotionEvent.ACTION_UP):
                case (MotionEvent.ACTION_CANCEL):
                {
                    // A later press must not pick up this press's long-press callback.
                    m_Handler.removeCallbacks(longPressRun);
                    // Ending the press hides the readout, and the redraw removes the cursor line.
                    m_PointerDown = false;
                    m_ShowCurrValue = false;

                    invalidate();
                    break;
                }

                case (MotionEvent.ACTION_MOVE):
                {
                    // Panning and readout tracking need a single finger, a press that began with a
                    // down, and no pinch since that down.
                    if(m_IgnoreTouchWhileScaling == false && m_PointerDown == true && event.getPointerCount()==1)
                    {
                        float CurrX = event.getX();
                        float CurrY = event.getY();
                        
                        if (Math.abs(m_DownX - CurrX) > LONG_PRESS_MOVE_TOLERANCE
                        		||
                        		Math.abs(m_DownY - CurrY) > LONG_PRESS_MOVE_TOLERANCE) {
                        	m_PointerMovedSinceDown = true;
                        }

                        // While the readout is shown, the drag moves the cursor instead of the
                        // window, and m_DragLastX is left unchanged.
                        if( m_ShowCurrValue)
                        {
                            updateCurrValues(CurrX);
                        }
                        else
                        {
                            // Both x positions are converted through the current window, so the
                            // pan is in seconds at any zoom.
                            long CurrTime = convertFromScreenToTime(CurrX);
                            long PrevTime = convertFromScreenToTime(m_DragLastX);
                            panVisibleView(CurrTime - PrevTime);

                            m_DragLastX = CurrX;
                        }
                        Log.e("moving", "moving " + m_DragLastX);

                        invalidate();
                    }
                    break;
                }
            }

            // Outside a pinch the event is always reported as handled, so this view keeps
            // receiving the rest of the gesture.
            result = true;
        }

        return result;
    }

    protected void updateCurrValues(float CurrX)
    {
        long CurrTime = convertFromScreenToTime(CurrX);
        m_CurrValueTime = CurrTime;
        m_CurrValueText = "";

        // One value per series in mLines order, each taken at the sample index the series picks
        // for the time, joined with a comma and a space.
        for(DataSeries ds : mLines)
        {
            int idx = ds.getCurrentValueIndex(m_CurrValueTime);
            Utils.getAsTime(CurrTime, true, index);
            float val = ds.getValue(idx);
            if (!m_CurrValueText.isEmpty()) {
                m_CurrValueText += ", ";
            }
            // Addressable detectors show a whole percentage of mUpperLimit; others show a decimal
            // with mSmokePrecision places, so 0.12345 at 4 places reads 0.1235.
            if (isAddressableDetector(FragSmokeTrend.ba.getDataSource())) {
                m_CurrValueText += getAddressabilitySmokeRate(val);
            } else {
                String format = "%." + mSmokePrecision + "f";
                m_CurrValueText += String.format(format, val);
            }
        }

        m_CurrValuePixelX = convertToScreen(m_CurrValueTime);

        // getTextBounds gives the box relative to the text origin, so the borders are added before
        // the box is positioned.
        mTextPaint.getTextBounds(m_CurrValueText, 0, m_CurrValueText.length(), m_CurrValueRect);
        m_CurrValueRect.left += mLeftBorder;
        m_CurrValueRect.right += mRightBorder;

        // With bounds 0 to 60 and borders 40 and 20 the box runs 40 to 80. At x 300 the offset is
        // 220 + 20 - 10 = 230, left becomes 270, and the centred text ends at the line. At x 50
        // the offset is negative, so it becomes 50 + 40 + 10 = 100 and the text sits to the right
        // of the line.
        float offset = m_CurrValuePixelX - m_CurrValueRect.right;
        if(offset < 0.0f)
        {
            offset = (m_CurrValuePixelX + m_CurrValueRect.left) + 10.0f;
        }
        else
        {
            offset += m_CurrValueRect.width()/2 - 10.0f;
        }

        m_CurrValueRect.left += offset;
        m_CurrValueRect.right += offset;

        // The box is lifted above the plot: its bottom, used as the text baseline, is half a text
        // height above mTopBorder.
        int H = m_CurrValueRect.height();
        m_CurrValueRect.bottom = (int)mTopBorder - H/2;   // Bit of a hack here
        m_CurrValueRect.top = m_CurrValueRect.bottom - H;

    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Drawn over the base chart: a vertical line at the cursor between the top and bottom
        // borders, and the readout centred on the box's left edge.
        if(m_ShowCurrValue)
        {
            // The canvas is in the view's own coordinates, so the view's place in its parent
            // (getTop) is no part of it.
            int top = 0;
            int height = getHeight();
            float bottom = top + height - mBottomBorder;

            mGridPaint.setColor(mGridCurrValueColour);
            canvas.drawLine(m_CurrValuePixelX, top + mTopBorder, m_CurrValuePixelX, bottom, mGridPaint);

            // mTextPaint and mGridPaint are shared with the base drawing, so the alignment is
            // restored and the colours are reset to mTextColour and mGridColour after use.
            Paint.Align align = mTextPaint.getTextAlign();

            mTextPaint.setColor(mGridCurrValueColour);
            mTextPaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(m_CurrValueText, m_CurrValueRect.left, m_CurrValueRect.bottom, mTextPaint);

            mTextPaint.setTextAlign(align);
            mTextPaint.setColor(mTextColour);

            mGridPaint.setColor(mGridColour);

        }

    }
    
    @Override
    public void onData(XDataSource ds, String key, String value)
    {
    	// Only the fire threshold key sets units and precision here; every key, this one included,
    	// still goes to the base class.
    	if (key.endsWith("CurrThresholds.Fire1Thresh")){
    		boolean isMetric = ds.getXLib().isMetricUnits();
    		boolean isVEA = isAddressableDetector(ds); //If we have an Addressable case, we should not be putting any suffix to the Smoke rate.
    		// Addressable readouts are percentages, so the smoke level gets no unit suffix.
    		if (isVEA) {
    			setSmokeLevel("");
    		} 
    		else if (isMetric) {
    			setSmokeLevel(value + " " + FragSmokeTrend.ba.getLabel("IDS_UNITS_PERCENT_METRE"));
    		} else {
    			setSmokeLevel(value + " " + FragSmokeTrend.ba.getLabel("IDS_UNITS_PERCENT_FOOT"));
    		}
    		mYLabel = ds.getXLib().getString(mYLabelId);
    		// Precision comes as text; a null or non-numeric value falls back to 4 places for
    		// metric and 5 otherwise.
    		String precision = ds.getXLib().getParamInfo(key, XlibIfc.ParamValue.PRECISION.ordinal());
    		try {
    			mSmokePrecision = Integer.parseInt(precision);
    		} catch (NumberFormatException e) {
    			mSmokePrecision = isMetric ? 4 : 5;
    		}
    	}
    	super.onData(ds, key, value);
    }
    
    /**
     * Compares the label of the data source's root key with the addressable type string resource;
     * a null label counts as not addressable.
     */
    public boolean isAddressableDetector(XDataSource ds) {
    	boolean isAddressableDetector = false;
    	XlibIfc xlib = ds.getXLib();
    	String DevType = xlib.getLabel(ds.getRootKey());
		if (DevType != null && DevType.equals(this.getResources().getString(R.string.addressable_detector_type))) {
			isAddressableDetector = true;
		}
		return isAddressableDetector;
    }
    
    /**
     * Rounds the level as a percentage of mUpperLimit, so level 7.5 with limit 10 gives 75; a zero
     * limit gives an empty string.
     */
    public String getAddressabilitySmokeRate(float level) {
		String result = "";
		if (mUpperLimit!=0){
			int ratio = Math.round((level/mUpperLimit)* 100);
			result = String.valueOf(ratio);
		}

		return result;
	}
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
        return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	// A double tap zooms in around the tapped x.
        	return scaleVisibleView(e);
        }
    }
    
  //Long press
    protected Runnable longPressRun = new Runnable() {
        @Override
        public void run() 
        { 
        	// Acts only if the finger is still down when the timeout fires; up and cancel also
        	// remove the callback.
        	if (m_PointerDown)
        	{
        		onLongPress();
        		m_IsLongPress = false;
        	}	
        }
    };
    
}
