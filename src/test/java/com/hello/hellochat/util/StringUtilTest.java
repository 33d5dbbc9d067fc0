/*
 * Tests two StringUtil helpers. isEmpty counts null, blanks, and the words null and undefined in
 * any case and with surrounding spaces as empty. convertGenderBool2Str maps true to the male
 * gender text and false to the female one.
 */
package com.hello.hellochat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.hello.hellochat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {
    @Test
    public void isEmptyTreatsNullBlankAndPlaceholderWordsAsEmpty() {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty("  "));
        assertTrue(StringUtil.isEmpty(" Null "));
        assertTrue(StringUtil.isEmpty("UnDefined"));
        // Surrounding spaces do not make a real value empty.
        assertFalse(StringUtil.isEmpty(" Sam "));
    }

    @Test
    public void convertGenderBool2StrNamesTheGender() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.text_gender_m), StringUtil.convertGenderBool2Str(context, true));
        assertEquals(context.getString(R.string.text_gender_f), StringUtil.convertGenderBool2Str(context, false));
    }
}
