package com.ralretix.ivesda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.ivesda.common.FragNavBar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bar chart showing the smoke thresholds as lines with arrow markers, a column of four alarm-level
 * LEDs on the left, a Fire1 readout and a device-state icon at the bottom right. The device-state
 * flags come from FragDeviceState callbacks.
 */
public class SmokeDisplayChart extends BarChart implements FragDeviceState.DeviceStateListener
{
	// Navigation listener interface to be implemented
	// By any class wishing to listen to nav changes
	public interface NavListener
	{
		public void onNavBarNavigation(FragNavBar.NavType nav, View viewToPush);
		public void onNavBarNavigation(FragNavBar.NavType nav);
	}
	
	/**
	 * The smoke thresholds indicated on the bar-chart
	 */
	protected SmokeThresholds m_SmokeThresholds;	// Store all these in one object!
	
	protected Bitmap m_ArrowImage 		= null;
	protected Bitmap m_MaskImage	 	= null;
	private Bitmap m_LedIcon;	 	
	
	// One LED icon per alarm level, Alert (0) up to Fire2 (3)
	protected Bitmap[] m_Icons = new Bitmap[4];
	
	protected boolean m_DeviceActive = true;
	protected boolean m_DeviceNormal =false;
	/**
	 * Vertical positioning info for the LED icons & arrow images
	 */
	private float m_LedIconHalfHeight = 0;
	private float m_LedIconWidth      = 0;
	
	protected Rect dst = new Rect();
	
	/**
	 * Re-usable path for drawing the mask
	 */
	protected Path m_Path = new Path();
	
	/**
	 * General purpose rectangle for convenience and re-use, to avoid 
	 * repeated allocations in time-critical places. Currently used by
	 * getTextYOffset() only.
	 */
	protected Rect m_TmpDrawRect = new Rect();
	
	//positioning of device state info
	private Bitmap m_normalbitmap;
	private Bitmap m_isolatedbitmap;
		
	//Constructor used when inflated from an XML layout
	public SmokeDisplayChart(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		loadSourceImages(ctx);
	}
	
	/**
	 * Stub implementation of onAddToPanel; always succeeds.
	 * Actual drawing logic for this class is mostly up in BarChart, which is used by more
	 * than one screen type.
	 */
	public boolean onAddToPanel(String[] data)
	{
		return true;
	}
	
	// Not needed or used here.
	@Override
	public void setStartupData(String[] SubsKeys,XDataSource DS)
	{ 
	}
	
	// Not needed or used here, so never expected to be hit..
	@Override
	public String[] getKeys(){ return null; }
	@Override
	public void onSubscribed(XDataSource DS) {}
	
	@Override
	public void onData(XDataSource DS, String Key, String Data)
	{
	}
	
	// Not needed or used. See comment on setStartupData() above
	@Override
	public XDataConsumer getConsumer(){ return null; }
	
	
	/**
	 * Load the images used to draw various elements
	 * @param ctx
	 */
	@SuppressLint("ResourceType") protected void loadSourceImages(Context ctx)
	{
		// The starting offsets are reset here, then the bar's left edge is pushed past the LED
		// column. For example, a 30 px LED gives 40 + 30 + 12 = 82.
		m_LeftOffset = 40 ;
		m_Arrow_LeftOffset = 40;
		m_TopOffset = 5;
		
		m_MaskImage = switchImage(R.drawable.bar_graph_mask, ctx);
		
		m_ArrowImage = switchImage(R.drawable.bar_graph_right_arrow, ctx);
		
		m_LedIcon = switchImage(R.drawable.led_action_mid, ctx);
		
		m_normalbitmap = switchImage(R.drawable.device_normal, ctx);
		m_isolatedbitmap = switchImage(R.drawable.device_disable, ctx);
		
		// Only support LED icons of the same height
		m_LedIconHalfHeight = m_LedIcon.getHeight() / 2;
		m_LedIconWidth      = m_LedIcon.getWidth();
		
		m_LeftOffset += m_LedIconWidth + 12;
	}
	
