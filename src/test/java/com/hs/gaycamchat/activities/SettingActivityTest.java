/*
 * Follows one stored "AG7" user through the settings screen. The user opens settings from main,
 * earns energy from a video ad, then deletes the account. After deletion the device is expected to
 * sign up again. The test ends with a new MainActivity over the finishing old one and a single
 * freshly created user with "MEN" and "AG5".
 */
package com.hs.gaycamchat.activities;

import static com.hs.gaycamchat.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.hs.gaycamchat.Device;
import com.hs.gaycamchat.R;
import com.quickblox.StandInServer;
import com.quickblox.core.helper.Utils;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Reads the energy label of whichever activity is on top, so callers must know which screen
     * that is.
     */
    private String energy() {
        return ((TextView) device.top().findViewById(R.id.cash_point)).getText().toString();
    }

    @Test
    public void videoAddsEnergyWithoutAStoreAndDeleteSignsTheDeviceUpAgainClosingMain() throws Exception {
        QBUser old = StandInServer.addUser(Utils.generateDeviceId(device.app) + "gcc", "<CHAT_PASSWORD>", "Sam",
                "{\"user_gender\":\"WOMEN\",\"user_isads\":\"true\",\"user_point\":\"AG7\",\"user_nation\":\"NUS\"}");
        device.launch(LoginActivity.class);
        MainActivity main = device.waitFor(MainActivity.class, 10000);
        device.click(R.id.setting_btn);
        device.waitFor(SettingActivity.class, 5000);
        assertEquals("7", energy());
        assertEquals(View.GONE, device.top().findViewById(R.id.cash_store_section).getVisibility());

        device.click(R.id.cash_video_ads);
        // The top's type is checked first because energy() reads the top's label; the video reward
        // takes 7 to 9.
        assertTrue(device.runUntil(() -> device.top() instanceof SettingActivity && energy().equals("9"), 5000));
        assertEquals("AG9", stored(old, "user_point"));

        device.click(R.id.account_delete_section);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new main is told apart from the old one by identity.
        assertTrue(device.runUntil(() -> device.top() instanceof MainActivity && device.top() != main, 10000));
        assertTrue(main.isFinishing());
        assertEquals(1, StandInServer.users().size());
        JSONObject again = new JSONObject(StandInServer.users().get(0).getCustomData());
        assertEquals("MEN", again.getString("user_gender"));
        assertEquals("AG5", again.getString("user_point"));
    }
}
