package com.hs.gaycamchat.activities;

import static com.hs.gaycamchat.Device.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.hello.hellochat.activities.CallActivity;
import com.hello.hellochat.constant.AppConst;
import com.hs.gaycamchat.Device;
import com.hs.gaycamchat.R;
import com.quickblox.StandInServer;
import com.quickblox.core.helper.Utils;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Device device;
    private QBUser user;

    @Before
    public void setUp() {
        device = new Device();
        // The login matches what LoginActivity derives for this device, so every start() signs in
        // as this user.
        user = StandInServer.addUser(Utils.generateDeviceId(device.app) + "gcc", "<CHAT_PASSWORD>", "Sam",
                "{\"user_gender\":\"MEN\",\"user_isads\":\"true\",\"user_point\":\"AG5\",\"user_nation\":\"NUS\"}");
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void aMatchWithAWaitingStrangerMakesTheAppCallAndSpendsOneEnergy() throws Exception {
        QBUser stranger = StandInServer.addUser("stranger", "pw", "Alex", "{}");
        // The stranger queues first with app name "hellochatUS" and is seen in the waiting list
        // before main even starts.
        Socket socket = queue(null, "hellochatUS", stranger);
        assertTrue(device.runUntil(() -> waiting(stranger.getId()), 5000));
        start();
        device.click(R.id.btn_start);
        // Once matched, the app places the call itself: the first recorded outgoing call must
        // target the stranger, and one energy is taken from the stored "AG5".
        assertTrue(device.runUntil(() -> !StandInServer.outgoingCalls().isEmpty(), 5000));
        QBRTCSession call = StandInServer.outgoingCalls().get(0);
        assertEquals(stranger.getId(), call.getOpponents().get(0));
        assertEquals("AG4", stored(user, "user_point"));
        // Closes the stranger's connection; the match server itself lives on beyond this test.
        socket.disconnect();
    }

    @Test
    public void interstitialReturnsOrOpensMainWhenFirstAndPushIsRecordedOnce() {
        MainActivity main = start();
        device.launch(AdInterstitialActivity.class);
        // Without the "isfirst" extra the interstitial finishes back to the main already below it.
        assertSame(main, device.waitFor(MainActivity.class, 5000));
        device.launch(AdInterstitialActivity.class,
                new Intent(device.app, AdInterstitialActivity.class).putExtra("isfirst", true));
        // With "isfirst" set, a different MainActivity instance ends on top.
        assertNotSame(main, device.waitFor(MainActivity.class, 5000));

        // Across both launches exactly one "pushCheck" record exists, with "ispush" false and this
        // user's id.
        List<QBCustomObject> records = StandInServer.records("pushCheck");
        assertEquals(1, records.size());
        assertEquals(false, records.get(0).getFields().get("ispush"));
        assertEquals(user.getId(), records.get(0).getFields().get("userId"));
    }

    @Test
    public void dailyEnergyMinuteBackgroundAndBackTwiceToLeave() {
        // Set before start so the first main can grant the daily energy; the test then expects the
        // flag cleared and "AG5" raised to "AG6".
        AppConst.DAYENERGY = true;
        // The minute is read before and after start, so the background check still passes if a
        // minute boundary falls during start.
        int before = Calendar.getInstance().get(Calendar.MINUTE);
        MainActivity main = start();
        int after = Calendar.getInstance().get(Calendar.MINUTE);
        assertTrue(device.runUntil(() -> stored(user, "user_point").equals("AG6"), 5000));
        assertFalse(AppConst.DAYENERGY);
        assertEquals("6", ((TextView) main.findViewById(R.id.cash_point)).getText().toString());
        // getCreatedFromResId gives the drawable the background was loaded from, compared with
        // what background() picks for either minute.
        int background = shadowOf(main.findViewById(R.id.flow_image).getBackground()).getCreatedFromResId();
        assertTrue(background == background(before) || background == background(after));

        main.onBackPressed();
        assertEquals(device.app.getString(R.string.doubleclick_exit), ShadowToast.getTextOfLatestToast());
        // a first back is forgotten after 2 s
        device.run(2100);
        // More than 2 s after the first press, this press counts as a first one again and leaves
        // main open; the next press, right after, finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Maps a minute of the hour to the expected drawable by taking the index of the first bound
     * not below the minute. For minute 20: 20 > 8 and 20 > 15 but not 20 > 22, so index 2 and
     * app_background2. Minute 8 gives index 0, minute 51 index 6 and minutes 52 to 59 index 7.
     */
    private static int background(int minute) {
        int[] last = {8, 15, 22, 29, 36, 44, 51, 60};
        int i = 0;
        while (minute > last[i]) i++;
        return new int[] {R.drawable.app_background, R.drawable.app_background1, R.drawable.app_background2,
                R.drawable.app_background3, R.drawable.app_background4, R.drawable.app_background5,
                R.drawable.app_background6, R.drawable.app_background7}[i];
    }

    @Test
    public void newerServerVersionShowsUpdateDialogAndNoSocket() {
        // With the match server reporting this update version, main is expected to show the update
        // title and never set its socket.
        Device.matchServer().setUpdateVersion("2.1.8");
        device.launch(LoginActivity.class);
        MainActivity main = device.waitFor(MainActivity.class, 10000);
        assertTrue(device.runUntil(() -> device.screen().contains(device.app.getString(R.string.upate_title)), 5000));
        assertNull(ReflectionHelpers.getField(main, "mSocket"));
    }

    @Test
    public void withoutTheAdNetworkAndTheServerVersionTheStartStillReachesMainAndItsSocket() {
        // Without an active network and without a server update version, start() must still reach
        // main and see its socket; the assertions live inside start().
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Device.matchServer().setUpdateVersion(null);
        start();
    }

    @Test
    public void withoutAChatUserMainAndSettingsCloseWithANetworkError() {
        // Each screen is built directly, without LoginActivity, so no chat user is logged in;
        // creation alone must finish it with a network error toast, reset first so the check sees
        // only this screen's toast.
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, SettingActivity.class)) {
            ShadowToast.reset();
            assertTrue(Robolectric.buildActivity(screen).create().get().isFinishing());
            assertEquals(device.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void startQueuesCancelDropsAndGlobalStrangerOnlyAfter3s() throws Exception {
        // First round: start puts the user in the waiting list, and cancel takes it out again.
        start();
        device.click(R.id.btn_start);
        assertTrue(device.runUntil(() -> waiting(user.getId()), 5000));
        device.click(R.id.btn_cancel);
        assertTrue(device.runUntil(() -> !waiting(user.getId()), 5000));

        QBUser stranger = StandInServer.addUser("stranger", "pw", "Alex", "{}");
        // The stranger queues with "hellochat" instead of "hellochatUS". Two seconds after the
        // user starts, the stranger is still waiting, so this match is not made at once; up to 5 s
        // more are then allowed for the call.
        Socket socket = queue(null, "hellochat", stranger);
        assertTrue(device.runUntil(() -> waiting(stranger.getId()), 5000));
        device.click(R.id.btn_start);
        device.run(2000);
        assertTrue(waiting(stranger.getId()));
        assertTrue(device.runUntil(() -> !StandInServer.outgoingCalls().isEmpty(), 5000));
        assertEquals(stranger.getId(), StandInServer.outgoingCalls().get(0).getOpponents().get(0));
        socket.disconnect();
    }

    @Test
    public void waitingAppRefundsWithoutCallIn12sButNotAfterAccepting() throws Exception {
        start();
        QBUser stranger = StandInServer.addUser("stranger", "pw", "Alex", "{}");
        device.click(R.id.btn_start);
        // The user waits first and the stranger joins after; one energy spent ("AG5" to "AG4")
        // shows the match was made.
        assertTrue(device.runUntil(() -> waiting(user.getId()), 5000));
        Socket socket = queue(null, "hellochatUS", stranger);
        assertTrue(device.runUntil(() -> stored(user, "user_point").equals("AG4"), 5000));
        String disconnected = device.app.getString(R.string.text_status_disconnected);
        // With no call placed, the disconnected toast must appear within 15 s and the stored point
        // return to "AG5".
        assertTrue(device.runUntil(() -> disconnected.equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals("AG5", stored(user, "user_point"));

        device.click(R.id.btn_start);
        assertTrue(device.runUntil(() -> waiting(user.getId()), 5000));
        // The second round reuses the stranger's socket to queue again against the same waiting
        // user.
        queue(socket, "hellochatUS", stranger);
        assertTrue(device.runUntil(() -> stored(user, "user_point").equals("AG4"), 5000));
        ShadowToast.reset();
        StandInServer.ring(stranger.getId());
        device.waitFor(CallActivity.class, 5000);
        assertTrue(device.top().getIntent().getBooleanExtra("conversation_reason", false));
        device.click(R.id.call_accept);
        // The toast was reset before the ring, so a null toast 12.5 s after accepting means no
        // disconnected toast; the point stays at "AG4" with no refund.
        device.run(12500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("AG4", stored(user, "user_point"));
        socket.disconnect();
    }

    @Test
    public void doublePointVideoAddsTwoEnergy() {
        MainActivity main = start();
        View button = main.findViewById(R.id.double_point);
        // Forced visible so it can be clicked here; one click must take "AG5" to "AG7" and hide
        // the button again.
        button.setVisibility(View.VISIBLE);
        device.click(R.id.double_point);
        assertTrue(device.runUntil(() -> stored(user, "user_point").equals("AG7"), 5000));
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void proUpgradeBuysNothingUnpaid() {
        MainActivity main = start();
        // With the default unpaid billing stub no purchase request is sent, main stays open and
        // the stored custom data is unchanged.
        assertNull(upgrade(main));
        assertFalse(main.isFinishing());
        assertEquals(user.getCustomData(), StandInServer.user(user.getId()).getCustomData());
    }

    @Test
    public void paidProUpgradeRemovesAdsAndClosesMain() throws Exception {
        // Replaces the unpaid stub before start; a getBuyIntent answer with response code 0 and a
        // buy intent lets the app launch the purchase.
        device.bindBilling(new UnpaidBillingService() {
            @Override
            public Bundle getBuyIntent(int version, String app, String sku, String type, String payload) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(device.app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }
        });
        MainActivity main = start();
        // The purchase goes out as an intent sender with request code 1001; feeding RESULT_OK back
        // under that code must close main and store "user_isads" as false.
        assertEquals(1001, upgrade(main).requestCode);
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertTrue(device.runUntil(main::isFinishing, 5000));
        assertTrue(StandInServer.user(user.getId()).getCustomData().contains("\"user_isads\":\"false\""));
    }

    /**
     * Logs in through LoginActivity and returns main only once its private socket is set, the
     * point from which matching can start; any failed assertion stops the test here.
     */
    private MainActivity start() {
        device.launch(LoginActivity.class);
        MainActivity main = device.waitFor(MainActivity.class, 10000);
        assertTrue(device.runUntil(() -> ReflectionHelpers.getField(main, "mSocket") != null, 5000));
        return main;
    }

    /**
     * Opens the cash point section, checks the dialog asks for the pro upgrade and confirms it.
     * Returns the last intent sender the activity launched, or null when none was.
     */
    private ShadowActivity.IntentSenderRequest upgrade(MainActivity main) {
        device.click(R.id.cash_point_section);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(device.app.getString(R.string.pro_upgrade_dlg), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run(0);
        return shadowOf(main).getLastIntentSenderRequest();
    }

    /**
     * Puts a stranger in the match queue, opening a new socket only when none is given. forceNew
     * gives that socket its own connection instead of sharing the manager the app's socket uses
     * for the same host. The request carries the stranger's id with a fixed matchType and gender
     * and the given app name.
     */
    private Socket queue(Socket socket, String appName, QBUser stranger) throws Exception {
        if (socket == null) {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket("http://chat.example/", options);
            socket.connect();
        }
        socket.emit("match", new JSONObject().put("matchType", "1").put("gender", "M")
                .put("appName", appName).put("userId", stranger.getId()));
        return socket;
    }

    private boolean waiting(Object userId) {
        // The match server keeps ids as strings, so the id is compared through toString.
        return Device.matchServer().waitingUserIds().contains(userId.toString());
    }
}
