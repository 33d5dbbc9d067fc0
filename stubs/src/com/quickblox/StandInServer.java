// Stand-in for the QuickBlox server and the other devices: an in-memory server living in this process.
// The SDK stand-ins call the serve*/call-listener methods at the bottom; the app's start class and its
// tests use the methods at the top to inspect the server and to play the other side of calls.
package com.quickblox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public final class StandInServer {
    private static final Object LOCK = new Object();
    private static final Map<Integer, QBUser> USERS = new LinkedHashMap<>();
    private static final List<QBCustomObject> RECORDS = new ArrayList<>();
    private static final Map<QBRequestGetBuilder, List<Condition>> CONDITIONS = new WeakHashMap<>();
    private static final List<QBRTCClientSessionCallbacks> LISTENERS = new ArrayList<>();
    private static final List<QBRTCSession> OUTGOING = new ArrayList<>();
    private static final Set<String> INCOMING = new HashSet<>();
    private static final Set<String> CLOSED = new HashSet<>();
    private static final Map<String, String> LAST_ACTION = new HashMap<>();
    private static int nextUserId = 1000;
    private static long nextObjectId = 1;
    private static Integer sessionUserId;
    private static QBUser chatUser;
    private static boolean processCalls;

    private StandInServer() {
    }

    public static void reset() {
        synchronized (LOCK) {
            USERS.clear();
            RECORDS.clear();
            LISTENERS.clear();
            OUTGOING.clear();
            INCOMING.clear();
            CLOSED.clear();
            LAST_ACTION.clear();
            nextUserId = 1000;
            nextObjectId = 1;
            sessionUserId = null;
            chatUser = null;
            processCalls = false;
        }
    }

    public static QBUser addUser(String login, String password, String fullName, String customData) {
        QBUser user = new QBUser(login, password);
        user.setFullName(fullName);
        user.setCustomData(customData);
        synchronized (LOCK) {
            try {
                return publicCopy(storeNewUser(user));
            } catch (QBResponseException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    public static QBUser user(int id) {
        synchronized (LOCK) {
            QBUser stored = USERS.get(id);
            return stored == null ? null : publicCopy(stored);
        }
    }

    public static QBUser userByLogin(String login) {
        synchronized (LOCK) {
            QBUser stored = findByLogin(login);
            return stored == null ? null : publicCopy(stored);
        }
    }

    public static List<QBUser> users() {
        synchronized (LOCK) {
            List<QBUser> result = new ArrayList<>();
            for (QBUser stored : USERS.values()) {
                result.add(publicCopy(stored));
            }
            return result;
        }
    }

    public static List<QBCustomObject> records(String className) {
        synchronized (LOCK) {
            List<QBCustomObject> result = new ArrayList<>();
            for (QBCustomObject stored : RECORDS) {
                if (stored.getClassName().equals(className)) {
                    result.add(copy(stored));
                }
            }
            return result;
        }
    }

    public static List<QBRTCSession> outgoingCalls() {
        synchronized (LOCK) {
            return new ArrayList<>(OUTGOING);
        }
    }

    public static QBRTCSession ring(int fromUserId) {
        synchronized (LOCK) {
            if (chatUser == null || chatUser.getId() == null) {
                throw new IllegalStateException("The app is not logged in to chat");
            }
            QBUser appUser = chatUser;
            QBUser caller = new QBUser();
            caller.setId(fromUserId);
            final QBRTCSession session;
            // A new session takes its caller from the chat user, so briefly stand in as the calling device.
            chatUser = caller;
            try {
                session = QBRTCClient.getInstance(null).createNewSessionWithOpponents(
                        Collections.singletonList(appUser.getId()), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
            } finally {
                chatUser = appUser;
            }
            INCOMING.add(session.getSessionID());
            if (processCalls) {
                deliver(l -> l.onReceiveNewSession(session));
            }
            return session;
        }
    }

    public static void accept(QBRTCSession session) {
        fromOtherSide(session, "accept");
    }

    public static void reject(QBRTCSession session) {
        fromOtherSide(session, "reject");
    }

    public static void hangUp(QBRTCSession session) {
        fromOtherSide(session, "hangUp");
    }

    public static boolean isClosed(QBRTCSession session) {
        synchronized (LOCK) {
            return CLOSED.contains(session.getSessionID());
        }
    }

    public static String lastActionFromApp(QBRTCSession session) {
        synchronized (LOCK) {
            return LAST_ACTION.get(session.getSessionID());
        }
    }

    // Entry points for the SDK stand-ins.

    public static <T> Performer<T> performer(final Callable<T> request) {
        return new Performer<T>() {
            @Override
            public void performAsync(final QBEntityCallback<T> callback) {
                try {
                    // The request runs right away on the calling thread and only the callback is
                    // posted to the main looper, whereas the SDK runs requests on a background
                    // thread.
                    final T result = run(request);
                    if (callback != null) {
                        post(() -> callback.onSuccess(result, new Bundle()));
                    }
                } catch (final QBResponseException e) {
                    if (callback != null) {
                        post(() -> callback.onError(e));
                    }
                }
            }
        };
    }

    public static QBUser serveSignUp(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            QBUser stored = storeNewUser(user);
            sessionUserId = stored.getId();
            return publicCopy(stored);
        }
    }

    public static QBUser serveSignIn(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            QBUser stored = user == null ? null : findByLogin(user.getLogin());
            if (stored == null || user.getPassword() == null || !user.getPassword().equals(stored.getPassword())) {
                throw new QBResponseException("Unauthorized");
            }
            sessionUserId = stored.getId();
            return publicCopy(stored);
        }
    }

    public static QBUser serveUpdateUser(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            QBUser stored = user == null || user.getId() == null ? null : USERS.get(user.getId());
            if (stored == null) {
                throw new QBResponseException("Not found");
            }
            if (user.getFullName() != null) {
                stored.setFullName(user.getFullName());
            }
            if (user.getCustomData() != null) {
                stored.setCustomData(user.getCustomData());
            }
            if (user.getTags() != null) {
                stored.setTags(new StringifyArrayList<>(user.getTags()));
            }
            // The password is replaced without checking an old password, which the real server
            // asks for when a password is changed.
            if (user.getPassword() != null) {
                stored.setPassword(user.getPassword());
            }
            return publicCopy(stored);
        }
    }

    public static void serveDeleteUser(int id) throws QBResponseException {
        synchronized (LOCK) {
            // Any user id can be deleted here, while the real server lets a session delete only
            // its own user.
            if (USERS.remove(id) == null) {
                throw new QBResponseException("Not found");
            }
            if (sessionUserId != null && sessionUserId == id) {
                sessionUserId = null;
            }
        }
    }

    public static QBUser sessionUser() {
        synchronized (LOCK) {
            return sessionUserId == null ? null : user(sessionUserId);
        }
    }

    public static void serveChatLogin(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            QBUser stored = user == null || user.getId() == null ? null : USERS.get(user.getId());
            if (stored == null || user.getPassword() == null || !user.getPassword().equals(stored.getPassword())) {
                throw new QBResponseException("Unauthorized");
            }
            chatUser = user;
        }
    }

    public static QBUser chatUser() {
        synchronized (LOCK) {
            return chatUser;
        }
    }

    public static QBCustomObject serveCreateObject(QBCustomObject object) throws QBResponseException {
        synchronized (LOCK) {
            if (object == null || object.getClassName() == null) {
                throw new QBResponseException("Class name required");
            }
            QBCustomObject stored = copy(object);
            stored.setCustomObjectId(String.format("%024x", nextObjectId++));
            RECORDS.add(stored);
            return copy(stored);
        }
    }

    public static QBCustomObject serveUpdateObject(QBCustomObject object) throws QBResponseException {
        synchronized (LOCK) {
            for (QBCustomObject stored : RECORDS) {
                if (object != null && stored.getClassName().equals(object.getClassName())
                        && stored.getCustomObjectId().equals(object.getCustomObjectId())) {
                    stored.getFields().putAll(object.getFields());
                    return copy(stored);
                }
            }
            throw new QBResponseException("Not found");
        }
    }

    public static ArrayList<QBCustomObject> serveGetObjects(String className, QBRequestGetBuilder builder) {
        synchronized (LOCK) {
            List<Condition> conditions = builder == null ? null : CONDITIONS.get(builder);
            // Nothing limits, skips or sorts the result here; every matching record comes back at
            // once, while the real server pages its results.
            ArrayList<QBCustomObject> result = new ArrayList<>();
            for (QBCustomObject stored : RECORDS) {
                if (stored.getClassName().equals(className) && matches(stored, conditions)) {
                    result.add(copy(stored));
                }
            }
            return result;
        }
    }

    public static void addCondition(QBRequestGetBuilder builder, String field, Object... values) {
        Condition condition = new Condition(field);
        if (values != null) {
            for (Object value : values) {
                condition.values.add(String.valueOf(value));
            }
        }
        synchronized (LOCK) {
            List<Condition> conditions = CONDITIONS.get(builder);
            if (conditions == null) {
                conditions = new ArrayList<>();
                CONDITIONS.put(builder, conditions);
            }
            conditions.add(condition);
        }
    }

    public static QBEvent serveCreateEvent(QBEvent event) throws QBResponseException {
        if (event == null) {
            throw new QBResponseException("Event required");
        }
        // The event is only echoed back and no push notification goes to anyone, unlike the real
        // server.
        return event;
    }

    public static void addCallListener(QBRTCClientSessionCallbacks listener) {
        synchronized (LOCK) {
            if (listener != null && !LISTENERS.contains(listener)) {
                LISTENERS.add(listener);
            }
        }
    }

    public static void removeCallListener(QBRTCClientSessionCallbacks listener) {
        synchronized (LOCK) {
            LISTENERS.remove(listener);
        }
    }

    public static void processCalls() {
        synchronized (LOCK) {
            processCalls = true;
        }
    }

    public static void serveCallAction(final QBRTCSession session, String action) {
        synchronized (LOCK) {
            String id = session.getSessionID();
            LAST_ACTION.put(id, action);
            if ("start".equals(action) && !INCOMING.contains(id) && !OUTGOING.contains(session)) {
                OUTGOING.add(session);
            }
            if (("reject".equals(action) || "hangUp".equals(action)) && CLOSED.add(id)) {
                deliver(l -> l.onSessionClosed(session));
            }
        }
    }

    private static final class Condition {
        final String field;
        final Set<String> values = new HashSet<>();

        Condition(String field) {
            this.field = field;
        }
    }

    private static boolean matches(QBCustomObject record, List<Condition> conditions) {
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Object value = record.getFields().get(condition.field);
            if (value == null || !condition.values.contains(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }

    private static void fromOtherSide(final QBRTCSession session, final String action) {
        synchronized (LOCK) {
            String id = session.getSessionID();
            if (CLOSED.contains(id)) {
                return;
            }
            List<Integer> opponents = session.getOpponents();
            final Integer userId = INCOMING.contains(id) ? session.getCallerID()
                    : (opponents.isEmpty() ? null : opponents.get(0));
            final Map<String, String> info = new HashMap<>();
            if ("accept".equals(action)) {
                deliver(l -> l.onCallAcceptByUser(session, userId, info));
                return;
            }
            if ("reject".equals(action)) {
                deliver(l -> l.onCallRejectByUser(session, userId, info));
            } else {
                deliver(l -> l.onReceiveHangUpFromUser(session, userId, info));
            }
            CLOSED.add(id);
            deliver(l -> l.onSessionClosed(session));
        }
    }

    // Posts the callback to the app's listeners as they are when it runs.
    private static void deliver(final Consumer<QBRTCClientSessionCallbacks> callback) {
        post(() -> {
            List<QBRTCClientSessionCallbacks> snapshot;
            synchronized (LOCK) {
                snapshot = new ArrayList<>(LISTENERS);
            }
            for (QBRTCClientSessionCallbacks listener : snapshot) {
                callback.accept(listener);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static <T> T run(Callable<T> request) throws QBResponseException {
        try {
            return request.call();
        } catch (QBResponseException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new QBResponseException(String.valueOf(e.getMessage()));
        }
    }

    private static QBUser storeNewUser(QBUser user) throws QBResponseException {
        // Only the login is checked; a missing or short password is accepted here, which the real
        // server refuses.
        if (user == null || user.getLogin() == null || user.getLogin().isEmpty()) {
            throw new QBResponseException("Login required");
        }
        if (findByLogin(user.getLogin()) != null) {
            throw new QBResponseException("Login has already been taken");
        }
        QBUser stored = copyUser(user);
        stored.setId(nextUserId++);
        USERS.put(stored.getId(), stored);
        return stored;
    }

    private static QBUser findByLogin(String login) {
        for (QBUser stored : USERS.values()) {
            if (stored.getLogin().equals(login)) {
                return stored;
            }
        }
        return null;
    }

    private static QBUser copyUser(QBUser user) {
        QBUser copy = new QBUser(user.getLogin(), user.getPassword());
        copy.setId(user.getId());
        copy.setFullName(user.getFullName());
        copy.setCustomData(user.getCustomData());
        copy.setTags(user.getTags() == null ? null : new StringifyArrayList<>(user.getTags()));
        return copy;
    }

    private static QBUser publicCopy(QBUser stored) {
        QBUser copy = copyUser(stored);
        copy.setPassword(null);
        return copy;
    }

    private static QBCustomObject copy(QBCustomObject object) {
        QBCustomObject copy = new QBCustomObject(object.getClassName());
        copy.setFields(new HashMap<>(object.getFields()));
        copy.setCustomObjectId(object.getCustomObjectId());
        return copy;
    }
}
