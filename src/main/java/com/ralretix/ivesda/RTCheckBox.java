/*
 * Binds a boolean parameter to a child CheckBox that is found by id after inflation.
 * setStartupData stores the data source and short key. onSubscribed checks that the type is BOOL
 * and copies the parameter label onto the checkbox when labels are visible. onData mirrors
 * incoming values into the checked state, and user toggles are written back through the data
 * source as "1" or "0".
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

public class RTCheckBox extends LinearLayout implements SubscribingViewRelays, XDataConsumer, XDataSubscriber, CompoundButton.OnCheckedChangeListener
{
    protected String m_Key;
    protected CheckBox m_CheckBox;
    protected XDataSource m_DataSource;
    /**
     * Must be changed before onSubscribed to affect the label, since the label is only applied
     * there.
     */
    protected boolean m_isLabelVisible = true;

    public RTCheckBox(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    public void setLabelVisible(boolean isLabelVisible)
    {
        m_isLabelVisible = isLabelVisible;
    }
    // -------------------------------

    public XDataSubscriber getSubscriber()
    {
        return this;
    }

    public void setStartupData(String[] data, XDataSource DS)
    {
        assert (data.length == 1);
        m_DataSource = DS;
        m_Key = data[0];
    }

    public String[] getKeys()
    {
        // A new one-element array is built on each call.
        return new String[] { m_Key };
    }

    public void onSubscribed(XDataSource DS) throws Exception
    {
        String key = DS.makeWholeKey(m_Key);
        XlibIfc.ParamType type = DS.getXLib().getType(key);
        if (type != XlibIfc.ParamType.BOOL)
        {
            throw new Exception("RTCheckBox expects bool type");
        }

        String label = DS.getXLib().getLabel(key);
        if (label != null && m_isLabelVisible)
        {
            m_CheckBox.setText(label);
        }
    }

    // -------------------------------

    public XDataConsumer getConsumer()
    {
        return this;
    }

    public void onData(XDataSource source, String key, String value)
    {
        if (key.endsWith(m_Key))
        {
            // Only the exact string "1" counts as checked; any other value unchecks the box.
            boolean checked = value.contentEquals("1");
            // The listener is detached around setChecked so that a value coming from the data
            // source is not written straight back as a user change.
            m_CheckBox.setOnCheckedChangeListener(null);
            m_CheckBox.setChecked(checked);
            m_CheckBox.setOnCheckedChangeListener(this);
        }
    }

    // --------------------------------

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // The layout must contain a CheckBox with this id; onSubscribed and onData use it, so
        // inflation has to finish before either runs.
        m_CheckBox = (CheckBox) findViewById(R.id.checkbox);

        m_CheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked)
    {
        // Without a data source from setStartupData, the toggle stays local.
        if (m_DataSource != null)
        {
            m_DataSource.getXLib().setParam(getContext(), m_DataSource.makeWholeKey(m_Key), checked ? "1" : "0");
        }
    }
}
