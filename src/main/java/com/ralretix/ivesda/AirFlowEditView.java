/*
 * A horizontal row of air flow pipe views with one threshold editor drawn across all of them.
 * setStartupData creates one pipe view per pipe number in an inclusive range, subscribes each to
 * the data source, and adds the threshold editor as the last child. onLayout gives the pipes equal
 * columns between left and right margins and stretches the editor over the full width at the first
 * pipe's mid section height. A tap that starts and ends on the same pipe's top circle writes the
 * opposite enable flag through the data source's library and then toggles that pipe view.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;

public class AirFlowEditView extends LinearLayout implements SubscribingView {

    /**
     * Child index of the pipe under the last ACTION_DOWN, or -1 when the press missed every top
     * circle.
     */
    protected int m_PipeToggleAreaActionDown = -1;
	protected int m_LeftTagArea;
	protected int m_RightTagArea;
	protected AttributeSet attrs;
	protected AirFlowThresholdEdit m_ThresholdEdit;
	protected Context m_Context;
	protected XDataSource m_DataSource;
    
    public AirFlowEditView(Context ctx, AttributeSet attrs) {
    	super(ctx,attrs);
    	m_Context = ctx;
		// Margins come from the leftoffset and rightoffset attributes, defaulting to 80 dp; at a
		// density of 2.0 that is 160 pixels each.
		TypedArray styled = ctx.getTheme().obtainStyledAttributes(attrs,R.styleable.AirFlowEditView, 0, 0); 
		try {
		    DisplayMetrics dm = new DisplayMetrics();
		    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();
		    display.getMetrics(dm);
		    final float DP = dm.density;
		    
			m_LeftTagArea = (int)styled.getDimension(R.styleable.AirFlowEditView_leftoffset,80.0f*DP);
			m_RightTagArea = (int)styled.getDimension(R.styleable.AirFlowEditView_rightoffset,80.0f*DP);
		} finally {
		    styled.recycle();
		}
		m_ThresholdEdit = new AirFlowThresholdEdit(m_Context,attrs);
    }

    /**
     * Returns the child index of the pipe whose top circle contains the point, or -1. The point is
     * shifted into each child's own coordinates by subtracting its left and top, and the threshold
     * editor is skipped.
     */
    protected int getPipeToggleAreaForCoords(float x,float y) {
        int kids = getChildCount();
        for (int c = 0;
             c < kids;
             c++) {
            View child = getChildAt(c);
            if(child != m_ThresholdEdit) {
                AirFlowView af = ((AirFlowView) child);
                Rect rect = af.getTopCircleRect();
                if (rect.contains((int) x - af.getLeft(),
                		  (int) y - af.getTop())) {
                    return c;
                }
            }
        }
        return -1;
    }

	@Override
	public XDataSubscriber getSubscriber() {
		return null;
	}

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int kids = getChildCount();
        // kids - 1 leaves out the threshold editor. For example, a width of 1000 with both margins
        // 80 and four pipes plus the editor gives (1000 - 160) / 4 = 210, placing pipes at 80,
        // 290, 500 and 710.
        int size = (width - m_RightTagArea - m_LeftTagArea) / (kids - 1);
        int childleft = m_LeftTagArea;
        int childMidSectionTop = 0;
        int childMidSectionBottom = 0;
        for (int c = 0;
             c < kids;
             c++) {
            View child = getChildAt(c);
            if (child != m_ThresholdEdit) {
                child.layout(childleft,
                        0,
                        childleft + size,
                        height);
                childleft += size;
                // The mid section bounds come from the first pipe reporting a nonzero top and
                // bound the threshold editor's band.
                if(childMidSectionTop == 0){
                    AirFlowView af = ((AirFlowView) child);
                    childMidSectionTop = af.getMidSectionTop();
                    childMidSectionBottom = af.getMidSectionBottom();
                }
            }
        }
        m_ThresholdEdit.layout(0, childMidSectionTop, width , childMidSectionBottom);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        int action = event.getActionMasked();
        // Claiming ACTION_DOWN only when it lands on a pipe is what makes the matching ACTION_UP
        // arrive here.
        if(action == MotionEvent.ACTION_DOWN) {
        	m_PipeToggleAreaActionDown = getPipeToggleAreaForCoords(event.getX(), event.getY());
            if(m_PipeToggleAreaActionDown >= 0) {
                result = true;
            } else {
            	result = false;
            }
        }
        else if(action == MotionEvent.ACTION_UP) {
        	if(m_PipeToggleAreaActionDown  >= 0) {
               result = tooglePipe(event);
           	}
        }
        if(result) {
        	invalidate(); // be polite and say we've changed something...
        }
        return result;
    }
    
    /**
     * Acts only if the release lands on the same pipe as the press. A set flag writes "0" and a
     * clear one writes "1" to the pipe's enable key, expanded by the data source, and the view is
     * toggled only after setParam returns. Any exception, including one from a data source not yet
     * set, is printed and reported as unhandled.
     */
    public synchronized boolean tooglePipe(MotionEvent event) {
        int PipeUp = getPipeToggleAreaForCoords(event.getX(), event.getY());
    	if(PipeUp == m_PipeToggleAreaActionDown) {
    		try {
				AirFlowView af = (AirFlowView)getChildAt(PipeUp);
				String PipeUpKey = af.getEnableKey();
				PipeUpKey = m_DataSource.makeWholeKey(PipeUpKey);
				String value = "";
				if(af.getEnableFlag()){
					value = "0";
				}
				else{
					value = "1";
				}
				m_DataSource.getXLib().setParam(getContext(), PipeUpKey, value);
				af.toggle();
				return true;
    		} catch (Exception e) {
				e.printStackTrace();
			}
    	}
        return false;
    }
    
    /**
     * StartupData holds the first and last pipe numbers, both inclusive, so "1" and "4" make four
     * pipe views. Each pipe view gets its number and "hide_thresholds" as its own startup data.
     */
    @Override
    public void setStartupData(String StartupData[],XDataSource DS){
    	assert(StartupData.length == 2);
        int FirstPipe = Integer.parseInt(StartupData[0]);
        int LastPipe = Integer.parseInt(StartupData[1]);
        assert (FirstPipe > 0);
        assert(LastPipe > FirstPipe);
		m_DataSource = DS;
		setOrientation(HORIZONTAL);
		LayoutParams childlayout = new LayoutParams(0, LayoutParams.MATCH_PARENT,1.0f);
        for(int c = FirstPipe;c <= LastPipe;++c) {
        	String[] childdata = new String[2];
        	childdata[0] = Integer.toString(c);
        	childdata[1] = "hide_thresholds";
        	View AddMe = ((LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctrl_air_flow_view,this,false);
			if (AddMe != null) {
				SubscribingView rtctrl = (SubscribingView)AddMe;
				rtctrl.setStartupData(childdata,DS);
				DS.addSubscriber(rtctrl.getSubscriber());
				addView(AddMe,childlayout);
			}
        }
		childlayout.weight = 0.0f;
		// The threshold editor receives the whole pipe range and is added last, so the pipe views
		// keep child indices 0 to n-1.
		m_ThresholdEdit.setStartupData(StartupData, DS);
		DS.addSubscriber(m_ThresholdEdit.getSubscriber());
		addView(m_ThresholdEdit,childlayout);
    }
}
