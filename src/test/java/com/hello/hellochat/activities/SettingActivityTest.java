/*
 * Covers the settings screen for this device's signed-in user, who starts at P10. The tests cover
 * ad removal through a paid purchase, the push switch and its pushCheck record on the server, a
 * one-time gender change, the support mail, rewarded videos, and account deletion. Each test
 * launches the screen through Device. Each then checks the custom data stored on the server and
 * the PrefName shared preferences kept on the device.
 */
package com.hello.hellochat.activities;

import static com.hs.gaycamchat.Device.stored;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.hello.hellochat.R;
import com.hs.gaycamchat.Device;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.helper.Utils;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Device device;
    private QBUser user;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        device = new Device();
        user = StandInServer.addUser(Utils.generateDeviceId(device.app) + "gcc", "<qb_user_password>", "Sam",
                "{\"user_gender\":\"MEN\",\"user_isads\":\"true\",\"user_point\":\"P10\",\"user_nation\":\"NUS\"}");
        user.setPassword("<qb_user_password>");
        QBChatService.getInstance().login(user, null);
        device.run(0);
        prefs = device.app.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * True only when exactly one pushCheck record exists, it belongs to this user, and it holds
     * the given ispush value. A second record created instead of an update therefore also fails
     * the check.
     */
    private boolean pushRecordIs(boolean isPush) {
        List<QBCustomObject> records = StandInServer.records("pushCheck");
        return records.size() == 1 && records.get(0).getFields().get("ispush").equals(isPush)
                && records.get(0).getFields().get("userId").equals(user.getId());
    }

    @Test
    public void paidAdRemovalStoresNoAdsAndClosesSettings() {
        // Reuses the store test's billing service so the buy request succeeds and its SKU is
        // recorded.
        CashPointActivityTest.PaidBilling billing = new CashPointActivityTest.PaidBilling();
        device.bindBilling(billing);
        SettingActivity settings = device.launch(SettingActivity.class);
        device.click(R.id.adsdelete_section);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run(0);
        // The ad-removal product id is the shufflepoint_1 string resource.
        assertEquals(device.app.getString(R.string.shufflepoint_1), billing.sku);
        // Handing back RESULT_OK with request code 1001 must store user_isads as false and finish
        // the screen.
        shadowOf(settings).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertTrue(device.runUntil(() -> "false".equals(stored(user, "user_isads")), 5000));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pushSwitchTogglesThePrefAndCreatesThenUpdatesThePushRecord() {
        device.launch(SettingActivity.class);
        // The preference flips at once on each click, while the server record follows
        // asynchronously. The first click creates the record and later clicks must update that
        // same record; tapping the whole section toggles like the switch does.
        device.click(R.id.push_switch_btn);
        assertFalse(prefs.getBoolean("isPushNoti", true));
        assertTrue(device.runUntil(() -> pushRecordIs(false), 5000));

        device.click(R.id.push_switch_btn);
        assertTrue(prefs.getBoolean("isPushNoti", false));
        assertTrue(device.runUntil(() -> pushRecordIs(true), 5000));

        device.click(R.id.push_section);
        assertFalse(prefs.getBoolean("isPushNoti", true));
        assertTrue(device.runUntil(() -> pushRecordIs(false), 5000));
    }

    @Test
    public void genderChangesOnceAndTheSectionIsHiddenNextTime() {
        device.launch(SettingActivity.class);
        device.click(R.id.gender_change_section);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.birthdayPicker)).setValue(1);
        picker.findViewById(R.id.birthday_btn_ok).performClick();
        assertTrue(device.runUntil(() -> stored(user, "user_gender").equals("WOMEN"), 5000));
        assertTrue(prefs.getBoolean("isappGender", false));

        // A second launch reads isappGender and hides the gender section.
        device.launch(SettingActivity.class);
        assertEquals(View.GONE, device.top().findViewById(R.id.gender_change_section).getVisibility());
    }

    @Test
    public void supportMailGoesToTheSupportAddressWithTheUserId() {
        device.launch(SettingActivity.class);
        device.click(R.id.app_support_section);
        // The first intent aimed outside the app must be a SENDTO addressed to the support_email
        // resource, with the user id in the body.
        Intent mail = device.externalIntents.get(0);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {device.app.getString(R.string.support_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("user-id : " + user.getId()));
    }

    @Test
    public void eachRewardedVideoInAVisitAddsTwoPointsAndTheLabelFollows() {
        SettingActivity settings = device.launch(SettingActivity.class);
        // Each video adds two points, from P10 to P12 and then P14. The wait lasts until settings
        // is back on top and its label matches the stored value.
        for (String points : new String[] {"12", "14"}) {
            device.click(R.id.cash_video_ads);
            assertTrue(device.runUntil(() -> device.top() == settings && stored(user, "user_point").equals("P" + points)
                    && ((TextView) settings.findViewById(R.id.cash_point)).getText().toString().equals(points), 5000));
        }
    }

    @Test
    public void deletingTheAccountRemovesTheUserAndReturnsToLoginClosingMain() {
        // Starts from MainActivity so the test can check that deleting the account also finishes
        // main. The user must be removed on the server, and the app must land on LoginActivity
        // with the gender buttons shown for sign-up.
        MainActivity main = device.launch(MainActivity.class);
        device.click(R.id.setting_btn);
        device.waitFor(SettingActivity.class, 5000);
        device.click(R.id.account_delete_section);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginActivity login = device.waitFor(LoginActivity.class, 5000);
        assertNull(StandInServer.user(user.getId()));
        assertTrue(main.isFinishing());
        assertTrue(device.runUntil(() -> login.findViewById(R.id.gender_malebtn).isShown(), 5000));
    }
}
