package com.hs.gaycamchat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.hs.gaycamchat.Device;
import com.hs.gaycamchat.R;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.helper.Utils;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void newDeviceSignsUpLogsInToChatAndReachesMainThroughTheInterstitial() throws Exception {
        // With no user stored for this device, login must sign it up; the 10 s wait covers the
        // sign-up, the chat login and any screens started on the way.
        device.launch(LoginActivity.class);
        MainActivity main = device.waitFor(MainActivity.class, 10000);

        QBUser stored = StandInServer.users().get(0);
        assertEquals(1, StandInServer.users().size());
        // The login is the device id with "gcc" appended, so a later launch on the same device
        // finds the same user, as the next test relies on.
        assertEquals(Utils.generateDeviceId(device.app) + "gcc", stored.getLogin());
        JSONObject data = new JSONObject(stored.getCustomData());
        assertEquals("MEN", data.getString("user_gender"));
        assertEquals("AG5", data.getString("user_point"));
        // The chat service must be logged in as the very user just stored on the server.
        assertEquals(stored.getId(), QBChatService.getInstance().getUser().getId());
        // A stored point of "AG5" is expected to show as "5" on the energy label.
        assertEquals("5", ((TextView) main.findViewById(R.id.cash_point)).getText().toString());
        // A new user is left with a dialog showing over main; the nickname test below casts this
        // dialog to the prompt it fills in.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storedDeviceSignsInWithoutASecondUser() throws Exception {
        // A user with this device's login already on the server makes login sign in instead of
        // signing up, so the user count must stay at one.
        StandInServer.addUser(Utils.generateDeviceId(device.app) + "gcc", "<CHAT_PASSWORD>", "Sam",
                "{\"user_gender\":\"WOMEN\",\"user_isads\":\"true\",\"user_point\":\"AG7\",\"user_nation\":\"NUS\"}");
        device.launch(LoginActivity.class);
        MainActivity main = device.waitFor(MainActivity.class, 10000);

        assertEquals(1, StandInServer.users().size());
        assertEquals("7", ((TextView) main.findViewById(R.id.cash_point)).getText().toString());
        // Passes both when no dialog was ever created and when the latest one is closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nicknameNeeds4To15CharactersAndBecomesTheFullName() {
        device.launch(LoginActivity.class);
        device.waitFor(MainActivity.class, 10000);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(prompt).getView();
        // "Sam" has 3 characters and "SamFromSanDiego1" has 16, so both fall outside 4 to 15 and
        // must be refused with the prompt left open; the toast is reset each round so the check
        // sees only this click's toast.
        for (String name : new String[] {"Sam", "SamFromSanDiego1"}) {
            ShadowToast.reset();
            input.setText(name);
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            device.run(0);
            assertEquals(device.app.getString(R.string.login_error_nickname), ShadowToast.getTextOfLatestToast());
            assertTrue(prompt.isShowing());
        }
        // 15 characters, the longest accepted: the prompt closes and the name is stored as the
        // user's full name on the server.
        input.setText("SamFromSanDiego");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(device.runUntil(() -> !prompt.isShowing(), 5000));
        assertEquals("SamFromSanDiego", StandInServer.users().get(0).getFullName());
    }

    @Test
    public void noEnergyStartOnlyToastsAndQueuesNothing() {
        // A stored point of "AG0" leaves no energy to spend on a match.
        QBUser user = StandInServer.addUser(Utils.generateDeviceId(device.app) + "gcc", "<CHAT_PASSWORD>", "Sam",
                "{\"user_gender\":\"MEN\",\"user_isads\":\"true\",\"user_point\":\"AG0\",\"user_nation\":\"NUS\"}");
        device.launch(LoginActivity.class);
        MainActivity main = device.waitFor(MainActivity.class, 10000);
        // Start is clicked only once main holds its private socket, read by reflection, so the
        // missing energy and not a missing connection is what stops the match.
        assertTrue(device.runUntil(() -> ReflectionHelpers.getField(main, "mSocket") != null, 5000));
        device.click(R.id.btn_start);
        assertEquals(device.app.getString(R.string.anergy_matching_not_point), ShadowToast.getTextOfLatestToast());
        device.run(1000);
        // After a second of running, the match server's waiting list, kept as strings, must still
        // lack this user's id.
        assertFalse(Device.matchServer().waitingUserIds().contains(user.getId().toString()));
    }
}
