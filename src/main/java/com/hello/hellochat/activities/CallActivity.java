/*
 * Runs the screen for the call session that WebRtcSessionManager holds, either ringing for an
 * incoming call or dialling an outgoing one. Buttons and QBRTCClient session callbacks move it
 * from ringing or calling to connected and then to finishing. On connecting it appends the
 * opponent to the user's stored last-conversation list and pushes the changed custom data to the
 * server. Flags in the "PrefName" preferences carry state to and from other screens.
 */
package com.hello.hellochat.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hello.hellochat.R;
import com.hello.hellochat.constant.AppConst;
import com.hello.hellochat.fragments.IncomeCallFragmentCallbackListener;
import com.hello.hellochat.utils.QBEntityCallbackImpl;
import com.hello.hellochat.utils.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCClientSessionCallbacksImpl;
import com.quickblox.videochat.webrtc.QBRTCSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends BaseActivity implements IncomeCallFragmentCallbackListener, View.OnClickListener {

    private QBRTCSession session;
    private Integer opponentId;
    /**
     * Starts as the id's text and is replaced by the full name if the lookup returns one;
     * whichever is held when the call connects is what gets saved.
     */
    private String opponentName;
    /**
     * Guards onConnected against running again when an accept callback arrives for a session that
     * is already connected.
     */
    private boolean isConnected = false;
    private SharedPreferences sharedPreferences;
    private TextView opponentNameText;
    private TextView statusText;

    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.call_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        sharedPreferences = getSharedPreferences("PrefName", MODE_PRIVATE);

        // The current session must be set before this activity starts; the extra
        // "conversation_reason" is true for an incoming call, whose opponent is the caller, and
        // false for an outgoing one, whose opponent is the first listed.
        session = WebRtcSessionManager.getInstance(this).getCurrentSession();
        boolean isIncoming = getIntent().getBooleanExtra("conversation_reason", false);
        opponentId = isIncoming ? session.getCallerID() : session.getOpponents().get(0);
        opponentName = opponentId.toString();

        opponentNameText = (TextView) findViewById(R.id.call_opponent_name);
        statusText = (TextView) findViewById(R.id.call_status);
        opponentNameText.setText(opponentName);
        findViewById(R.id.call_accept).setOnClickListener(this);
        findViewById(R.id.call_reject).setOnClickListener(this);
        findViewById(R.id.call_hangup).setOnClickListener(this);

        QBUsers.getUser(opponentId).performAsync(new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle params) {
                if (user.getFullName() != null) {
                    opponentName = user.getFullName();
                    opponentNameText.setText(opponentName);
                }
            }
        });

        // Registered before the call is started so no accept, reject or hang-up event is missed;
        // removed again in onDestroy.
        QBRTCClient.getInstance(this).addSessionCallbacksListener(sessionCallbacks);
        if (isIncoming) {
            showState(R.string.call_status_incoming, true);
        } else {
            showState(R.string.call_status_calling, false);
            session.startCall(null);
        }
    }

    private void showState(int statusId, boolean isRinging) {
        statusText.setText(statusId);
        // Ringing shows accept and reject and hides hang-up; any other state shows only hang-up.
        findViewById(R.id.call_accept).setVisibility(isRinging ? View.VISIBLE : View.GONE);
        findViewById(R.id.call_reject).setVisibility(isRinging ? View.VISIBLE : View.GONE);
        findViewById(R.id.call_hangup).setVisibility(isRinging ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.call_accept) {
            onAcceptCurrentSession();
        } else if (v.getId() == R.id.call_reject) {
            onRejectCurrentSession();
        } else {
            session.hangUp(null);
            finish();
        }
    }

    @Override
    public void onAcceptCurrentSession() {
        session.acceptCall(null);
        // commit() writes synchronously, so the flag is stored before the method goes on.
        sharedPreferences.edit().putBoolean("isAccept", true).commit();
        onConnected();
    }

    @Override
    public void onRejectCurrentSession() {
        session.rejectCall(null);
        finish();
    }

    private void onConnected() {
        isConnected = true;
        showState(R.string.call_status_connected, false);
        saveLastConversation();
    }

    // Adds the opponent to the user's last conversations ("id.date.name", comma separated) and charges the
    // points of a call made from that list
    private void saveLastConversation() {
        QBUser currentUser = QBChatService.getInstance().getUser();
        try {
            JSONObject userCustomdata = new JSONObject(currentUser.getCustomData());
            // Dots and commas are stripped from the name because they separate fields and entries:
            // "A.l,ex" is stored as "Alex", giving an entry of the id, a yyyy/MM/dd HH:mm time and
            // "Alex" joined by dots.
            String entry = opponentId + "." + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date())
                    + "." + opponentName.replaceAll("[.,]", "");
            // optString gives an empty string when the key is absent, so the first entry is
            // written without a leading comma.
            String lastConversation = userCustomdata.optString(AppConst.USERCUSTOMDATA_LASTCONVERSATION);
            userCustomdata.put(AppConst.USERCUSTOMDATA_LASTCONVERSATION,
                    lastConversation.isEmpty() ? entry : lastConversation + "," + entry);
            // Points are charged only when another screen has set isCallPoint, and it is cleared
            // here so one call is charged once. Points are stored as "P" plus a number: "P150" is
            // read as 150, LASTCONVERSATION_CALL_POINT is subtracted, and the result is stored
            // back with the "P".
            if (sharedPreferences.getBoolean("isCallPoint", false)) {
                Integer point = Integer.parseInt(userCustomdata.getString(AppConst.USERCUSTOMDATA_POINT).replace("P", ""));
                userCustomdata.put(AppConst.USERCUSTOMDATA_POINT, "P" + (point - AppConst.LASTCONVERSATION_CALL_POINT));
                sharedPreferences.edit().putBoolean("isCallPoint", false).commit();
            }
            currentUser.setCustomData(userCustomdata.toString());
            currentUser.setPassword(null);
            requestExecutor.updateInUser(currentUser, new QBEntityCallbackImpl<QBUser>());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each handler compares sessions by identity and ignores events for any other session; a
     * reject, hang-up or close from the other side finishes the screen.
     */
    private final QBRTCClientSessionCallbacksImpl sessionCallbacks = new QBRTCClientSessionCallbacksImpl() {
        @Override
        public void onCallAcceptByUser(QBRTCSession s, Integer userId, Map<String, String> userInfo) {
            if (s == session && !isConnected) {
                onConnected();
            }
        }

        @Override
        public void onCallRejectByUser(QBRTCSession s, Integer userId, Map<String, String> userInfo) {
            if (s == session) {
                finish();
            }
        }

        @Override
        public void onReceiveHangUpFromUser(QBRTCSession s, Integer userId, Map<String, String> userInfo) {
            if (s == session) {
                finish();
            }
        }

        @Override
        public void onSessionClosed(QBRTCSession s) {
            if (s == session) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        QBRTCClient.getInstance(this).removeSessionsCallbacksListener(sessionCallbacks);
        // Clears isCallPoint so a charge requested for this call cannot carry over to the next
        // one.
        sharedPreferences.edit().putBoolean("isCallPoint", false).commit();
        super.onDestroy();
    }
}
