/*
 * Draws a vertical bar gauge: a filled background rectangle, an optional stroked border, and a bar
 * rising from the bottom whose height is the current value's share of the min to max range. The
 * constructor reads sizes and colours from XML attributes, and setRange supplies the range.
 * setValue stores a value and requests a layout. onLayout then runs calcRects, which rebuilds the
 * border and bar rectangles that onDraw only paints.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSubscriber;

public abstract class BarChart extends View implements SubscribingView, XDataConsumer, XDataSubscriber {

    /* SubscribingView */
    @Override
    public XDataSubscriber getSubscriber() {
        return this;
    }

    protected Paint  m_Paint = new Paint();

    protected int m_LeftOffset = 0;
    protected int m_TopOffset = 0;
    protected int m_Arrow_LeftOffset =0;
    protected int m_RightOffset = 0;


    protected int m_BorderMargin = 0;     // margin inside the border
    protected int m_BorderWidth = 0;     // thickness of border
    protected int m_BorderColour = 0;    // border colour
    protected int m_BarColour = 0;       // Bar colour
    protected int m_BGColour = 0;        // background colour
    protected Rect m_BorderRect = new Rect();
    protected Rect m_BarRect = new Rect();
    // Attribute min, max of field
    protected float m_MinValue = 0.0f;
    protected float m_MaxValue = 0.0f;
    protected float m_CurrValue = 0.0f;

    protected int fire1readoutColor;
    protected int fire1readoutTextsize;

    public BarChart(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setColorById(R.color.ui_foreground);

        TypedArray a = ctx.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BarChart,
                0, 0);

        // This is the display density, not the font scale, so the default text size of 16 is in
        // density-scaled pixels; for example, density 2 gives 32 px.
        final float SP = getResources().getDisplayMetrics().density;

        try {
            // load in defaults from xml
            m_BorderMargin = (int)a.getDimension(R.styleable.BarChart_bc0_borderMargin, 0);
            m_BorderWidth = (int)a.getDimension(R.styleable.BarChart_bc1_borderWidth, 0);
            m_BorderColour = a.getColor(R.styleable.BarChart_bc2_borderColour,0);
            // Without the attribute the colour set above by setColorById stays.
            m_BarColour = a.getColor(R.styleable.BarChart_bc3_barColour, m_BarColour);
            m_BGColour = a.getColor(R.styleable.BarChart_bc4_bgColour, 0);
            fire1readoutColor = a.getColor(R.styleable.BarChart_bc5_fire1ReadoutColour,0);
            fire1readoutTextsize = (int)a.getDimension(R.styleable.BarChart_bc6_fire1ReadoutTextSize,16.0f * SP);
        } finally {
            a.recycle();
        }
    }

    // Must Set MIn & Max Value of Field
    // *NOTE If this is not set the base class will treat min=0.0, max=0.0 which will
    // result in the bar being the full size of bar area or none of the bar area regardless of the CurrValue
    public void setRange(float MinValue,float MaxValue) {
        m_MinValue = MinValue;
        m_MaxValue = MaxValue;
        Log.d("BARCHAR Min_MAX",  MinValue + " "+MaxValue );
    }

    public void setValue(float value){
        m_CurrValue = value;
        // invalidate alone would repaint the old bar rectangle; requestLayout leads to onLayout
        // and calcRects, which move the bar top to the new value.
        invalidate();
        requestLayout();
    }

    public float getValue(){
        Log.d("BARCHAR CURRENT",""+m_CurrValue);
        return m_CurrValue;
    }

    public void setColorById(int colorid){
        Resources res = getResources();
        m_BarColour = res.getColor(colorid);
    }

    public void setRGB(int rgb) {
        m_BarColour = rgb;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The rectangles depend on the view's final size, so each layout rebuilds them.
        calcRects();
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Draw background
        m_Paint.setColor(m_BGColour);
        m_Paint.setStrokeWidth(0);
        m_Paint.setStyle(Paint.Style.FILL);
        // Background and border share m_BorderRect; the bar is drawn last so it lies on top of
        // both.
        canvas.drawRect(m_BorderRect, m_Paint);

        if (m_BorderWidth > 0) {
            // Draw border
            m_Paint.setColor(m_BorderColour);
            // A stroke is centred on the rectangle's edge, so half of it falls inside, and
            // getBorderSize counts that half.
            m_Paint.setStrokeWidth(m_BorderWidth);
            m_Paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(m_BorderRect, m_Paint);
        }

        // Draw Bar

        m_Paint.setColor(m_BarColour);
        m_Paint.setStrokeWidth(0);
        m_Paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(m_BarRect, m_Paint);
    }


    protected int getBorderSize() {
        // The inset from the border rectangle to the bar is the inner half of the stroke plus the
        // margin; for example, width 4 and margin 2 give 4 px.
        return m_BorderWidth / 2 + m_BorderMargin;

    }

    /**
     * For example, a view 300 high with inset 4 and top offset 20 leaves 300 - 8 - 20 = 272 px for
     * a full bar.
     */
    protected int getDrawHeight(){ return getHeight() - (getBorderSize() * 2) -m_TopOffset; }

    // Utility function to calculate percentage size with upper & lower constraints
    public static int calcPercentageInPixels(int DrawAreaSize, float Min, float Max, float Curr)
    {
        // Clamps Curr into Min to Max and scales DrawAreaSize by its fraction, truncating toward
        // zero. With size 200 and range 0 to 100, Curr 25 gives 50 px, Curr 150 is clamped to 100
        // and gives 200, and Curr 33.3 gives 66.
        if (Curr > Max)
            Curr = Max;

        if (Curr < Min)
            Curr = Min;
        float percent = (Curr - Min) / (Max - Min);
        return (int)((float)DrawAreaSize * percent);
    }

    protected int calcPixelPositionOfValue(float val)
    {
        int drawHeight = getDrawHeight();
        // Screen y grows downward, so the pixel height is subtracted from the bar bottom;
        // m_BarRect.bottom must already be set, as calcRects does before calling this.
        return m_BarRect.bottom - calcPercentageInPixels(drawHeight, m_MinValue, m_MaxValue, val);
    }

    protected void calcRects() {
        final int height = getHeight();
        final int width = getWidth();

        m_BorderRect.set(m_LeftOffset,m_TopOffset, width - m_RightOffset, height);

        int borderSize = getBorderSize();
        int bottom_margin = m_BorderRect.bottom - borderSize;
        // The bar starts with zero height at the inner bottom edge, so its bottom is fixed before
        // its top is computed from the value.
        m_BarRect.set(m_BorderRect.left + borderSize, bottom_margin,
                m_BorderRect.right - borderSize,bottom_margin);
        // setting top position based on percentage
        m_BarRect.top= calcPixelPositionOfValue(m_CurrValue);
}

}
