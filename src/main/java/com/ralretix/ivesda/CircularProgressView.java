package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

/*
Class: CircularProgressView
This class shows a circular progress bar with a label on the bottom.

XML Attributes:                 (Default Value)
       Gap
       TextSize
       ProgressThickness
       ProgressGapThickness
       BackgroundCircleColour   (black)
       ForegroundCircleColour   (gray)
       TextColour               (gray)

Layout params:
       width           exact: the given width; wrap_content: at most the parent's width;
                       unspecified (a scrolling parent): the offered width
       height          exact: half the given height; wrap_content: (TextSize + (Gap* 2)),
                       at most the parent's height; unspecified: (TextSize + (Gap* 2))
 */
class CircularProgressView extends View implements SubscribingView, XDataConsumer, XDataSubscriber
{
    // Gap between various elements
    protected int m_Gap;

    // The size of the text
    protected int m_TextSize;

    protected int m_ProgressThickness;
    protected int m_ProgressGapThickness;

    public CircularProgressView(Context ctx, AttributeSet attrs)
    {
        super(ctx,attrs);
        internalInit(ctx,attrs);
    }

    protected void internalInit(Context ctx, AttributeSet attrs)
    {
        // Read xml file for attributes
        TypedArray a = ctx.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircularProgressView,
                0, 0);
        try {
            final float DP = getResources().getDisplayMetrics().density;
            // Both use density, so the text size default does not follow the user's font scale.
            final float SP = getResources().getDisplayMetrics().density;

            m_Gap = (int)a.getDimension(R.styleable.CircularProgressView_cpv0_gap, 10.0f * DP);
            m_TextSize = (int)a.getDimension(R.styleable.CircularProgressView_cpv3_textSize, 16.0f * SP);
            m_ProgressThickness = (int)a.getDimension(R.styleable.CircularProgressView_cpv2_progressThickness, 12.0f * DP);
            m_ProgressGapThickness = (int)a.getDimension(R.styleable.CircularProgressView_cpv1_progressGapThickness, 3.0f * DP);

            int TextColour = a.getColor(R.styleable.CircularProgressView_cpv6_textColour,Color.GRAY);
            m_TextPaints[CIRCLE_AREA].setColor(TextColour);
            m_TextPaints[LABEL].setColor(TextColour);

            m_CircleBGPaint.setColor(a.getColor(R.styleable.CircularProgressView_cpv4_backgroundCircleColour,Color.BLACK));
            m_CircleFGPaint.setColor(a.getColor(R.styleable.CircularProgressView_cpv5_foregroundCircleColour,Color.GRAY));
        } finally {
            a.recycle();
        }
        m_TextPaints[CIRCLE_AREA].setAntiAlias(true);
        m_TextPaints[CIRCLE_AREA].setTextAlign(Paint.Align.CENTER);
        m_TextPaints[CIRCLE_AREA].setTextSize(m_TextSize);
        m_TextPaints[CIRCLE_AREA].setTypeface(Typeface.DEFAULT_BOLD);

        m_TextPaints[LABEL].setAntiAlias(true);
        m_TextPaints[LABEL].setTextSize(m_TextSize);

        m_CircleBGPaint.setAntiAlias(true);
        m_CircleBGPaint.setStyle(Paint.Style.STROKE);
        // Wider than the FG arc by one gap on each side. E.g. 12 + 3*2 = 18 px, leaving a 3 px rim
        // around the arc.
        m_CircleBGPaint.setStrokeWidth(m_ProgressThickness + (m_ProgressGapThickness * 2));

