/*
 * A view that paints its whole area in a background colour and overlays a foreground triangle over
 * the lower-left half. Both colours default to app resources and can be overridden by layout
 * attributes. init then builds the paints, and onSizeChanged rebuilds the triangle for each new
 * size.
 */
package com.ralretix.ivesda.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.View;

import com.ralretix.ivesda.R;

public class FoldedCornerView extends View{

	private ShapeDrawable mDrawable;
	/**
	 * Field initialisers run before the constructor body, so these resource colours are set before
	 * the attributes are read and act as their defaults.
	 */
	private int bgColour = getResources().getColor(R.color.ui_background);
	private int fgColour = getResources().getColor(R.color.ui_fault_list_alternate);
	private Paint bgPaint;
	
	  public FoldedCornerView(Context context) 
	  {
	    super(context);
	    init(context);
	  }

	  public FoldedCornerView(Context context, AttributeSet attrs) 
	  {
	    super(context, attrs);
	    
	    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FoldedCornerView, 0, 0);

        try 
        {
            // The resource colours are the defaults.
            fgColour = a.getColor(R.styleable.FoldedCornerView_fcv0_foregroundColour, fgColour);
            bgColour = a.getColor(R.styleable.FoldedCornerView_fcv1_backgroundColour, bgColour);
        } 
        finally 
        {
            a.recycle();
        }
		    
	    
	    // init must run after the attributes are read, because it copies the colours into the
	    // paints; later changes to the fields do not reach them.
	    init(context);
	  }

	  @Override
	  protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	  {
	    super.onSizeChanged(w, h, oldw, oldh);
	    mDrawable.setBounds(0, 0, w, h);
	    resize(w,h);
	  }
	 
	  protected void init(Context context) 
	  {
	    mDrawable = new ShapeDrawable();
	    mDrawable.getPaint().setColor(fgColour);
	    mDrawable.getPaint().setStyle(Paint.Style.FILL);
	    
	    bgPaint = new Paint();
	    bgPaint.setColor(bgColour);
	  }
	 
	  protected void resize(int w, int h) 
	  {
		// Lower-left triangle filled with the foreground colour
		Path path = new Path();
		path.moveTo(0,0);
		path.lineTo(0,h);
		path.lineTo(w,h);
		path.close();
		// The path's standard size equals the bounds, so it is drawn unscaled.
		mDrawable.setShape(new PathShape(path, w , h));
	  }
	 
	  @Override
	  protected void onDraw(Canvas canvas) 
	  {
		canvas.drawPaint(bgPaint);
		mDrawable.draw(canvas);
	  }	
	
	
}
