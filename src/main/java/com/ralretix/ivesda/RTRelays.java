/*
 * Builds a relay table across nine table rows. The first column holds row headers: blank at row 0,
 * then one relay name per row. Each key in m_Keys then adds a column whose row 0 shows the key
 * after its first dot and whose rows 1 to 8 are check boxes bound to that key plus the relay name.
 * Every child control whose subscriber is non-null is registered on the data source during
 * setStartupData. The table itself exposes no keys or consumer and only logs data passed to
 * onData.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;

public class RTRelays  extends 	LinearLayout 
	implements 		SubscribingView,
					XDataConsumer,
					XDataSubscriber
{
	protected   XDataSource	m_DataSource;
	protected	String[]		m_Keys;
	/**
	 * Entry i belongs to table row i + 1, since row 0 is the header row, so ROW_IDS has one more
	 * entry than SUB_KEYS.
	 */
	protected  String[] SUB_KEYS = 
		{	"IDS_UI_RELAY_ALERT",
			"IDS_UI_RELAY_ACTION",
			"IDS_UI_RELAY_FIRE1",
			"IDS_UI_RELAY_FIRE2",
			"IDS_UI_RELAY_MINOR_FAULTS",
			"IDS_UI_RELAY_MAJOR_FAULTS",
			"IDS_UI_RELAY_STANDBY",
			"IDS_UI_RELAY_ISOLATE",
		};
	/**
	 * The layout must contain all nine rows, because each lookup result is cast and used with no
	 * null check.
	 */
	protected  int[] ROW_IDS = 
			{
				R.id.row0,
				R.id.row1,
				R.id.row2,
				R.id.row3,
				R.id.row4,
				R.id.row5,
				R.id.row6,
				R.id.row7,
				R.id.row8,
			};
				
		
	/* (non-Javadoc)
	 * @see com.ralretix.ivesda.SubscribingView#getSubscriber()
	 */
	@Override
	public
	XDataSubscriber	getSubscriber()
	{
		return this;
	}

	@Override
	public
	void 			setStartupData(String[] keys, XDataSource DS)
	{
		assert keys.length == 1;
		m_DataSource = DS;
		m_Keys = keys;
		
		
		//row headers
		if(m_Keys != null){
				// First column: row 0 gets an empty cell and row n gets the display string of
				// SUB_KEYS[n - 1], so row 1 shows the string looked up for IDS_UI_RELAY_ALERT.
				for(int dataRow = 0; dataRow < ROW_IDS.length ; dataRow++){
				
						TableRow row = (TableRow)findViewById(ROW_IDS[dataRow]);
						
						View AddMe = 
							LayoutInflater.
							from(getContext()).
							inflate	(	R.layout.ctrl_static_text_view,
									null
								);
						
						// Both inflated layouts must have a root that implements SubscribingView,
						// or these casts throw ClassCastException.
						SubscribingView rtctrl = (SubscribingView)AddMe;
						
						rtctrl.setStartupData(new String[] {(dataRow == 0) ? "" : DS.getXLib().getString(SUB_KEYS[dataRow - 1])},m_DataSource);
						
						XDataSubscriber subs = rtctrl.getSubscriber();
						// A control that returns no subscriber, as a static text does, is added to
						// the row without being registered.
						if(subs != null)
						{
							m_DataSource.addSubscriber(subs);
						}
					row.addView(AddMe);
				}
				
				// getDimension returns pixels as a float, truncated here; it becomes the left
				// padding of each key's header cell.
				int pad = (int) getResources().getDimension(R.dimen.rt_relay_padding_medium);
				//rest of the columns
				for(int keyIndex = 0; keyIndex < m_Keys.length;keyIndex++)
				{
					// Row 0 is this key's header cell and the rest are its per-relay check boxes.
					for(int rowIndex = 0; rowIndex < ROW_IDS.length ; rowIndex++)
					{
							TableRow row = (TableRow)findViewById(ROW_IDS[rowIndex]);
							
							//header
							if(rowIndex == 0)
							{
								View AddMe = 
										LayoutInflater.
										from(getContext()).
										inflate	(	R.layout.ctrl_static_text_view,
												null
											);
								if(AddMe instanceof TextView)
								{
									TextView text = (TextView)AddMe;
									text.setPadding(pad, 0, 0, 0);
								}
								
								SubscribingView rtctrl = (SubscribingView)AddMe;
								
								// The header shows the text after the first dot, so "a.b.c" shows
								// "b.c"; with no dot, indexOf gives -1 and the whole key is shown.
								rtctrl.setStartupData(new String[] {m_Keys[keyIndex].substring(m_Keys[keyIndex].indexOf(".") + 1)},m_DataSource);
								
								row.addView(AddMe);
							}
							else
							{
								
								View AddMe = 
										LayoutInflater.
										from(getContext()).
										inflate	(	R.layout.ctrl_check_box,
												null
											);
								
								View checkbox = AddMe.findViewById(R.id.checkbox);
								
								// The cast requires the check box's parent inside ctrl_check_box
								// to be a LinearLayout.
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) checkbox.getLayoutParams();
								params.setMargins(0, 0, 0, 0);
								checkbox.setLayoutParams(params);
								
								// For key "K" and relay string "S" the check box is bound to
								// "K.S", the same relay string shown in the row header.
								String data = m_Keys[keyIndex] + "." + DS.getXLib().getString(SUB_KEYS[rowIndex - 1]);
								
								SubscribingViewRelays rtctrl = (SubscribingViewRelays)AddMe;
								
								// The row header already names the relay, so the check box's own
								// label is hidden.
								rtctrl.setLabelVisible(false);
								rtctrl.setStartupData(new String[] {data},m_DataSource);
								
								XDataSubscriber subs = rtctrl.getSubscriber();
								if(subs != null)
								{
									m_DataSource.addSubscriber(subs);
								}
								
								row.addView(AddMe);
							}
							
					}
				}
				
			
		}
		
	}

	@Override
	public
	String[] 		getKeys()
	{
		return null;
	}

	@Override
	public
	void 			onSubscribed(XDataSource DS) throws Exception
	{

	}
	@Override
	public
	XDataConsumer getConsumer()
	{
		return null;
	}

	@Override
	public void onData(XDataSource source, String key, String value)
	{
		// Only logs under the tag "iVesda"; nothing on screen changes.
		Log.d("iVesda",key + " " + value);
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
	}

	public RTRelays(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}


}
