/*
 * Shows a boolean parameter as a localized on or off string, reusing the label, content views and
 * key handling of RTTextView but accepting only BOOL parameters when subscribed.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;

public class RTOnOffTextView extends RTTextView
{
	@Override
	public
	void		onSubscribed(XDataSource DS) throws Exception
	{
		String	key	= DS.makeWholeKey(m_Key);

		XlibIfc.ParamType	type = DS.getXLib().getType(key);

		if	(type != XlibIfc.ParamType.BOOL) {
		
			throw new Exception("RTOnOffTextView expects boolean type only");
		}

		String	label = DS.getXLib().getLabel(key);

		if	(label != null) {

			m_Label.setText(label);
		}
	}

	@Override
     public
	void	onData(XDataSource source, String key, String value)
	{
		// The source passes the whole key, so endsWith lets it match the short m_Key stored at
		// startup.
		if (key.endsWith(m_Key)) {
			if  (TextUtils.isEmpty(value)) {
				m_Content.setText("-");
			}else {
				String bool_value ; 
				// Only the exact value "1" reads as on; any other non-empty value, such as "0" or
				// "true", shows the off string.
				if(value.contentEquals("1"))
					bool_value = m_DataSource.getXLib().getString("IDS_UI_OP_ON");
					
				else
						bool_value = m_DataSource.getXLib().getString("IDS_UI_OP_OFF");

				m_Content.setText(bool_value);
			}
		}
	}

	public
	RTOnOffTextView(Context 			ctx,
				 AttributeSet 	attrs)
	{
		super(ctx, attrs);
	}
}
