/*
 * Tracks the logged-in access level of a data source and shows the login and password dialogs.
 * onSubscribed reads the pin table's users into a static list and name array shared by all
 * instances, and onData follows changes of the current-level key; each change goes to the
 * AccessLevelListener. createLoginDialog lists the array's names, and the chosen index picks the
 * user that createPasswordDialog logs in with. Level strings are turned into users by searching
 * the static list.
 */
package com.ralretix.ivesda.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.ralretix.avanti.XDataConsumer;
import com.ralretix.avanti.XDataSource;
import com.ralretix.avanti.XDataSubscriber;
import com.ralretix.avanti.XlibIfc;
import com.ralretix.ivesda.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class LoginManager implements XDataSubscriber, XDataConsumer {
    protected static final String ACCESS_LEVEL_KEY = "CurrentAccessLevel";
    protected static final String PIN_TABLE = "PinTable";
    protected static final String USER = "User";

    /**
     * Static, so the instance subscribed last fills it for all of them; onSubscribed replaces it
     * only when the pin table has child keys.
     */
    private static List<AccessLevel> m_LevelsList = new ArrayList<AccessLevel>();
    /**
     * User names in m_LevelsList order; indexes from the dialogs point into this array.
     */
    private static String[] m_LoginLevelsArray = new String[]{};

    private final XDataSource m_DataSource;
    private final AccessLevelListener m_AccessLevelListener;
    /**
     * Cached by getAccessLevel() and replaced by onData.
     */
    private AccessLevel m_currentLevel;
    private final String TAG = LoginManager.class.getSimpleName();

    /**
     * A user name paired with its level as text; the int constants are the level numbers compared
     * against getLevel().
     */
    public static class AccessLevel {
        public static int NONE = 0;
        public static int ADM = 2;
        public static int DST = 3;
        public String name;
        public String value;

        public AccessLevel(String name, String level) {
            this.name = name;
            value = level;
        }

        public String getUser() {
            return name;
        }

        public int getLevel() {
            // A null or non-numeric value gives 0, the NONE level; for example "2" gives 2 and "x"
            // gives 0.
            int retVal = 0;
            try {
                retVal = Integer.valueOf(value);
            } catch (NumberFormatException e) {
            }
            return retVal;
        }

        public boolean isAdminLogin(){
            // Levels 2 and 3 count as admin; 0, 1 or any other number do not.
            return (getLevel() == ADM) || (getLevel() == DST);
        }

    }

    public LoginManager(XDataSource ds, AccessLevelListener client) {
        m_DataSource = ds;
        m_AccessLevelListener = client;
    }

    @Override
    public String[] getKeys() {
        // Keys this subscriber follows; onData acts only on keys ending with the access-level key.
        return new String[]{ACCESS_LEVEL_KEY, PIN_TABLE, USER};
    }

    @Override
    public void onSubscribed(XDataSource ds) {
        // Child keys come back as one comma-separated string; for example "1,2" reads
        // PinTable.1.User and PinTable.1.Level, then the same under 2.
        String pinTableKeys = ds.getXLib().getChildKeys(PIN_TABLE, XlibIfc.ParamRetrieveMode.CHILD_CONTAINERS_ONLY.ordinal());
        if (!TextUtils.isEmpty(pinTableKeys)) {
            m_LevelsList.clear();
            String[] pinIndexes = pinTableKeys.split(",");
            for (String pinIndex : pinIndexes) {
                String user = ds.getXLib().getParam(PIN_TABLE + "." + pinIndex + "." + USER);
                String level = ds.getXLib().getParam(PIN_TABLE + "." + pinIndex + "." + "Level");

                // Rows with an empty user are skipped, so array indexes count only named users.
                if (!TextUtils.isEmpty(user)) {
                    Logger.i("Levels", user);
                    m_LevelsList.add(new AccessLevel(user, level));
                }
            }
            m_LoginLevelsArray = new String[m_LevelsList.size()];
            for (int i = 0; i < m_LevelsList.size(); i++) {
                m_LoginLevelsArray[i] = m_LevelsList.get(i).getUser();
            }
        }
        // Reported even when the table was empty, using whatever list is kept.
        m_AccessLevelListener.onAccessLevelChanged(getAccessLevel(ds));
    }

    @Override
    public XDataConsumer getConsumer() {
        return this;
    }

    public static AccessLevel getAccessLevel(String level) {
        // m_LevelsList keeps the pin table's order, which need not be ascending, so it is searched
        // in order. With several users at one level, the first of them is returned.
        int levelNumber = new AccessLevel("", level).getLevel();
        // For "2" and a list [(op,"1"),(adm,"2")], levelNumber 2 matches index 1 and adm is
        // returned; "5" matches nothing and gives a new NONE user with level 0.
        int index = -1;
        for (int i = 0; i < m_LevelsList.size() && index < 0; i++) {
            if (m_LevelsList.get(i).getLevel() == levelNumber) index = i;
        }
        if (index < 0) {
            return new AccessLevel("NONE", "0");
        }
        return m_LevelsList.get(index);
    }

    public static AccessLevel getAccessLevel(XDataSource ds) {
        String  level = ds.getXLib().getParam(ACCESS_LEVEL_KEY);
        // A missing key is read as level 0.
        if (level == null) {
            level = "0";
        }
        return getAccessLevel(level);
    }

    public AccessLevel getAccessLevel() {
        // Read from the data source only once; after that only onData replaces it.
        if (m_currentLevel == null) {
            m_currentLevel = getAccessLevel(m_DataSource);
        }
        return m_currentLevel;
    }

    @Override
    public void onData(XDataSource source, java.lang.String key, java.lang.String value) {
        // endsWith also matches the key when it comes with a prefix.
        if (key.endsWith(ACCESS_LEVEL_KEY)) {
            m_currentLevel = getAccessLevel(value);
            if (m_AccessLevelListener != null) {
                m_AccessLevelListener.onAccessLevelChanged(m_currentLevel);
            }
        }
    }

    public void createLoginDialog(final BaseDataAccessingActivity parent) {

        // With no users loaded, a toast shows instead and onSubscribed rereads the table, which
        // also notifies the listener again.
        if (m_LoginLevelsArray.length > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            builder.setTitle(parent.getLabel("IDS_UI_LOGIN_AS"));
            builder.setItems(m_LoginLevelsArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, final int index) {
                    // The clicked index is the user's position in m_LoginLevelsArray.
                    createPasswordDialog(parent, index).show();
                }
            });
            builder.setNegativeButton(parent.getLabel("IDS_UI_CANCEL"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    return;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            parent.toast(parent.getLabel("IDS_UI_NO_USERS"));
            onSubscribed(m_DataSource); // trigger re-read of the login levels list
        }
    }

    public Dialog createPasswordDialog(final BaseDataAccessingActivity parent, final int login_level_index) {

            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            builder.setTitle(parent.getLabel("IDS_UI_INPUT_PW"));
            final EditText et_password = new EditText(parent);
            // Numeric keyboard with masked input.
            et_password.setInputType(InputType.TYPE_CLASS_NUMBER);
            et_password.setSingleLine(true);
            et_password.setMaxLines(1);
            et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            builder.setView(et_password);

            builder.setPositiveButton(parent.getLabel("IDS_UI_LOGIN"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String pwd = et_password.getText().toString().trim();
                    // A blank entry after trimming skips the login, and the dialog closes either
                    // way; the login result is only logged, and the shown level changes only when
                    // onData receives a new value.
                    if (!TextUtils.isEmpty(pwd)) {
                        XDataSource ds = parent.getDataSource();
                        boolean status = ds.getXLib().login(m_LoginLevelsArray[login_level_index], pwd);
                        Logger.i("Login Manager", "login status:" + status);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(parent.getLabel("IDS_UI_CANCEL"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            });
            return builder.create();

    }

    public void logout() {
        // The result is only logged; the shown level changes only through onData.
        boolean status = m_DataSource.getXLib().logout();
        Logger.i("iVesda", "Logout status : " + (status ? " success" : "failed"));
    }

    public interface AccessLevelListener {
        public void onAccessLevelChanged(AccessLevel level);
    }

}
