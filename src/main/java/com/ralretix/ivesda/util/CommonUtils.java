/*
 * Static helpers shared by screens: formatting epoch times as date and time strings, building a
 * locale-aware date-time format that includes seconds, resolving and creating a log directory,
 * showing alert dialogs and toasts, and checking connectivity. When the context is a
 * BaseDataAccessingActivity, alert and toast text goes through getLabel, so the strings passed in
 * act as label keys there. The shorter showAlert overloads all pass into the five-argument
 * version, which builds, shows and returns the dialog.
 */
package com.ralretix.ivesda.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretix.ivesda.R;
import com.ralretix.ivesda.common.BaseDataAccessingActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CommonUtils {

    /**
     * Evaluated once at class load, so the log directory is created as a side effect the first
     * time any CommonUtils member is touched.
     */
    public static String LOG_PATH = "" + CommonUtils.getLOGpath();

    /**
     * Returns a two-element array: index 0 is the date as dd/MM/yyyy and index 1 the 24-hour time
     * as HH:mm, both in the default time zone; in UTC, 0 gives 01/01/1970 and 00:00.
     */
    @SuppressLint("SimpleDateFormat")
    public static String[] formatAndGetDate(long milliSeconds) {

        String[] date_time = {"", ""};

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(milliSeconds);

        date_time[0] = dateFormat.format(mCalendar.getTime());

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        date_time[1] = timeFormat.format(mCalendar.getTime());

        return date_time;
    }

    /**
     * Joins the user's date pattern and time pattern with a space, adding seconds to the time
     * part. For "h:mm a", mm is at index 2 and the separator is ':', giving "h:mm:ss a"; with a
     * date pattern of "M/d/yyyy" the result is "M/d/yyyy h:mm:ss a".
     */
    public static SimpleDateFormat getDateTimeLocalFormat(Context mContext) {
        DateFormat df = android.text.format.DateFormat.getTimeFormat(mContext);
        String timePattern = ((SimpleDateFormat) df).toPattern();
        // Insert a seconds field after the minutes, using the same separator
        int index = timePattern.lastIndexOf("mm");
        String newTimePattern = timePattern;
        // Only when mm sits at index 2 or later is a separator copied; otherwise, including when
        // mm is absent, the time pattern stays as it is.
        if (index > 1) {
            char sep = timePattern.charAt(index - 1);
            newTimePattern = timePattern.substring(0, index + 2) + sep + "ss";
            if (timePattern.length() > index + 2) {
                newTimePattern += timePattern.substring(index + 2);
            }
        }

        df = android.text.format.DateFormat.getDateFormat(mContext);
        String datePattern = ((SimpleDateFormat) df).toPattern();
        String dateTimePattern = datePattern + " " + newTimePattern;

        return new SimpleDateFormat(dateTimePattern);
    }

    /**
     * Uses the external storage root when it is mounted, else a root-level path. mkdirs runs on
     * every call, and the path is returned whether or not it made the folders.
     */
    public static String getLOGpath() {
        String file_path;
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            file_path = Environment.getExternalStorageDirectory() + "/IVESDA/logs/";
        } else {
            file_path = "/IVESDA/logs/";
        }

        new File(file_path).mkdirs();
        return file_path;
    }

    public static void showAlert(Context mContext, String msg) {
        showAlert(mContext, "", msg, "", false);
    }

    public static void showAlert(Context mContext, String title, String msg) {
        showAlert(mContext, title, msg, "");
    }

    public static void showAlert(Context mContext, String title, String msg, String okText) {
        showAlert(mContext, title, msg, okText, false);
    }

    /**
     * Same as the message-only alert, but tapping OK also finishes the activity and the dialog
     * cannot be cancelled.
     */
    public static void showAlertWithFinish(Context mContext, String msg) {
        showAlert(mContext, "", msg, "", true);
    }

    /**
     * Button text and message are localized through getLabel only in a BaseDataAccessingActivity.
     * In other contexts an empty okText becomes the platform's OK, so the button is shown.
     */
    public static AlertDialog showAlert(final Context mContext, String title, String msg, String okText, final boolean isFinish) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        if (!TextUtils.isEmpty(title)) {
            alertDialog.setTitle(title);
        }

        if (mContext instanceof BaseDataAccessingActivity) {

            if (TextUtils.isEmpty(okText)) {
                okText = mContext.getString(R.string.ok);
            }
            okText = ((BaseDataAccessingActivity)mContext).getLabel(okText);
        } else if (TextUtils.isEmpty(okText)) {
            okText = mContext.getString(android.R.string.ok);
        }

        // A finishing alert is non-cancelable, so back or an outside tap cannot close it without
        // the activity finishing.
        if (isFinish) {
            alertDialog.setCancelable(false);
        }

        // In a BaseDataAccessingActivity, msg is treated as a label key; elsewhere it is shown as
        // given.
        if (!TextUtils.isEmpty(msg) && mContext instanceof BaseDataAccessingActivity) {
            msg = ((BaseDataAccessingActivity)mContext).getLabel(msg);
        }
        alertDialog.setMessage(msg);

        alertDialog.setIcon(R.mipmap.ic_launcher);

        alertDialog.setPositiveButton(okText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The finish applies only when the context really is an Activity.
                        if (isFinish && mContext instanceof Activity) {
                            ((Activity) mContext).finish();
                        }
                    }
                });

        AlertDialog dialog = alertDialog.create();
        // The message view is looked up after show(), once the dialog's content exists. If that
        // lookup fails, the stack trace is printed and the text keeps its default alignment.
        dialog.show();
        try {
            TextView mText = dialog.findViewById(android.R.id.message);
            mText.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

    public static void networkToast(BaseDataAccessingActivity activity) {
        // The text is the label for this key, so what the user sees depends on the activity's
        // label lookup.
        String message = activity.getLabel("IDS_UI_INIT_NET_FAILED");
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when an active network exists and is connected. A missing service or any
     * exception yields false.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        boolean connection = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                android.net.NetworkInfo net_info = cm.getActiveNetworkInfo();

                if ((net_info != null) && net_info.isConnected()) {
                    connection = true;

                    int type = net_info.getType();
                    switch (type) {
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connection;
    }

}
