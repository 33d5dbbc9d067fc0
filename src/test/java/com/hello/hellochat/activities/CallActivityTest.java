/*
 * Robolectric tests of CallActivity driven through StandInServer, which the tests use to accept,
 * reject, hang up and ring calls and to read what the app sent. They cover an outgoing call that
 * connects and stores the opponent, outgoing calls that end without connecting, and incoming calls
 * that ring and are then accepted or rejected.
 */
package com.hello.hellochat.activities;

import static com.hs.gaycamchat.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.hello.hellochat.R;
import com.hello.hellochat.constant.AppConst;
import com.hello.hellochat.utils.WebRtcSessionManager;
import com.hs.gaycamchat.Device;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.helper.Utils;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private Device device;
    private QBUser user;
    private QBUser stranger;

    @Before
    public void setUp() {
        device = new Device();
        user = StandInServer.addUser(Utils.generateDeviceId(device.app) + "gcc", "<qb_user_password>", "Sam",
                "{\"user_gender\":\"MEN\",\"user_isads\":\"true\",\"user_point\":\"P150\",\"user_nation\":\"NUS\"}");
        // The stranger's name holds a dot and a comma, so it appears on screen as "A.l,ex" but is
        // saved as "Alex".
        stranger = StandInServer.addUser("stranger", "pw", "A.l,ex", "{}");
    }

    @After
    public void tearDown() {
        device.close();
    }

    private MainActivity loggedInMain() {
        user.setPassword("<qb_user_password>");
        QBChatService.getInstance().login(user, null);
        return device.launch(MainActivity.class);
    }

    private QBRTCSession call(Activity from) {
        // CallActivity reads its session from WebRtcSessionManager, so the new video session with
        // the stranger is stored there before the screen starts; a false "conversation_reason"
        // makes it an outgoing call.
        QBRTCSession session = QBRTCClient.getInstance(device.app).createNewSessionWithOpponents(
                Collections.singletonList(stranger.getId()), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
        WebRtcSessionManager.getInstance(device.app).setCurrentSession(session);
        // Started for a result so MainActivity gets a result when the call screen closes.
        from.startActivityForResult(new Intent(from, CallActivity.class).putExtra("conversation_reason", false),
                MainActivity.MAIN_ACTIVITY);
        device.waitFor(CallActivity.class, 5000);
        return session;
    }

    private String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallConnectsOnAcceptRecordsTheStrangerAndReturnsToMainOnHangUp() {
        AppConst.POPUPADVISIBLE = true;
        MainActivity main = loggedInMain();
        // Counts the dialogs shown so far, so a new popup can be told apart later.
        int dialogs = ShadowDialog.getShownDialogs().size();
        QBRTCSession session = call(main);
        // Exactly this session was dialled, by session.startCall in CallActivity.onCreate.
        assertEquals(Collections.singletonList(session), StandInServer.outgoingCalls());
        // The name changes from the id to the full name once the user lookup returns.
        assertTrue(device.runUntil(() -> text(R.id.call_opponent_name).equals("A.l,ex"), 5000));

        StandInServer.accept(session);
        // Accepting fires onCallAcceptByUser, which connects and pushes the last-conversation
        // entry; the test waits for it to reach the server.
        assertTrue(device.runUntil(() -> !stored(user, "user_lastconversation").isEmpty(), 5000));
        assertEquals(device.app.getString(R.string.call_status_connected), text(R.id.call_status));
        // The entry is the stranger's id, a yyyy/MM/dd HH:mm time and the name with its dot and
        // comma removed.
        assertTrue(stored(user, "user_lastconversation").matches(stranger.getId() + "\\.\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\\.Alex"));
        // No screen set isCallPoint, so no points are charged and the balance stays P150.
        assertEquals("P150", stored(user, "user_point"));

        StandInServer.hangUp(session);
        device.waitFor(MainActivity.class, 5000);
        // main's result shows the double-point button or the popup ad, at random
        assertTrue(device.runUntil(() -> main.findViewById(R.id.double_point).getVisibility() == View.VISIBLE
                || ShadowDialog.getShownDialogs().size() > dialogs, 5000));
    }

    @Test
    public void outgoingCallEndsOnTheStrangersRejectOrTheHangUpButtonWithoutARecord() {
        MainActivity main = loggedInMain();
        call(main);
        // A reject from the stranger finishes the screen through onCallRejectByUser.
        StandInServer.reject(StandInServer.outgoingCalls().get(0));
        device.waitFor(MainActivity.class, 5000);

        QBRTCSession session = call(main);
        device.click(R.id.call_hangup);
        device.waitFor(MainActivity.class, 5000);
        assertEquals("hangUp", StandInServer.lastActionFromApp(session));
        assertTrue(StandInServer.isClosed(session));
        // Neither call connected, so nothing was appended.
        assertEquals("", stored(user, "user_lastconversation"));
    }

    @Test
    public void incomingCallRingsAndIsAcceptedOrRejected() {
        device.launch(LoginActivity.class);
        device.waitFor(MainActivity.class, 10000);
        SharedPreferences prefs = device.app.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
        // The ring opens CallActivity and sets isCallCome, which is what CallService's
        // incoming-call listener does once logged in.
        QBRTCSession accepted = StandInServer.ring(stranger.getId());
        device.waitFor(CallActivity.class, 5000);
        assertTrue(prefs.getBoolean("isCallCome", false));
        assertEquals(device.app.getString(R.string.call_status_incoming), text(R.id.call_status));
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.call_accept).getVisibility());
        device.click(R.id.call_accept);
        assertEquals("accept", StandInServer.lastActionFromApp(accepted));
        assertTrue(prefs.getBoolean("isAccept", false));
        // Accepting connects at once, without waiting for a server callback, so the status is
        // checked straight away.
        assertEquals(device.app.getString(R.string.call_status_connected), text(R.id.call_status));
        // Only the id prefix is checked, because the saved name depends on whether the user lookup
        // has returned by then.
        assertTrue(device.runUntil(() -> stored(user, "user_lastconversation").startsWith(stranger.getId() + "."), 5000));
        StandInServer.hangUp(accepted);
        device.waitFor(MainActivity.class, 5000);

        QBRTCSession rejected = StandInServer.ring(stranger.getId());
        device.waitFor(CallActivity.class, 5000);
        // Reject sends rejectCall to the server and finishes the screen.
        device.click(R.id.call_reject);
        device.waitFor(MainActivity.class, 5000);
        assertEquals("reject", StandInServer.lastActionFromApp(rejected));
        assertTrue(StandInServer.isClosed(rejected));
    }
}
