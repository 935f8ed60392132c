/*
 * Checks the app's account rules against the local BackendServer under Robolectric: the password
 * and email patterns in AppParameter, the error codes RemoteAPI hands its completions, and that a
 * login token outlives a process restart and is renewed after it expires. The backend tests share
 * one running server, so each uses its own email to keep accounts apart. Answer records what a
 * completion was called with, and its await runs the main looper through AppHost.await until that
 * completion has fired.
 */
package de.ixvara.tinnitracks;

import static de.ixvara.tinnitracks.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.AppParameter;
import de.ixvara.tinnitracks.models.remote.APIUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Pattern;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private static final String PASSWORD = "secret-pass";

    @Test
    public void passwordAndEmailPatterns() {
        // Each reject below lacks one thing the accepted values have: an uppercase letter or
        // symbol, a lowercase letter, or an eighth character.
        assertTrue(matches(AppParameter.STRICT_PASSWORD_PATTERN, "abcdefG1", "abcdef#1", "1bcdefgH"));
        assertFalse(matches(AppParameter.STRICT_PASSWORD_PATTERN, "abcdefg1"));
        assertFalse(matches(AppParameter.STRICT_PASSWORD_PATTERN, "ABCDEFG1"));
        assertFalse(matches(AppParameter.STRICT_PASSWORD_PATTERN, "abcdeG1"));

        // Only length decides in these cases: 8 and 255 characters pass, 7 and 256 fail.
        assertTrue(matches(AppParameter.LOOSE_PASSWORD_PATTERN, "abcdefgh", "x".repeat(255)));
        assertFalse(matches(AppParameter.LOOSE_PASSWORD_PATTERN, "abcdefg"));
        assertFalse(matches(AppParameter.LOOSE_PASSWORD_PATTERN, "x".repeat(256)));

        // Plus tags and subdomains pass. The rejects are a host without a dot, a one-letter
        // top-level domain, a space, an empty local part, and the local part "anna.b+x".
        assertTrue(matches(AppParameter.LOOSE_EMAIL_PATTERN, "anna@example.com", "anna+news.b@mail.example.de"));
        for (String bad : new String[]{"anna@localhost", "anna@example.c", "an na@example.com", "@example.com", "anna.b+x@example.com"}) {
            // The address is the assertion message, so a failure names it.
            assertFalse(bad, matches(AppParameter.LOOSE_EMAIL_PATTERN, bad));
        }
    }

    @Test
    public void errorCodesJoinTheServersErrorAndCause() throws Exception {
        BackendServer.ensureStarted();
        RemoteAPI api = app().getRemoteAPI();

        // No one has signed in to this fresh app yet, so the user request is expected to end in
        // ERROR_INVALID_LOGIN.
        Answer<APIUser> noToken = new Answer<>();
        api.requestGetUserCompletion(noToken::set).start();
        assertEquals(RemoteAPI.ERROR_INVALID_LOGIN, noToken.await().errorCode);

        // signUp also logs in, so logout clears that session first. The wrong password then gives
        // false and an error code of the server's error and its cause joined by a colon.
        AppHost.signUp("account-codes@example.com", PASSWORD);
        app().logout();
        Answer<Boolean> wrongPassword = new Answer<>();
        api.loginWithUsername("account-codes@example.com", "wrong-pass", wrongPassword::set);
        assertFalse(wrongPassword.await().result);
        assertEquals("forbidden:invalid_credentials", wrongPassword.errorCode);

        // An unknown coupon gives a null result and "Invalid coupon code:", with nothing after the
        // colon.
        Answer<Object> coupon = new Answer<>();
        api.requestGetCouponsCheckWithCode("NO-SUCH-CODE", coupon::set).start();
        assertNull(coupon.await().result);
        assertEquals("Invalid coupon code:", coupon.errorCode);

        Answer<Object> valid = new Answer<>();
        // A code the backend accepts completes with no error code.
        api.requestGetCouponsCheckWithCode("STANDIN-30", valid::set).start();
        assertNull(valid.await().errorCode);
    }

    @Test
    public void tokenSurvivesRestartAndIsRenewedWhenExpired() throws Exception {
        // Kept so the test can read the server's request log.
        BackendServer server = BackendServer.ensureStarted();
        String email = "account-token@example.com";
        AppHost.signUp(email, PASSWORD);
        // After the restart the app is still logged in, so the token must have been stored and
        // read back.
        restart();
        assertTrue(app().getRemoteAPI().isLoggedIn());
        assertEquals(email, getUser().await().result.getUser().geteMail());

        expireTokens(email);
        // Only log entries after this mark are searched, so the signUp login's own token request
        // does not count.
        int from = server.requestLog().size();
        // The first request after expiry reports ERROR_LOGIN_TOKEN_EXPIRED. The app then asks for
        // a new token in the background, which the wait sees as a 201 on the tokens endpoint.
        assertEquals(RemoteAPI.ERROR_LOGIN_TOKEN_EXPIRED, getUser().await().errorCode);
        AppHost.await(() -> server.requestLog().subList(from, server.requestLog().size()).contains("POST /mapi/v1/tokens 201"));
        // A second restart followed by a successful user fetch shows that the renewed token was
        // stored as well.
        restart();
        assertEquals(email, getUser().await().result.getUser().geteMail());
    }

    // ---- helpers ----

    private static boolean matches(String pattern, String... values) {
        // Pattern.matches must match the whole value. With no values at all the result is true.
        for (String value : values) {
            if (!Pattern.matches(pattern, value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The app runs on a moment (answers on their way arrive, its file caches write their index on
     * a timer), then a new process starts: the application builds its RemoteAPI and managers again
     * from what it stored.
     */
    private static void restart() {
        // Half a second of real time lets background answers land. idleFor then moves the looper
        // clock 2 s on, so timed index writes run before onCreate rebuilds the app.
        long end = System.currentTimeMillis() + 500;
        AppHost.await(() -> System.currentTimeMillis() >= end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app().onCreate();
    }

    /**
     * Each call starts a new request; the caller awaits it.
     */
    private static Answer<APIUser> getUser() {
        Answer<APIUser> answer = new Answer<>();
        app().getRemoteAPI().requestGetUserCompletion(answer::set).start();
        return answer;
    }

    /**
     * Runs the stand-in's clock past the account's tokens, so it answers 403 token_expired (the
     * stand-in keeps its tokens private; AccountJobsTest uses this too).
     */
    @SuppressWarnings("unchecked")
    static void expireTokens(String email) throws ReflectiveOperationException {
        BackendServer server = BackendServer.ensureStarted();
        // The map's values are String arrays. Index 1 holds the user id, and setting index 2 to
        // "0" is what makes the next request report the token as expired.
        Field field = BackendServer.class.getDeclaredField("tokens");
        field.setAccessible(true);
        // Holds the server's monitor while reading and changing its map, as the other reads of
        // server state in these tests do.
        synchronized (server) {
            String id = server.userByEmail(email).id;
            for (String[] token : ((Map<String, String[]>) field.get(server)).values()) {
                // Every token of the account is expired, not only the newest one.
                if (token[1].equals(id)) {
                    token[2] = "0";
                }
            }
        }
    }

    /** What a RemoteAPI completion was called with. */
    private static final class Answer<T> {
        /**
         * Volatile, so a completion run on another thread becomes visible to the test thread that
         * is polling.
         */
        volatile boolean done;
        volatile T result;
        volatile String errorCode;

        /**
         * done is written last. Once await sees it, result and errorCode are already set. The raw
         * response is ignored.
         */
        void set(T result, String errorCode, Object response) {
            this.result = result;
            this.errorCode = errorCode;
            done = true;
        }

        /**
         * Returns itself so calls chain, as in getUser().await().result.
         */
        Answer<T> await() {
            AppHost.await(() -> done);
            return this;
        }
    }
}
