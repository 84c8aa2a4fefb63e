/*
 * Robolectric test of the login help screen, which sends a password mail, resends a confirmation
 * mail and opens a mail to support. mails() counts entries in the stub server's mails list. The
 * test records both counts first and waits for each to grow by exactly one, so mails already sent
 * to the same address do not matter.
 */
package lk.letsta.whitelabel.login;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: login help sends the password and confirmation mails and opens a mail to support. */
@RunWith(RobolectricTestRunner.class)
public class HelpLoginTest {

    /**
     * Counts exact matches of a kind-prefixed entry, such as password: followed by the address.
     */
    private static int mails(String mail) {
        int n = 0;
        for (JsonElement e : StubServer.state().getAsJsonArray("mails")) {
            if (e.getAsString().equals(mail)) n++;
        }
        return n;
    }

    @Test
    public void sendsTheHelpMailsAndRefusesAnEmptyField() throws Exception {
        AppRun.startServer();
        final int password = mails("password:" + AppRun.EMAIL), confirmation = mails("confirmation:" + AppRun.EMAIL);
        HelpLoginActivity screen = Robolectric.buildActivity(HelpLoginActivity.class,
                new Intent().putExtra("email", AppRun.EMAIL)).setup().get();
        EditText email = (EditText) screen.findViewById(R.id.email);
        assertEquals(AppRun.EMAIL, email.getText().toString());

        email.setText("");
        screen.forgot(null);
        // An empty field is refused with the CheckEmail toast.
        assertEquals(HelpLoginActivity.CheckEmail, ShadowToast.getTextOfLatestToast());

        email.setText(AppRun.EMAIL);
        screen.forgot(null);
        AppRun.waitUntil("the password mail", () -> mails("password:" + AppRun.EMAIL) == password + 1);
        // Called without waiting for the password answer. Both requests are confirmed by their
        // mail counts, not by order.
        screen.resend(null);
        AppRun.waitUntil("the confirmation mail", () -> mails("confirmation:" + AppRun.EMAIL) == confirmation + 1);
        // Waits for the CheckEmailAccount toast to be the latest one.
        AppRun.waitUntil("the answer", () -> HelpLoginActivity.CheckEmailAccount.equals(ShadowToast.getTextOfLatestToast()));

        screen.contact(null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser and read back from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
        // contact started exactly one activity, the chooser.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
