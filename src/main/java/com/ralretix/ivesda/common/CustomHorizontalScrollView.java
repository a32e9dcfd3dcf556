/*
 * A horizontal scroller that pages between items one view-width at a time. setFeatureItems stores
 * the item list, installs a touch listener and creates the gesture detector that listener uses, so
 * touches can only be handled after that call. A fling moves mActiveFeature by one and scrolls
 * there. A release or cancel that is not a fling snaps to the nearest page.
 */
package com.ralretix.ivesda.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.List;

public class CustomHorizontalScrollView extends HorizontalScrollView {
	
	/**
	 * Pixel offset added when flinging forward and subtracted when flinging back; it stays 0
	 * unless a subclass sets it.
	 */
	protected int gap;
	private GestureDetector mGestureDetector;
	  private List mItems = null;
	  private int mActiveFeature = 0;
	  private static final int SWIPE_MIN_DISTANCE = 5;
	  private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	public CustomHorizontalScrollView(Context context) {
		super(context);
		
	}
	public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
	    
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	   
	}
	  protected void setFeatureItems(List items) {
		    mItems = items;
		    setOnTouchListener(new OnTouchListener() {
		 
		      @Override
		      public boolean onTouch(View v, MotionEvent event) {
		        if (mGestureDetector.onTouchEvent(event)) {
		          return true;
		        } else if (event.getAction() == MotionEvent.ACTION_UP
		            || event.getAction() == MotionEvent.ACTION_CANCEL) {
		          // Snap to the nearest feature when the touch ends
		          int scrollX = getScrollX();
		          int featureWidth = v.getMeasuredWidth();
		          // Rounds to the nearest page: with scrollX 500 and width 400, (500 + 200) / 400
		          // gives page 1, which scrolls to 400. A width of 0 would divide by zero.
		          mActiveFeature = ((scrollX + (featureWidth/2))/featureWidth);
		          int scrollTo = (mActiveFeature*featureWidth);
		          smoothScrollTo(scrollTo, 0);
		          return true;
		        } else {
		          return false;
		        }
		      }
		    });
		 
		    mGestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
		  }
	  public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		    @Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		    	// A swipe counts only if it travels more than 5 pixels and its horizontal speed is
		    	// above 300 pixels per second. Slower or shorter moves return false, so the touch
		    	// listener falls through to its snap logic on release.
		    	try {
		            //right to left swipe
		            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE 
		                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		              int featureWidth = getMeasuredWidth();
		              // Clamped to the last item: with three items and mActiveFeature at 2, it
		              // stays 2.
		              mActiveFeature = (mActiveFeature < (mItems.size() - 1))? mActiveFeature + 1:mItems.size() -1;
		              
		              smoothScrollTo(mActiveFeature*featureWidth+gap, 0);

		                return true;
		            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE 
		                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		              //left to right swipe
		                 int featureWidth = getMeasuredWidth();
		                 // Clamped at the first item, so a backward fling on page 0 stays there
		                 // and scrolls to minus gap.
		                 mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
		                 smoothScrollTo(mActiveFeature*featureWidth-gap, 0);
		                return true;
		            }
		        } catch (Exception e) {
		            Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
		        }
		        return false;
		      

		    }
		  }

}
