/*
 * Fragment that draws a navigation bar. Layout attributes read in onInflate choose its optional
 * left, right, main-setting and login buttons, and onCreateView builds each one into its own
 * frame. Left, right and main-setting clicks go to the host activity, which must implement
 * NavListener and be a BaseDataAccessingActivity. In onResume a LoginManager, and optionally a
 * DeviceNavLabelBuilder for the banner, are subscribed to the activity's data source; onPause
 * unsubscribes and drops them, so each resume starts fresh subscriptions. Access-level and
 * device-label changes come back through the two listener callbacks.
 */
package com.ralretix.ivesda.common;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralretix.avanti.XDataSource;
import com.ralretix.ivesda.R;
import com.ralretix.ivesda.SplashScreen;

public class FragNavBar extends Fragment implements DeviceNavLabelBuilder.DeviceNavBuilderListener, LoginManager.AccessLevelListener {

    protected TextView m_Label;
    /**
     * Found first in the main-setting view and then in the login view; when both are configured,
     * the login view's text view is kept because it is found last.
     */
    protected TextView m_AccessLevelLabel;
    protected Button m_LoginBtn = null;
    /**
     * Layout resource ids read in onInflate; onCreateView inflates only the nonzero ones.
     */
    protected int m_LeftNav = 0;
    protected int m_RightNav = 0;
    protected int m_LoginNav = 0;
    protected int m_Main_Setting_Nav = 0;
    /**
     * When true, onResume subscribes a DeviceNavLabelBuilder, and its onDeviceStringChanged calls
     * replace the banner text.
     */
    protected boolean m_AttrLabelBuilder = false;
    View mFragNavBarView;
    protected NavListener m_NavListener;
    protected DeviceNavLabelBuilder m_LabelBuilder = null;
    protected LoginManager m_LoginManager = null;

    private View m_LeftBtn;
    private View m_RightBtn;
    private View m_MainSettingBtn;


    // Container Activity must implement this interface
    public interface NavListener {
        public void onNavBarNavigation(NavType nav);

        public void onNavBarNavigation(NavType nav, View src);
    }

    public enum NavType {NAV_LEFT, NAV_RIGHT}

