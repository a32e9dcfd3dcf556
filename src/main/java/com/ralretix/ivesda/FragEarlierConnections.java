/*
 * Shows the connections stored by the XlibIfc library in a ListView and starts a connection from
 * the one the user picks. The lifecycle sets things up in order: onCreate makes the list and the
 * message separator, onCreateView inflates the views, onActivityCreated caches the data source and
 * fills the list, and onResume registers this fragment as the library's connection callback, which
 * onPause clears. A tap checks the network, asks for a password if none is stored, and calls
 * connect(), which shows a progress dialog and starts initComms. The library reports the outcome
 * through onConnectionCallback, which either shows a toast or opens NetworkActivity. A long press
 * offers editing in CreateConnectionFragment, and a row's delete icon asks for confirmation before
 * deleting the connection through the library.
 */
package com.ralretix.ivesda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;

public class FragEarlierConnections extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ConnectionCallback {
    public static final String TBL_EARLIER_CONNECTION = "tbl_earlier_connection";
    /**
     * Set by updateUi. populateEarlierConnection and the delete dialog read it, so updateUi must
     * run before them, which onActivityCreated ensures by calling it first.
     */
    protected XDataSource DS;
    protected ListView mListView;
    protected ConnectionAdapter mAdapter;
    /**
     * Cleared and refilled on each populate. The adapter keeps its own copy, so deletions go
     * through the adapter and do not change this list.
     */
    private List<EarlierConnectionData> mList;
    protected Context mContext;
    /**
     * Non-null only from connect() showing it until the next connection callback or onPause, each
     * of which dismisses and clears it.
     */
    private ProgressDialog mProgressDialog = null;
    private TextView emptyView;
    private TextView mEarlier_conn_text;

    // msgs
    private String mConnectionMsgSeparator;
    /**
     * Label of the connection being tried. buildConnectionMessage puts it in front of every toast,
     * and a successful connection stores it as the application label.
     */
    private String mConnectionName;

    /**
     * Makes onResume try the last-used connection only on this instance's first resume, not when
     * it resumes again after a pause.
     */
    private boolean mFragmentJustCreated = true;

    /**
     * Set by connect() so that only a connected state following a request from this fragment opens
     * NetworkActivity. Clearing it there stops a repeated connected callback from starting the
     * activity again.
     */
    private boolean connectionRequired = false;

