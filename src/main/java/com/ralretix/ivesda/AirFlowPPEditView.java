/*
 * A horizontal row of air flow pipe views, each followed in the child order by its own threshold
 * editor, so the children alternate pipe and editor. setStartupData creates both views for each
 * pipe number in an inclusive range and subscribes both to the data source; m_ThresholdEdit keeps
 * the editors in pipe order. onLayout gives each pipe an equal column and lays the next editor
 * from that list over the same column at the pipe's mid section height. A tap that starts and ends
 * on the same pipe's top circle writes the opposite enable flag through the data source's library
 * and then toggles that pipe view.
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

import java.util.ArrayList;
import java.util.List;

public class AirFlowPPEditView extends LinearLayout implements SubscribingView {

    /**
     * Child index of the pipe under the last ACTION_DOWN, or -1 when the press missed every top
     * circle; with alternating children, pipe indices are even.
     */
    protected int m_PipeToggleAreaActionDown = -1;
    /**
     * One editor per pipe, in the same order as the pipe views; onLayout pairs them by position.
     */
    protected List<AirFlowThresholdPPEdit> m_ThresholdEdit = new ArrayList<AirFlowThresholdPPEdit>();
    protected int m_LeftTagArea;
    protected int m_RightTagArea;
    protected AttributeSet attrs;
    protected Context m_Context;
    protected XDataSource m_DataSource;

    public AirFlowPPEditView(Context ctx, AttributeSet attrs) {
        super(ctx,attrs);
        m_Context = ctx;
        // Reads the same offset attributes as AirFlowEditView, defaulting to 80 dp, but onLayout
        // sets both margins to zero before using them.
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
    }

    /**
     * Returns the child index of the pipe whose top circle contains the point, or -1. Children
     * found in the editor list are skipped, and the point is shifted into each pipe's coordinates
     * by subtracting its left and top.
     */
    protected int getPipeToggleAreaForCoords(float x,float y) {
        int kids = getChildCount();
        for (int c = 0;
             c < kids;
             c++) {
            View child = getChildAt(c);
            if(!m_ThresholdEdit.contains(child)) {
                AirFlowPPView af = ((AirFlowPPView) child);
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

        m_RightTagArea = 0;
        m_LeftTagArea = 0;

        int kids = getChildCount();
        // With no children the count becomes 1, which keeps the loop empty and the divisor at
        // least 1.
        if(kids==0){
            kids = 1;
        }
        // each pipe view is paired with its threshold editor
        int size = (width - m_RightTagArea - m_LeftTagArea) / Math.max(kids / 2, 1);
        int childleft = m_LeftTagArea;
        int childMidSectionTop = 0;
        int childMidSectionBottom = 0;

        int gap = 0;
        int z = 0;
        for (int c = 0;
             c < kids;
             c++) {
            View child = getChildAt(c);

            // Editors are skipped here because each one is laid out together with its pipe just
            // below.
            if (!m_ThresholdEdit.contains(child)) {
                child.layout(childleft,
                        0,
                        childleft + size,
                        height);

                // The mid section bounds come from the first pipe reporting a nonzero top and are
                // reused for every editor.
                if(childMidSectionTop == 0){
                    AirFlowPPView af = ((AirFlowPPView) child);
                    childMidSectionTop = af.getMidSectionTop();
                    childMidSectionBottom = af.getMidSectionBottom();
                }

                // z counts the pipes laid out so far, so the nth pipe takes the nth editor; the
                // size check stops if there are fewer editors than pipes.
                if(z < m_ThresholdEdit.size()) {
                    m_ThresholdEdit.get(z++).layout(childleft, childMidSectionTop, childleft + size, childMidSectionBottom);
                }
                // gap is zero, so columns touch.
                childleft += size + gap;
            }

        }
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
     * clear one writes "1" to the pipe's expanded enable key, and the view is toggled only after
     * setParam returns. Any exception, including one from a data source not yet set, is printed
     * and reported as unhandled.
     */
    public synchronized boolean tooglePipe(MotionEvent event) {
        int PipeUp = getPipeToggleAreaForCoords(event.getX(), event.getY());
        if(PipeUp == m_PipeToggleAreaActionDown) {
            try {
                AirFlowPPView af = (AirFlowPPView)getChildAt(PipeUp);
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
     * StartupData holds the first and last pipe numbers, both inclusive. Unlike AirFlowEditView,
     * each editor receives its own pipe's number and "hide_thresholds" instead of the whole range.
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
            View AddMe = ((LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctrl_air_flow_pp_view,this,false);
            if (AddMe != null) {
                SubscribingView rtctrl = (SubscribingView)AddMe;
                rtctrl.setStartupData(childdata,DS);
                DS.addSubscriber(rtctrl.getSubscriber());
                addView(AddMe,childlayout);

                // The editor is inflated without a parent and is added right after its pipe, which
                // keeps the children in pipe, editor order.
                AirFlowThresholdPPEdit edit = ((AirFlowThresholdPPEdit) LayoutInflater.from(m_Context)
                        .inflate(R.layout.ctrl_air_flow_thresh_hold_edit, null));
                m_ThresholdEdit.add(edit);
                m_ThresholdEdit.get(m_ThresholdEdit.size()-1).setStartupData(childdata,DS);
                DS.addSubscriber(m_ThresholdEdit.get(m_ThresholdEdit.size()-1).getSubscriber());

                addView(m_ThresholdEdit.get(m_ThresholdEdit.size()-1),childlayout);
            }
        }
    }
}
