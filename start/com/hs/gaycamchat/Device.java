package com.hs.gaycamchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.github.nkzawa.socketio.client.IO;
import com.hello.hellochat.constant.AppConst;
import com.hello.hellochat.utils.WebRtcSessionManager;
import com.hs.gaycamchat.server.MatchServer;
import com.quickblox.StandInServer;
import com.quickblox.users.model.QBUser;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of a device that Robolectric leaves out, for the start and the tests: creates the
 * activities and services that the app starts, keeps them in a back stack, sends results back (also
 * through createPendingResult, see the two shadows below), binds the billing stand-in for its intent,
 * and lets the app run in real time with the main looper's clock kept in step. The matching/update
 * stand-in server runs for the whole JVM.
 */
public class Device {
    /**
     * Billing binds are answered only for this intent, which bindBilling registers its stub
     * against.
     */
    public static final Intent BILLING_INTENT =
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    /**
     * Created on first use and kept running; the constructor only resets it.
     */
    private static MatchServer matchServer;
    // A pending result made by createPendingResult: the activity and its request code
    private static final Map<PendingIntent, Object[]> pendingResults = new HashMap<>();

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents without a component, or aimed at another package, are collected here instead of
     * being started.
     */
    public final List<Intent> externalIntents = new ArrayList<>();
    /**
     * Controllers in launch order; the last one is the top activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps an activity started for a result to its caller and request code, so finishActivities
     * can deliver the result.
     */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * Keyed by service class name, so a second start of the same service reuses its controller.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private PrintStream log;
    /**
     * The last line handed to print, so a repeat is skipped.
     */
    private String lastLine = "";
    /**
     * The toast count at the last report, so only new toasts are printed.
     */
    private int toasts = 0;

    /**
     * Field initialisers run first, so app is set before the resets below use it; a test may bind
     * another billing stub after construction.
     */
    public Device() {
        StandInServer.reset();
        AppConst.POPUPADVISIBLE = false;
        AppConst.DAYENERGY = false;
        com.hello.hellochat.activities.MainActivity.activityList.clear();
        com.hs.gaycamchat.activities.MainActivity.activityList.clear();
        WebRtcSessionManager.getInstance(app).setCurrentSession(null);
        pendingResults.clear();
        matchServer().reset();
        bindBilling(new UnpaidBillingService());
    }

    public static synchronized MatchServer matchServer() {
        // Synchronized so that two first calls cannot create two servers.
        if (matchServer == null) {
            matchServer = new MatchServer(80);
            matchServer.start();
        }
        return matchServer;
    }

