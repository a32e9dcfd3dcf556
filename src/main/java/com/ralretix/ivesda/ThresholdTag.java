/*
 * Draws one threshold marker: a line across the chart at m_LineY, a connector to a tag box, and
 * the box with its label and optional icon, or with edit arrows while moving. setTagPosition must
 * place the line and rectangles before draw. A Context is needed, because label sizing reads a
 * resource through it. The arrow paths are static: built once from the first tag drawn in a moving
 * state, then shared by every tag.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;

import com.ralretix.ivesda.common.Utils;

import java.text.DecimalFormat;

/**
 * Represents a Threshold Tag, which shows a Threshold value next to the line, drawn as an offshoot, on the ThresholdTagManager
 */
class ThresholdTag
{
	public enum TagState
	{
		STATIC, MOVING_NORMAL_ADJUST, MOVING_MICRO_ADJUST
	}
	private Bitmap bmp;
	protected String m_TxtLabel = "";
	protected float m_LineY;
	protected float m_LineXStart;
	protected float m_LineXEnd;
	protected int m_Colour;
	protected Rect m_TagRect = new Rect();
	/**
	 * Area filled while moving: the tag rect alone, or its union with the icon rect.
	 */
	private Rect m_TagDrawRect = new Rect();//include icon rect.
	private Rect m_BitmapRect = new Rect();

	private Context context;
	protected DecimalFormat df = new DecimalFormat("#.###");
	protected DecimalFormat df2 =new DecimalFormat("0.000");
	
	
	protected static Path m_EditTagDrawPath = null;//built by makePaths()
	protected static Path m_EditFineTuningDrawPath = null;//built by makePaths()
	
	
	
	public ThresholdTag()
	{
		// Labels formatted through df keep at most two fraction digits.
		df.setMaximumFractionDigits(2);
	}
	public ThresholdTag(Context context)
	{
		this();
		this.context = context;
	}
	
	public void setIcon(Bitmap bmp)
	{
		this.bmp = bmp;
	}
	
	public Bitmap getIcon()
	{
		return this.bmp;
	}
	
	public Rect getIconRect()
	{
		return m_BitmapRect;
	}
	/**
	 * Set the label associated with this tag.
	 */
	public void setLabel(String label)
	{
		// Only digit-only strings are reformatted, so "0042" becomes "42"; anything else, such as
		// "12.5" or "-3", is kept as given.
		if(!TextUtils.isEmpty(label) && TextUtils.isDigitsOnly(label))
		{
			m_TxtLabel = df.format(Double.valueOf(label));
			
		}
		else 
			m_TxtLabel = label;
	}
	
	/**
	 * Set the colour this tag should draw with
	 */
	public void setColour(int clr)
	{
		m_Colour = clr;
	}
	
	public void setTagPosition(float LineY, float LineXStart, float LineXEnd, Rect TagRect)
	{
		m_LineY = LineY;
		m_LineXStart = LineXStart;
		m_LineXEnd = LineXEnd;
		// Without an icon the draw rect is the same object as the tag rect.
		m_TagDrawRect = TagRect;
		m_TagRect = TagRect;
	}
	public void setTagPosition(float LineY, float LineXStart, float LineXEnd, Rect TagRect, Rect BitmapRect)
	{
		m_LineY = LineY;
		m_LineXStart = LineXStart;
		m_LineXEnd = LineXEnd;
		m_TagRect = TagRect;
		m_BitmapRect = BitmapRect;
		// draw rect covers both the tag and the icon
		int left = Math.min(m_TagRect.left, m_BitmapRect.left);
		int top = Math.min(m_TagRect.top, m_BitmapRect.top);
		int right = Math.max(m_TagRect.right, m_BitmapRect.right);
		int bottom = Math.max(m_TagRect.bottom, m_BitmapRect.bottom);
		m_TagDrawRect.set(left, top, right, bottom);
	}
	public Rect getTagRect()
	{
		return m_TagRect;
	}
	
	public Rect getTagDrawRect()
	{
		return m_TagDrawRect;
	}
	
	public void draw(Canvas canvas, Paint paint, Paint textpaint, TagState state)
	{
		// The colour is set first so the lines and box share it; the lines are drawn before the
		// box so it covers their ends.
		paint.setColor(m_Colour);
		
		drawTagChartLine(canvas, paint);
		drawTagConnectLine(canvas, paint);
		
		if (state == TagState.STATIC)
			drawTagStatic(canvas, paint, textpaint);
		else
			drawTagMoving(canvas, paint, textpaint, state == TagState.MOVING_MICRO_ADJUST);
	}
	
