/*
 * End-to-end Robolectric tests of account flows against the shared BackendServer: start routing,
 * sign-in, lite and pro registration, coupon activation, sign-out with data removal and forced
 * re-login. Each test uses its own e-mail, so users on the long-lived server do not collide.
 * AppHost launches and settles activities. The helpers at the bottom find fragments by tag, type
 * into form fields and click, idling the main looper after clicks so fragment transactions finish.
 * Server-side users are read and changed only inside onServer or under the server's monitor.
 */
package de.ixvara.tinnitracks;

import static de.ixvara.tinnitracks.AppHost.app;
import static de.ixvara.tinnitracks.AppHost.press;
import static de.ixvara.tinnitracks.AppHost.refreshUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrirel.utils.io.request.Operation;
import com.lorrirel.utils.io.request.OperationQueue;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.views.formular.InputField;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String PASSWORD = "secret-pass";

    @Test
    public void startRoutesByAccountState() throws Exception {
        BackendServer.ensureStarted();
        AppHost.pastFirstRun();
        // With no account the launch routes to RegisterActivity.
        assertEquals(RegisterActivity.class, launchAndClose());

        String email = "account-route@example.com";
        AppHost.signUp(email, PASSWORD);
        assertEquals(SetupActivity.class, launchAndClose());

        // Setting a frequency on the server and refreshing the local user moves the route from
        // setup to the main screen.
        onServer(email, u -> u.frequency = "4000");
        refreshUser();
        assertEquals(MainActivity.class, launchAndClose());

        // The user now has both a frequency and counseling, and the route goes to
        // CounselingActivity, so counseling takes precedence.
        onServer(email, u -> u.counseling = true);
        refreshUser();
        assertEquals(CounselingActivity.class, launchAndClose());
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        String email = "account-signin@example.com";
        AppHost.signUp(email, PASSWORD);
        // Logging out keeps the server account but returns the app to RegisterActivity for the
        // sign-in steps below.
        app().logout();
        AppHost host = new AppHost();
        Activity register = host.launch();
        // Index 0 opens the sign-in step.
        menu(register, 0);
        // the step covers the menu: a tap where the coupon button lies beneath opens nothing
        View pro = ((ViewGroup) register.findViewById(R.id.account_menu)).getChildAt(2);
        int[] at = new int[2];
        pro.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // A down and an up are dispatched through the decor view at the centre of the third menu
        // button. Whatever view lies on top at that point receives them, which performClick would
        // bypass.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            register.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + pro.getWidth() / 2f, at[1] + pro.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No RegisterPro fragment shows the tap never reached the covered button.
        assertNull(register.getFragmentManager().findFragmentByTag("RegisterPro"));

        // Only requests made after this point are inspected by the ordering check below.
        int from = server.requestLog().size();
        signIn(register, email, "wrong-pass");
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.ALERT_LOGIN_FAILED_TEXT), shadowOf(failed).getMessage());
        // The wrong password brings up the login-failed alert, and dismissing it leaves the app
        // logged out.
        press(failed, DialogInterface.BUTTON_POSITIVE);
        assertFalse(app().getRemoteAPI().isLoggedIn());

        signIn(register, email, PASSWORD);
        assertEquals(SetupActivity.class, host.settle().getClass());
        assertTrue(app().getRemoteAPI().isLoggedIn());
        List<String> log = server.requestLog().subList(from, server.requestLog().size());
        // Sign-in must fetch endpoints before requesting a token and load the user only after the
        // token. indexOf gives -1 for a missing entry, which fails either the first check or the
        // ordering.
        int endpoints = log.indexOf("GET /mapi/v1/endpoints 200");
        int tokens = log.indexOf("POST /mapi/v1/tokens 201");
        int user = log.indexOf("GET /mapi/v1/user 200");
        // The request list is the failure message, so a broken order shows what was actually sent.
        assertTrue(log.toString(), endpoints >= 0 && endpoints < tokens && tokens < user);
    }

    @Test
    public void registerLiteAccount() throws Exception {
        BackendServer.ensureStarted();
        String email = "account-lite@example.com";
        AppHost host = new AppHost();
        Activity register = host.launch();
        // Menu index 1 opens the lite product, and openForm passes through it to the form.
        View form = openForm(register, 1, "RegisterLite");
        TextView consent = form.findViewById(R.id.form_optin_health_privacy).findViewById(R.id.label);
        assertEquals("Health data consent (stand-in backend).", consent.getText().toString());

        form.findViewById(R.id.form_input_country).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Deutschland, Österreich, Schweiz, United Kingdom, United States]",
                Arrays.toString(shadowOf(countries).getItems()));
        // The dialog lists five countries. Item 1, Österreich, is chosen, and the server later
        // stores it as AT.
        shadowOf(countries).clickOnItem(1);
        fillForm(form, email, PASSWORD);
        form.findViewById(R.id.next).performClick();

        // After the form is submitted the app settles on SetupActivity and is already logged in.
        assertEquals(SetupActivity.class, host.settle().getClass());
        assertTrue(app().getRemoteAPI().isLoggedIn());
        // Server-side checks confirm that the chosen country, the accepted terms version and the
        // password reached the account.
        onServer(email, u -> {
            assertEquals("AT", u.countryCode);
            assertEquals("1", u.termsVersion);
            assertEquals(PASSWORD, u.password);
        });
    }

    @Test
    public void registrationHoldsBackTheShortPasswordAndShowsServerFieldErrors() throws Exception {
        BackendServer.ensureStarted();
        String email = "account-taken@example.com";
        AppHost.signUp(email, PASSWORD);
        app().logout();
        AppHost host = new AppHost();
        Activity register = host.launch();
        View form = openForm(register, 1, "RegisterLite");

        // "short" has five characters and fails the field's own check. That keeps the next button
        // invisible, so nothing can be sent.
        fillForm(form, email, "short");
        assertFalse(((InputField) form.findViewById(R.id.form_input_password1)).isValid());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.next).getVisibility());
        // A valid password reveals the button, but the e-mail is already taken, so the server
        // rejects the registration.
        type(form, R.id.form_input_password1, PASSWORD);
        form.findViewById(R.id.next).performClick();

        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.ALERT_REGISTER_FAILED_TITLE), shadowOf(failed).getTitle());
        // The server's field errors are shown as the field name, a colon, and one dash line per
        // message.
        assertEquals("email:\n- has already been taken.\n", shadowOf(failed).getMessage());
        // The failed registration leaves the app on RegisterActivity and logged out.
        assertEquals(RegisterActivity.class, host.settle().getClass());
        assertFalse(app().getRemoteAPI().isLoggedIn());
    }

    @Test
    public void registerProAccountWithCoupon() throws Exception {
        BackendServer.ensureStarted();
        String email = "account-pro@example.com";
        AppHost host = new AppHost();
        Activity register = host.launch();
        // Menu index 2 leads to the pro product, whose next step is the coupon screen rather than
        // the form.
        menu(register, 2);
        click(fragmentView(register, "RegisterPro"), R.id.register_product);
        AppHost.await(() -> fragment(register, "RegisterCoupon") != null);
        View coupon = fragmentView(register, "RegisterCoupon");

        TextView error = coupon.findViewById(R.id.error);
        type(coupon, R.id.coupon_input, "NO-SUCH-CODE");
        // debounced advances the clock by 750 ms each time the condition is polled, so the delayed
        // coupon check gets to run.
        AppHost.await(() -> debounced() && error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid coupon code", error.getText().toString());

        type(coupon, R.id.coupon_input, "STANDIN-30");
        View next = coupon.findViewById(R.id.next);
        AppHost.await(() -> debounced() && next.getVisibility() == View.VISIBLE);
        // An edited code is unchecked until its own check returns.
        type(coupon, R.id.coupon_input, "STANDIN-30X");
        // Checked at once without idling: the edit alone must hide the button.
        assertEquals(View.INVISIBLE, next.getVisibility());
        type(coupon, R.id.coupon_input, "STANDIN-30");
        AppHost.await(() -> debounced() && next.getVisibility() == View.VISIBLE);
        next.performClick();
        AppHost.await(() -> fragment(register, "RegisterForm") != null);
        View form = fragmentView(register, "RegisterForm");
        fillForm(form, email, PASSWORD);
        form.findViewById(R.id.next).performClick();

        AppHost.await(() -> fragment(register, "RegisterSendCodeFragment") != null);
        View sendCode = fragmentView(register, "RegisterSendCodeFragment");
        View done = sendCode.findViewById(R.id.next);
        AppHost.await(() -> done.getVisibility() == View.VISIBLE);
        // After a successful registration, the coupon kept in session storage for this e-mail must
        // be gone.
        String key = APIUser.registerCouponCodeSessionStorageKeyForEmail(email);
        assertNull(app().getSessionStorage().readString(key));
        onServer(email, u -> {
            // Redeeming marks the coupon used and gives the user a paid period that ends in the
            // future.
            assertTrue(u.redeemedCoupons.contains("STANDIN-30"));
            assertTrue(u.payingUntil > System.currentTimeMillis());
        });
        done.performClick();
        assertEquals(SetupActivity.class, host.settle().getClass());
    }

    @Test
    public void activateCouponWhileSignedIn() throws Exception {
        String email = "account-activate@example.com";
        AppHost host = new AppHost();
        // signedInOnMain puts a returning user on MainActivity, and the payment screen is opened
        // from its drawer.
        MyActivity main = signedInOnMain(host, email);
        main.findViewById(R.id.menue_payment).performClick();
        Activity payment = host.settle();
        assertEquals(PaymentActivity.class, payment.getClass());
        AppHost.clickText(payment, R.string.label_activation_redeem);
        Activity activation = host.settle();
        assertEquals(ActivationActivity.class, activation.getClass());

        TextView error = activation.findViewById(R.id.error);
        View redeem = activation.findViewById(R.id.btn_activation_code);
        // The activation screen is an activity without fragments, so its decor view is the root
        // for finding the coupon field.
        type(activation.getWindow().getDecorView(), R.id.coupon_input, "NO-SUCH-CODE");
        AppHost.await(() -> debounced() && error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid coupon code", error.getText().toString());
        // An invalid code keeps the redeem button GONE, not merely invisible.
        assertEquals(View.GONE, redeem.getVisibility());

        type(activation.getWindow().getDecorView(), R.id.coupon_input, "STANDIN-365");
        AppHost.await(() -> debounced() && redeem.getVisibility() == View.VISIBLE);
        redeem.performClick();
        // Redeeming finishes the activation screen and returns to the payment screen, whose tariff
        // label then updates to Premium.
        AppHost.await(activation::isFinishing);
        assertEquals(PaymentActivity.class, host.settle().getClass());
        onServer(email, u -> assertTrue(u.redeemedCoupons.contains("STANDIN-365")));
        TextView tariff = payment.findViewById(R.id.tariff_name);
        AppHost.await(() -> "Premium".equals(tariff.getText().toString()));
    }

    @Test
    public void signOutFromSettingsDeletingMyMusic() throws Exception {
        String email = "account-signout@example.com";
        AppHost host = new AppHost();
        MyActivity main = signedInOnMain(host, email);
        // index 0 is the private storage; 1 the external one, where downloaded music is public
        File storage = app().getSelectableStorage().get(1).getDataFile();
        // A Music folder is created under the user's identifier on external storage, so the test
        // can check that sign-out deletes it.
        File music = new File(new File(storage, app().getRemoteAPI().getUser().getUser().getIdentifier()), "Music");
        assertTrue(music.mkdirs());
        main.getUIActions().presentSettingsActivity();
        Activity settings = host.settle();
        assertEquals(SettingsActivity.class, settings.getClass());

        BackendServer server = BackendServer.ensureStarted();
        // Only requests from here on count when waiting for the hash request.
        int from = server.requestLog().size();
        OperationQueue update = app().getDataManager().updateRemoteMediaCompletion(null);
        Operation hash = update.lastTask();
        // Polls up to 1000 times at 20 ms, about 20 seconds, until the hash request appears after
        // from. lastIndexOf returns -1 while the request is missing, which is below from.
        for (int i = 0; i < 1000 && server.requestLog().lastIndexOf("GET /mapi/v1/media/uploads_hash 200") < from; i++) {
            Thread.sleep(20);
        }
        // The listing asked for after the hash waits at the server until the user has signed out.
        synchronized (server) {
            // lastTask changing away from the hash operation shows the next request has been
            // queued. That request cannot complete while this block holds the server's monitor.
            AppHost.await(() -> update.lastTask() != hash);
            // Sign-out is confirmed first. The neutral button of the cleanup dialog is then the
            // choice that, per the checks below, removes the external music folder.
            settings.findViewById(R.id.btn_signout).performClick();
            AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(R.string.ALERT_CLEAR_AND_LOGOUT_TITLE), shadowOf(reset).getTitle());
            press(reset, DialogInterface.BUTTON_POSITIVE);
            AlertDialog cleanup = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(R.string.ALERT_STORAGE_CLEANUP_TITLE), shadowOf(cleanup).getTitle());
            press(cleanup, DialogInterface.BUTTON_NEUTRAL);
        }
        // Waiting for the held-back listing to end lets the checks below show that its late answer
        // left no remote media behind.
        URLRequest listing = (URLRequest) update.lastTask();
        AppHost.await(() -> !listing.isRunning());

        assertEquals(RegisterActivity.class, host.settle().getClass());
        assertNull(app().getDataManager().getRemoteMedia());
        assertFalse(music.exists());
        RemoteAPI api = app().getRemoteAPI();
        // Logout removes both the login token and the cached user.
        assertFalse(api.hasLoginToken());
        assertNull(api.getUser());
    }

    @Test
    public void reloginWhenTheServerLocksTheSession() throws Exception {
        String email = "account-locked@example.com";
        AppHost host = new AppHost();
        signedInOnMain(host, email);
        // The password changes on the server and the tokens expire, so the next user check can no
        // longer authenticate.
        onServer(email, u -> u.password = "changed-pass");
        AccountRulesTest.expireTokens(email);

        RemoteAPI api = app().getRemoteAPI();
        api.checkUserAction();
        String title = app().getString(R.string.ALERT_RELOGIN_TITLE);
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The failed check locks the API until a login succeeds and shows the relogin dialog,
        // whose view is a single EditText for the password.
        assertTrue(api.isLockedUntilSuccessfulLogin());
        AlertDialog relogin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(relogin).getView()).setText("changed-pass");
        press(relogin, DialogInterface.BUTTON_POSITIVE);

        // Entering the new password clears the lock and closes the dialog.
        AppHost.await(() -> !api.isLockedUntilSuccessfulLogin());
        assertFalse(relogin.isShowing());
        // refreshUser reloads the user from the server, which shows the new session works.
        assertEquals(email, refreshUser().getUser().geteMail());
    }

    // ---- helpers ----

    /** Launches the app, returns the class on top once settled, and closes it again. */
    private static Class<?> launchAndClose() {
        // A fresh host is used each time, so every call launches the app from the start.
        AppHost host = new AppHost();
        Activity top = host.launch();
        // The class is read from the reference kept before finishing. settle lets the finish
        // complete, so the next launch does not find this activity on top.
        top.finish();
        host.settle();
        return top.getClass();
    }

    /** A returning user (AppHost.returningUser) launched onto MainActivity. */
    private static MyActivity signedInOnMain(AppHost host, String email) throws Exception {
        AppHost.returningUser(email);
        Activity main = host.launch();
        assertEquals(MainActivity.class, main.getClass());
        return (MyActivity) main;
    }

    /**
     * Every read or write of a server-side user goes through the server's monitor. It therefore
     * never interleaves with other code holding that lock, such as the request that the sign-out
     * test holds back.
     */
    private static void onServer(String email, Consumer<BackendServer.User> change) {
        BackendServer server = BackendServer.ensureStarted();
        synchronized (server) {
            change.accept(server.userByEmail(email));
        }
    }

    /** Taps a button of RegisterActivity's menu: 0 sign in, 1 register lite, 2 register pro. */
    private static void menu(Activity register, int index) {
        ((ViewGroup) register.findViewById(R.id.account_menu)).getChildAt(index).performClick();
        // Idling runs the fragment transaction the click started, so the next step can find the
        // fragment by tag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signIn(Activity register, String email, String password) {
        // The sign-in fragment must already be shown, because fragmentView uses the found fragment
        // without a null check.
        View screen = fragmentView(register, "SignIn");
        type(screen, R.id.email_input_field, email);
        type(screen, R.id.password_input_field, password);
        click(screen, R.id.next);
    }

    /** Opens the registration form from the menu through the product screen and its base data. */
    private static View openForm(Activity register, int menuIndex, String productTag) {
        // The product screen is found by its tag right after menu has idled, but the form arrives
        // later and is awaited.
        menu(register, menuIndex);
        click(fragmentView(register, productTag), R.id.register_product);
        AppHost.await(() -> fragment(register, "RegisterForm") != null);
        return fragmentView(register, "RegisterForm");
    }

    /** Types e-mail and password and accepts the terms and the health-data consent. */
    private static void fillForm(View form, String email, String password) {
        type(form, R.id.form_input_email, email);
        type(form, R.id.form_input_password1, password);
        click(form, R.id.form_optin_terms);
        click(form, R.id.form_optin_health_privacy);
    }

    private static android.app.Fragment fragment(Activity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static View fragmentView(Activity activity, String tag) {
        // Throws NullPointerException if no fragment has the tag, which is why callers await the
        // fragment first.
        return fragment(activity, tag).getView();
    }

    /**
     * Form fields are compound views, and the EditText is the child with id input.
     */
    private static void type(View screen, int fieldId, String text) {
        ((EditText) screen.findViewById(fieldId).findViewById(R.id.input)).setText(text);
    }

    private static void click(View screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after every click lets any fragment change or dialog it triggers take effect
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the 750 ms pause after typing pass, after which the screens check a coupon code. */
    private static boolean debounced() {
        // Always returns true so it can lead an await condition. Its real work is advancing the
        // looper clock by 750 ms on each poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        return true;
    }
}
