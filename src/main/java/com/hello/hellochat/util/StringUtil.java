/*
 * String helpers: a lenient emptiness test and a lookup for the gender label.
 */
package com.hello.hellochat.util;

import android.content.Context;
import android.text.TextUtils;

import com.hello.hellochat.R;

public class StringUtil {
    public static boolean isEmpty(String value) {
        if (value == null) {
            return true;
        }
        // Trimming and upper-casing make inputs such as "  ", " null " or "Undefined" count as
        // empty.
        value = value.trim().toUpperCase();
        return (TextUtils.isEmpty(value) || ("NULL".equals(value)) || ("UNDEFINED".equals(value)));
    }

    public static String convertGenderBool2Str(Context context, Boolean gender) {
        // True maps to the male label. A null gender throws NullPointerException when it is
        // unboxed.
        return gender ? context.getString(R.string.text_gender_m) : context.getString(R.string.text_gender_f);
    }
}
