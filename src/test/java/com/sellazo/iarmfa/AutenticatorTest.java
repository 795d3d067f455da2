/*
 * Robolectric tests for Autenticator, the MSAL wrapper that reports every outcome through one
 * OnResponse callback. Answer records that callback, and run checks that exactly one answer came
 * after idling the main looper. InitializeMsal must succeed before AcquireToken or
 * AcquireTokenSilent can work, and the silent call needs an earlier interactive sign-in. The
 * default time zone is set to Asia/Tehran for each test and restored afterwards, so an expiry
 * formatted in local time would fail the UTC check.
 */
package com.sellazo.iarmfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AutenticatorTest {
    private static final String CLIENT_ID = "4b0db8c2-9f26-4417-8bde-3f0e3656f8e0";
    private static final String AUTHORITY = "https://login.microsoftonline.com/common";
    private static final String REDIRECT = "msauth://com.sellazo.iarmfa/callback";

    private final TimeZone defaultZone = TimeZone.getDefault();
    private Activity activity;

    /** Records the last OnResponse call. */
    private static final class Answer implements OnResponse {
        /**
         * Counts the callbacks so run can assert exactly one; the other fields keep only the last
         * call.
         */
        int calls;
        boolean ok;
        String message, data, token;

        @Override
        public void OnResponse(boolean closeActivity, String message, String data, String token) {
            calls++;
            // The closeActivity flag serves as the success flag in these tests.
            this.ok = closeActivity;
            this.message = message;
            this.data = data;
            this.token = token;
        }
    }

    @Before
    public void setUp() {
        // Not UTC, so a local-time expiry would show.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    private static Answer run(Runnable call, Answer answer) {
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        // A second callback for one request would also fail here, not just a missing one.
        assertEquals(1, answer.calls);
        return answer;
    }

    private Autenticator initialized() {
        Autenticator auth = new Autenticator(activity, CLIENT_ID, AUTHORITY, REDIRECT);
        Answer init = new Answer();
        run(() -> auth.InitializeMsal(init), init);
        assertTrue(init.ok);
        return auth;
    }

    /**
     * A failure carries a non-empty message but empty data and token.
     */
    private static void assertFailed(Answer answer) {
        assertFalse(answer.ok);
        assertFalse(answer.message.isEmpty());
        assertEquals("", answer.data);
        assertEquals("", answer.token);
    }

    @Test
    public void initializeMsal_createsOnceAndRepeatAnswersAtOnce() {
        Autenticator auth = initialized();
        Answer again = new Answer();
        // A repeat call answers synchronously, with no idle needed: success and an empty message.
        auth.InitializeMsal(again);
        assertEquals(1, again.calls);
        assertTrue(again.ok);
        assertEquals("", again.message);
    }

    @Test
    public void acquireToken_signsInWithUtcExpiry() throws Exception {
        Autenticator auth = initialized();
        // Taken before the request starts, so it is a lower bound for measuring the expiry.
        long before = System.currentTimeMillis();
        Answer answer = new Answer();
        run(() -> auth.AcquireToken(answer), answer);

        assertTrue(answer.ok);
        assertFalse(answer.message.isEmpty());
        assertFalse(answer.token.isEmpty());
        // auth.Token keeps the most recent token handed out.
        assertEquals(answer.token, auth.Token);
        assertUtcExpiryInAnHour(answer.data, before);
    }

    /**
     * Parses the expiry as UTC and expects it 50 to 61 minutes after before. For example, before =
     * 12:00:00.000 UTC and data "… 12:59:59.000" give 59 min 59 s, which passes; a time written in
     * Tehran local time would be hours off and fail.
     */
    private static void assertUtcExpiryInAnHour(String data, long before) throws Exception {
        assertTrue(data, data.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long left = utc.parse(data).getTime() - before;
        assertTrue("expiry " + data, left > 50 * 60_000L && left <= 61 * 60_000L);
    }

    @Test
    public void acquireTokenSilent_renewsForSignedInAccount() throws Exception {
        Autenticator auth = initialized();
        Answer signIn = new Answer();
        run(() -> auth.AcquireToken(signIn), signIn);

        long before = System.currentTimeMillis();
        Answer silent = new Answer();
        run(() -> auth.AcquireTokenSilent(silent), silent);
        assertTrue(silent.message, silent.ok);
        assertEquals(signIn.message, silent.message);
        assertUtcExpiryInAnHour(silent.data, before);
        assertFalse(silent.token.isEmpty());
        // A renewal must return a fresh token, equal to the updated auth.Token.
        assertNotEquals(signIn.token, silent.token);
        assertEquals(silent.token, auth.Token);
    }

    @Test
    public void beforeInitializeMsal_bothRequestsReportNotInitialized() {
        Autenticator auth = new Autenticator(activity, CLIENT_ID, AUTHORITY, REDIRECT);
        Answer interactive = new Answer();
        // Before initialization, both calls answer synchronously, without an idle, with "MSAL Not
        // initialized".
        auth.AcquireToken(interactive);
        Answer silent = new Answer();
        auth.AcquireTokenSilent(silent);
        for (Answer answer : new Answer[] {interactive, silent}) {
            assertEquals(1, answer.calls);
            assertFailed(answer);
            assertEquals("MSAL Not initialized", answer.message);
        }
    }

    @Test
    public void badConfiguration_reportsErrorAndStaysUninitialized() {
        // The same authority over plain http: initialization is expected to fail, and later calls
        // still report not initialized.
        Autenticator auth = new Autenticator(activity, CLIENT_ID, "http://login.microsoftonline.com/common", REDIRECT);
        Answer init = new Answer();
        run(() -> auth.InitializeMsal(init), init);
        assertFailed(init);

        Answer interactive = new Answer();
        auth.AcquireToken(interactive);
        assertEquals("MSAL Not initialized", interactive.message);
    }

    @Test
    public void silentBeforeSignIn_fails() {
        Autenticator auth = initialized();
        Answer silent = new Answer();
        // Without an earlier interactive sign-in there is no account, so the silent request fails.
        run(() -> auth.AcquireTokenSilent(silent), silent);
        assertFailed(silent);
    }
}
