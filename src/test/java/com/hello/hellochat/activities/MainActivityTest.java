/*
 * Tests the matching screen against a local matching server reached through a socket.io client.
 * launchMain signs in a user with a given gender and point balance, opens MainActivity, and waits
 * until the screen's private socket is connected. A second socket then plays a stranger who queues
 * for a match, so the tests can follow who calls whom. The tests cover the 30-point price for
 * matching with the other gender and its refund when no call arrives. They also cover a push event
 * that resets the gender, and the rewarded video button.
 */
package com.hello.hellochat.activities;

import static com.hs.gaycamchat.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.hello.hellochat.R;
import com.hs.gaycamchat.Device;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Device device;
    private QBUser user;
    private Socket stranger;

    @Before
    public void setUp() {
        device = new Device();
    }

    @After
    public void tearDown() {
        // Only tests that call strangerMatches create the stranger socket, so it may still be null
        // here.
        if (stranger != null) stranger.disconnect();
        device.close();
    }

    private MainActivity launchMain(String gender, int points) {
        // Points are stored as P followed by the number, so 40 becomes P40.
        user = StandInServer.addUser("me", "pw", "Sam", "{\"user_gender\":\"" + gender
                + "\",\"user_isads\":\"true\",\"user_point\":\"P" + points + "\",\"user_nation\":\"NUS\"}");
        user.setPassword("pw");
        QBChatService.getInstance().login(user, null);
        MainActivity main = device.launch(MainActivity.class);
        // Matching depends on the socket, so the test waits up to ten seconds of run time for it
        // before going on.
        assertTrue(device.runUntil(() -> connected(main), 10000));
        return main;
    }

    // After the update check the screen connects to the matching server
    private static boolean connected(MainActivity main) {
        try {
            // Reads the private mSocket field by reflection; a missing field becomes an
            // AssertionError rather than a silent false.
            Field socket = MainActivity.class.getDeclaredField("mSocket");
            socket.setAccessible(true);
            return socket.get(main) != null && ((Socket) socket.get(main)).connected();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String selectOtherGender(MainActivity main) {
        ((Spinner) main.findViewById(R.id.select_gender)).setSelection(1, false);
        device.run(100);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    // Another device asks for a match in the app's local queue
    private QBUser strangerMatches() throws Exception {
        QBUser other = StandInServer.addUser("stranger", "pw", "Alex", "{}");
        IO.Options options = new IO.Options();
        // forceNew gives the stranger its own connection instead of reusing the manager behind the
        // screen's socket.
        options.forceNew = true;
        stranger = IO.socket("http://match.example/", options);
        stranger.connect();
        // The request carries matchType 1, gender W, the app name and the stranger's user id.
        stranger.emit("match", new JSONObject().put("matchType", "1").put("gender", "W")
                .put("appName", "hellochatUS").put("userId", other.getId()));
        return other;
    }

    private QBRTCSession startAndCallWaitingStranger() throws Exception {
        QBUser other = strangerMatches();
        // Waits until the stranger is queued before pressing start, so the screen's request pairs
        // with it and the outgoing call goes to that stranger.
        assertTrue(device.runUntil(() -> Device.matchServer().waitingUserIds().contains(other.getId().toString()), 5000));
        device.click(R.id.btn_start);
        assertTrue(device.runUntil(() -> !StandInServer.outgoingCalls().isEmpty(), 5000));
        QBRTCSession call = StandInServer.outgoingCalls().get(0);
        assertEquals(other.getId(), call.getOpponents().get(0));
        return call;
    }

    @Test
    public void belowThirtyPointsTheOtherGenderIsRefusedAndAMatchCostsNothing() throws Exception {
        MainActivity main = launchMain("MEN", 20);
        assertEquals("20", ((TextView) main.findViewById(R.id.cash_point)).getText().toString());
        // With 20 points the other-gender choice is refused, yet a match still goes through with
        // no toast and no charge.
        assertEquals(device.app.getString(R.string.other_gender_matching_not_point), selectOtherGender(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.select_gender_text).getVisibility());

        startAndCallWaitingStranger();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("P20", stored(user, "user_point"));
    }

    @Test
    public void otherGenderMatchChargesThirtyThenBelowThirtyStartIsRefused() throws Exception {
        MainActivity main = launchMain("MEN", 40);
        assertEquals(device.app.getString(R.string.other_gender_matching), selectOtherGender(main));

        QBRTCSession call = startAndCallWaitingStranger();
        // The request this MEN user sent carries matchType 1 and gender M, and 30 points are
        // taken: P40 becomes P10.
        assertEquals("1", main.obj.getString("matchType"));
        assertEquals("M", main.obj.getString("gender"));
        assertEquals("P10", stored(user, "user_point"));

        // After the rejected call the screen shows 10. Starting again needs 30, so the start is
        // refused with a toast, no request reaches the queue within 500 ms, and the points stay
        // P10.
        StandInServer.reject(call);
        device.waitFor(MainActivity.class, 5000);
        assertEquals("10", ((TextView) main.findViewById(R.id.cash_point)).getText().toString());
        device.click(R.id.btn_start);
        assertEquals(device.app.getString(R.string.othergender_matching_not_point), ShadowToast.getTextOfLatestToast());
        device.run(500);
        assertFalse(Device.matchServer().waitingUserIds().contains(user.getId().toString()));
        assertEquals("P10", stored(user, "user_point"));
    }

    @Test
    public void otherGenderMatchWhereNoCallComesRefundsAfterTwelveSeconds() throws Exception {
        // Exactly 30 points is enough: P30 drops to P0 once the stranger matches.
        MainActivity main = launchMain("WOMEN", 30);
        selectOtherGender(main);
        device.click(R.id.btn_start);
        assertTrue(device.runUntil(() -> Device.matchServer().waitingUserIds().contains(user.getId().toString()), 2500));
        strangerMatches();
        assertTrue(device.runUntil(() -> "P0".equals(stored(user, "user_point")), 5000));
        assertEquals("W", main.obj.getString("gender"));

        // Ten seconds on, the points are still P0. The refund to P30 must land within the next
        // five seconds, together with a disconnected toast and no outgoing call.
        device.run(10000);
        assertEquals("P0", stored(user, "user_point"));
        assertTrue(device.runUntil(() -> !"P0".equals(stored(user, "user_point")), 5000));
        assertEquals("P30", stored(user, "user_point"));
        assertEquals(device.app.getString(R.string.text_status_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.outgoingCalls().isEmpty());
    }

    @Test
    public void pushEventResetsGenderToMenAndClosesMain() {
        MainActivity main = launchMain("WOMEN", 50);
        // A local broadcast named new-push-event must make the screen store MEN as the gender,
        // show network_error and finish.
        LocalBroadcastManager.getInstance(device.app).sendBroadcast(new Intent("new-push-event"));
        assertTrue(device.runUntil(main::isFinishing, 5000));
        assertEquals("MEN", stored(user, "user_gender"));
        assertEquals(device.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doublePointButtonShowsTheVideoAndAddsFourPoints() {
        MainActivity main = launchMain("MEN", 20);
        // The button is made visible by hand before the click. One video view adds four points
        // (P20 to P24) and hides the button again.
        main.findViewById(R.id.double_point).setVisibility(View.VISIBLE);
        device.click(R.id.double_point);
        assertTrue(device.runUntil(() -> "P24".equals(stored(user, "user_point")), 5000));
        assertEquals(device.app.getString(R.string.put_point), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.double_point).getVisibility());
    }
}
