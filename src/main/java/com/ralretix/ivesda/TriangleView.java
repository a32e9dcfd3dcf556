/*
 * A RelativeLayout that reads its bar and background colours from the BarChart styled attributes,
 * takes its height constraint from the width spec, and paints a filled border rectangle and then a
 * filled bar rectangle before the base class draws.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TriangleView extends RelativeLayout {
    protected Paint m_Paint = new Paint();

    protected Rect m_BarRect = new Rect();
    protected Rect m_BorderRect = new Rect();

    protected int m_BGColour = 0;
    protected int m_BarColour = 0;


    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The bar and background colours of R.styleable.BarChart are 0 when the attribute is
        // absent.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BarChart, 0, 0);

        m_BarColour = a.getColor(R.styleable.BarChart_bc3_barColour, 0);
        m_BGColour = a.getColor(R.styleable.BarChart_bc4_bgColour, 0);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height is measured under the same
        // constraint as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the border rectangle
        m_Paint.setColor(Color.BLUE);
        m_Paint.setStrokeWidth(0);
        m_Paint.setStyle(Paint.Style.FILL);

        // The border is painted first so that the bar rectangle, painted next, lies over it.
        canvas.drawRect(m_BorderRect, m_Paint);

        // Draw the rectangle representing the value
        m_Paint.setColor(Color.BLUE);
        m_Paint.setStrokeWidth(0);
        m_Paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(m_BarRect, m_Paint);

        // The base drawing comes last, so it is painted over both rectangles.
        super.onDraw(canvas);
    }


}