    /**
     * Label keys from the layout attributes; onResume resolves them through the activity's
     * getLabel before showing them on the buttons.
     */
    private String m_Left_Label_Text;
    private String m_Right_Label_Text;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here fails at attach time rather than at the first button click.
            m_NavListener = (NavListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("activity did not implement NavListener");
        }
        try {
            // The result is not used; the cast only checks the type, because onCreateView,
            // onResume and onPause later cast getActivity() to BaseDataAccessingActivity.
            BaseDataAccessingActivity testA = (BaseDataAccessingActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("activity did not implement BaseDataAccessingActivity");
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray a = activity.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.NavBar,
                0, 0);

        try {
            // A resource id of 0 means that button is not shown.
            m_LeftNav = a.getResourceId(R.styleable.NavBar_nb0_leftNav, 0);
            m_Right_Label_Text = a.getString(R.styleable.NavBar_nb4_rightLabel);
            m_Left_Label_Text = a.getString(R.styleable.NavBar_nb5_leftLabel);
            m_RightNav = a.getResourceId(R.styleable.NavBar_nb1_rightNav, 0);
            m_LoginNav = a.getResourceId(R.styleable.NavBar_nb2_loginNav, 0);
            m_Main_Setting_Nav = a.getResourceId(R.styleable.NavBar_nb3_mainSettingNav, 0);
            m_AttrLabelBuilder = a.getBoolean(R.styleable.NavBar_nb6_labelBuilder, false);
        } finally {
            // Styled attributes must be recycled after use, and finally does this even if a lookup
            // throws.
            a.recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mFragNavBarView = inflater.inflate(R.layout.frag_nav_bar, container, false);
        m_Label = (TextView) mFragNavBarView.findViewById(R.id.nav_banner);
        if (m_Label != null) {
            m_Label.setSelected(true);
        }
        FrameLayout Left = (FrameLayout) mFragNavBarView.findViewById(R.id.nav_left);
        FrameLayout Right = (FrameLayout) mFragNavBarView.findViewById(R.id.nav_right);

        FrameLayout login = (FrameLayout) mFragNavBarView.findViewById(R.id.nav_login);
        FrameLayout mainSetting = (FrameLayout) mFragNavBarView.findViewById(R.id.nav_main_setting);

        if (m_LeftNav != 0) {
            // The container is passed only for layout parameters (attach is false); the view is
            // then added to the left frame.
            m_LeftBtn = inflater.inflate(m_LeftNav, container, false);
            m_LeftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_NavListener.onNavBarNavigation(NavType.NAV_LEFT);
                }
            });
            Left.addView(m_LeftBtn);
        }
        if (m_RightNav != 0) {
            m_RightBtn = inflater.inflate(m_RightNav, container, false);
            m_RightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    m_NavListener.onNavBarNavigation(NavType.NAV_RIGHT);
                }
            });

            Right.addView(m_RightBtn);
        }


        if (m_Main_Setting_Nav != 0) {
            View v = inflater.inflate(m_Main_Setting_Nav, container, false);
            m_MainSettingBtn = (Button) v.findViewById(R.id.login_button);
            m_AccessLevelLabel = (TextView) v.findViewById(R.id.login_access_level);
            m_MainSettingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Reports NAV_RIGHT like the right button, but through the two-argument
                    // callback with the button as its source.
                    m_NavListener.onNavBarNavigation(NavType.NAV_RIGHT, m_MainSettingBtn);
                }
            });
            mainSetting.addView(v);

        } else if (m_LoginNav != 0) {
            // With a login button but no main-setting button, the right frame is hidden, so no
            // right button shows even if one was configured.
            Right.setVisibility(View.GONE);
        }

        if (m_LoginNav != 0) {
            View v = inflater.inflate(m_LoginNav, container, false);
            m_LoginBtn = (Button) v.findViewById(R.id.login_button);
            m_AccessLevelLabel = (TextView) v.findViewById(R.id.login_access_level);
            // With the login feature off the button is hidden, but it is still wired, so
            // onAccessLevelChanged can still set its text.
            if (!SplashScreen.g_LoginFeat) {
                m_LoginBtn.setVisibility(View.GONE);
            }

            m_LoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    BaseDataAccessingActivity parent = (BaseDataAccessingActivity) getActivity();
                    XDataSource dataSource = parent.getDataSource();
                    // Logs out when a data source exists and its stored level resolves to a user
                    // above NONE; otherwise, including when there is no data source, the user list
                    // dialog opens. m_LoginManager is only set in onResume, so this needs the
                    // click to come after resume.
                    if (dataSource != null && LoginManager.getAccessLevel(parent.getDataSource()).getLevel() != LoginManager.AccessLevel.NONE) {
                        m_LoginManager.logout();
                    } else {
                        m_LoginManager.createLoginDialog(parent);
                    }
                }
            });
            login.addView(v);
        }

        return mFragNavBarView;
    }

    public void setLabel(String s) {
        // getView() is null before onCreateView returns and after the view is destroyed, and the
        // call is then ignored.
        View view = this.getView();
        if (view != null) {
            TextView tv = (TextView) view.findViewById(R.id.nav_banner);
            tv.setText(s);
            tv.setSelected(true);
        }
    }

    public void setLeftLabel(String s) {
        // Only Button layouts take text; other view types and an unconfigured button leave the
        // call with no effect.
        if (m_LeftBtn != null && m_LeftBtn instanceof Button) {
            ((TextView) m_LeftBtn).setText(s);
        }
    }

    public void setRightLabel(String s) {
        if (m_RightBtn != null && m_RightBtn instanceof Button) {
            ((TextView) m_RightBtn).setText(s);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        BaseDataAccessingActivity parent = (BaseDataAccessingActivity) getActivity();
        XDataSource ds = parent.getDataSource();
        // Null on the first resume and after every pause, so each resume after a pause creates and
        // subscribes new listeners.
        if (m_LoginManager == null) {

            if (m_AttrLabelBuilder) {
                // The builder gets the data source's root key and this fragment as its listener.
                m_LabelBuilder = new DeviceNavLabelBuilder(ds.getRootKey(), this);
                ds.addSubscriber(m_LabelBuilder);
            }
            m_LoginManager = new LoginManager(ds, this);
            // The LoginManager reads users in onSubscribed and reports levels back through
            // onAccessLevelChanged.
            ds.addSubscriber(m_LoginManager);
        }

        if (m_RightNav != 0 && m_RightBtn instanceof Button) {
            // The attribute text is a key, and the text finally shown is what the activity's
            // getLabel returns for it.
            if (m_Right_Label_Text != null) {
                ((Button) m_RightBtn).setText(m_Right_Label_Text);
                BaseDataAccessingActivity da = (BaseDataAccessingActivity) getActivity();
                ((Button) m_RightBtn).setText(da.getLabel(m_Right_Label_Text));
            }
        }

        if (m_LeftNav != 0 && m_LeftBtn instanceof Button) {
            if (m_Left_Label_Text != null) {
                ((Button) m_LeftBtn).setText(m_Left_Label_Text);
                BaseDataAccessingActivity da = (BaseDataAccessingActivity) getActivity();
                ((Button) m_LeftBtn).setText(da.getLabel(m_Left_Label_Text));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_LoginManager != null) {
            BaseDataAccessingActivity parent = (BaseDataAccessingActivity) getActivity();
            XDataSource ds = parent.getDataSource();
            // Unsubscribes the listeners made in onResume; nulling m_LoginManager makes the next
            // onResume build new ones.
            ds.removeSubscriber(m_LoginManager);
            if (m_LabelBuilder != null) ds.removeSubscriber(m_LabelBuilder);
            m_LoginManager = null;
        }
    }

    /**
     * @return the left or right button if either have been defined in the XML
     */
    public View getButton(int type) {
        // Takes an ordinal: 0 gives the left button, 1 the right button and any other value null;
        // a button that was never configured is also null.
        return (type == NavType.NAV_LEFT.ordinal()) ? m_LeftBtn : (type == NavType.NAV_RIGHT.ordinal()) ? m_RightBtn : null;
    }

    @Override
    public void onDeviceStringChanged(String label) {
        setLabel(label);
    }

    @Override
    public void onAccessLevelChanged(LoginManager.AccessLevel level) {
        if (m_LoginBtn != null) {
            BaseDataAccessingActivity activity = (BaseDataAccessingActivity) getActivity();
            // NONE shows the login text and clears the user; any other level shows the user's name
            // and the logout text, both texts resolved through the activity's getLabel.
            if (LoginManager.AccessLevel.NONE == level.getLevel()) {
                m_LoginBtn.setText(activity.getLabel(getString(R.string.login)));
                m_AccessLevelLabel.setText("");
            } else {
                m_AccessLevelLabel.setText(level.getUser());
                m_LoginBtn.setText(activity.getLabel(getString(R.string.logout)));
            }
        }
    }

}
