/*
 * Relative layout that implements Checkable by recolouring its child TextView with id label, using
 * checked and unchecked colours read from XML; setChecked and toggle change the flag and then
 * recolour.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    /**
     * Starts unchecked, but no colour is applied until setChecked or toggle runs, so the label
     * keeps its XML colour until then.
     */
    protected boolean m_Checked = false;
    protected int m_UncheckColour;
    protected int m_CheckColour;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read xml file for attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CheckableRelativeLayout,
                0, 0);

        try {
            // The defaults are opaque red and green.
            m_UncheckColour = a.getColor(R.styleable.CheckableRelativeLayout_crl1_uncheckedColour, Color.RED);
            m_CheckColour = a.getColor(R.styleable.CheckableRelativeLayout_crl0_checkedColour, Color.GREEN);
        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean isChecked() {
        return m_Checked;
    }

    @Override
    public void setChecked(boolean check) {
        m_Checked = check;
        update();
    }

    @Override
    public void toggle() {
        m_Checked = !m_Checked;
        update();
    }


    protected void update() {
        // A TextView with id label must be among the children; otherwise the cast or the
        // setTextColor call fails.
        TextView label = (TextView) findViewById(R.id.label);

        label.setTextColor(m_Checked ? m_CheckColour : m_UncheckColour);
    }
}
