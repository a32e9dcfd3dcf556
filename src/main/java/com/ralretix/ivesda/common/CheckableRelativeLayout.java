/*
 * A RelativeLayout that acts as a Checkable item and shows its state by colouring a child
 * TextView. setChecked and toggle change the flag and then recolour the label, using the checked
 * or unchecked colour read from the layout attributes.
 */
package com.ralretix.ivesda.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralretix.ivesda.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable 
{
    protected boolean m_Checked = false;
    protected int m_UncheckColour;
    protected int m_CheckColour;
    
    public CheckableRelativeLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckableRelativeLayout, 0, 0);

        try 
        {
            // Red and green are the defaults.
            m_UncheckColour = a.getColor(R.styleable.CheckableRelativeLayout_crl1_uncheckedColour, Color.RED);
            m_CheckColour = a.getColor(R.styleable.CheckableRelativeLayout_crl0_checkedColour, Color.GREEN);
        } 
        finally 
        {
            a.recycle();
        }
    }

    @Override
    public boolean isChecked() 
    {
        return m_Checked;
    }

    @Override
    public void setChecked(boolean checked) 
    {
        m_Checked = checked;
        update();
    }

    @Override
    public void toggle() 
    {
        m_Checked = !m_Checked;
        update();
    }
    
    /**
     * Requires a TextView with id label inside this layout. The colour is only applied on a state
     * change, so the label keeps its XML colour until the first setChecked or toggle.
     */
    protected void update()
    {
        TextView label = (TextView) findViewById(R.id.label);
        label.setTextColor(m_Checked ? m_CheckColour : m_UncheckColour);        
    }
}
