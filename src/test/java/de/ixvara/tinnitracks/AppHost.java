package de.ixvara.tinnitracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import de.ixvara.tinnitracks.api.RemoteAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as a launcher would: it starts the
 * activities that the app asks for, pauses the one below, destroys finished ones, resumes the one
 * that comes back on top, and runs the main looper while the app's background requests answer.
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    /** Intents for other apps (browser, mail, store, settings), which the host only records. */
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the manifest's launcher activity, as the home screen does, and lets the app settle. */
    public Activity launch() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        return settle();
    }

    /** Runs the looper and follows started and finished activities until nothing moves for a while. */
    public Activity settle() {
        long deadline = SystemClock.uptimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1500 && SystemClock.uptimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
            } else if (!dropFinished()) {
                sleep(20);
                continue;
            }
            quietSince = System.currentTimeMillis();
        }
        return top();
    }

    /** Runs the main looper until the condition holds, while background requests answer. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /**
     * Registers an account through RemoteAPI with the body RegisterActivity.performRegistration
     * sends, then signs in with it, as the app does after a registration.
     */
    public static RemoteAPI signUp(String email, String password) throws JSONException {
        RemoteAPI api = ((MyApplication) RuntimeEnvironment.getApplication()).getRemoteAPI();
        JSONObject user = new JSONObject().put("email", email).put("password", password)
                .put("terms_version", "1").put("country_code", "DE");
        JSONObject body = new JSONObject().put("user", user).put("health_privacy_checked", true);
        AtomicReference<Object> registered = new AtomicReference<>();
        api.requestPostUserRegistration(body, (result, error, response) -> registered.set(response)).start();
        await(() -> registered.get() != null);
        AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        api.loginWithUsername(email, password, (success, error, response) -> loggedIn.set(success));
        await(() -> loggedIn.get() != null);
        return api;
    }

    /** The activity on top: the last one started that is not finishing. */
    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            outside.add(intent);
            return;
        }
        Activity below = top();
        if (below != null) {
            ActivityController<? extends Activity> controller = controllerOf(below);
            controller.pause().stop();
            stopped.add(controller);
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (controller.get().isFinishing()) {
                // As on a device, an activity that finishes in onCreate goes straight to onDestroy.
                controller.destroy();
                return;
            }
            stack.add(controller.start().postCreate(null).resume().visible());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean dropFinished() {
        boolean changed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                if (!stopped.remove(controller)) {
                    controller.pause().stop();
                }
                controller.destroy();
                stack.remove(controller);
                changed = true;
            }
        }
        Activity top = top();
        if (top != null && stopped.remove(controllerOf(top))) {
            controllerOf(top).restart().resume();
            changed = true;
        }
        return changed;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("not started by the host: " + activity);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
