/*
 * Draws a snapshot of a preview view over a given bitmap, writes the result as a JPEG to external
 * storage, then starts an outgoing QuickBlox video call to the opponent id from the launching
 * intent. onCreate must run first because it fills the static oppID that callIntent parses. The
 * call is placed only after the file has been written and closed without an exception.
 */
package com.hello.hellochat.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.hello.hellochat.R;
import com.hello.hellochat.utils.WebRtcSessionManager;
import com.hello.hellochat.view.SurfacePreview;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class CaptureActivity extends Activity  {

    /**
     * Static, so the value read in onCreate is shared by every instance until the next launch
     * overwrites it.
     */
    static String oppID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        Log.d("STRT", "START");

        oppID = getIntent().getStringExtra("senderOppId");
    }

    //새로 State 전화걸기

    public void callIntent() {

        Log.d("oppID", "oppID + " + oppID);

        ArrayList<Integer> opponentsList = new ArrayList<>();
        // A null or non-numeric id throws here; when reached from capture, that exception is
        // caught and only printed.
        opponentsList.add(Integer.parseInt(oppID));

        QBRTCTypes.QBConferenceType conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

        QBRTCClient qbrtcClient = QBRTCClient.getInstance(this);
        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);

        // The new session is handed on through WebRtcSessionManager, not through the intent
        // extras.
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        Intent intent = new Intent(this, CallActivity.class);
        boolean iscomming_call = false;
        // False under "conversation_reason" marks this as a call placed from here rather than one
        // being answered.
        intent.putExtra("conversation_reason",iscomming_call);
        startActivityForResult(intent,1);
        finish();
    }

    public void capture(Bitmap shareBitmap, SurfacePreview surfacePreview) {
        // The overlay copies the base bitmap's size and config; the preview is drawn at the origin
        // on top, so anything beyond the base's bounds is clipped.
        Bitmap overlay = Bitmap.createBitmap(shareBitmap.getWidth(), shareBitmap.getHeight(), shareBitmap.getConfig());
        Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(shareBitmap, 0, 0, null);

        surfacePreview.buildDrawingCache();
        Bitmap bm = surfacePreview.getDrawingCache();
        canvas.drawBitmap(bm, 0, 0, null);

        String filename = "/screenshot.jpg";
        // The same fixed name in the external storage root is used on every capture, so each
        // screenshot replaces the last.
        filename = Environment.getExternalStorageDirectory().toString()+filename;
        try {

            FileOutputStream out = new FileOutputStream(filename);
            // 100 is the highest JPEG quality setting.
            overlay.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // Reached only if writing and closing succeed; any earlier exception skips the call.
            callIntent();


        } catch (Exception e) {
            e.printStackTrace();
        }



    }

}
