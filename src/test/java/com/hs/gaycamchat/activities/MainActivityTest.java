package com.hs.gaycamchat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.hs.gaycamchat.Device;
import com.hs.gaycamchat.R;
import com.quickblox.StandInServer;
import com.quickblox.core.helper.Utils;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Device device;
    private QBUser user;

    @Before
    public void setUp() {
        device = new Device();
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
        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket socket = IO.socket("http://chat.example/", options);
        socket.connect();
        socket.emit("match", new JSONObject().put("matchType", "1").put("gender", "M")
                .put("appName", "hellochatUS").put("userId", stranger.getId()));
        assertTrue(device.runUntil(() -> Device.matchServer().waitingUserIds().contains(stranger.getId().toString()), 5000));

        device.launch(LoginActivity.class);
        device.waitFor(MainActivity.class, 10000);
        device.run(1000);
        device.click(R.id.btn_start);
        assertTrue(device.runUntil(() -> !StandInServer.outgoingCalls().isEmpty(), 5000));
        QBRTCSession call = StandInServer.outgoingCalls().get(0);
        assertEquals(stranger.getId(), call.getOpponents().get(0));
        assertEquals("AG4", new JSONObject(StandInServer.user(user.getId()).getCustomData()).getString("user_point"));
        socket.disconnect();
    }
}
