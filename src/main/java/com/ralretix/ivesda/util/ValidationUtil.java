/*
 * Static input checks built on Android's Patterns regular expressions and TextUtils.
 */
package com.ralretix.ivesda.util;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtil {

    public static boolean isEmailValid(String emailString) {

        Pattern pattern = Patterns.EMAIL_ADDRESS;
        Matcher matcher = pattern.matcher(emailString);
        return matcher.matches();
    }

    public  static boolean isIPValid(String address) {

        Pattern pattern = Patterns.IP_ADDRESS;
        Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }

    /**
     * A null field counts as empty, as does text that is only whitespace once trimmed.
     */
    public static boolean isEmpty(EditText mEditText) {
        return (mEditText == null) || TextUtils.isEmpty(mEditText.getText().toString().trim());
    }

}
