/*
 * Exercises the recent-conversations screen, which lists the entries stored in the user's
 * user_lastconversation custom field. From that screen the user can delete all entries or call a
 * listed user again. The list helper rewrites the custom data and relaunches the screen. The other
 * helpers tap a row's call button, confirm the latest dialog, or write a pushCheck custom object
 * that the screen reads to decide whether the other user accepts calls. The call-again tests check
 * that points drop from P250 to P150 only once a call is accepted, with the pending charge tracked
 * in the isCallPoint preference.
 */
package com.hello.hellochat.activities;

import static com.hs.gaycamchat.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hello.hellochat.R;
import com.hello.hellochat.services.CallService;
import com.hs.gaycamchat.Device;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.helper.Utils;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LastConversationActivityTest {
    private Device device;
    private QBUser user;
    private QBUser ann;
    private QBUser bob;

    @Before
    public void setUp() {
        device = new Device();
        // The login is the device id followed by gcc, the same form LoginActivityTest uses for
        // this device's account.
        user = StandInServer.addUser(Utils.generateDeviceId(device.app) + "gcc", "<qb_user_password>", "Sam", "{}");
        ann = StandInServer.addUser("ann", "pw", "Ann", "{}");
        bob = StandInServer.addUser("bob", "pw", "Bob", "{}");
        user.setPassword("<qb_user_password>");
        QBChatService.getInstance().login(user, null);
        device.run(0);
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Writes the given points (such as P250) and conversation string into the user's custom data.
     * It then launches a new screen and lets it run 100 ms so the list is filled before the test
     * reads it.
     */
    private ListView list(String points, String lastConversation) {
        user.setCustomData("{\"user_gender\":\"MEN\",\"user_isads\":\"true\",\"user_point\":\"" + points
                + "\",\"user_nation\":\"NUS\",\"user_lastconversation\":\"" + lastConversation + "\"}");
        ListView list = device.launch(LastConversationActivity.class).findViewById(R.id.lastConversationList);
        device.run(100);
        return list;
    }

    private String twoEntries() {
        // Entries have the form userId.date time.name and are separated by commas; Ann's entry is
        // the older one, so it shows second on screen.
        return ann.getId() + ".2024/01/01 10:00.Ann," + bob.getId() + ".2024/02/02 11:00.Bob";
    }

    private String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.last_conversation_name)).getText().toString();
    }

    private void tapCall(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.btn_chat).performClick();
        device.run(100);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run(100);
    }

    /**
     * Creates one pushCheck record stating whether the given user accepts push, which the screen
     * checks before it allows a call.
     */
    private void pushCheck(QBUser of, boolean isPush) {
        QBCustomObject record = new QBCustomObject("pushCheck");
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("userId", of.getId());
        fields.put("ispush", isPush);
        record.setFields(fields);
        QBCustomObjects.createObject(record).performAsync(null);
    }

    /**
     * Runs the full call-again path for row 0 (Bob, the newest entry) with Bob's push on: tap,
     * confirm, wait for the call screen, then return the single outgoing call.
     */
    private QBRTCSession callAgainBob(ListView list) {
        pushCheck(bob, true);
        tapCall(list, 0);
        confirm();
        device.waitFor(CallActivity.class, 5000);
        return StandInServer.outgoingCalls().get(0);
    }

    @Test
    public void listShowsEntriesNewestFirstNoneOrStopsParsingAtAMalformedEntry() {
        ListView list = list("P0", twoEntries());
        assertEquals(2, list.getChildCount());
        assertEquals("Bob", name(list, 0));
        assertEquals("2024/02/02 11:00", ((TextView) list.getChildAt(0).findViewById(R.id.last_conversation_date)).getText().toString());
        assertEquals("Ann", name(list, 1));
        assertEquals(View.GONE, device.top().findViewById(R.id.lastConversation_none_desc).getVisibility());

        // An empty field shows the none_desc text instead of rows.
        list("P0", "");
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.lastConversation_none_desc).getVisibility());

        // Appending a malformed entry yields three rows whose first two names are empty.
        list = list("P0", twoEntries() + ",broken");
        assertEquals(3, list.getChildCount());
        assertEquals("", name(list, 0));
        assertEquals("", name(list, 1));
    }

    @Test
    public void deleteAllStoresAnEmptyListAfterConfirm() {
        ListView list = list("P0", twoEntries());
        // Deleting needs the confirm dialog; afterwards the stored field must become empty and the
        // adapter must hold no rows.
        device.click(R.id.lastconversation_trash);
        confirm();
        assertTrue(device.runUntil(() -> stored(user, "user_lastconversation").isEmpty(), 5000));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void callAgainIsRefusedWhenPushIsOffOrPointsLack() {
        // Bob has push switched off and Ann has no record at all. P99 stays below the 100 points
        // that the connected-call test charges.
        pushCheck(bob, false);
        ListView list = list("P99", twoEntries());
        // Row 0 is Bob, so the push_false alert appears. Row 1 is Ann: her request dialog opens,
        // but confirming ends with a not-enough-points toast, no outgoing call, and the list
        // screen still on top.
        tapCall(list, 0);
        assertTrue(device.screen().contains(device.app.getString(R.string.push_false_alert)));

        tapCall(list, 1);
        assertTrue(device.screen().contains(device.app.getString(R.string.request_LastConversation)));
        confirm();
        assertEquals(device.app.getString(R.string.othergender_matching_not_point), ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.outgoingCalls().isEmpty());
        assertTrue(device.top() instanceof LastConversationActivity);
    }

    @Test
    public void callAgainWithEnoughPointsCallsThatUserAndChargesOnceWhenConnected() {
        // isCallPoint is set before the call connects to mark the pending charge, and the call's
        // first opponent must be Bob.
        QBRTCSession call = callAgainBob(list("P250", twoEntries()));
        SharedPreferences prefs = device.app.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isCallPoint", false));
        assertEquals(bob.getId(), call.getOpponents().get(0));

        // Accepting twice checks that the charge happens once. A third entry is appended to the
        // list, and after a further 200 ms P250 has dropped only to P150, with isCallPoint
        // cleared.
        StandInServer.accept(call);
        StandInServer.accept(call);
        assertTrue(device.runUntil(() -> stored(user, "user_lastconversation").split(",").length == 3, 5000));
        device.run(200);
        assertEquals("P150", stored(user, "user_point"));
        assertFalse(prefs.getBoolean("isCallPoint", true));
    }

    @Test
    public void aCallAgainThatIsRejectedLeavesNoChargeForTheNextIncomingCall() {
        ListView list = list("P250", twoEntries());
        // Starts the call service so this user can receive calls, with its login result delivered
        // to the list screen through a pending result.
        CallService.start(device.app, user, device.top().createPendingResult(CallService.LOGIN_RESULT_CODE, new Intent(), 0));
        // Bob rejects the call-again attempt, so no charge may stay pending.
        StandInServer.reject(callAgainBob(list));
        device.waitFor(LastConversationActivity.class, 5000);

        // An incoming call from Ann, accepted on the call screen, is recorded as a third
        // conversation but must leave the points at P250.
        StandInServer.ring(ann.getId());
        device.waitFor(CallActivity.class, 5000);
        device.click(R.id.call_accept);
        assertTrue(device.runUntil(() -> stored(user, "user_lastconversation").split(",").length == 3, 5000));
        device.run(200);
        assertEquals("P250", stored(user, "user_point"));
    }
}
