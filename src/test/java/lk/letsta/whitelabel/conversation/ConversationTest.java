/*
 * Drives the conversation screen end to end under Robolectric against a stub server. Each test
 * logs in, creates a conversation with the Chat helpers, syncs, opens the screen and then waits
 * with AppRun.waitUntil until background work shows up in the list, the local database or the stub
 * server. Pointing APIBackend at an unreachable address fails the network calls, and
 * AppRun.startServer makes it reachable again. Idling the main looper for a set duration fires the
 * screen's timers without real waiting. The tests cover read marks, the send button, sending
 * marks, retry of failed messages, copying by long press, keeping a conversation's first and last
 * messages apart, and the rating panel after closing.
 */
package lk.letsta.whitelabel.conversation;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.support.DBBackend;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on a screen 2000dp tall, so the list has the height to lay out its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ConversationTest {

    /** The sending mark of the row that shows this message. */
    private static int mark(ConversationActivity a, String content) {
        // Looks the row up by its text and reads its sent-check image. The shadow drawable reports
        // the resource it was created from, so callers compare the result with R.drawable.waiting,
        // check or failed.
        ImageView check = (ImageView) Chat.row(a, content).findViewById(R.id.ivSentCheck);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void messagesAreShownMarkedReadSentAndCopied() throws Exception {
        // The agent reply is put on the stub server before the sync, so the local database already
        // holds it when the screen opens.
        long id = Chat.conversation(Chat.logIn(), "My card was charged twice");
        StubServer.agentReply(id, "Let me check that");
        Chat.sync();
        ConversationActivity a = Chat.open(id);
        ListView list = Chat.list(a);
        // Three rows: the greeting plus the issue message and the agent reply.
        AppRun.waitUntil("greeting and two messages", () -> list.getAdapter().getCount() == 3);
        assertEquals("the issue under the title", "My card was charged twice", String.valueOf(a.getSupportActionBar().getSubtitle()));
        // Index 1 is the agent reply; opening the screen must mark it read locally, and the
        // server's unread count must fall to zero.
        assertTrue(DBBackend.getMessages(id).get(1).read_mark);
        Conversation onServer = AppRun.answer("the conversation on the server", callback -> APIBackend.getConversation(id, callback));
        assertEquals("marked read on the server", 0, (int) onServer.unread_messages);

        // send follows the text left in the box, not the last change; nothing typed: send stays off
        EditText edit = (EditText) a.findViewById(R.id.editNewMessage);
        // Deleting index 6 of "Gracias" leaves "Gracia". The text is still not empty, so send
        // stays enabled even though the last edit removed a character.
        edit.setText("Gracias");
        edit.getText().delete(6, 7);
        assertTrue(a.findViewById(R.id.bnSendNewMessage).isEnabled());
        edit.setText("");
        assertFalse(a.findViewById(R.id.bnSendNewMessage).isEnabled());
        // Right after sending, before the network answers, the row shows the waiting mark.
        Chat.send(a, "Thanks");
        assertEquals(R.drawable.waiting, mark(a, "Thanks"));
        // The typing notice is seen only through the activity's "Notified typing" log line.
        AppRun.waitUntil("typing notice", () -> ShadowLog.getLogsForTag("ConversationActivity").toString().contains("Notified typing"));
        // Sent means three things: the server has the text, the list has grown to four rows, and
        // the mark has turned to check.
        AppRun.waitUntil("sent", () -> StubServer.messages(id).contains("Thanks") && list.getAdapter().getCount() == 4
                && mark(a, "Thanks") == R.drawable.check);

        View row = Chat.row(a, "Let me check that");
        // Position 2 is the agent reply, so the clipboard must hold its text and a toast confirms
        // the copy.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 2, 2);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Let me check that", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedMessageIsRetriedAndAgentReplyArrives() throws Exception {
        long id = Chat.conversation(Chat.logIn(), "Where is my transfer?");
        Chat.sync();
        ConversationActivity a = Chat.open(id);
        // With no agent reply there are two rows: the greeting and the issue message.
        AppRun.waitUntil("messages", () -> Chat.list(a).getAdapter().getCount() == 2);

        APIBackend.setURL("http://127.0.0.1:9");   // server unreachable
        Chat.send(a, "Hello?");
        AppRun.waitUntil("failed mark", () -> mark(a, "Hello?") == R.drawable.failed);
        // Index 1 is the message just sent; it is stored as failed and never reached the server.
        assertEquals(Message.STATUS_FAILED, DBBackend.getMessages(id).get(1).status);
        assertFalse(StubServer.messages(id).contains("Hello?"));

        AppRun.startServer();                      // reachable again: the 15 s check resends it
        // Idling exactly 15 seconds of main-looper time fires the resend check at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppRun.waitUntil("resent", () -> StubServer.messages(id).contains("Hello?") && mark(a, "Hello?") == R.drawable.check);

        StubServer.agentReply(id, "It arrived today");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));   // the screen's 13 s refresh
        AppRun.waitUntil("agent reply shown", () -> Chat.row(a, "It arrived today") != null);
    }

    /** The first and the last message of a conversation are each its own, whichever is asked first. */
    @Test
    public void firstAndLastMessagesAreKeptApart() {
        // The conversation is never saved; only server_id 5 ties it to the messages saved with
        // conversation_id 5.
        Conversation c = new Conversation();
        c.server_id = 5;
        for (int day = 1; day <= 2; day++) {
            Message m = new Message();
            m.server_id = day;
            m.conversation_id = 5;
            // The two replied_on stamps differ only in the day digit, 1 or 2, so the message of
            // day 2 is the later one.
            m.replied_on = "2017-03-0" + day + "T10:00:00.000+0000";
            m.content = "day " + day;
            m.save();
        }
        assertEquals("day 2", c.getLast_message().content);
        assertEquals("day 1", c.getFirstMessage().content);
    }

    private static boolean panelShown(ConversationActivity a) {
        // The panel counts as shown only when both the placeholder and its container are visible.
        return a.findViewById(R.id.rate_fragment_placeholder).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.container).getVisibility() == View.VISIBLE;
    }

    /** Taps the panel and waits for the answer (and for the panel's fade-out). */
    private static void rate(ConversationActivity a, int image, String toast) throws Exception {
        a.findViewById(image).performClick();
        AppRun.waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // One second of main-looper time lets the fade-out finish, which the later panelShown
        // checks depend on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void closedConversationIsRated() throws Exception {
        long id = Chat.conversation(Chat.logIn(), "Thanks, solved");
        Chat.sync();
        ConversationActivity a = Chat.open(id);
        // While the conversation is open, no rating panel is shown.
        assertFalse(panelShown(a));
        shadowOf(a).clickMenuItem(R.id.action_close_conversation);
        // Chat.server reads a field of the conversation as the stub server stores it.
        AppRun.waitUntil("closed and the panel shown", () -> "Closed".equals(Chat.server(id, "status"))
                && DBBackend.getConversation(id).isClosed() && panelShown(a));
        assertTrue(Chat.row(a, "closed") != null);   // the system message "... closed the conversation"

        // the server is unreachable: the rating fails, closing the panel sends it again
        APIBackend.setURL("http://127.0.0.1:9");
        rate(a, R.id.image_bad, a.getString(R.string.error_sending_feedback));
        // The failed tap leaves the server's rating at "neutral".
        assertEquals("neutral", Chat.server(id, "rate"));
        AppRun.startServer();
        rate(a, R.id.close, a.getString(R.string.thank_you));
        // Closing the panel resends the rating that failed, image_bad, which reaches the server as
        // "unhelpful".
        assertEquals("unhelpful", Chat.server(id, "rate"));
        assertFalse(panelShown(a));

        // the menu shows the panel again; the other rating
        shadowOf(a).clickMenuItem(R.id.send_feedback);
        assertTrue(panelShown(a));
        // Clears the earlier "thank you" toast, so the wait in rate cannot match it before the new
        // answer comes.
        ShadowToast.reset();
        rate(a, R.id.image_good, a.getString(R.string.thank_you));
        assertEquals("helpful", Chat.server(id, "rate"));
        assertFalse(panelShown(a));

        // the panel goes before the answer comes: the rating is kept and nothing fails
        shadowOf(a).clickMenuItem(R.id.send_feedback);
        a.findViewById(R.id.image_bad).performClick();
        // commitNow removes the panel at once, before the rating call can answer.
        a.getSupportFragmentManager().beginTransaction()
                .remove(a.getSupportFragmentManager().findFragmentById(R.id.rate_fragment_placeholder)).commitNow();
        AppRun.waitUntil("the rating", () -> "unhelpful".equals(Chat.server(id, "rate")));
        // The sleep and the idle let the late answer arrive and its main-thread callback run
        // against the removed panel; the test fails if that throws.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
