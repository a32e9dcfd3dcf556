/*
 * Adds zooming, panning and a press-and-hold value readout to the fixed chart it extends. Two
 * fields steer what the superclass shows: the visible span in seconds and an offset that moves the
 * right edge back from the latest time. Every touch event goes first to a pinch detector and a
 * double-tap detector. Both zoom gestures shrink or grow the span, then pan so the time under the
 * finger stays put. One-finger drags change only the offset. A long press computes readout text
 * and position in updateCurrValues, and onDraw paints it on top of the chart.
 */
package com.ralretix.ivesda.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.ralretix.avanti.XDataSource;

public class AirflowZoomableChartView extends AirflowFixedChartView
{

	/**
	 * The chart starts out showing one hour; every span and offset in this class is counted in
	 * seconds.
	 */
	protected final long DEFAULT_VISIBLE_TIME_SPAN_IN_SEC = (60 * 60);   
    protected long m_VisibleTimeSpanInSec = DEFAULT_VISIBLE_TIME_SPAN_IN_SEC;
    /**
     * Seconds between the newest time the superclass reports and the right edge; 0 keeps the
     * newest data at the edge, and panVisibleView never lets it go below 0.
     */
    protected long m_VisibleMaxTimeOffsetInSec = 0;
    /**
     * Lowest span either zoom gesture can reach.
     */
    protected final long MIN_VISIBLE_SPAN = 10;   
    protected boolean m_PointerDown = false;
    protected boolean m_PointerMovedSinceDown = false;
    /**
     * Set as soon as a pinch is in progress and cleared only by the next ACTION_DOWN, so the
     * finger left on screen after a pinch does not start panning.
     */
    protected boolean m_IgnoreTouchWhileScaling = false;
    /**
     * X of the previous drag step, so each move pans only by the change since the last move, not
     * since the press.
     */
    protected float m_DragLastX = 0;
    protected float m_DownX = 0;
    protected float m_DownY = 0;    
    protected GestureDetector m_GestureDetector;
    protected ScaleGestureDetector m_ScaleDetector;
    private Context ctx;
    
