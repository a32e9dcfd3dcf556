/*
 * Presents a form that creates or edits a saved network connection and stores it through the
 * XlibIfc library interface. Any arguments Bundle puts the form in edit mode: it loads an
 * EarlierConnectionData from the "data" key and locks the label, and without arguments the form
 * starts empty. onResume registers the fragment as the library's connection callback and builds
 * the form, and onPause clears that callback, so onConnectionCallback reaches the form only while
 * it is resumed. The advanced, store-password and show-password check boxes show or hide rows and
 * rewire keyboard focus order. Save validates the fields, stores the connection, and on success
 * returns to the earlier-connections list in ConnectionSetupActivity.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretix.avanti.ConnectionCallback;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.app.AvantiDisplayApplication;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;
import com.ralretix.ivesda.common.BaseFragment;
import com.ralretix.ivesda.common.EarlierConnectionData;
import com.ralretix.ivesda.util.CommonUtils;
import com.ralretix.ivesda.util.NetworkInfo;
import com.ralretix.ivesda.util.ValidationUtil;

public class CreateConnectionFragment extends BaseFragment implements OnClickListener,
															OnCheckedChangeListener, ConnectionCallback {
	protected EditText m_ConnLabel;
	protected EditText m_IP;
	protected EditText m_Port;
	protected EditText m_Password;
	protected RadioGroup m_ConnType;
	protected CheckBox m_CheckBoxAdvanced;
	
	protected Button m_Connect;
	protected Button m_Cancel;
	protected TextView m_ConnLabel_Text;
	protected  TextView  m_IPAddress_Text;
	protected TextView   m_Port_Text; 
	protected TextView m_Pwd_Text;
	protected Context mContext;
	protected View mContainer;
	protected TableRow m_TableRowForPort;
	
	protected TableRow m_TableRowForPassword;
	protected XDataSource DS;
	protected TableRow m_TableRowForShowPassword;
	protected TableRow m_TableRowForStorePassword;
	protected CheckBox m_CheckBoxShowPassword;
	protected CheckBox m_CheckBoxStorePassword;
	
	/**
	 * Rejects any edit whose resulting text is not a partial dotted IPv4 address of up to four
	 * groups, each one to three digits and at most 255. A trailing dot matches the pattern, so
	 * "192.168." survives while typing, "192.168.300" fails the range check, and "1..2" fails the
	 * pattern. Returning "" drops the typed characters and null keeps them.
	 */
	InputFilter mIpFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Deletions have end == start and skip every check, so removing characters is never
			// blocked.
			if (end > start) {
				String destTxt = dest.toString();
				String resultingTxt = destTxt.substring(0, dstart) + 
						source.subSequence(start, end) + 
						destTxt.substring(dend);
				if (!resultingTxt.matches(
						"^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
					return "";
				} else {
					// split drops trailing empty strings, so "192.168." yields just "192" and
					// "168" and Integer.valueOf never sees an empty group.
					String[] splits = resultingTxt.split("\\.");
					for (int i = 0; i < splits.length; i++) {
						if (Integer.valueOf(splits[i]) > 255) {
							return "";
						}
					}
				}
			}
		return null;
	}
	};
	
	/**
	 * Result of the most recent storeConnection call.
	 */
	private boolean isSuccess;
	/**
	 * Set in updateUi from whether arguments exist. It selects the Save or Update label, the
	 * password rule on save, and the branch taken in onConnectionCallback.
	 */
	protected boolean isEditConn = false;
	/**
	 * True when the edited connection already had a stored password; an empty password field is
	 * then accepted on save.
	 */
	protected boolean pwdWasStored = false;
	/**
	 * Kept after a save so onConnectionCallback can set it as the application label.
	 */
	private String connName = "";
	private String connIP_Address = "";
	private XlibIfc ifc;
	/**
	 * Pass null for a new connection. Any non-null Bundle makes updateUi expect an
	 * EarlierConnectionData under "data".
	 */
	public static CreateConnectionFragment newInstance(Bundle args){
		CreateConnectionFragment frag = new CreateConnectionFragment();
		frag.setArguments(args);
		
		return frag;
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// The view is only inflated here; init looks up its children on each onResume.
		mContainer = LayoutInflater.from(mContext).inflate(R.layout.frag_create_connection, null);
		// The host must be a BaseDataAccessingActivity, or this cast throws.
		ifc = ((BaseDataAccessingActivity) getActivity()).getDataSource().getXLib();
		return mContainer;
	}
	@Override
	public void onResume() {
		super.onResume();
		BaseDataAccessingActivity activtiy = (BaseDataAccessingActivity) getActivity();
		XDataSource ds = activtiy.getDataSource();
		ds.getXLib().setConnectionCallabck(this);
		// init runs on every resume, so listeners, filters and the edit-mode values from updateUi
		// are applied again each time the fragment returns to the foreground.
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BaseDataAccessingActivity activtiy = (BaseDataAccessingActivity) getActivity();
		XDataSource ds = activtiy.getDataSource();
		// Clearing the callback stops library state changes from reaching this form while it is
		// paused.
		ds.getXLib().setConnectionCallabck(null);

	}
	
	/**
	 * Finds the views, sets localised texts through activity.getLabel, installs input filters and
	 * listeners, and then applies edit-mode data. It does nothing if onCreateView has not produced
	 * a view.
	 */
	private void init(){
		if (mContainer != null){
			m_ConnLabel = (EditText)mContainer.findViewById(R.id.edt_conn_label);
			m_IP = (EditText)mContainer.findViewById(R.id.edt_ip);
			m_Port = (EditText)mContainer.findViewById(R.id.edt_port);
			m_Password = (EditText)mContainer.findViewById(R.id.edt_pwd);
			m_ConnType = (RadioGroup) mContainer.findViewById(R.id.connType);
			m_CheckBoxAdvanced = (CheckBox)mContainer.findViewById(R.id.cht_box_advance_option);
			
			m_ConnLabel_Text = (TextView)mContainer.findViewById(R.id.txt_conn_label);
			m_IPAddress_Text = (TextView)mContainer.findViewById(R.id.txt_address);
			m_Port_Text =(TextView) mContainer.findViewById(R.id.txt_port); 
			m_Pwd_Text = (TextView)mContainer.findViewById(R.id.txt_pwd);
			m_Connect = (Button)mContainer.findViewById(R.id.btn_connect);
			m_Cancel = (Button)mContainer.findViewById(R.id.btn_cancel);
			
			m_TableRowForPort = (TableRow)mContainer.findViewById(R.id.tableRow3);
			m_TableRowForPassword = (TableRow)mContainer.findViewById(R.id.tableRow4);
			m_TableRowForShowPassword = (TableRow)mContainer.findViewById(R.id.tableRow7);
			m_TableRowForStorePassword = (TableRow)mContainer.findViewById(R.id.tableRow8);
			m_CheckBoxShowPassword = (CheckBox)mContainer.findViewById(R.id.cht_box_showpassword_option);
			m_CheckBoxStorePassword = (CheckBox)mContainer.findViewById(R.id.cht_box_storepassword_option);
			
			BaseDataAccessingActivity activity = (BaseDataAccessingActivity)getActivity();
			((RadioButton)mContainer.findViewById(R.id.direct)).setText(activity.getLabel(getString(R.string.direct)));
			((RadioButton)mContainer.findViewById(R.id.discover)).setText(activity.getLabel(getString(R.string.discover)));
			
			// The port field accepts only whole numbers from 1 to 65535, enforced as the user
			// types; see InputFilterMinMax.
			InputFilterMinMax filter = new InputFilterMinMax("1", "65535");
			m_Port.setFilters(new InputFilter[] { filter });
			
			// Gives the password field the same typeface as the label field.
			m_Password.setTypeface(m_ConnLabel.getTypeface());
			

			m_ConnLabel_Text.setText(activity.getLabel(getString(R.string.conn_label)));
			m_IPAddress_Text.setText(activity.getLabel(getString(R.string.enter_ip)));
			m_Port_Text.setText(activity.getLabel(getString(R.string.port)));
			m_Pwd_Text.setText(activity.getLabel(getString(R.string.password)));
			m_Cancel.setText(activity.getLabel(getString(R.string.cancel)));
			m_Connect.setText(activity.getLabel(getString(R.string.save)));
			m_CheckBoxAdvanced.setText(activity.getLabel(getString(R.string.connection_advnace_option)));
			m_CheckBoxShowPassword.setText(activity.getLabel(getString(R.string.connection_show_password)));
			m_CheckBoxStorePassword.setText(activity.getLabel(getString(R.string.connection_store_password)));
			
			m_CheckBoxAdvanced.setOnClickListener(this);
			m_CheckBoxShowPassword.setOnClickListener(this);
			m_CheckBoxStorePassword.setOnClickListener(this);
			
			m_Cancel.setOnClickListener(this);
			m_Connect.setOnClickListener(this);
			m_ConnType.setOnCheckedChangeListener(this);
			// Runs after the listeners are attached. It detaches the radio-group listener around
			// its own check() call so the loaded data stays intact.
			updateUi();
			
			m_IP.setFilters(new InputFilter[] {mIpFilter});
		}
		
	}

	public void updateUi() {
		
		BaseDataAccessingActivity activity = (BaseDataAccessingActivity)getActivity();
		DS = activity.getDataSource();
		// Any arguments Bundle, even one without "data", switches to edit mode.
		isEditConn = getArguments() != null ? true : false;
		if(isEditConn) {
			m_Connect.setText(activity.getLabel(getString(R.string.update)));
			EarlierConnectionData data = (EarlierConnectionData) getArguments().getSerializable("data");
			m_IP.setText(data.getIpAddress());
			m_ConnLabel.setText(data.getLabel());
			m_ConnLabel.setEnabled(false);
			m_ConnLabel.setFocusable(false);
			pwdWasStored = data.isPasswordStored();
			m_CheckBoxStorePassword.setChecked(pwdWasStored);
			// Password rows are shown only when a password was stored; otherwise they keep the
			// layout's visibility. The hint tells the user that leaving the field empty keeps the
			// old password.
			if(pwdWasStored) {
				m_TableRowForPassword.setVisibility(View.VISIBLE);
				m_TableRowForShowPassword.setVisibility(View.VISIBLE);
				m_IP.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				m_Password.setHint(activity.getLabel(getString(R.string.connection_unchange_password)));
			}
			m_Port.setText(data.getPort());
			// Without this, check() would fire onCheckedChanged, which for discover replaces m_IP
			// with the Wi-Fi address and disables the field.
			m_ConnType.setOnCheckedChangeListener(null);
			// The comparison ignores case. Any type other than ETH_DIR is shown as discover and
			// hides the IP row.
			boolean isDirect = "ETH_DIR".equalsIgnoreCase(data.getConType());
			m_ConnType.check(isDirect ? R.id.direct : R.id.discover);
			if(!isDirect) {
				mContainer.findViewById(R.id.ip_layout).setVisibility(View.GONE);
			}
			m_ConnType.setOnCheckedChangeListener(this);
			
			m_IP.requestFocus();
		} else {
			m_ConnLabel.requestFocus();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			popMe(this);
			((ConnectionSetupActivity) getActivity()).showEarlierConnectionsFragment();
			break;
		case R.id.btn_connect:
			// Checks run in a fixed order: label, IP present, IP format, then password. The first
			// failure shows one alert, identified by its string key, and nothing is stored.
			if (ValidationUtil.isEmpty(m_ConnLabel)) {
				CommonUtils.showAlert(mContext, "IDS_UI_CONN_ENTER_NAME");
			} else if (ValidationUtil.isEmpty(m_IP)) {
				CommonUtils.showAlert(mContext, "IDS_UI_BAD_IP");
			} else if (!ValidationUtil.isIPValid(m_IP.getText().toString().trim())) {
				CommonUtils.showAlert(mContext, "IDS_UI_BAD_IP");
			} else if (ValidationUtil.isEmpty(m_Password) && 
					((isEditConn && !pwdWasStored && m_CheckBoxStorePassword.isChecked()) ||
					(!isEditConn && m_CheckBoxStorePassword.isChecked()))) {
				// A password is required when Store password is checked, except when editing a
				// connection whose password was already stored.
				CommonUtils.showAlert(mContext, "IDS_UI_ENTER_CURR_PW");
			} else {
				//  all the validation done now store the data
				String port = m_Port.getText().toString().trim();
				String pwd = m_Password.getText().toString().trim();
				// ETH_DIR is used unless the discover button is checked, which gives ETH_ANY.
				String conType = "ETH_DIR";
				if (m_ConnType.getCheckedRadioButtonId() == R.id.discover) {
					conType = "ETH_ANY";
		        }
				connName = m_ConnLabel.getText().toString().trim();
				connIP_Address = m_IP.getText().toString().trim();
				if (port.length() > 0) {
					connIP_Address += (":" + port);
				}
				// The password is passed only when storing it is requested; otherwise the
				// three-argument overload is used.
				if(m_CheckBoxStorePassword.isChecked()) {
					isSuccess = ifc.storeConnection(connName, conType, connIP_Address, pwd);
				} else {
					isSuccess = ifc.storeConnection(connName, conType, connIP_Address);
				}
				AvantiDisplayApplication app = (AvantiDisplayApplication) getActivity().getApplication();
				// On success the form closes and the list is shown. On failure a toast appears and
				// the form stays open for another attempt. Both messages go through the library's
				// getString for localisation.
				if(isSuccess) {
					Toast.makeText(getActivity(), 
							app.getXlib().getString(getResources().getString(R.string.msg_update)), 
							Toast.LENGTH_LONG).show();
					popMe(this);
					((ConnectionSetupActivity) getActivity()).showEarlierConnectionsFragment();
				}
				else {
					Toast.makeText(getActivity(), 
							app.getXlib().getString(getResources().getString(R.string.msg_fail)), 
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Checking Advanced shows the port row and makes the port the next field after the current
		// last field: the password if its row is shown, otherwise the IP. Unchecking makes that
		// field end with Done and hides the port row.
		case R.id.cht_box_advance_option:
			if(m_CheckBoxAdvanced.isChecked()) { 
				if(m_CheckBoxStorePassword.isChecked()) {
					m_Password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					m_Password.setNextFocusForwardId(m_Port.getId());
				} else {
					m_IP.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					m_IP.setNextFocusForwardId(m_Port.getId());
				}
				m_TableRowForPort.setVisibility(View.VISIBLE);
				m_Port.requestFocus();
			} else {
				if(m_CheckBoxStorePassword.isChecked()) {
					m_Password.setImeOptions(EditorInfo.IME_ACTION_DONE);
					m_Password.setNextFocusForwardId(m_Password.getId());
				} else {
					m_IP.setImeOptions(EditorInfo.IME_ACTION_DONE);
					m_IP.setNextFocusForwardId(m_IP.getId());
				}
				m_TableRowForPort.setVisibility(View.GONE);
			}
			break;
		case R.id.cht_box_showpassword_option:
			// Switches between plain text and password input. The typeface is set again after each
			// switch so both states match the label field.
			if (m_CheckBoxShowPassword.isChecked()) {
				m_Password.setInputType(InputType.TYPE_CLASS_TEXT);
				m_Password.setTypeface(m_ConnLabel.getTypeface());
				m_Password.invalidate();
			} else {
				m_Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				m_Password.setTypeface(m_ConnLabel.getTypeface());
				m_Password.invalidate();
			}
			break;
		// Checking Store password shows the password rows and puts the password between the IP
		// and, if Advanced is checked, the port in the focus chain. Unchecking hides the rows,
		// links the IP straight to the port or to Done, and closes the soft keyboard.
		case R.id.cht_box_storepassword_option:
			if(m_CheckBoxStorePassword.isChecked()) {
				m_IP.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				m_IP.setNextFocusForwardId(m_Password.getId());
				if(m_CheckBoxAdvanced.isChecked()) {
					m_Password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					m_Password.setNextFocusForwardId(m_Port.getId());
				} else {
					m_Password.setImeOptions(EditorInfo.IME_ACTION_DONE);
					m_Password.setNextFocusForwardId(m_Password.getId());
				}
				m_TableRowForPassword.setVisibility(View.VISIBLE);
				m_TableRowForShowPassword.setVisibility(View.VISIBLE);
				m_Password.requestFocus();
			} else {
				m_TableRowForPassword.setVisibility(View.GONE);
				m_TableRowForShowPassword.setVisibility(View.GONE);
				if(m_CheckBoxAdvanced.isChecked()) {
					m_IP.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					m_IP.setNextFocusForwardId(m_Port.getId());
				} else {
					m_IP.setImeOptions(EditorInfo.IME_ACTION_DONE);
					m_IP.setNextFocusForwardId(m_IP.getId());
				}
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_Password.getWindowToken(), 0);
			}
		default:
			break;
		}
	}
	
	/**
	 * Holds the typed address while discover is selected, so switching back to direct restores it.
	 */
	protected String ipHolder = "";

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.direct:
				m_IP.setText(ipHolder);
				m_IP.setEnabled(true);
				m_ConnLabel.requestFocus();
				mContainer.findViewById(R.id.ip_layout).setVisibility(View.VISIBLE);
				break;
			case R.id.discover:
				ipHolder = m_IP.getText().toString();
				m_IP.setText(getWifiAddress());
				m_IP.setEnabled(false);
				mContainer.findViewById(R.id.ip_layout).setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns the address reported by the NetworkInfo helper for the current activity.
	 */
	public String getWifiAddress() {
		NetworkInfo n = new NetworkInfo(getActivity());
		return n.getIpAddress();
	}

	
	/**
	 * Accepts a change only if the text as it reads after the change (the new characters in place
	 * of dstart..dend) parses to an int within min..max; a parse failure rejects it. With
	 * 1..65535, typing "5" after "6553" gives 65535 and is kept, while "6" gives 65536 and is
	 * dropped. A lone "0" is below min, so it is rejected.
	 */
	public class InputFilterMinMax implements InputFilter {

		private int min, max;

		public InputFilterMinMax(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public InputFilterMinMax(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			try {
				// Builds the text as it would read after the edit. A deletion has an empty source,
				// so returning "" still lets it through: clearing the field or leaving "0" by
				// deleting is allowed.
				int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
						+ source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
				if (isInRange(min, max, input))
					return null;
			} catch (NumberFormatException nfe) {
			}
			return "";
		}

		private boolean isInRange(int min, int max, int value) {
			// Both bounds are inclusive.
			return (value >= min && value <= max) ? true : false;
		}
	}
	/**
	 * CONN_CONNECTED in edit mode returns to the list. CONN_CONNECTED otherwise ends the presence
	 * subscription, sets the app label and opens NetworkActivity. Any state other than
	 * CONN_TRANSMIT_LIMITED shows a login failure and pops the form. Exceptions are logged and swallowed.
	 */
	@Override
	public void onConnectionCallback(int state) {
		try {
			AvantiDisplayApplication app = (AvantiDisplayApplication) getActivity().getApplication();
			// States are compared by enum ordinal, so the int passed in must follow the
			// declaration order of TConnectionState.
			if(state == XlibIfc.TConnectionState.CONN_CONNECTED.ordinal() && isEditConn) {
				popMe(this);
				((ConnectionSetupActivity) getActivity()).showEarlierConnectionsFragment();
			} else if(state == XlibIfc.TConnectionState.CONN_CONNECTED.ordinal()) {
			// if connection established unsubscribe testing previous connection and launch network box
				try {
					BaseDataAccessingActivity activity = (BaseDataAccessingActivity)getActivity();
					activity.getDataSource().getXLib().unsubscribeDevicePresence();
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				app.setLabel(connName);
				Intent mIntent = new Intent();
				mIntent.setClass(mContext, NetworkActivity.class);
				// Clearing the task leaves NetworkActivity as the only screen, with no setup
				// screens to go back to.
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mIntent);
				
			} else if(state != XlibIfc.TConnectionState.CONN_TRANSMIT_LIMITED.ordinal()) {
				Toast.makeText(getActivity(), 
						app.getXlib().getString(getResources().getString(R.string.connection_login_failed)), 
						Toast.LENGTH_LONG).show();
				popMe(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
