package lk.letsta.whitelabel.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.support.Credential;
import lk.letsta.whitelabel.support.DBBackend;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessConversationsTest {

    private static List<String> stored(long conversationId) {
        List<String> out = new ArrayList<>();
        for (Message m : DBBackend.getMessages(conversationId)) out.add(m.content);
        return out;
    }

    /** The intent the one notification shown so far opens; it must carry the small icon Android requires. */
    private static Intent lastNotificationOpens() {
        List<Notification> all = notifications().getAllNotifications();
        Notification n = all.get(all.size() - 1);
        assertNotNull(n.getSmallIcon());
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** The intent the notification of this conversation opens. */
    private static Intent opens(long conversationId) {
        return shadowOf(notifications().getNotification((int) conversationId).contentIntent).getSavedIntent();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) MainApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void agentRepliesAreSyncedAndNotified() throws Exception {
        AppRun.logIn();
        ActivityController<MainActivity> main = AppRun.startMain();
        final long id = AppRun.newConversation("Where is my parcel?");
        StubServer.agentReply(id, "It left this morning");

        // While the main screen is shown the 13 s timer syncs; the reply only vibrates and opens the list.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(13));
        AppRun.waitUntil("the reply stored", () -> stored(id).contains("It left this morning"));
        assertEquals(MainActivity.class.getName(), lastNotificationOpens().getComponent().getClassName());

        // In the background a "message" push starts the sync, and the reply is notified in full.
        main.pause();
        StubServer.agentReply(id, "It arrives at five");
        MainApp.getContext().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "message"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        AppRun.waitUntil("the second reply stored", () -> stored(id).contains("It arrives at five"));
        Intent open = opens(id);
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("conversation_id", 0));
        // Only messages after the last stored one are fetched, so the first reply is not stored twice.
        assertEquals(1, stored(id).stream().filter("It left this morning"::equals).count());

        // A reply in another conversation: each notification opens its own conversation.
        final long other = AppRun.newConversation("Can I change my address?");
        StubServer.agentReply(other, "Yes, in the settings");
        MainApp.getContext().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "message"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        AppRun.waitUntil("the other reply stored", () -> stored(other).contains("Yes, in the settings"));
        assertEquals(id, opens(id).getLongExtra("conversation_id", 0));
        assertEquals(other, opens(other).getLongExtra("conversation_id", 0));
    }

    /** A tick that finds the session expired does not keep the polling that the next login starts from syncing. */
    @Test
    public void pollingSyncsAgainAfterTheUserLogsInOnAnExpiredSession() throws Exception {
        AppRun.logIn();
        MainApp.getCredential().setExpirable(true);
        PreferenceManager.getDefaultSharedPreferences(MainApp.getContext()).edit()
                .putString(Credential.PREFERENCE_LAST_ACTIVITY_TIME, new SimpleDateFormat(Credential.DATE_PATTERN).format(new Date(0))).commit();
        ProcessConversations.updateConversations(null, MainApp.getContext());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(13));

        // logged in again as LoginActivity does; the next screen starts the polling again
        AppRun.logIn();
        MainApp.getCredential().setExpirable(true);
        final long id = AppRun.newConversation("Is my card blocked?");
        StubServer.agentReply(id, "No, it works");
        ProcessConversations.updateConversations(null, MainApp.getContext());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(13));
        AppRun.waitUntil("the reply stored", () -> stored(id).contains("No, it works"));
    }
}
