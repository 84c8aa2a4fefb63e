/*
 * Tests the push receiver by broadcasting the intents the push service would deliver. A
 * registration id is forwarded to the server, which then lists the device. A general push for
 * another client shows nothing, while one addressed to this client's person id shows one
 * notification that opens MainActivity. Clearing the registration afterwards removes the device
 * from the server.
 */
package lk.letsta.whitelabel.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.support.GCMHelper;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    /** The push service delivers to the receiver the manifest declares. */
    private static void push(String... extras) {
        // The action the manifest's receiver listens for; Robolectric delivers the broadcast to
        // receivers the manifest declares.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs; an odd count would read past the end of the array.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        MainApp.getContext().sendBroadcast(intent);
    }

    @Test
    public void deviceRegistersGeneralPushShowsAndLogoutUnregisters() throws Exception {
        LoginResponse me = AppRun.logIn();
        MainApp app = MainApp.getContext();
        // nanoTime keeps each run's id unique, so the server's device list cannot already contain
        // it.
        final String registration = "reg-" + System.nanoTime();
        push("registration_id", registration);
        AppRun.waitUntil("the device registered", () -> StubServer.devices().contains(registration));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A general push addressed to another client is not shown; one to this client opens the app.
        push("type", "general", "title", "News", "message", "Not yours", "target", app.getPackageName(),
                "person_type", "client", "person_id", "0");
        // Idling the main looper lets the receiver's work finish before the notifications are
        // counted.
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        push("type", "general", "title", "News", "message", "Open today", "target", app.getPackageName(),
                "person_type", "client", "person_id", me.person.id);
        shadowOf(getMainLooper()).idle();
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification: only the push whose person_id matches this client is shown.
        assertEquals(1, shown.size());
        assertEquals("Open today", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // Logout (MainActivity.closeSession) clears the registration; setupGCM ran at app start, as for a logged-in user.
        GCMHelper helper = MainApp.getGCMHelper();
        // setupGCM runs before clearRegistrationId, as it would for a logged-in user; the removal
        // reaches the server later, hence the wait.
        helper.setupGCM();
        helper.clearRegistrationId();
        AppRun.waitUntil("the device removed", () -> !StubServer.devices().contains(registration));
    }
}
