/*
 * Binds an ENUM parameter to a labelled Spinner. setStartupData stores the source and short key.
 * onSubscribed checks the type, sets the label and builds the spinner's list from the parameter's
 * comma-separated possible values. onData selects the entry that matches each incoming value, and
 * a user selection is written back through the data source once a value has been received. The
 * adapter is built at most once, by whichever of onSubscribed or onData first finds the possible
 * values available.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

/*
 * Real-Time Combo. This view is suitable for most enum types basically - a subscriber with a drop-down list
 */

public class RTCombo extends LinearLayout implements SubscribingView, XDataConsumer, XDataSubscriber,
        AdapterView.OnItemSelectedListener
{
    /**
     * Kept so the ArrayAdapter can be built later.
     */
    protected Context m_Context;

    protected String m_Key;
    protected ArrayAdapter<String> m_SpinnerAdapter;
    protected XDataSource m_DataSource;
    protected TextView m_Label;
    protected Spinner m_Spinner;
    // Set once the data source has delivered the value; until then the spinner's own selection of
    // its first entry is not the parameter's value.
    protected boolean m_ValueReceived;

    public RTCombo(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        m_Context = ctx;
    }

    // ------------------------------------------------------------------------------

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
        return new String[] { m_Key };
    }

    public void onSubscribed(XDataSource DS) throws Exception
    {
        String key = DS.makeWholeKey(m_Key);
        XlibIfc.ParamType type = DS.getXLib().getType(key);
        if (type != XlibIfc.ParamType.ENUM)
        {
            throw new Exception("RTCombo expects enum type");
        }

        String label = DS.getXLib().getLabel(key);
        if (label != null)
        {
            m_Label.setText(label);
        }

        // If the possible values are not available yet, the list is built on the first onData
        // instead.
        ensurePossibleValuesSet(DS);
    }

    // ------------------------------------------------------------------------------

    public XDataConsumer getConsumer()
    {
        return this;
    }

    public void onData(XDataSource source, String key, String value)
    {
        if (key.endsWith(m_Key))
        {
            m_ValueReceived = true;
            // Builds the list here if onSubscribed could not, so that a value can still be
            // selected.
            ensurePossibleValuesSet(source);
            if (m_SpinnerAdapter != null)
            {
                // getPosition gives the index of the first entry equal to the value, or -1 when
                // the value is not in the list.
                int currpos = m_SpinnerAdapter.getPosition(value);
                m_Spinner.setSelection(currpos);
            }
        }
    }

    // ------------------------------------------------------------------------------

    protected void ensurePossibleValuesSet(XDataSource DS)
    {
        // Once built, the adapter is never rebuilt, so later changes to the possible values are
        // not picked up.
        if (m_SpinnerAdapter == null)
        {
            String key = DS.makeWholeKey(m_Key);
            String val = DS.getXLib().getParamInfo(key, XlibIfc.ParamValue.POSSIBLES.ordinal());
            if (val != null)
            {
                // The split keeps surrounding spaces, so "Low, High" yields "Low" and " High", and
                // incoming values must match entries exactly.
                String possibilities[] = val.split(",");
                m_SpinnerAdapter = new ArrayAdapter<String>(m_Context, android.R.layout.simple_spinner_item, possibilities);
                m_SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_Spinner.setAdapter(m_SpinnerAdapter);
            }
        }
    }

    // ------------------------------------------------------------------------------

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        m_Label = (TextView) findViewById(R.id.label);
        m_Spinner = (Spinner) findViewById(R.id.spinner);
        // The listener is set once the views are found; selections made before a value arrives are
        // filtered in onItemSelected.
        m_Spinner.setOnItemSelectedListener(this);
    }

    // Internal Listener reference
    // ------------------------------------------------------------------------------

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // Nothing is written until a data source, a list of possible values and the value exist.
        if (m_DataSource != null && m_SpinnerAdapter != null && m_ValueReceived)
        {
            // Sends the text of the chosen entry, not its index.
            String curr = m_SpinnerAdapter.getItem(pos);
            m_DataSource.getXLib().setParam(getContext(), m_DataSource.makeWholeKey(m_Key), curr);
        }
    }

    /**
     * Nothing is written when the selection is cleared.
     */
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
