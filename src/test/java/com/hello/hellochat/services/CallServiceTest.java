/*
 * Checks that CallService reports a failed chat login back to the screen that started it. The
 * pending result that LoginActivity creates with LOGIN_RESULT_CODE carries the error. The screen
 * then shows login_chat_login_error followed by the server's reason and finishes, and no chat user
 * stays signed in.
 */
package com.hello.hellochat.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.hello.hellochat.R;
import com.hello.hellochat.activities.LoginActivity;
import com.hs.gaycamchat.Device;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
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
    public void aFailedChatLoginIsReportedToTheLoginScreenWhichCloses() {
        LoginActivity login = device.launch(LoginActivity.class);
        QBUser user = StandInServer.addUser("me", "pw", "Sam", "{}");
        // The wrong password makes the server answer Unauthorized, which the toast text ends with.
        user.setPassword("wrong");
        CallService.start(login, user, login.createPendingResult(CallService.LOGIN_RESULT_CODE, new Intent(), 0));
        assertTrue(device.runUntil(login::isFinishing, 5000));
        assertEquals(device.app.getString(R.string.login_chat_login_error) + "Unauthorized",
                ShadowToast.getTextOfLatestToast());
        assertNull(QBChatService.getInstance().getUser());
    }
}
