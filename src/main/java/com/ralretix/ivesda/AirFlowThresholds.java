package com.ralretix.ivesda;

/*
 * Represents a list of threshold values, indexed by constants
 * This was a class specifically to manage editing of this list
 * You can always get a clone of this class and adjust the values to make a temp "showing" thing
 * Then when it's finished editing, you can copy the values into the real thing, and make the temp one yourself again
 */
public class AirFlowThresholds implements Cloneable
{
	/**
	 * Index order runs from lowest to highest; setValue's clamping against neighbours relies on
	 * it.
	 */
	public static final int URGENT_LOW = 0;
	public static final int MINOR_LOW = 1;
	public static final int MINOR_HIGH = 2;
	public static final int URGENT_HIGH = 3;
	
	protected float[] m_Values = new float[4];
	
	public AirFlowThresholds()
	{ 
	}
	
	/*
	 * Deep copy constructor
	 */
	public AirFlowThresholds(AirFlowThresholds copyme)
	{
		// Copies element by element into this object's own array, so later changes to either
		// object do not affect the other.
		for (int c=0; c<m_Values.length; c++)
			m_Values[c] = copyme.m_Values[c];
	}
	
	/*
	 * Get a value indexed to a predefined constant
	 * @param which constant to return the value for
	 * @see URGENT_LOW, MINOR_LOW, etc
	 */
	public float getValue(int which) { assert(which <= URGENT_HIGH && which >= URGENT_LOW); return m_Values[which]; }
	
	/*
	 * Set a value indexed by the constants
	 * @param which What value to modify
	 * @param Value The value
	 * @param makevalid Adjust the value if necessary to make all the values remain valid (above or below another)
	 */
	public void setValue(int which, float value, boolean makevalid)
	{
		// Only checked when assertions are enabled; otherwise an out-of-range index throws
		// ArrayIndexOutOfBoundsException on the next line.
		assert(which <= URGENT_HIGH && which >= URGENT_LOW);
		m_Values[which] = value;
		
		// Make sure the new value remains in range
		// Can only go up till the value below, and down to till the above
		if (makevalid)
		{
			// The lower neighbour is applied first and the upper neighbour second, so the upper
			// one wins if the two conflict; the floor at zero comes last.
			if (which > URGENT_LOW) if (m_Values[which] < m_Values[which-1]) m_Values[which] = m_Values[which-1]; 
			if (which < URGENT_HIGH) if (m_Values[which] > m_Values[which+1]) m_Values[which] = m_Values[which+1]; 

			if (m_Values[which] < 0) m_Values[which] = 0;		// Probably not practical, just good form		
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies fields shallowly, so until the next line the copy shares this
		// object's array.
		AirFlowThresholds copy = (AirFlowThresholds) super.clone();
		copy.m_Values = m_Values.clone();		// The clone must not share the values with this one
		return copy;
	}
	
}
