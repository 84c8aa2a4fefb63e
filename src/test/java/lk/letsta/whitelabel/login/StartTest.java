/*
 * Tests the launcher: SplashActivity shows a progress dialog while it fetches the configuration,
 * closes it, and then routes on the stored token. Without a token the next screen is
 * SelectLoginMethodActivity, whose welcome text, button label and terms come from the server's
 * configuration and whose two buttons lead to the page login and to registration. With a token
 * stored by AppRun.logIn, the next screen is MainActivity.
 */
package lk.letsta.whitelabel.login;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the launcher fetches the white-label configuration and routes on the stored token. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs the splash screen to its end and returns the activity it started.
     */
    private static Intent start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppRun.waitUntil("the next screen", splash::isFinishing);
        // the "initializing" dialog was shown while the configuration was fetched, and is closed
        Dialog initializing = ShadowDialog.getShownDialogs().get(0);
        // The first dialog shown must be the progress dialog, already closed by the time the
        // splash has finished.
        assertTrue(initializing instanceof ProgressDialog);
        assertFalse(initializing.isShowing());
        // Read from the application's shadow, which records activities started from any context.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startsAtTheLoginMethodScreenShowingTheServersConfiguration() throws Exception {
        AppRun.startServer();
        Intent next = start();
        assertEquals(SelectLoginMethodActivity.class.getName(), next.getComponent().getClassName());

        SelectLoginMethodActivity screen = Robolectric.buildActivity(SelectLoginMethodActivity.class, next).setup().get();
        // The welcome text comes from the fetched configuration, not from the app's resources.
        assertEquals("Welcome to Consorcio: ask us anything, we answer by chat.",
                ((TextView) screen.findViewById(R.id.welcome_message)).getText().toString());
        Button login = (Button) screen.findViewById(R.id.login_button);
        assertEquals("I already have an account", login.getText().toString());
        TextView terms = (TextView) screen.findViewById(R.id.terms);
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertTrue(terms.getText().toString().contains("Consorcio terms of use"));

        // The login button opens the page login, while register opens the registration screen.
        login.performClick();
        assertEquals(CheckLoginParametersActivityImpl.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.register(null);
        assertEquals(RegisterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startsAtTheMainScreenWithAStoredToken() throws Exception {
        // logIn stores a token first, so the splash must skip the login method screen.
        AppRun.logIn();
        assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
    }
}
