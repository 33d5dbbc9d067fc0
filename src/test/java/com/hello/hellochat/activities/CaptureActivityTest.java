/*
 * Robolectric test that CaptureActivity, given a sender id as the "senderOppId" string extra,
 * writes a screenshot file and then calls the sender back. It checks that the capture screen
 * finishes and CallActivity opens, that the file on external storage begins with the JPEG start
 * marker, and that the current session dials the sender.
 */
package com.hello.hellochat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import com.hello.hellochat.utils.WebRtcSessionManager;
import com.hello.hellochat.view.SurfacePreview;
import com.hs.gaycamchat.Device;
import com.quickblox.StandInServer;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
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
    public void captureWritesTheScreenshotAndCallsTheSenderBack() throws Exception {
        QBUser user = StandInServer.addUser("me", "pw", "Sam", "{}");
        QBUser sender = StandInServer.addUser("sender", "pw", "Alex", "{}");
        user.setPassword("pw");
        QBChatService.getInstance().login(user, null);
        CaptureActivity capture = device.launch(CaptureActivity.class,
                new Intent(device.app, CaptureActivity.class).putExtra("senderOppId", sender.getId().toString()));
        // The preview is measured and laid out at 40 by 30 pixels, the bitmap's size, so it has
        // real dimensions when captured.
        SurfacePreview preview = new SurfacePreview(capture);
        preview.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 40, 30);

        File file = new File(Environment.getExternalStorageDirectory(), "screenshot.jpg");
        // Deleting any earlier file makes the read below prove that this capture wrote it.
        file.delete();
        capture.capture(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), preview);
        device.waitFor(CallActivity.class, 5000);
        assertTrue(capture.isFinishing());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // Joins the first two bytes big-endian: & 0xFF turns the signed byte -1 into 255, so the
        // bytes 0xFF and 0xD8 give (255 << 8) | 216 = 0xFFD8.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        QBRTCSession call = WebRtcSessionManager.getInstance(device.app).getCurrentSession();
        assertEquals(sender.getId(), call.getOpponents().get(0));
        assertEquals(call, StandInServer.outgoingCalls().get(0));
    }
}
