/*
 * Checks the start screen's sign-in paths for the account whose login is this device's id followed
 * by gcc. An existing account signs in and reaches MainActivity, with any tag-style profile moved
 * into JSON custom data. A device with no account sees the gender choice and signs up with default
 * data. A sign-up clash closes the screen with an error. Each test asserts both the user record on
 * the server and the chat session left behind.
 */
package com.hello.hellochat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.hello.hellochat.R;
import com.hs.gaycamchat.Device;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.helper.Utils;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Device device;
    private String login;

    @Before
    public void setUp() {
        device = new Device();
        login = Utils.generateDeviceId(device.app) + "gcc";
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void storedDeviceWithTagsSignsInAndMovesTheTagsIntoCustomData() throws Exception {
        QBUser user = StandInServer.addUser(login, "<qb_user_password>", "Sam", null);
        // The test expects the four tags after the leading x to land in user_gender, user_isads,
        // user_point and user_nation, with the tags cleared afterwards.
        user.setTags(new StringifyArrayList<>(Arrays.asList("x", "WOMEN", "false", "P70", "NKR")));
        StandInServer.serveUpdateUser(user);
        device.launch(LoginActivity.class);
        MainActivity main = device.waitFor(MainActivity.class, 10000);

        QBUser stored = StandInServer.user(user.getId());
        JSONObject data = new JSONObject(stored.getCustomData());
        assertEquals("WOMEN", data.getString("user_gender"));
        assertEquals("false", data.getString("user_isads"));
        assertEquals("P70", data.getString("user_point"));
        assertEquals("NKR", data.getString("user_nation"));
        assertTrue(stored.getTags().isEmpty());
        // Signing in with the stored account must not create a second user.
        assertEquals(1, StandInServer.users().size());
        assertEquals(user.getId(), QBChatService.getInstance().getUser().getId());
        // The main screen shows points without the P prefix: P70 becomes 70.
        assertEquals("70", ((TextView) main.findViewById(R.id.cash_point)).getText().toString());
    }

    @Test
    public void newDeviceChoosesFemaleAndSignsUpWithAHundredPoints() throws Exception {
        LoginActivity activity = device.launch(LoginActivity.class);
        // With no stored account the login view becomes visible, and nothing is created until a
        // gender is chosen.
        assertTrue(device.runUntil(() -> activity.findViewById(R.id.login_view).getVisibility() == View.VISIBLE, 5000));
        assertTrue(StandInServer.users().isEmpty());

        // Choosing female signs up with WOMEN, P100 and nation NUS.
        device.click(R.id.gender_femalebtn);
        MainActivity main = device.waitFor(MainActivity.class, 10000);
        QBUser stored = StandInServer.userByLogin(login);
        JSONObject data = new JSONObject(stored.getCustomData());
        assertEquals("WOMEN", data.getString("user_gender"));
        assertEquals("P100", data.getString("user_point"));
        assertEquals("NUS", data.getString("user_nation"));
        assertEquals(stored.getId(), QBChatService.getInstance().getUser().getId());
        assertEquals("100", ((TextView) main.findViewById(R.id.cash_point)).getText().toString());
    }

    @Test
    public void aStoredUserWithAnotherPasswordFailsSignUpAndLoginCloses() throws Exception {
        // An account already holds this login with a different password, so the sign-up after the
        // gender tap fails. The test then expects the sign_up_error toast, the screen finishing,
        // still exactly one user, and no chat session.
        StandInServer.addUser(login, "other", "Sam", "{}");
        LoginActivity activity = device.launch(LoginActivity.class);
        assertTrue(device.runUntil(() -> activity.findViewById(R.id.login_view).getVisibility() == View.VISIBLE, 5000));
        device.click(R.id.gender_malebtn);

        assertTrue(device.runUntil(activity::isFinishing, 5000));
        assertEquals(device.app.getString(R.string.sign_up_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, StandInServer.users().size());
        assertNull(QBChatService.getInstance().getUser());
    }
}