    public AirflowZoomableChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ctx = context;
    }

    @Override
    protected void internalInit(Context context, AttributeSet attrs)
    {
        super.internalInit(context, attrs);
        
        m_ScaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
        m_GestureDetector = new GestureDetector(context, new GestureListener());
        // The system touch slop is reused as the movement that cancels a pending long-press
        // readout.
        LONG_PRESS_MOVE_TOLERANCE = ViewConfiguration.get(context).getScaledTouchSlop();
    }
    
    @Override
    protected long getVisibleTimeSpanInSec()
    {
        return m_VisibleTimeSpanInSec;
    }
    
    @Override
    protected long getMaxVisibleTimeInSec()
    {
       // Pulls the right edge back by the pan offset; with a superclass value of 10000 and an
       // offset of 600, the chart ends at 9400.
       return super.getMaxVisibleTimeInSec() - m_VisibleMaxTimeOffsetInSec; 
    }    
    
    /**
     * A detector factor above 1 (fingers spreading) becomes a factor below 1 here, so the span
     * shrinks and the chart zooms in. Returning true tells the detector the step was used, so the
     * next factor is measured from this step rather than from the start of the pinch.
     */
    protected boolean scaleVisibleView(ScaleGestureDetector detector)
    {
        boolean isChanged = false;
        
        float scaleFactor = 1/detector.getScaleFactor(); 
        
        float FocusX = detector.getFocusX();
        long PrevTime = convertFromScreenToTime(FocusX);
        
        // Rounded away from the old span, so that a factor close to 1 still changes a short span:
        // 200 s with a detector factor of 0.99 gives 203 s, and 3600 * (1/1.5) gives 2400.
        m_VisibleTimeSpanInSec = (long) (scaleFactor > 1 ? Math.ceil(m_VisibleTimeSpanInSec * scaleFactor) : Math.floor(m_VisibleTimeSpanInSec * scaleFactor));
        // Hitting the upper limit while index is 0 switches index to 1, and hitting the lower
        // limit while it is 1 switches it back; only such a switch sets isChanged.
        if(m_VisibleTimeSpanInSec > mStoredTimeSpanInMin)
        {
            m_VisibleTimeSpanInSec = mStoredTimeSpanInMin;
            if(index == 0) {
            	isChanged = true;
            	index = 1;	
            }
        }
        else if(m_VisibleTimeSpanInSec < MIN_VISIBLE_SPAN)
        {
            m_VisibleTimeSpanInSec = MIN_VISIBLE_SPAN;
            if(index == 1) {
            	isChanged = true;
            	index = 0;
            }
        }
        
        // Without a switch, the focus time is read again under the new span, and the difference
        // moves the offset; if the finger was over 5000 before and 5200 after, the offset grows by
        // 200 and 5000 is back under the finger.
        if(!isChanged)
        {
            // Shift back whatever value is under the finger so that 
            // it remains under the finger
            long NewTime = convertFromScreenToTime(FocusX);
            long TimeDiff = NewTime - PrevTime;  
            panVisibleView(TimeDiff);
        }
        
        this.invalidate();
        
        return true;
    }

    /**
     * A double tap always zooms in by one fixed step of 1.5 around the tapped point, with the same
     * limits and index switching as the pinch version.
     */
    protected boolean scaleVisibleView(MotionEvent e)
    {
        boolean isChanged = false;
        
        float scaleFactor = 1/1.5f;
        
        float FocusX = e.getX();
        long PrevTime = convertFromScreenToTime(FocusX);
        
        // The compound assignment truncates the result back to a long: 12 s becomes 8, which the
        // lower limit then raises to 10.
        m_VisibleTimeSpanInSec *= scaleFactor;
        if(m_VisibleTimeSpanInSec > mStoredTimeSpanInMin)
        {
            m_VisibleTimeSpanInSec = mStoredTimeSpanInMin;
            if(index == 0) {
            	isChanged = true;
            	index = 1;	
            }
        }
        else if(m_VisibleTimeSpanInSec < MIN_VISIBLE_SPAN)
        {
            m_VisibleTimeSpanInSec = MIN_VISIBLE_SPAN;
            if(index == 1) {
            	isChanged = true;
            	index = 0;
            }
        }
        
        if(!isChanged)
        {
            // Shift back whatever value is under the finger so that 
            // it remains under the finger
            long NewTime = convertFromScreenToTime(FocusX);
            long TimeDiff = NewTime - PrevTime;  
            panVisibleView(TimeDiff);
        }
        
        this.invalidate();
        
        return true;
    }
    
    /**
     * Positive differences move the view toward older times and negative ones toward the newest;
     * the offset is floored at 0 but has no upper bound here.
     */
    protected void panVisibleView(long TimeDiff)
    {
        m_VisibleMaxTimeOffsetInSec += TimeDiff;
        if(m_VisibleMaxTimeOffsetInSec < 0)
        {
            m_VisibleMaxTimeOffsetInSec = 0;
        }
    }
    
    protected final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    protected Handler m_Handler = new Handler();
    protected float LONG_PRESS_MOVE_TOLERANCE;    
    protected boolean m_IsLongPress = false;
    /**
     * Posted on each ACTION_DOWN and removed on up or cancel; the m_PointerDown check is a second
     * guard in case it still runs after the finger is lifted.
     */
    protected Runnable longPressRun =  new Runnable()
        {
            @Override
            public void run()
            {
                if(m_PointerDown)
                {
                    onLongPress();
                    m_IsLongPress = false;
                }
            }
        };
    
    /**
     * The readout appears at the press position only if the finger stayed within the tolerance.
     * Once it is shown, later moves drag the readout instead of panning.
     */
    protected void onLongPress()
    {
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
        // Both detectors must see every event to track their gestures; the pinch detector's result
        // is returned only while a pinch is in progress.
        boolean result = m_ScaleDetector.onTouchEvent(event);
        m_GestureDetector.onTouchEvent(event);
        
        boolean IsScaling = m_ScaleDetector.isInProgress();
        if(IsScaling)
        {
            m_IgnoreTouchWhileScaling = true;
            m_PointerMovedSinceDown = true;
        }
        
        if(!IsScaling)
        {
            // Manual handling runs only between pinches, so one finger of a pinch never pans the
            // chart at the same time.
            int Action = event.getActionMasked();
            switch(Action)
            {
            case MotionEvent.ACTION_DOWN:
                m_PointerDown = true;
                m_PointerMovedSinceDown = false;
                m_DownX = m_DragLastX = event.getX();
                m_DownY = event.getY();
                m_IgnoreTouchWhileScaling = false;                
                m_Handler.postDelayed(longPressRun, LONG_PRESS_TIMEOUT);
                break;
                
            case MotionEvent.ACTION_MOVE:
                // Moves with more than one finger down are skipped, as are moves after a pinch
                // until the next press.
                if(!m_IgnoreTouchWhileScaling && m_PointerDown && event.getPointerCount() == 1)
                {                   
                    float CurrX = event.getX();
                    float CurrY = event.getY();
                    
                    // Leaving the tolerance in either direction stops a pending long press from
                    // showing the readout.
                    if((Math.abs(m_DownX - CurrX) > LONG_PRESS_MOVE_TOLERANCE) ||
                        (Math.abs(m_DownY - CurrY) > LONG_PRESS_MOVE_TOLERANCE))
                    {                	
                        m_PointerMovedSinceDown = true;
                    }
                    
                    if(m_ShowCurrValue)
                    {
                        updateCurrValues(CurrX);
                    }
                    else
                    {
                        // Both X values are converted to times and their difference is passed to
                        // panVisibleView; m_DragLastX is then updated so the next move adds only
                        // its own step.
                        long CurrTime = convertFromScreenToTime(CurrX);
                        long PrevTime = convertFromScreenToTime(m_DragLastX);                        
                        long TimeDiff = CurrTime - PrevTime;
    
                        panVisibleView(TimeDiff);
    
                        m_DragLastX = CurrX;
                    }
                   
                    invalidate();
                }
                
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A later press must not pick up this press's long-press callback.
                m_Handler.removeCallbacks(longPressRun);
                m_PointerDown = false;
                m_ShowCurrValue = false;
                invalidate();               
                break;
                
            }
                       
            // Returning true keeps this view receiving the rest of the gesture's events.
            result = true;
        }
        
        return result;
    }   

    /**
     * Readout state: written by updateCurrValues and read by onDraw.
     */
    protected Rect m_CurrValueRect = new Rect();   
    protected float m_CurrValuePixelX;    
    protected boolean m_ShowCurrValue = false;
    protected long m_CurrValueTime = 0;
    protected String m_CurrValueText = "";
    

    /**
     * Builds the readout text from each series' value at the time under CurrX. It then sizes and
     * places the rectangle that onDraw uses as the text anchor.
     */
    protected void updateCurrValues(float CurrX)
    {
        long CurrTime = convertFromScreenToTime(CurrX);
        m_CurrValueTime = CurrTime;
        m_CurrValueText = "";

        int pipeNumber = 1;
        for(AirflowDataSeries ds : mLines)
        {
            // getCurrentValueIndex gives -1 when no sample covers the time, and getValue then
            // returns 0; the value is truncated to a whole percent.
            int idx = ds.getCurrentValueIndex(m_CurrValueTime);
            int val = (int) ds.getValue(idx);
            
            if(!m_CurrValueText.isEmpty())
            {
                m_CurrValueText += ", ";
            }            
            // Series are numbered from 1 in mLines order, so two series labelled A read "A1: 42%,
            // A2: 17%".
            m_CurrValueText += ds.getLabel() + (pipeNumber++) + ": " + val + "%";            
        }
        
        m_CurrValuePixelX = convertToScreen(m_CurrValueTime);        
        // The text bounds start near 0 and are widened by the chart borders before they are
        // placed.
        mTextPaint.getTextBounds(m_CurrValueText, 0, m_CurrValueText.length(), m_CurrValueRect);
        m_CurrValueRect.left += mLeftBorder;
        m_CurrValueRect.right += mRightBorder;
        
        // See which side has enough space to fit the current value text
        float offset = m_CurrValuePixelX - m_CurrValueRect.right;
        // A negative offset means the widened rectangle would not fit left of the line, so it is
        // moved to the right of the line instead.
        if(offset < 0)
        {
            // The text is drawn centred, so half its width is added.
            offset = m_CurrValuePixelX + m_CurrValueRect.left + 10 + m_CurrValueRect.width()/2;
        }
        else
        {
            // The shifted left edge becomes the line X minus half the width minus 10; for a line
            // at 500 and a width of 200 that is 390. The text is centred on that edge.
            offset += m_CurrValueRect.width()/2 - 10;
        }
        
        m_CurrValueRect.left += offset;
        m_CurrValueRect.right += offset;
        
        // The text box sits just above the top border, its bottom half a text height above it.
        int H = m_CurrValueRect.height();
        m_CurrValueRect.bottom = (int) mTopBorder - H/2;
        m_CurrValueRect.top = m_CurrValueRect.bottom - H;
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {        
        super.onDraw(canvas);
       		
        if(m_ShowCurrValue)
        {
            // The canvas is in the view's own coordinates, so the view's place in its parent
            // (getTop) is no part of it.
            int Top = 0;
            float Bottom = Top + getHeight() - mBottomBorder;
            
            // Draw a vertical line to show the current time frame           
            mGridPaint.setColor(mGridCurrValueColour);            
            // The readout line runs from the top border down to the bottom border.
            canvas.drawLine(m_CurrValuePixelX, Top + mTopBorder, m_CurrValuePixelX, Bottom, mGridPaint);
            Paint.Align origAlign = mTextPaint.getTextAlign();
            mTextPaint.setColor(mGridCurrValueColour);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(m_CurrValueText, m_CurrValueRect.left, m_CurrValueRect.bottom, mTextPaint);
            // The shared paints are restored so the superclass draws its next frame with its usual
            // colours and alignment.
            mTextPaint.setTextAlign(origAlign);
            mTextPaint.setColor(mTextColour);            
            mGridPaint.setColor(mGridColour);
        }
    }

    protected class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return scaleVisibleView(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to report scale steps for this gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {            
        }        
    }
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
          return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	// Double taps reach the fixed-step zoom through the gesture detector fed in
        	// onTouchEvent.
        	return scaleVisibleView(e);
        }
    }
    
    @Override
    public void onData(XDataSource source, String key, String value) {
    	super.onData(source, key, value);
    }    
}
