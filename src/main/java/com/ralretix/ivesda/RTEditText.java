/*
 * Binds a STRING or INT parameter to a labelled EditText. setStartupData stores the source and
 * short key, and onSubscribed checks the type and sets the label. onData replaces the text with
 * each incoming value, and every edit the user makes is written back through the data source as
 * the full text.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;

/*
 * Real-Time Edit. This view is suitable for most basic types - a subscriber with editable text
 */

public class RTEditText extends LinearLayout implements SubscribingView, XDataConsumer, XDataSubscriber, TextWatcher
{
    protected String m_Key;

    protected XDataSource m_DataSource;

    protected TextView m_Label;
    protected EditText m_EditText;

    public RTEditText(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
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
        if (type != XlibIfc.ParamType.STRING && type != XlibIfc.ParamType.INT)
        {
            throw new Exception("RTEditText expects string or int type");
        }

        String label = DS.getXLib().getLabel(key);
        if (label != null)
        {
            m_Label.setText(label);
        }
    }

    // ------------------------------------------------------------------------------

    public XDataConsumer getConsumer()
    {
        return this;

    }

    public void onData(XDataSource source, String key, String value)
    {
        // Incoming keys are whole keys, matched by suffix against the short key.
        if (key.endsWith(m_Key))
        {
            // The watcher is removed while the text is replaced so that a value from the data
            // source is not immediately written back.
            m_EditText.removeTextChangedListener(this);
            m_EditText.setText(value);
            m_EditText.addTextChangedListener(this);
        }
    }

    // ------------------------------------------------------------------------------

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        m_Label = (TextView) findViewById(R.id.label);
        m_EditText = (EditText) findViewById(R.id.edittext);
        // Edits made before setStartupData are not sent, since afterTextChanged needs a data
        // source.
        m_EditText.addTextChangedListener(this);
    }

    // TextWatcher implementation

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    public void afterTextChanged(Editable s)
    {
        // Runs after every change, so typing "42" sends "4" and then "42".
        if (m_DataSource != null)
        {
            m_DataSource.getXLib().setParam(getContext(), m_DataSource.makeWholeKey(m_Key), s.toString());
        }
    }
}
