package com.ralretix.ivesda;

/**
 * A basic, relatively dumb class to store and package up the smoke thresholds.
 * These are stored in a number of different ways and exported to
 * various destinations, this is a convenience class to hold them all.
 * A Fire2 value of 0 indicates a 3-threshold device.
 *
 */
public class SmokeThresholds implements Cloneable
{
	/**
	 * Indexed ALERT..FIRE2. A FIRE2 value of 0 marks a 3-threshold device.
	 */
	protected float[] m_Values = new float[4];
	
	public SmokeThresholds()
	{
		
	}
	
	/**
	 * Copies element by element, so the new object gets its own array.
	 */
	public SmokeThresholds(SmokeThresholds copyme)
	{
		/* lame but effective..*/
		for (int c=0; c<m_Values.length; c++)
			m_Values[c] = copyme.m_Values[c];
	}
	
	public static final int ALERT = 0;
	public static final int ACTION = 1;
	public static final int FIRE1 = 2;
	public static final int FIRE2 = 3;
	/**
	 * The asserts only fire when assertions are enabled. Otherwise index 3 simply returns 0.
	 */
	public float getValue(int which)
	{
		// If 0 Fire2 value, assume its a 3-threshold device..
		if ( m_Values[FIRE2] == 0 )
			assert (which<=FIRE1 && which>=ALERT);
		else
			assert (which<=FIRE2 && which>=ALERT);
		
		return m_Values[which];
	}
	
	/**
	 * Set new value (and optionally maintain validity of all thresholds)
	 * @param which
	 * @param value to set
	 * @param makevalid - if true, clamp the value between its neighbours and to be non-negative
	 */
	public void setValue(int which, float value, boolean makevalid)
	{
		// If 0 Fire2 value, assume its a 3-threshold device..
		if ( m_Values[FIRE2] == 0 )
			assert (which<=FIRE1 && which>=ALERT);
		else
			assert (which<=FIRE2 && which>=ALERT);
		
		m_Values[which] = value;

		// Clamping runs in order: raise to the lower neighbour, cap at the upper neighbour, then
		// floor at 0. For example, ACTION 5 with ALERT 1 and FIRE1 3 becomes 3.
		if (m_Values[FIRE2] == 0)
		{
			
			if (makevalid)
			{
				if (which > ALERT && (m_Values[which] < m_Values[which-1]))
					m_Values[which] = m_Values[which-1];
				if (which < FIRE1 && (m_Values[which] > m_Values[which+1]))
					m_Values[which] = m_Values[which+1];
				
				if (m_Values[which] < 0)
					m_Values[which] = 0;
			}
		}
		else if (makevalid)
		{
			if (which > ALERT && (m_Values[which] < m_Values[which-1]))
				m_Values[which] = m_Values[which-1];
			if (which < FIRE2 && (m_Values[which] > m_Values[which+1]))
				m_Values[which] = m_Values[which+1];
			
			if (m_Values[which] < 0)
				m_Values[which] = 0;
		}
	}

	/**
	 * Basic clone
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies only the field reference, so the clone is given its own m_Values.
		SmokeThresholds copy = (SmokeThresholds) super.clone();
		copy.m_Values = m_Values.clone();
		return copy;
	}
}
