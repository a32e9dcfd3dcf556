package com.ralretix.ivesda;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.ralretix.avanti.XDataSource;

import java.text.DecimalFormat;

/**
 * Editable threshold view. Drags are applied to a private copy of the thresholds and written to
 * the device when editing ends.
 */
public class SmokeThresholdsEditView extends SmokeThresholdsView implements EditableThresholdTagManager.Owner
{
	//Same as SmokeThresholdsView, except editable 
	public SmokeThresholdsEditView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}
	
	protected SmokeThresholds m_EditedSmokeThresholds = null;
	
	@Override
	protected SmokeThresholds getDrawnSmokeThresholds()
	{
		// While editing is in progress, the edited copy is drawn instead of the device values.
		return m_EditedSmokeThresholds != null ? m_EditedSmokeThresholds : super.getDrawnSmokeThresholds();
	}
	
	/**
	 * Return boolean to indicate whether to re-read the thresholds from
	 * the device view, or leave them alone. We use the SmokeThresholds
	 * object which is set up here as a temporary adjust view, so we
	 * don't support updates while this is set.
	 */
	@Override
	protected boolean readIncomingThresholds()
	{
		// we don't want incoming data changing the thresholds while we're busy editing!
		return m_EditedSmokeThresholds == null;
	}
	
	/**
	 * Abstractify window height here.
	 * @return the height of the window - trivial here, override to provide your own
	 */
	@Override
	public int getWindowHeight()
	{
		return getHeight();
	}
	
	@Override
	public void notifyStartEditing()
	{
		// This stuff we only want to do once..
		if ( m_EditedSmokeThresholds == null )
		{
			// The copy is made only on the first start, so repeated starts keep edits in progress.
			// m_SmokeThresholds must be non-null here.
			m_EditedSmokeThresholds = new SmokeThresholds(m_SmokeThresholds);
		}
		// Tell our parent that we wish to keep the rights to all touch events
		// until further notice, so a containing scroll view doesn't steal them.
		ViewParent parent = getParent();
		// A parent may be absent if the view is detached.
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(true);
	}
	
	/**
	 * See interface comments.
	 * @param Tag - 0-2 for 3-threshold, 0-3 for 4-threshold devices
	 * @param PctChange - generally -1/+1 for dragging
	 * @param FineOrCoarse true is fine (fixed 0.01 steps), false is
	 * coarse and scales by the top threshold reading, so can still end
	 * up as a fraction.
	 * @returns String for the value of the new setting, to be drawn 
	 * above the tag.
	 */
	@Override
	public String notifyTagAdjusted(int Tag, float PctChange, boolean FineOrCoarse)
	{
		float AdjustRange;
		if (FineOrCoarse)
			AdjustRange = .01f;
		else
		{
			// Five keys means four thresholds, because key 0 is not a threshold. Coarse steps
			// scale by the top threshold: PctChange 0.25 with Fire1 2.0 adds 0.5.
			if ( SUBS_KEYS.length==5 )
				AdjustRange = m_EditedSmokeThresholds.getValue(SmokeThresholds.FIRE2); // Fire2 is the top for 4-threshold!
			else
				AdjustRange = m_EditedSmokeThresholds.getValue(SmokeThresholds.FIRE1); // Fire1 is the top for 3-threshold!
		}
		
		float f=PctChange*AdjustRange;
		float currVal = m_EditedSmokeThresholds.getValue(Tag);
		currVal += f;
		m_EditedSmokeThresholds.setValue(Tag, currVal, true);
		// The output shows up to three decimals, so 0.12345 becomes "0.123" and 2.0 becomes "2".
		DecimalFormat df = new DecimalFormat("#.###");
		
		// Keep the top of the sensitivity graph in relation to the edited level, so that its still possible to
		// see the adjust lines!
		// use the final value, not what we were trying to set to, to avoid gross changes of scale!
		float newVal = m_EditedSmokeThresholds.getValue(Tag);
		// The chart range is rescaled only when the top threshold is edited, so lower edits keep
		// the scale steady.
		if ( SUBS_KEYS.length==5 ) // Only rescale for the top threshold
		{
			if (Tag == SmokeThresholds.FIRE2)
				setRange(0, m_MaxBarChartSmokeLevelPercentOfFire2 * newVal);
		}
		else
		{
			if (Tag == SmokeThresholds.FIRE1)
				setRange(0, m_MaxBarChartSmokeLevelPercentOfFire2 * newVal);
		}
			
		calcRects();
		
		return df.format(newVal);
	}
	
	protected XDataSource m_DataSource;
	
	@Override
	public void setStartupData(String[] SubsKeys, XDataSource DS)
	{
		assert(SubsKeys.length > 1);
		
		// There is one tag per threshold key, which excludes key 0.
		m_TagManager = new EditableThresholdTagManager(SubsKeys.length-1, this);
		
		m_DataSource = DS;
			
		super.setStartupData(SubsKeys, DS);
	}
	
	/**
	 * See interface comments.
	 * @param fCancelled
	 */
	@Override
	public void notifyEndEditing(boolean fCancelled)
	{
		// The thresholds before this edit, kept when the edit is cancelled or cannot be sent.
		SmokeThresholds stored = m_SmokeThresholds;
		// Keep the edited thresholds and write them out to the device
		try
		{
			// The clone has its own array, so a later edit does not change the stored thresholds.
			m_SmokeThresholds = (SmokeThresholds)m_EditedSmokeThresholds.clone();
		}
		catch (CloneNotSupportedException e1)
		{
			m_SmokeThresholds = new SmokeThresholds(m_EditedSmokeThresholds);
		}
		
		boolean sent = false;
		try
		{
			if ( !fCancelled )
			{
				// Keys run from the top threshold at index 1 down to Alert at the last index.
				if ( SUBS_KEYS.length==5 )
				{
					String key = m_DataSource.makeWholeKey(SUBS_KEYS[1]);
					m_DataSource.getXLib().setParam(getContext(), key, Float.toString(m_EditedSmokeThresholds.getValue(SmokeThresholds.FIRE2)));
					key = m_DataSource.makeWholeKey(SUBS_KEYS[2]);
					m_DataSource.getXLib().setParam(getContext(), key, Float.toString(m_EditedSmokeThresholds.getValue(SmokeThresholds.FIRE1)));
					key = m_DataSource.makeWholeKey(SUBS_KEYS[3]);
					m_DataSource.getXLib().setParam(getContext(), key, Float.toString(m_EditedSmokeThresholds.getValue(SmokeThresholds.ACTION)));
					key = m_DataSource.makeWholeKey(SUBS_KEYS[4]);
					m_DataSource.getXLib().setParam(getContext(), key, Float.toString(m_EditedSmokeThresholds.getValue(SmokeThresholds.ALERT)));
				}
				else
				{
					String key = m_DataSource.makeWholeKey(SUBS_KEYS[1]);
					m_DataSource.getXLib().setParam(getContext(), key, Float.toString(m_EditedSmokeThresholds.getValue(SmokeThresholds.FIRE1)));
					key = m_DataSource.makeWholeKey(SUBS_KEYS[2]);
					m_DataSource.getXLib().setParam(getContext(), key, Float.toString(m_EditedSmokeThresholds.getValue(SmokeThresholds.ACTION)));
					key = m_DataSource.makeWholeKey(SUBS_KEYS[3]);
					m_DataSource.getXLib().setParam(getContext(), key, Float.toString(m_EditedSmokeThresholds.getValue(SmokeThresholds.ALERT)));
				}
				sent = true;
			}
		} catch (Exception e) {}
		
		// Editing is over, so incoming thresholds are read and drawn again.
		m_EditedSmokeThresholds = null;
		// A cancelled or unsent edit shows the stored thresholds again, with their labels and
		// range; setThreshold counts tags in the five-key layout.
		if (!sent)
			for (int c = 0; c < m_TagManager.getTags().length; c++)
				setThreshold(SUBS_KEYS.length == 5 ? c : c + 1, Float.toString(stored.getValue(c)));
		calcRects(); // Keep the drawn thresholds in step with the stored ones
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Redraw only when the tag manager consumed the event.
		boolean result = ((EditableThresholdTagManager)m_TagManager).onTouchEvent(event);
		if ( result )
			invalidate();
		return result;
	}
}
