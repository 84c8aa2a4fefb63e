/*
 * Tests idle-session expiry end to end: log in, open the main screen, then move the stored
 * last-activity time back and let the main looper run the periodic check. idleFor returns the
 * SessionExpiredActivity intent when that check started one, and null otherwise. Just below the
 * limit, a user interaction writes a fresh time; beyond it, the expired screen starts as a new
 * task and the token is invalid. Logging in again through LoginTest's helpers with the
 * expired-session flag restores a valid session and records VALIDATES_SESSION.
 */
package lk.letsta.whitelabel.login;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.Constants;
import lk.letsta.whitelabel.support.Credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: after R.integer.login_expiration_minutes idle the expired screen opens; the user logs in again. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    /** Sets the stored last activity back by that many minutes, then lets the 30 s check run. */
    private static Intent idleFor(int minutes) {
        // Formatted with Credential's own pattern so the app can parse it; with minutes 30 the
        // time lies 30 × 60,000 = 1,800,000 ms in the past.
        String time = new SimpleDateFormat(Credential.DATE_PATTERN).format(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes)));
        // commit writes synchronously, so the value is in place before the looper runs the check.
        PreferenceManager.getDefaultSharedPreferences(MainApp.getContext()).edit()
                .putString(Credential.PREFERENCE_LAST_ACTIVITY_TIME, time).commit();
        // Advancing the main looper by 30 seconds of simulated time lets the periodic check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Intent started = null;
        // Drains every activity started so far, keeping only a SessionExpiredActivity intent, so
        // other starts never hide the answer.
        for (Intent next; (next = shadowOf(MainApp.getContext()).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(SessionExpiredActivity.class.getName())) started = next;
        }
        return started;
    }

    @Test
    public void anIdleSessionExpiresAndIsRenewedOnTheLoginPage() throws Exception {
        AppRun.startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(AppRun.EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(AppRun.PASSWORD);
        login.login(null);
        AppRun.waitUntil("the login", login::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The limit comes from resources, so the test follows whatever value is configured.
        int minutes = main.getResources().getInteger(R.integer.login_expiration_minutes);

        // a touch shortly before the limit keeps the session
        assertNull(idleFor(minutes - 1));
        final String before = PreferenceManager.getDefaultSharedPreferences(main).getString(Credential.PREFERENCE_LAST_ACTIVITY_TIME, "");
        // onUserInteraction must store a new time, possibly later, hence the wait for the value to
        // change.
        main.onUserInteraction();
        AppRun.waitUntil("the new activity time", () -> !before.equals(
                PreferenceManager.getDefaultSharedPreferences(main).getString(Credential.PREFERENCE_LAST_ACTIVITY_TIME, "")));
        assertFalse(MainApp.getCredential().expired(minutes, TimeUnit.MINUTES));

        Intent expired = idleFor(minutes + 1);
        // The expired screen is started from outside an activity, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, expired.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        SessionExpiredActivity screen = Robolectric.buildActivity(SessionExpiredActivity.class, expired).setup().get();
        assertFalse(MainApp.getCredential().validToken());

        screen.loginAgain(null);
        Intent again = shadowOf(screen).getNextStartedActivity();
        // Login again must carry the expired-session flag to the login screen.
        assertTrue(again.getBooleanExtra(Constants.EXTRA_EXPIRED_SESSION, false));
        Intent next = LoginTest.logInOnPage(LoginTest.openLoginPage(again));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MainApp.getCredential().validToken());
        assertFalse(MainApp.getCredential().expired(minutes, TimeUnit.MINUTES));
        AppRun.waitUntil("the VALIDATES_SESSION event", () -> LoginTest.tracked("VALIDATES_SESSION"));
    }
}
