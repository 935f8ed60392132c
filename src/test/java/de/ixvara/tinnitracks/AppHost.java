package de.ixvara.tinnitracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorrirel.utils.AppUtils;
import com.lorrirel.utils.HashUtils;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadAnnouncement;
import de.ixvara.tinnitracks.models.remote.APIUploadAnnouncementResult;
import de.ixvara.tinnitracks.models.remote.APIUser;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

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
        MyApplication app = app();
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
     * Like await, but the device's clock runs on meanwhile, half a second a step while real time
     * passes too, so the app's timers fire (its media poll, its user check each minute).
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sleep(20);
        }
    }

    /**
     * Registers an account through RemoteAPI with the body RegisterActivity.performRegistration
     * sends, then signs in with it, as the app does after a registration.
     */
    public static RemoteAPI signUp(String email, String password) throws JSONException {
        RemoteAPI api = app().getRemoteAPI();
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

    /** The application under test. */
    public static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * A user who went through setup before: signed up and in, therapy (4000 Hz, over-ear) set
     * through RemoteAPI as setup does, this version's walkthrough and the advice seen.
     */
    public static RemoteAPI returningUser(String email) throws JSONException {
        BackendServer.ensureStarted();
        RemoteAPI api = signUp(email, "secret-pass");
        updateUser(api, new JSONObject().put("frequency", "4000").put("headphones", "over-ear"));
        pastFirstRun();
        return api;
    }

    /** Sends user settings (frequency, headphones) through RemoteAPI as setup does; they must take. */
    public static void updateUser(RemoteAPI api, JSONObject user) throws JSONException {
        AtomicReference<Object> done = new AtomicReference<>();
        api.requestPutUserUpdate(new JSONObject().put("user", user),
                (response, result, error, raw) -> done.set(response != null ? response : "failed"));
        await(() -> done.get() != null);
        if (done.get() == "failed") {
            throw new AssertionError("user update failed");
        }
    }

    /** This version's walkthrough and the initial advice count as seen (SetupActivity's prefs). */
    public static void pastFirstRun() {
        app().getSharedPreferences("SetupActivity", Context.MODE_PRIVATE).edit()
                .putString("LastVersionStarted", AppUtils.getAppInfo(app()))
                .putBoolean("AdviceActivityShown", true).commit();
    }

    /** Fetches the user again, as the app's periodic user check does, and lets the app take it in. */
    public static APIUser refreshUser() {
        AtomicReference<APIUser> user = new AtomicReference<>();
        app().getRemoteAPI().requestGetUserCompletion((result, error, response) -> user.set(result)).start();
        await(() -> user.get() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return user.get();
    }

    /**
     * Uploads the audio as MusicUploader does: announces it through RemoteAPI with the tags and
     * its MD5, then sends the file to the announced URL. Returns the announcement's answer.
     */
    public static APIUploadAnnouncementResult upload(RemoteAPI api, byte[] audio, JSONObject tags)
            throws JSONException, IOException {
        File file = File.createTempFile("upload", ".dat");
        Files.write(file.toPath(), audio);
        AtomicReference<APIUploadAnnouncementResult> announced = new AtomicReference<>();
        api.requestPostUploadAnnouncement(APIUploadAnnouncement.create(tags.put("md5", HashUtils.hashMD5(audio))),
                (result, error, response) -> announced.set(result)).start();
        await(() -> announced.get() != null);
        AtomicReference<Boolean> sent = new AtomicReference<>();
        api.requestPostFileFromURL(file, announced.get().getFileUploadURL(), (ok, error, response) -> sent.set(ok), null).start();
        await(() -> sent.get() != null);
        if (!sent.get()) {
            throw new AssertionError("upload failed");
        }
        return announced.get();
    }

    /**
     * Sets the device's active network, connected, of the type (ConnectivityManager.TYPE_WIFI,
     * TYPE_MOBILE), or none for null; announce also broadcasts the change as the system does.
     */
    public static NetworkInfo network(Integer type, boolean announce) {
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        if (announce) {
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return info;
    }

    /** The device's disk: 4 GB, half of it free (Robolectric's reports none; downloads want some). */
    public static void freeDiskSpace() {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
    }

    /** Time passes: the app's record of its last authenticated server answer is moved back. */
    public static void lastAuthenticatedAnswerAgo(long millis) {
        Object lastAnswer = ReflectionHelpers.getField(app().getRemoteAPI(), "mLastSuccessfulAuthenticatedAPIAction");
        ReflectionHelpers.setField(lastAnswer, "mLastActivityAt", System.currentTimeMillis() - millis);
    }

    /** The text of a TextView. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Clicks the view on the activity's screen that shows exactly this text, and runs the looper. */
    public static void clickText(Activity activity, int text) {
        View view = findText(activity.getWindow().getDecorView(), activity.getString(text));
        if (view == null) {
            throw new AssertionError(activity.getString(text));
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the dialog's button and runs the looper. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the track's row in the main screen's title list. */
    public static void tapTrack(Activity main, String title) {
        ViewFlipper flipper = main.findViewById(R.id.browser_switcher);
        ListView list = flipper.getChildAt(MainActivity.PlaylistSource.TITLE.ordinal()).findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MusicTrack && title.equals(((MusicTrack) item).getTitleOrFilename())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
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

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