        m_CircleFGPaint.setAntiAlias(true);
        m_CircleFGPaint.setStyle(Paint.Style.STROKE);
        m_CircleFGPaint.setStrokeWidth(m_ProgressThickness);
    }

    // SubscribingView and subsciprtion stuff
    @Override
    public XDataSubscriber getSubscriber() {
        return this;
    }
    @Override
    public XDataConsumer  getConsumer(){ return  this; }
    protected String[] SUBS_KEYS;
    @Override
    public void setStartupData(String[] data, XDataSource DS) {
        // Exactly one key is expected; it is read back at SK_VALUE.
        assert data.length == 1;
        SUBS_KEYS = data;

    }
    @Override
    public String[] getKeys() { return SUBS_KEYS; }
    protected final int SK_VALUE = 0;
    protected boolean m_IsInteger = false;

    @Override
    public void onSubscribed(XDataSource DS) throws Exception {
        boolean isInt = false;
        boolean isFloat = false;
        boolean isUnit = false;
        final String key = DS.makeWholeKey(SUBS_KEYS[SK_VALUE]); // make full path
        XlibIfc.ParamType Type = DS.getXLib().getType(key);
        // Need to Check the type of the value and set m_IsIntegerValue

        if((Type == XlibIfc.ParamType.INT)){isInt = true;}
        if((Type == XlibIfc.ParamType.REAL)){isFloat = true;}
        if((Type == XlibIfc.ParamType.UNIT)){isUnit = true;}

        // Only INT, REAL and UNIT are accepted; m_IsInteger picks the parser used in onData.
        if (isInt|| isFloat || isUnit){
            m_IsInteger = (Type == XlibIfc.ParamType.INT);
        }else{
            throw new Exception("CircularProgressView expects int or float type");
        }
        m_Text[LABEL] = DS.getXLib().getLabel(key);
    }

   protected final int CIRCLE_AREA = 0;
   protected final int LABEL = 1;
   protected int m_Percentage;                         // Current
   protected int m_PercentageToShow;
   /**
    * Index CIRCLE_AREA is the percentage text drawn in the circle, index LABEL the label under it.
    */
   protected String[] m_Text = { "", "" };            // percentage text, label
   protected TextPaint[] m_TextPaints = { new TextPaint(), new TextPaint() };
   protected Paint m_CircleBGPaint = new Paint();
    protected Paint m_CircleFGPaint = new Paint();
   protected RectF m_CircleArea = new RectF();
   protected Rect m_LabelRect = new Rect();
   protected Rect m_TmpDrawRect = new Rect();
   StaticLayout m_LabelStaticLayout;                    // used to format label (regular text layout doesn't do
                                                        // word warping )

   // Receive CurrValue(Percentage Value)
   @Override
   public void onData(XDataSource source, String key, String value) {
       boolean requestLayout = false;
       Log.d("Operation",key+" >> "+value);
       // Matched by suffix because the key was subscribed relative to the data source path.
       if(key.endsWith(SUBS_KEYS[SK_VALUE])){
           if(m_IsInteger) {
               m_PercentageToShow = Integer.parseInt(value);
               m_Percentage = Integer.parseInt(value);
           }else {
               // Truncated toward zero, e.g. "42.9" shows 42.
               m_PercentageToShow = (int)Float.parseFloat(value);
               m_Percentage = (int)Float.parseFloat(value);
           }
           // Below 1 both the text and the arc become 0. Above 100 only the arc is capped, so 130
           // shows "130 %" with a full ring.
           if(m_Percentage <1){ m_Percentage =0;m_PercentageToShow=0;}
           if(m_Percentage >100){ m_Percentage =100;}
           m_Text[CIRCLE_AREA] = m_PercentageToShow + " %";
           requestLayout = true;
       }

       if (requestLayout) {
           // calcRects rebuilds the label layout before the redraw.
           calcRects();
           invalidate();   // Request call of onDraw
       }
   }

    @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       // AT_MOST lowers these to the offered size; UNSPECIFIED replaces them, as Integer.MAX_VALUE
       // would carry the measured-state bits.
       int width = Integer.MAX_VALUE;// default to large size
       int height = Integer.MAX_VALUE;

       switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
           case View.MeasureSpec.EXACTLY:
               width = View.MeasureSpec.getSize(widthMeasureSpec);
               break;
           case View.MeasureSpec.AT_MOST:
               // need to be at most width of parent
               if (width > View.MeasureSpec.getSize(widthMeasureSpec)) {
                   width = View.MeasureSpec.getSize(widthMeasureSpec);
               }
               break;
           default:
               width = View.MeasureSpec.getSize(widthMeasureSpec);
               break;
       }
       switch (View.MeasureSpec.getMode(heightMeasureSpec)) {
           case View.MeasureSpec.EXACTLY:
               // EXACTLY uses half the given height, e.g. 400 gives 200.
               height = View.MeasureSpec.getSize(heightMeasureSpec)/2;
               break;
           case View.MeasureSpec.AT_MOST:
               // need to be at most height of parent
               height = m_TextSize + (m_Gap * 2);
               if (height > View.MeasureSpec.getSize(heightMeasureSpec)) {
                   height = View.MeasureSpec.getSize(heightMeasureSpec);
               }
               break;
           default:
               height = m_TextSize + (m_Gap * 2);
               break;
       }

       setMeasuredDimension(width, height);
   }

    @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        calcRects();
   }

   protected void calcRects() {
       int height = getHeight();
       int width = getWidth();

       // Calculate circle area (above the label)
       int LabelH = (int)((double)height/4.5F);
       int circleSize = (height / 3) * 2;
       // Clip x
       circleSize = width < circleSize ? width : circleSize;
       int TotalProgThickness = m_ProgressThickness + (m_ProgressGapThickness * 2);
       circleSize -= TotalProgThickness;
       // Centred horizontally; right mirrors left, so width minus 2*left equals circleSize.
       int circlePlaceholderX = (width - circleSize) / 2;          // X for circleArea.left
       int circlePlaceholderY = TotalProgThickness;                // Y for circleArea.top
       m_CircleArea.set(circlePlaceholderX, circlePlaceholderY,
               width - circlePlaceholderX,
               circlePlaceholderY + circleSize);

       m_LabelRect.set(0,height-LabelH,
               width,height);
       // StaticLayout wraps the label to the label rect width.
       m_LabelStaticLayout = new StaticLayout(
               m_Text[LABEL],
               m_TextPaints[LABEL],
               m_LabelRect.width(),
               Layout.Alignment.ALIGN_NORMAL,1,0,false);
   }

    protected int getTextYCenterOffset(String str,Paint paint) {
       paint.getTextBounds(str,0,str.length(),m_TmpDrawRect);
       // Half the glyph bounds height, added to the centre y so the text sits vertically centred
       // on the circle.
       return m_TmpDrawRect.height() / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int y;

        // Draw BG Circle
        canvas.drawCircle(m_CircleArea.centerX(),m_CircleArea.centerY(),
                m_CircleArea.width()/2, m_CircleBGPaint);

        // Draw FG Circle
        canvas.drawArc(m_CircleArea,-90, -(3.6f * m_Percentage),false, m_CircleFGPaint);

        // Draw Text
        y = (int)m_CircleArea.centerY() + getTextYCenterOffset(m_Text[CIRCLE_AREA],m_TextPaints[CIRCLE_AREA]);
        // Arc starts at -90 (top) and sweeps negatively, i.e. counter-clockwise, at 3.6 degrees
        // per percent; 100 gives a full 360.
        canvas.drawText(m_Text[CIRCLE_AREA],m_CircleArea.centerX(), y, m_TextPaints[CIRCLE_AREA]);

        // Draw Label
        canvas.save();
        canvas.translate(m_LabelRect.left, m_LabelRect.top);
        m_LabelStaticLayout.draw(canvas);
        canvas.restore();
    }

}