	protected void setAlarmLevel(AlarmLevelHandler.AlarmLevel lev)
	{
		boolean iconSet;
		int resource;
		// Ordinal 1 lights only icon 0. Ordinal 0 gives -1, so all four icons get the off image.
		int AlarmLevelActive = lev.ordinal() -1;
		//Assume Levels order in enum is correct!!
		for (int c = 0; c<=3; c++)
		{
			iconSet=false;
			// If alarm level in question..
			if (AlarmLevelActive >= c)
			{
				// Only the four listed levels pick the on image. Any other level leaves iconSet
				// false, so that slot falls through to the off image.
				switch (lev)
				{
				case ALERT:				
				case ACTION:
						
					// Select the active image
					resource    = FragDeviceState.ALARM_LEVEL_LED_ON[c];
					// Each call decodes a new Bitmap for every slot. Nothing is cached between
					// alarm level changes.
					m_Icons[c] = switchImage(resource, getContext());
					iconSet = true;
					break;
					
				case FIRE1:
				case FIRE2:
			
					// Select the active image
					resource    = FragDeviceState.ALARM_LEVEL_LED_ON[c];
					m_Icons[c] = switchImage(resource, getContext());
					iconSet = true;
				}
			}
			if (!iconSet)
			{
				// Select the inactive image
				resource    = FragDeviceState.ALARM_LEVEL_LED_OFF[c];
				m_Icons[c] = switchImage(resource, getContext());
			}
		}
		
		setColorById(AlarmLevelHandler.getAlarmLevelColor(lev));
		invalidate();
	}
	