    // A field of the custom data that the server stores for a user ("" where there is none)
    public static String stored(QBUser user, String key) {
        try {
            // optString gives "" for a missing key; bad JSON becomes an AssertionError so the test
            // fails at this point.
            return new JSONObject(StandInServer.user(user.getId()).getCustomData()).optString(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A test calls this again after construction to swap the stub before the app binds.
     */
    public void bindBilling(IInAppBillingService.Stub billing) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BILLING_INTENT,
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    /**
     * Turns on logging: each resumed activity, and through report each changed screen text or new
     * toast, is written to out with repeated lines dropped. Returns this for chaining.
     */
    public Device printScreens(PrintStream out) {
        log = out;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                print("screen: " + screen(activity));
            }
            public void onActivityCreated(Activity activity, android.os.Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        return this;
    }

    /**
     * Pauses and stops the current top, sets the new activity up through create, start and resume,
     * pushes it, and makes one run(0) pass so whatever it started during setup is handled.
     */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        pauseTop();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.add(controller);
        run(0);
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(app, activityClass));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> activityClass, long timeoutMillis) {
        if (!runUntil(() -> activityClass.isInstance(top()), timeoutMillis)) {
            throw new AssertionError("no " + activityClass.getName() + " on top; screen: " + screen());
        }
        return (T) top();
    }

    public void click(int viewId) {
        View view = top().findViewById(viewId);
        // A missing view fails with the screen text; the click is followed by one run(0) pass so
        // its effects are processed.
        if (view == null) throw new AssertionError("no view " + viewId + " on " + screen());
        view.performClick();
        run(0);
    }

    /**
     * With a condition that never holds, this runs for the whole time; run(0) still makes one
     * pass, since time is checked only after stepping.
     */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    // Runs the device until the condition holds or the time is up: the main looper, started activities
    // and services, finished activities and their results
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (true) {
            // At most 50 steps a pass, stopping early once a step finds nothing to do, so a chain
            // of starts cannot keep one pass from reaching the checks.
            for (int i = 0; i < 50 && step(); i++) {
                report();
            }
            report();
            // The condition is checked before the deadline, so it is tested at least once even
            // with a zero timeout.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            // Moves the main looper clock forward by the real time that passed, so delayed
            // messages come due in step with wall-clock time; run(2100) lets about 2.1 s of delays
            // expire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private boolean step() {
        // Idling first runs posted work, which may start or finish activities before they are
        // looked at.
        shadowOf(Looper.getMainLooper()).idle();
        boolean acted = false;
        Intent service = shadowOf(app).getNextStartedService();
        // Only explicit service intents are started; one without a component is taken off the
        // queue and dropped.
        if (service != null && service.getComponent() != null) {
            acted = true;
            startService(service);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            acted = true;
            // An activity started for a result is also listed with its request code; its caller is the top one
            Activity top = top();
            ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).peekNextStartedActivityForResult();
            // Requires the very same Intent object, so a plain start is never taken for the top's
            // start-for-result; that entry is then consumed as well.
            if (forResult != null && forResult.intent == started) {
                shadowOf(top).getNextStartedActivityForResult();
                startActivity(started, top, forResult.requestCode);
            } else {
                // No caller and a code of -1 mean no result will be sent back.
                startActivity(started, null, -1);
            }
        }
        // finishActivities is called first in the expression, so it runs even when a start already
        // acted.
        return finishActivities() || acted;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            externalIntents.add(intent);
            return;
        }
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
            pauseTop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
            stack.add(controller);
            // Only activities started for a result get a caller entry.
            if (caller != null) callers.put(controller.get(), new Object[] {caller, requestCode});
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<?> controller = services.get(name);
        try {
            if (controller == null) {
                // The first start creates the service; every start, first or later, calls
                // onStartCommand with flags 0 and start id 1.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void pauseTop() {
        Activity top = top();
        // A finishing top is left alone here; finishActivities pauses and stops it when it removes
        // it.
        if (top != null && !top.isFinishing()) stack.get(stack.size() - 1).pause().stop();
    }

    private boolean finishActivities() {
        boolean finished = false;
        // Walks from the top down so removing index i leaves lower indexes valid; several finished
        // activities can go in one call.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // Only the top was still resumed; activities below it were stopped when they were
            // covered.
            if (wasTop) controller.pause().stop();
            controller.destroy();
            finished = true;
            Object[] caller = callers.remove(activity);
            // The result reaches the caller only while the caller is not finishing, with the
            // result code and intent the finished activity set.
            if (caller != null && !((Activity) caller[0]).isFinishing()) {
                shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // The revealed activity is restarted and resumed only if it is not finishing too; if
            // it is, the next round removes it as the new top.
            if (wasTop && !stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).restart().resume();
        }
        return finished;
    }

    /**
     * Finishes and destroys every activity from the top down, then every service, and idles once
     * so posted teardown work runs.
     */
    public void close() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            if (!controller.get().isFinishing()) controller.get().finish();
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services.values()) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // socket.io keeps one socket a host for the whole JVM: the next app starts with none, as a new process
        ((Map<?, ?>) ReflectionHelpers.getStaticField(IO.class, "managers")).clear();
    }

    // The visible texts of the top activity (its action bar too) and of the dialog shown over it
    public String screen() {
        return top() == null ? "(no activity)" : screen(top());
    }

    /**
     * Starts with the class name, then the bracketed texts of visible text views, then those of
     * the latest dialog when it is showing and belongs to this activity.
     */
    private static String screen(Activity top) {
        StringBuilder text = new StringBuilder(top.getClass().getName());
        texts(top.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownerOf(dialog) == top) {
            text.append(" | dialog:");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static Context ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps context wrappers, such as a dialog's themed context, until an Activity or a
        // non-wrapper is reached.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree; empty texts are skipped as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void report() {
        if (log == null) return;
        // A finishing top is not printed; a changed toast count shows a new toast appeared since
        // the last report.
        if (top() != null && !top().isFinishing()) print("screen: " + screen());
        if (ShadowToast.shownToastCount() != toasts) print("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    private void print(String line) {
        // A line equal to the one before is dropped, and lastLine updates either way.
        if (!line.equals(lastLine)) log.println(line);
        lastLine = line;
    }

    public void savePng(File file) throws IOException {
        // Needs a top activity whose decor view has been laid out with a non-zero size, since
        // createBitmap rejects a zero width or height.
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Parent directories are created first; the PNG is written at full quality and the stream
        // closed even on failure.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** createPendingResult, which Robolectric leaves null: a pending intent that delivers to onActivityResult. */
    @Implements(Activity.class)
    public static class ResultActivityShadow extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            // The action carries the activity's identity hash and the request code, so each
            // activity and code gets its own broadcast pending intent, the key looked up in
            // pendingResults on send.
            Intent marker = new Intent("device.result." + System.identityHashCode(activity) + "." + requestCode);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, marker, PendingIntent.FLAG_MUTABLE);
            pendingResults.put(pendingIntent, new Object[] {activity, requestCode});
            return pendingIntent;
        }
    }

    /** Sending a pending result calls its activity's onActivityResult on the main looper, with the code sent. */
    @Implements(PendingIntent.class)
    public static class ResultPendingIntentShadow extends ShadowPendingIntent {
        @RealObject private PendingIntent pendingIntent;

        @Override
        @Implementation
        protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
            // Pending intents not made by createPendingResult fall back to Robolectric's usual
            // send.
            final Object[] target = pendingResults.get(pendingIntent);
            if (target == null) {
                super.send(context, code, intent);
                return;
            }
            // Delivery is posted rather than direct, so onActivityResult runs on the next idle of
            // the main looper, as inside runUntil.
            new Handler(Looper.getMainLooper()).post(() ->
                    shadowOf((Activity) target[0]).callOnActivityResult((Integer) target[1], code, intent));
        }
    }
}
