/*
 * Shows one operation's status as three text segments drawn side by side: a remaining-time
 * readout, an on/off word and the parameter label. setStartupData stores the single subscribed
 * key. onSubscribed checks that the parameter is INT or BOOL, records which, fetches the label and
 * replays the current value. onData turns each integer value into the on/off word and, for INT
 * parameters, a days-and-time string. The text, paint and rectangle for each segment live in three
 * parallel arrays indexed by PROGRESS, ON_OFF_DISPLAY and LABEL; calcRects splits the view width
 * among them and onDraw paints each non-empty string into its rectangle.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.common.Utils;

public class OperationProgressView extends View implements SubscribingView, XDataConsumer, XDataSubscriber
{
    protected float m_TextSize;
    protected int m_Gap;

    /**
     * These are indices into m_Text, m_Paints, m_Rects and the ratios in calcRects, and their
     * order is also the left-to-right drawing order.
     */
    protected final int PROGRESS = 0;
    protected final int ON_OFF_DISPLAY = 1;
    protected final int LABEL = 2;
    /**
     * Segments start empty and onDraw skips empty strings, so nothing is drawn before the first
     * label or value arrives.
     */
    protected String m_Text[] = { "", "", "" };
    protected Paint m_Paints[] = { new Paint(), new Paint(), new Paint() };
    protected Rect m_Rects[] = { new Rect(), new Rect(), new Rect() };
    /**
     * Scratch rectangle reused by getTextYCenterOffset so that measuring text during drawing
     * allocates nothing.
     */
    protected Rect m_TmpDrawRect = new Rect();

    /**
     * Holds the key array passed to setStartupData; it must be set before onSubscribed or onData,
     * which both index it with SK_OPERATION_STATUS.
     */
    protected String SUBS_KEYS[];
    protected final int SK_OPERATION_STATUS = 0;

    /**
     * True when the parameter is INT; only then does a positive value also fill the remaining-time
     * text.
     */
    protected boolean m_IsInteger = false;

    public OperationProgressView(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        internalInit(ctx, attrs);
    }

    protected void internalInit(Context ctx, AttributeSet attrs)
    {
        m_Gap = 10;

        //todo: These attribute reads could be generic / abstracted
        TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.OperationProgressView, 0, 0);
        try
        {
            float DP = getResources().getDisplayMetrics().density;
            float SP = getResources().getDisplayMetrics().density;

            // Dimensions come from the layout attributes, falling back to 16 and 10 scaled by
            // screen density; at density 2, for example, the defaults are 32 px text and a 20 px
            // gap.
            m_TextSize = (int) a.getDimension(R.styleable.OperationProgressView_opv0_textSize, 16 * SP);
            m_Gap = (int) a.getDimension(R.styleable.OperationProgressView_opv1_gap, 10 * DP);
            int col = a.getColor(R.styleable.OperationProgressView_opv2_progressColour, Color.CYAN);
            m_Paints[PROGRESS].setColor(col);
            // One text colour serves both the on/off word and the label, while the progress colour
            // only affects the remaining-time text.
            col = a.getColor(R.styleable.OperationProgressView_opv3_textColour, Color.WHITE);
            m_Paints[ON_OFF_DISPLAY].setColor(col);
            m_Paints[LABEL].setColor(col);
        }
        finally
        {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            a.recycle();
        }

        // Set up the default text paints
        m_Paints[PROGRESS].setAntiAlias(true);
        m_Paints[PROGRESS].setTextSize(m_TextSize);

        m_Paints[ON_OFF_DISPLAY].setAntiAlias(true);
        // Only the on/off word is bold, and all three paints share m_TextSize.
        m_Paints[ON_OFF_DISPLAY].setTypeface(Typeface.DEFAULT_BOLD);
        m_Paints[ON_OFF_DISPLAY].setTextSize(m_TextSize);

        m_Paints[LABEL].setAntiAlias(true);
        m_Paints[LABEL].setTextSize(m_TextSize);
    }

    // ------------------------------- Subscriber

    public XDataSubscriber getSubscriber()
    {
        return this;
    }

    public void setStartupData(String[] data, XDataSource DS)
    {
        assert (data.length == 1);
        // The array itself is kept and returned by getKeys, but only its first entry is used.
        SUBS_KEYS = data;
    }

    public String[] getKeys()
    {
        return SUBS_KEYS;
    }

    public void onSubscribed(XDataSource DS) throws Exception
    {
        String key = DS.makeWholeKey(SUBS_KEYS[SK_OPERATION_STATUS]);
        XlibIfc.ParamType type = DS.getXLib().getType(key);
        // Any other type aborts the subscription with an exception before any text is set.
        if (type != XlibIfc.ParamType.INT && type != XlibIfc.ParamType.BOOL)
        {
            throw new Exception("OperationProgressView expects int or float type");
        }

        m_IsInteger = (type == XlibIfc.ParamType.INT) ? true:false;

        //Get Operation label
        m_Text[LABEL] = DS.getXLib().getLabel(key);

        // Starts in the "off" state, then shows the current value (the data source sends it before
        // this call, while m_IsInteger was not yet known).
        m_Text[ON_OFF_DISPLAY] = getLabel(DS, getContext().getString(R.string.operation_progress_off));
        String value = DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.CURRENT.ordinal());
        // A null current value leaves the view in the off state set just above.
        if (value != null) onData(DS, key, value);
    }
    // ------------------------------- Consumer

    public XDataConsumer getConsumer()
    {
        return this;
    }

    public void onData(XDataSource source, String key, String value)
    {
        boolean update = false;
        // The key passed in is the whole key, so it is matched by suffix against the short key
        // from setStartupData.
        if (key.endsWith(SUBS_KEYS[SK_OPERATION_STATUS]))
        {
            // Get Remaining Time of Operation
            int Value = Integer.parseInt(value);
            // Zero or a negative value means the operation is not running; for a BOOL parameter a
            // value of 1 shows the on word and leaves the progress text untouched.
            if (Value > 0)
            {
                m_Text[ON_OFF_DISPLAY] = getLabel(source, getContext().getString(R.string.operation_progress_on));
                if(m_IsInteger)
                {
                    long RemainingSec = Value;
                    m_Text[PROGRESS] = Utils.getAsDaysAndTime(RemainingSec);
                }
            }
            else
            {
                m_Text[ON_OFF_DISPLAY] = getLabel(source, getContext().getString(R.string.operation_progress_off));
                m_Text[PROGRESS] = "";
            }
            update = true;
        }

        if (update)
        {
            // Rectangles are recomputed before invalidate so that onDraw uses the current size.
            calcRects();
            invalidate();
        }
    }

    /**
     * Looks up a display string through the data source's library, using the given text as its
     * key, and returns that text unchanged when there is no source or the lookup gives null or
     * empty.
     */
    public String getLabel(XDataSource DS, String key)
    {
        String label = null;
        if (DS != null)
        {
            label = DS.getXLib().getString(key);
        }
       return (TextUtils.isEmpty(label)) ? key : label;
    }


    // ------------------------------- View

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = 0;
        int height = 0;

        // Before the first layout every rectangle has zero width, so the sum is zero and the width
        // falls back to Integer.MAX_VALUE; AT_MOST then clamps it to the offered size, while
        // UNSPECIFIED keeps it.
        for (Rect r : m_Rects)
        {
            width += r.width();
        }
        if (width == 0)
        {
            width = Integer.MAX_VALUE;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode)
        {
            case MeasureSpec.AT_MOST:
                width = width > MeasureSpec.getSize(widthMeasureSpec) ? MeasureSpec.getSize(widthMeasureSpec) : width;
                break;
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                break;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode)
        {
            case MeasureSpec.UNSPECIFIED:
                // The preferred height is one text line plus the gap above and below, e.g. 32 + 2
                // * 20 = 72 px.
                height = (int) (m_TextSize + (m_Gap * 2));
                break;
            case MeasureSpec.AT_MOST:
                height = (int) (m_TextSize + (m_Gap * 2));
                height = height > MeasureSpec.getSize(heightMeasureSpec) ? MeasureSpec.getSize(heightMeasureSpec) : height;
                break;
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
                break;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Layout fixes the view size, so the rectangles are split again from it.
        calcRects();
    }

    /**
     * Splits the width into portions of 30%, 10% and 60%, each truncated to whole pixels, so the
     * last rectangle can end a pixel or two short; a width of 333, for example, gives 0-99, 99-132
     * and 132-331.
     */
    protected void calcRects()
    {
        int h = getHeight();
        int w = getWidth();
        int co = 0;
        float ratios[] = { 0.3f, 0.1f, 0.6f };
        for (int c = 0; c < m_Rects.length; c++)
        {
            // Just divide the width into portions to fit the string
            int nextpos = co + (int) (ratios[c] * w);
            m_Rects[c].set(co, 0, nextpos, h);
            co = nextpos;
        }
    }

    /**
     * Returns half the height of the text's bounding box as measured by this paint, writing into
     * the shared scratch rectangle.
     */
    protected int getTextYCenterOffset(String text, Paint paint)
    {
        paint.getTextBounds(text, 0, text.length(), m_TmpDrawRect);
        return (m_TmpDrawRect.height() / 2);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        for (int c = 0; c < m_Rects.length; c++)
        {
            if (m_Text[c] != null && !m_Text[c].isEmpty())
            {
                // The baseline sits half the text height above the rectangle's bottom; a bottom of
                // 72 with text bounds 24 tall gives y = 60. Text starts at the rectangle's left
                // edge with no padding.
                int y = m_Rects[c].bottom - getTextYCenterOffset(m_Text[c], m_Paints[c]);
                canvas.drawText(m_Text[c], m_Rects[c].left, y, m_Paints[c]);
            }
        }
    }
}