	public static Bitmap switchImage(int ImageResource, Context ctx )
	{
		InputStream is;
		is = ctx.getResources().openRawResource(ImageResource);
		Bitmap view = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			// The bitmap is already decoded.
		}
		return view;
	}
	
	/**
	 * The threshold object must be set before the first draw outside edit mode, because onDraw
	 * reads it without a null check. calcRects runs first so the bar geometry matches the new
	 * values.
	 */
	public void setSmokeThresholds(SmokeThresholds st)
	{
		m_SmokeThresholds = st;
		
		calcRects();
		invalidate();
	}
	
	private String m_Fire1Readout; 
	
	/**
	 * Set the value to be displayed in the Fire1 readout. Does not trigger
	 * recalculation of thresholds and so on, only value display. Good for
	 * threshold dragging/adjust-on-screen.
	 * @param f
	 */
	public void setFire1Readout(String f)
	{
		// The readout string must be non-null before a draw, because drawMask measures its length.
		m_Fire1Readout= f;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// This is skipped in the layout editor, where no thresholds or alarm icons exist.
		if (!isInEditMode())
		{
			/** USE GRAPH RECTS! There may be variable offsets */
			int Fire1Y = calcPixelPositionOfValue(m_SmokeThresholds.getValue(SmokeThresholds.FIRE1));
			int FireRectAction_CenterY = calcPixelPositionOfValue(m_SmokeThresholds.getValue(SmokeThresholds.ACTION));
			int FireRectAlert_CenterY = calcPixelPositionOfValue(m_SmokeThresholds.getValue(SmokeThresholds.ALERT));
		
			m_Paint.setStrokeWidth(1);
			m_Paint.setColor(m_BorderColour);
	
			int _gHeight = getHeight() - Fire1Y;
			
			// The Action line height is scaled in proportion to Fire1. With _gHeight 200, ACTION
			// 0.5 and FIRE1 2.0, this gives (int)100 / 2.0 = 50, so the line is drawn at y 150.
			int _action = (int)((int)(_gHeight * m_SmokeThresholds.getValue(SmokeThresholds.ACTION))/m_SmokeThresholds.getValue(SmokeThresholds.FIRE1));
			int _alert = (int)((int)(_gHeight * m_SmokeThresholds.getValue(SmokeThresholds.ALERT))/m_SmokeThresholds.getValue(SmokeThresholds.FIRE1));
			
			if (_action == 0)
				_action = Fire1Y;
			
			if (_alert == 0)
				_alert = Fire1Y;
			
			float halfImgH      = m_ArrowImage.getHeight() >>1;
			// m_Icons[0] is read unconditionally, so setAlarmLevel must have run before the first
			// draw.
			float halfarrowimage      = m_Icons[0].getHeight() >>1;
			float fullarrowimage      = m_Icons[0].getHeight();

			// Draw the FIre1 threshold
			float topOffset = m_TopOffset + 2;
			// The Fire1 line is always drawn at a fixed y just below the top offset, whatever its
			// value. With m_TopOffset 5 it sits at y 7.
			Fire1Y = (int)(topOffset);
			Resources res = getResources();
			m_Paint.setColor(res.getColor(R.color.ui_alarm_fire1));
			canvas.drawLine(m_LeftOffset, Fire1Y, getWidth(), Fire1Y, m_Paint);
			// Arrows sit just right of the LED column and are centred on their line by subtracting
			// half the arrow height.
			canvas.drawBitmap(m_ArrowImage, m_Arrow_LeftOffset + m_LedIconWidth, Fire1Y - halfImgH, m_Paint);
			
			
			int height = getHeight();
			
			// DRAW THE FIRE2 LED
			if (m_Icons[3] != null)
				canvas.drawBitmap(m_Icons[3], 0.0f, 0, m_Paint);
			
			int quarterY = (int)(height*0.25f + topOffset);

			// Draw the Action threshold
			m_Paint.setColor(res.getColor(R.color.text_light));
			canvas.drawLine(m_LeftOffset, _gHeight - _action, getWidth(), _gHeight - _action, m_Paint);
			canvas.drawBitmap(m_ArrowImage, m_Arrow_LeftOffset + m_LedIconWidth, _gHeight -_action-halfImgH, m_Paint);
			// LEDs are spaced by view height, not by threshold value. With height 300 and 30 px
			// icons, Fire2 is at 0, Fire1 at 85, Action at 170 and Alert at 270.
			if (m_Icons[2] != null)
				canvas.drawBitmap(m_Icons[2], 00.0f, height/3-halfarrowimage, m_Paint);
			
			// Draw the Alert threshold
			int halfY = (int)((height>>1) + topOffset);
			m_Paint.setColor(res.getColor(R.color.text_light));
			canvas.drawLine(m_LeftOffset, _gHeight - _alert, getWidth(), _gHeight -_alert, m_Paint);
			canvas.drawBitmap(m_ArrowImage, m_Arrow_LeftOffset + m_LedIconWidth, _gHeight -_alert-halfImgH, m_Paint);
			if (m_Icons[1] != null)
				canvas.drawBitmap(m_Icons[1], 00.0f, height/3*2-fullarrowimage, m_Paint);
			
			// Draw the ALERT LED
			if (m_Icons[0] != null)
			{
				int iconY = (int)(height - (m_LedIconHalfHeight * 2));
				canvas.drawBitmap(m_Icons[0], 0.0f, height-fullarrowimage, m_Paint);
			}
			
			// LAST IMAGE - draw the mask over the bar area
			dst.set(m_LeftOffset, m_TopOffset, m_BarRect.right, m_BarRect.bottom);
			drawMask(canvas);
		}
	}
	
	/**
	 * Fills the triangle from the bar's top-right corner to its bottom-left corner with the
	 * background colour, so the bar shows as a wedge. It then draws the Fire1 readout and finally
	 * the device-state icon.
	 */
	public void drawMask(Canvas canvas)
	{
		int color = m_Paint.getColor();
	
		m_Paint.setColor(getResources().getColor(R.color.ui_background));
		
		m_Path.reset();
		m_Path.setFillType(Path.FillType.EVEN_ODD);
		m_Path.moveTo(dst.right,dst.top);
		m_Path.lineTo(dst.right, dst.bottom);
		m_Path.lineTo(dst.left ,dst.bottom);
		m_Path.close();
		canvas.drawPath(m_Path, m_Paint);
		
		m_Paint.setColor(fire1readoutColor);
		m_Paint.setTextSize(fire1readoutTextsize);
		int Fire1Y = calcPixelPositionOfValue(m_SmokeThresholds.getValue(SmokeThresholds.FIRE1));

		// Places the readout below the Fire1 position by the stroke width, the text height and the
		// arrow height. Here the position comes from the threshold value, unlike the fixed line y
		// used in onDraw.
		float m_Fire1ReadoutY = Fire1Y + m_Paint.getStrokeWidth() + getTextYOffset(m_Fire1Readout, m_Paint) + m_ArrowImage.getHeight();
		canvas.drawText(m_Fire1Readout, m_LeftOffset, m_Fire1ReadoutY, m_Paint);
		m_Paint.setColor(color);
		//first check Active State
		if(!m_DeviceActive)
		{
			canvas.drawBitmap(m_isolatedbitmap, getWidth()-m_isolatedbitmap.getWidth(), getHeight()-m_isolatedbitmap.getHeight(), m_Paint);
		}
		else
		{
	//then if active check  ok or fault state
			if(m_DeviceNormal)
				canvas.drawBitmap(m_normalbitmap, getWidth()-m_normalbitmap.getWidth(), getHeight()-m_normalbitmap.getHeight(), m_Paint);
		}
	}
	/**
	 * Returns the text bounds height. It reuses the shared m_TmpDrawRect, so it is only valid on
	 * the drawing thread.
	 */
	protected int getTextYOffset(String str, Paint paint)
	{
		paint.getTextBounds(str, 0, str.length(), m_TmpDrawRect);
		return m_TmpDrawRect.height();
	}

	@Override
	public void notifyDeviceOKState(boolean OK)
	{
		m_DeviceNormal = OK;
		invalidate();
	}

	@Override
	public void notifyDeviceOperatingState(boolean Active)
	{
		m_DeviceActive = Active;
		invalidate();
	}
}