	protected void drawTagStatic(Canvas canvas, Paint paint, Paint textpaint)
	{
		if(bmp==null)
			drawTagStaticNoIcon(canvas, paint, textpaint);
		else
		{
			//draw iconed case.
			canvas.drawRect(m_BitmapRect, paint);//bmp rect
			
            // The bitmap is centred horizontally in the icon rect and vertically on the tag's
            // centre line.
            canvas.drawBitmap(bmp, m_BitmapRect.centerX() - bmp.getWidth() / 2, m_TagRect.centerY() - bmp.getHeight() / 2, paint);
            
            canvas.drawRect(m_TagRect, paint);
            
            // An icon at the left edge x=0 means text left-aligned from the icon's right;
            // otherwise it is right-aligned up to the icon's left.
            boolean m_LeftIcons = m_BitmapRect.left == 0; 
            textpaint.setTextAlign(m_LeftIcons ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float y = m_TagRect.bottom;
   
            float prevFont = textpaint.getTextSize();
            float scaledfont =  getMaxFontSize(textpaint, this.format(m_TxtLabel),m_TagRect.width() );
            textpaint.setTextSize( scaledfont);
            
            // Baseline that centres the text: with top 50, bottom 80 and text half-height 6, y =
            // 80 - (15 - 6) = 71.
            y -= m_TagRect.height()/2 - getTextYCenterOffset(m_TxtLabel, textpaint);
            canvas.drawText(this.format(m_TxtLabel), m_LeftIcons ? m_BitmapRect.right : m_BitmapRect.left, y, textpaint);
            // Alignment and size are restored because the paint is shared by all tags.
            textpaint.setTextAlign(Paint.Align.CENTER);
            textpaint.setTextSize( prevFont);
		}
	}
	
	protected void drawTagStaticNoIcon(Canvas canvas, Paint paint, Paint textpaint)
	{
		canvas.drawRect(m_TagRect, paint);
		float y = m_TagRect.bottom;
		
		
		float prevFont = textpaint.getTextSize();
	    float scaledfont =  getMaxFontSize(textpaint, this.format(m_TxtLabel),m_TagRect.width() );
	    textpaint.setTextSize( scaledfont);
		y -= m_TagRect.height()/2 - getTextYCenterOffset(m_TxtLabel, textpaint) ;
		canvas.drawText(this.format(m_TxtLabel), m_TagRect.centerX(), y, textpaint);
        textpaint.setTextSize( prevFont);
	}
	
	/**
	 * Without an icon the value is rounded and padded to two digits, so 7.6 gives "08" and 12.4
	 * gives "12"; a negative value keeps its sign, so -3 gives "-3". A non-number gives "00".
	 * With an icon the label is returned as is.
	 */
	public String format(String m_Label)
   {
      String format;
      
      try
      {
      	if(bmp==null)
      	{
      		 double d = Double.valueOf(m_Label);
             int rounded=(int)Math.round(d);
             if(rounded>=0 && rounded<10)
            	 format = "0" + Integer.toString(rounded);
             else
            	 format = Integer.toString(rounded);
      	}
      	else 
      		format = m_Label;
      }
      catch (NumberFormatException e)
      {
      	format = "0.0000";
      	if(bmp==null)
      		format = "00";
      }
      
      return format;
   }
	/**
	 * The result comes only from the is_tablet resource: 18 dp on tablets and 14 dp otherwise.
	 * Neither the bounds measured at size 100 nor boundswidth change it, and the paint is left at
	 * the returned size.
	 */
	protected float getMaxFontSize(Paint paint,String text, float boundswidth) {
		paint.setTextSize(100);
	    Rect bounds = new Rect();

	    paint.getTextBounds(text, 0, text.length(), bounds);

	    float f = bounds.right - bounds.left;
	    Boolean isTablet =  context.getResources().getBoolean(R.bool.is_tablet);
	    float size;
	    if(isTablet!=null && isTablet)
    	{
	    	size = Utils.dpToPx(18);
    	}
    	else
    	{
    		size = Utils.dpToPx(14);
    	}
	    // determine the size that should stuck
	    paint.setTextSize(size);
	    return size;
	}
	
	private Rect m_TempRect = new Rect();
	protected int getTextYCenterOffset(String str, Paint paint)
	{
		// An empty label is measured as the placeholder format would show, so the offset is not
		// zero.
		if(TextUtils.isEmpty(str))
		{
			if(bmp==null)
	    	{
				str = "00";
	    	}
	    	else
	    	{
	    		str = "0.0000";
	    	}
		}
		// m_TempRect is reused across calls, so drawing allocates no rect here.
		paint.getTextBounds(str, 0, str.length(), m_TempRect);
		return m_TempRect.height()/2;
	}
	protected void drawTagNoniconsStatic(Canvas canvas, Paint paint, Paint textpaint)
	{
		canvas.drawRect(m_TagRect, paint);
		int y = m_TagRect.bottom;
		// Baseline from the text size, not its bounds: bottom 80, height 30 and size 20 give y =
		// 75.
		y -= (m_TagRect.height() - textpaint.getTextSize())/2.0f;
		canvas.drawText(m_TxtLabel, m_TagRect.centerX(), y, textpaint);
	}
	
	protected void drawTagMoving(Canvas canvas, Paint paint, Paint textpaint, boolean MicroAdjusting)
	{
		canvas.drawRect(m_TagDrawRect, paint);
		
		// Fills a band as tall as the tag draw rect, running just above the chart line across its
		// width.
		canvas.drawRect(m_LineXStart, m_LineY - m_TagDrawRect.height(), m_LineXEnd, m_LineY, paint);
		if (m_EditTagDrawPath == null)
		{
			makePaths(m_TagDrawRect);
		}
		canvas.save();
		// The paths are built relative to the rect's top-left, so the canvas is moved there and
		// restored after.
		canvas.translate(m_TagDrawRect.left, m_TagDrawRect.top);
		
		Paint.Style prevstyle = paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		
		int TextColour = textpaint.getColor();
		
		if (MicroAdjusting)
		{
			// Fine-tuning uses the text colour at alpha 130, drawn under the arrows.
			paint.setColor(Color.argb(130, Color.red(TextColour), Color.green(TextColour), Color.blue(TextColour)));
			canvas.drawPath(m_EditFineTuningDrawPath, paint);
		}
		
		paint.setColor(TextColour);
		canvas.drawPath(m_EditTagDrawPath, paint);
		
		canvas.restore();
		
		paint.setStyle(prevstyle);
		float y = m_LineY;
		float prevFont = textpaint.getTextSize();
	    float scaledfont =  getMaxFontSize(textpaint, this.format(m_TxtLabel),m_TagDrawRect.width() );
	    textpaint.setTextSize( scaledfont);
		y -= m_TagDrawRect.height()/2 - getTextYCenterOffset(m_TxtLabel, textpaint);
		canvas.drawText(this.format(m_TxtLabel), (m_LineXEnd + m_LineXStart)/2.0f, y, textpaint);
        textpaint.setTextSize( prevFont);
    }
	
	protected void drawTagChartLine(Canvas canvas, Paint paint)
	{
		canvas.drawLine(m_LineXStart, m_LineY, m_LineXEnd, m_LineY, paint);
	}
	
	protected void drawTagConnectLine(Canvas canvas, Paint paint)
	{
		/* draw line from tag edge to the line we've just drawn */
		int tagConnectY;
		// Half the stroke, rounded, at least 1: a stroke of 4 gives 2 and a stroke of 1 gives 1.
		int HalfLineThickness = (int)(paint.getStrokeWidth() / 2.0f + 0.5f);
		if (HalfLineThickness < 1)
			HalfLineThickness = 1;
		
		// The connector meets the tag's top edge when the line is above the tag centre, else its
		// bottom edge, inset by half the stroke.
		if (m_LineY < m_TagRect.centerY())
			tagConnectY = m_TagRect.top + HalfLineThickness;
		else
			tagConnectY = m_TagRect.bottom - HalfLineThickness;
		
		float startX;
		float startY;
		float endX;
		float endY;
		// A tag left of the line is joined from its right edge to the line start; otherwise from
		// the line end to its left edge.
		if (m_TagRect.left < m_LineXStart)//draw line from chart to left part of icon.
		{
			startX = m_TagRect.right;
			startY = tagConnectY;
			endX = m_LineXStart;
			endY = m_LineY;
		}
		else
		{
			startX = m_LineXEnd;
			startY = m_LineY;
			endX = m_TagRect.left;
			endY = tagConnectY;
		}

		canvas.drawLine(startX, startY, endX, endY, paint);
	}
	
	protected void makePaths(Rect ForTag)
	{
		int PADDING = 5;
		float centerX = ForTag.centerX() - ForTag.left;
		float centerY = ForTag.centerY() - ForTag.top;
		
		// Integer division: a height of 40 gives 15. A result below zero falls back to the full
		// height.
		float HalfSize = (ForTag.height() - PADDING*2)/2;
		if (HalfSize < 0)
		{
			HalfSize = ForTag.height();
		}
		float CenterGap = PADDING;
		
		m_EditTagDrawPath = new Path();
		// A down-pointing triangle below the centre; after moving up by the gap, an up-pointing
		// one above it.
		m_EditTagDrawPath.rMoveTo(centerX - HalfSize, centerY + CenterGap/2.0f);
		m_EditTagDrawPath.rLineTo(HalfSize, HalfSize);
		m_EditTagDrawPath.rLineTo(HalfSize, -HalfSize);
		m_EditTagDrawPath.rLineTo(-HalfSize*2, 0);
		m_EditTagDrawPath.rMoveTo(0, -CenterGap);
		m_EditTagDrawPath.rLineTo(HalfSize*2, 0);
		m_EditTagDrawPath.rLineTo(-HalfSize, -HalfSize);
		m_EditTagDrawPath.rLineTo(-HalfSize, HalfSize);
		
		m_EditFineTuningDrawPath = new Path();
		float width = ForTag.width();
		HalfSize = ForTag.height()/2;
		// A triangle with its base on the rect's left edge and its tip at the right middle.
		m_EditFineTuningDrawPath.rMoveTo(0, HalfSize*2);
		m_EditFineTuningDrawPath.rLineTo(width, -HalfSize);
		m_EditFineTuningDrawPath.rLineTo(-width, -HalfSize);
		m_EditFineTuningDrawPath.rLineTo(0, HalfSize*2);
	}
}
