/*
 * Background service that logs the given user into chat and, once logged in, turns each incoming
 * call into an opened CallActivity. A caller starts it through start() with the user and a
 * PendingIntent, and the login outcome comes back through that PendingIntent with result code
 * LOGIN_RESULT_CODE. The incoming-call listener stays registered with QBRTCClient until the
 * service is destroyed.
 */
package com.hello.hellochat.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.hello.hellochat.activities.CallActivity;
import com.hello.hellochat.utils.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCClientSessionCallbacksImpl;
import com.quickblox.videochat.webrtc.QBRTCSession;

public class CallService extends Service {
    private static final String TAG = CallService.class.getSimpleName();
    private static final String EXTRA_QB_USER = "qb_user";
    private static final String EXTRA_PENDING_INTENT = "pending_intent";
    public static final int LOGIN_RESULT_CODE = 1002;

    public static void start(Context context, QBUser qbUser, PendingIntent pendingIntent) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_QB_USER, qbUser);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(intent);
    }

    // While logged in, an incoming call becomes the current session and opens the call screen as incoming
    private final QBRTCClientSessionCallbacksImpl incomingCallListener = new QBRTCClientSessionCallbacksImpl() {
        @Override
        public void onReceiveNewSession(QBRTCSession session) {
            // CallActivity reads its session from WebRtcSessionManager, so the session is stored
            // before the activity starts.
            WebRtcSessionManager.getInstance(CallService.this).setCurrentSession(session);
            getSharedPreferences("PrefName", MODE_PRIVATE).edit().putBoolean("isCallCome", true).commit();
            Intent intent = new Intent(CallService.this, CallActivity.class);
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // True makes CallActivity treat the session as incoming and ring.
            intent.putExtra("conversation_reason", true);
            startActivity(intent);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final QBUser qbUser = (QBUser) intent.getSerializableExtra(EXTRA_QB_USER);
        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        QBChatService.getInstance().login(qbUser, new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                QBRTCClient rtcClient = QBRTCClient.getInstance(CallService.this);
                // Removing before adding keeps the listener registered only once when the service
                // is started again and logs in again.
                rtcClient.removeSessionsCallbacksListener(incomingCallListener);
                rtcClient.addSessionCallbacksListener(incomingCallListener);
                rtcClient.prepareToProcessCalls();
                sendResultToActivity(pendingIntent, true, null);
            }

            @Override
            public void onError(QBResponseException e) {
                // The caller gets false with the error message, and the service stops because it
                // has no login to listen on.
                sendResultToActivity(pendingIntent, false, e.getMessage());
                stopSelf();
            }
        });
        // If the system kills the service, it is restarted with the same intent, so the login runs
        // again.
        return START_REDELIVER_INTENT;
    }

    private void sendResultToActivity(PendingIntent pendingIntent, boolean isSuccess, String errorMessage) {
        Intent result = new Intent();
        result.putExtra("login_result", isSuccess);
        result.putExtra("login_error_message", errorMessage);
        try {
            // The result extras are filled into the PendingIntent's intent; if its target was
            // cancelled, the failure is only logged.
            pendingIntent.send(this, LOGIN_RESULT_CODE, result);
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, "login result not delivered: " + e);
        }
    }

    @Override
    public void onDestroy() {
        QBRTCClient.getInstance(this).removeSessionsCallbacksListener(incomingCallListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }
}
