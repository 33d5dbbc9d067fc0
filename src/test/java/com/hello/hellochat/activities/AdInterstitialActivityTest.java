/*
 * Robolectric tests of when AdInterstitialActivity closes and when it opens MainActivity. Each
 * test starts with a user logged into chat whose custom data has ads enabled and 50 points, and
 * MainActivity.activityList is checked to see whether a MainActivity was opened.
 */
package com.hello.hellochat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.hs.gaycamchat.Device;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdInterstitialActivityTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        QBUser user = StandInServer.addUser("me", "pw", "Sam",
                "{\"user_gender\":\"MEN\",\"user_isads\":\"true\",\"user_point\":\"P50\",\"user_nation\":\"NUS\"}");
        user.setPassword("pw");
        QBChatService.getInstance().login(user, null);
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void theAdClosesBackWithoutIsfirstAndOpensMainWithIt() {
        AdInterstitialActivity back = device.launch(AdInterstitialActivity.class);
        assertTrue(device.runUntil(back::isFinishing, 5000));
        // A further 200 ms lets any start made after finishing show up before the list is checked.
        device.run(200);
        assertTrue(MainActivity.activityList.isEmpty());

        Intent intent = new Intent(device.app, AdInterstitialActivity.class).putExtra("isfirst", true);
        AdInterstitialActivity first = device.launch(AdInterstitialActivity.class, intent);
        // With "isfirst" true, the ad screen hands over to MainActivity and finishes.
        device.waitFor(MainActivity.class, 5000);
        assertTrue(first.isFinishing());
        assertEquals(1, MainActivity.activityList.size());
    }

    @Test
    public void withoutANetworkTheAdScreenStartedWithoutExtrasStillCloses() {
        // A null active network makes the device report no connection.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AdInterstitialActivity back = device.launch(AdInterstitialActivity.class);
        assertTrue(device.runUntil(back::isFinishing, 5000));
        assertTrue(MainActivity.activityList.isEmpty());
    }
}