    /**
     * Once refresh(true) sets it, nothing shown resets it, and it forces isConnectionAvailable to
     * return false.
     */
    protected boolean isExistingConnEdit = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Made once per instance, because populateEarlierConnection only clears and refills it.
        mList = new ArrayList<EarlierConnectionData>();
        mConnectionMsgSeparator = this.getActivity().getResources().getString(R.string.connection_message_separator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View view = LayoutInflater.from(mContext).inflate(R.layout.frag_con_earlier, null);
        mListView = (ListView) view.findViewById(R.id.mListView);
        emptyView = (TextView) view.findViewById(R.id.empty);
        mEarlier_conn_text = (TextView)view.findViewById(R.id.earlier_conn_text);
        // The ListView shows emptyView by itself whenever its adapter is missing or has no items.
        mListView.setEmptyView(emptyView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        BaseDataAccessingActivity activtiy = (BaseDataAccessingActivity)this.getActivity();
        XDataSource ds = activtiy.getDataSource();
        // Registered on each resume and cleared in onPause, so the library's callback points at
        // this fragment only while it is resumed.
        ds.getXLib().setConnectionCallabck(this);

        updateUi();

        if (mFragmentJustCreated) {
            // getArguments() must be non-null here, because the flag is read without a null check
            // on the first resume.
            if (getArguments().getBoolean("TryLastUsedConnection")) {
                tryLastUsedConnection();
            }
            mFragmentJustCreated = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        BaseDataAccessingActivity activtiy = (BaseDataAccessingActivity)this.getActivity();
        XDataSource ds = activtiy.getDataSource();
        // Unregistering comes before dismissing the dialog, so no callback reaches this fragment
        // while it is paused.
        ds.getXLib().setConnectionCallabck(null);

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // updateUi has to run first, because it sets DS, which populateEarlierConnection uses
        // right away.
        updateUi();
        mListView.setOnItemLongClickListener(this);
        populateEarlierConnection(mContext);
    }

    /**
     * Refreshes DS and the localized header and empty-list texts. Any exception is printed and
     * ignored, so a failed label lookup does not stop the lifecycle callback that called it.
     */
    private void updateUi()
    {
        try
        {
            BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
            DS = activity.getDataSource();
            mEarlier_conn_text.setText(activity.getLabel(getString(R.string.earlier_connections)));
            this.emptyView.setText(((BaseDataAccessingActivity) getActivity()).getLabel(
                    getString(R.string.no_connection_found)));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Connects automatically to the connection string the library reports as last used, but only
     * when its password is stored, so no prompt is needed. An empty string does nothing, and any
     * exception is only logged.
     */
    private void tryLastUsedConnection()
    {
        try {
            BaseDataAccessingActivity activtiy = (BaseDataAccessingActivity)this.getActivity();
            XDataSource ds = activtiy.getDataSource();
            String lastConnection = ds.getXLib().getLastUsedConnection();
            if (!lastConnection.isEmpty())
            {
                EarlierConnectionData connData = new EarlierConnectionData(lastConnection);
                if (connData.isPasswordStored())
                {
                    mConnectionName = connData.getLabel();
                    if(CommonUtils.isNetworkAvailable(getActivity())){
                        connect(connData.getLabel());
                    }else{
                           Toast.makeText(getActivity(), buildConnectionMessage(R.string.connection_devicewifi), Toast.LENGTH_LONG).show();
                    }

                }
            }
        } catch (Exception e) {
            Log.d("iVesda", e.getMessage());
        }
    }

    /**
     * To Get the Stored connections from the library and populate in the ListView
     */
    private void populateEarlierConnection(Context cntx) {
        mList.clear();
        XlibIfc ifc = DS.getXLib();
        // Stored connections arrive as one string with '|' between entries, so "a|b" gives two
        // entries. split takes a regex, which is why the bar is escaped.
        String AllConnections = ifc.getStoredConnections();
        if (!TextUtils.isEmpty(AllConnections)) {
            String[] AllConnectionList = AllConnections.split("\\|");
            for (String tempConnection : AllConnectionList) {
                try {
                    // An entry the EarlierConnectionData constructor rejects is dropped without
                    // notice, so the list can be shorter than the number of entries.
                    mList.add(new EarlierConnectionData(tempConnection));
                } catch (Exception e) {
                }
            }

            // The header, adapter and click listener are set up only when at least one entry was
            // parsed. Otherwise setEmptyView runs, which also hides the header.
            if (mList.size() > 0) {
                mEarlier_conn_text.setVisibility(View.VISIBLE);
                mAdapter = new ConnectionAdapter(mList);
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(this);
                ((ConnectionSetupActivity) getActivity()).addLeftNavigation();
            } else {
                setEmptyView();
            }

        } else {
            setEmptyView();
        }
    }

    /**
     * To refresh the listview
     */
    public void refresh(boolean isExistingConnEdit) {
        // Reloads the list from the library. When called for an edit, it also records that and
        // removes the left navigation.
        populateEarlierConnection(getActivity());
        if (isExistingConnEdit) {
            this.isExistingConnEdit = true;
            ((ConnectionSetupActivity) getActivity()).removeLeftNavigation();
        }
    }

    /**
     * To set the ListViews Empty View
     */
    public void setEmptyView() {
        ((ConnectionSetupActivity) getActivity()).removeLeftNavigation();
        // Hiding the header matters beyond looks: isConnectionAvailable reads this visibility as
        // its answer.
        mEarlier_conn_text.setVisibility(View.GONE);
        emptyView.setText(((BaseDataAccessingActivity) getActivity()).getLabel(
                getString(R.string.no_connection_found)));
    }

    /*
     * To check whether connection details is available or not
     */
  public boolean isConnectionAvailable() {

    // The answer comes from the header's visibility. It is VISIBLE only after a populate that
    // found entries and GONE after setEmptyView, and while the header view is still null the
    // result stays false.
    boolean isAvailableNotInEditConnection = false;

    if (mEarlier_conn_text != null) {

      if (mEarlier_conn_text.getVisibility() == View.VISIBLE) {

        isAvailableNotInEditConnection = true;
      } else {

        isAvailableNotInEditConnection = false;
      }

    }

    // An edit in progress overrides the visibility check.
    if (isExistingConnEdit) {

      isAvailableNotInEditConnection = false;
    }

    return isAvailableNotInEditConnection;
  }

    /**
     * To show the delete confirmation alert for a stored connection
     */
    protected void showIPDeleteAlert(final EarlierConnectionData mDetails) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        final BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
        alertDialog.setMessage(activity.getLabel(activity
                        .getString(R.string.are_you_sure_you_want_to_delete_the_ip_details_)));
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getLabel(activity.getString(R.string.no)),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getLabel(activity.getString(R.string.yes)),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The library deletes first. Only if that succeeds is the row taken
                            // out of the adapter, and the empty state is shown when it was the
                            // last row.
                            boolean isSucces = DS.getXLib().deleteConnection(mDetails.getLabel());
                            if (isSucces) {
                                mAdapter.removeItem(mDetails);
                                if (mAdapter.getCount() == 0) {
                                    setEmptyView();
                                }
                            }
                            else
                            {
                                // Unlike the other labels, this one is looked up by a literal key
                                // rather than a string resource.
                                String failed = activity.getLabel("IDS_UI_DEL_FAILED");
                                Toast.makeText(getActivity(), failed, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        alertDialog.dismiss();
                    }
                });
        alertDialog.show();
        // Centring has to come after show(), because the dialog creates its message view then. The
        // lookup and cast are wrapped so a missing view does not stop the dialog.
        try {
            ((TextView) alertDialog.findViewById(android.R.id.message))
                    .setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            EarlierConnectionData conObj = (EarlierConnectionData) parent.getAdapter().getItem(position);
            mConnectionName = conObj.getLabel();

            // The network check comes first, so the password dialog is never shown while offline.
            if(CommonUtils.isNetworkAvailable(getActivity())){
                if (!conObj.isPasswordStored())
                {
                    // No stored password means the user is asked for one. The dialog's Connect
                    // button then calls connect() itself.
                    Dialog diag = enterPasswordDialog((BaseDataAccessingActivity)getActivity(), conObj);
                    diag.show();
                } else {
                    connect(conObj.getLabel());
                }
            }else{
                Toast.makeText(getActivity(),  buildConnectionMessage(R.string.connection_devicewifi), Toast.LENGTH_LONG).show();
            }
     } catch (Exception e) {
            Log.d("iVesda", e.getMessage());
        }
    }

    public void connect(String connection)
    {
        // result stays false if an exception is thrown before initComms returns, so the network
        // toast appears for both kinds of failure. An empty name does nothing. The real outcome
        // comes later through onConnectionCallback, which dismisses the dialog shown here.
        boolean result = false;
        if (!connection.isEmpty())
        {
            try {
                BaseDataAccessingActivity activity = (BaseDataAccessingActivity) this.getActivity();
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setMessage(activity.getLabel(getResources().getString(R.string.connection_connecting)) +
                        mConnectionMsgSeparator + connection);
                // Not cancelable, so it stays up until a connection callback or onPause dismisses
                // it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                // Set before initComms, so a callback delivered during or after that call finds it
                // already set.
                connectionRequired = true;
                result = activity.getDataSource().getXLib().initComms(connection);
                mConnectionName = connection;

            }  catch (Exception e)
            {
                Log.d("iVesda", e.getMessage());
            }

            if (!result)
            {
                CommonUtils.networkToast((BaseDataAccessingActivity)getActivity());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showEditConnPopup((EarlierConnectionData) parent.getAdapter().getItem(position));
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;

    }

    /*
     * To show edit connection alert popup
     */
    public void showEditConnPopup(final EarlierConnectionData data) {
        final Bundle b = new Bundle();
        AvantiDisplayApplication app = (AvantiDisplayApplication) this.getActivity().getApplication();
        String connName = app.getLabel();
        // isEditExisting is added only when the chosen connection's label equals the application
        // label, which is set after a successful connection.
        if (data.getLabel().equals(connName)) {
            b.putBoolean("isEditExisting", true);
        }
        b.putSerializable("data", data);
        final BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(activity.getLabel("IDS_UI_CONN_EDIT"));
        builder.setPositiveButton(activity.getLabel(getString(R.string.yes)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CreateConnectionFragment newInstance = CreateConnectionFragment.newInstance(b);
                        newInstance.setTargetFragment(FragEarlierConnections.this, 100);
                        addChildFragment(R.id.detail_content_frame, newInstance, true);
                    }
                });
        builder.setNegativeButton(activity.getLabel(getString(R.string.no)), null);
        AlertDialog dialog = builder.create();
        dialog.show();
        try {
            ((TextView) dialog.findViewById(android.R.id.message))
                    .setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog without showing it. Connect passes the trimmed password to
     * setConnectionPassword before calling connect(), so the password is in place before
     * initComms. Cancel only closes the dialog.
     */
    public Dialog enterPasswordDialog(final BaseDataAccessingActivity parent, final EarlierConnectionData conn)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle(conn.getLabel() + " " + parent.getLabel(getString(R.string.password)));

        final EditText et_password = new EditText(parent);
        // The password variation, together with the transformation method below, masks the typed
        // characters.
        et_password.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et_password.setSingleLine(true);
        et_password.setMaxLines(1);
        et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        builder.setView(et_password);

        builder.setPositiveButton(parent.getLabel(getString(R.string.connect)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Trimmed, so spaces at either end of the typed text are not part of the password.
                String password = et_password.getText().toString().trim();
                parent.getDataSource().getXLib().setConnectionPassword(password);
                dialog.dismiss();

                connect(conn.getLabel());
            }
        });

        builder.setNegativeButton(parent.getLabel(getString(R.string.cancel)), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        return builder.create();
    }

    /**
     * Connection Listener to get the connection updates with respect to devices
     */
    @Override
    public void onConnectionCallback(int state) {
        // Every callback dismisses the progress dialog first, whatever the state, including states
        // the switch below ignores.
        BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        XlibIfc.TConnectionState conn_state;
        // state is an ordinal of TConnectionState. A value outside its range throws
        // ArrayIndexOutOfBoundsException.
        conn_state = XlibIfc.TConnectionState.values()[state];

        switch (conn_state) {
            case CONN_LOGIN_FAILED:
                Toast.makeText(getActivity(), buildConnectionMessage(R.string.connection_login_failed),
                        Toast.LENGTH_LONG).show();
                break;

            case CONN_CONNECTED:
            case CONN_TRANSMIT_LIMITED:

                if (connectionRequired) {
                    connectionRequired = false;
                    try {
                        // Only ClassCastException is caught around the unsubscribe. Any other
                        // exception leaves this method.
                        activity.getDataSource().getXLib().unsubscribeDevicePresence();
                    } catch (ClassCastException e) {
                        Log.d("iVesda", e.getMessage());
                    }

                    AvantiDisplayApplication app = (AvantiDisplayApplication) this
                            .getActivity().getApplication();
                    // Stored so that showEditConnPopup can later recognise this connection as the
                    // current one.
                    app.setLabel(mConnectionName);

                    Intent mIntent = new Intent();
                    mIntent.setClass(mContext, NetworkActivity.class);
                    // CLEAR_TASK with NEW_TASK leaves NetworkActivity as the only activity, so
                    // Back does not return to connection setup.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                }
                break;

            case CONN_OVERLOADED:
                Toast.makeText(getActivity(), buildConnectionMessage(R.string.connection_overloaded),
                        Toast.LENGTH_LONG).show();
                break;

            case CONN_NOT_FOUND:
                Toast.makeText(getActivity(), buildConnectionMessage(R.string.connection_not_found),
                        Toast.LENGTH_LONG).show();
                break;

            default:
                // not handling the other conn states.
                break;
        }
        return;
    }

    /**
     * Joins name, separator and localized text. For example, a connection labelled Office with the
     * not-found message gives "Office" + separator + that text.
     */
    private String buildConnectionMessage(int msgResource)
    {
        BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
        String msg = activity.getLabel(getResources().getString(msgResource));
        return mConnectionName + mConnectionMsgSeparator + msg;
    }

    /**
     * Keeps its own copy of the list, so removeItem and addItem change only the adapter's data.
     * notifyDataSetChanged then redraws the ListView.
     */
    public class ConnectionAdapter extends BaseAdapter {

        private final List<EarlierConnectionData> mList;

        public ConnectionAdapter(List<EarlierConnectionData> list) {
            mList = new ArrayList<EarlierConnectionData>(list);
        }

        public void removeItem(EarlierConnectionData m_Details) {
            // List.remove compares with equals, so which row is removed depends on
            // EarlierConnectionData's equality.
            mList.remove(m_Details);
            notifyDataSetChanged();
        }

        public void addItem(EarlierConnectionData mDetails) {
            mList.add(mDetails);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public EarlierConnectionData getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EarlierConnectionData m_Data = getItem(position);

            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.inflate_connection_item, null);
            }
            TextView txt_connection_name = (TextView) NetworkGridAdapter.ViewHolderPattern.get(convertView,
                    R.id.txt_connection_name);
            TextView txt_time = (TextView) NetworkGridAdapter.ViewHolderPattern.get(convertView, R.id.txt_time);
            TextView txt_date = (TextView) NetworkGridAdapter.ViewHolderPattern.get(convertView, R.id.txt_date);
            ImageView img_delete = (ImageView) NetworkGridAdapter.ViewHolderPattern.get(convertView, R.id.img_delete);

            txt_connection_name.setText(m_Data.getLabel());
            // The view ids do not match their content: the time field shows the full IP address,
            // and the date field below shows the connection type.
            txt_time.setText(m_Data.getFullIpAddress());

            BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
            // A type of ETH_DIR, in any letter case, is labelled direct. Every other type is
            // labelled discover.
            if(m_Data.getConType().equalsIgnoreCase("ETH_DIR")){
                txt_date.setText(activity.getLabel(getString(R.string.direct)));
            }else{
                txt_date.setText(activity.getLabel(getString(R.string.discover)));
            }
            // The row's data goes on the icon as its tag, and the listener reads the tag when
            // clicked. Because every bind sets the tag again, a recycled row deletes the entry it
            // currently shows.
            img_delete.setTag(m_Data);
            img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EarlierConnectionData data = (EarlierConnectionData) v
                            .getTag();
                    showIPDeleteAlert(data);
                }
            });

            return convertView;
        }
    }
}
