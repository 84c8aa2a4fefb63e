/*
 * Covers starting conversations from an inquiry's topic list, from the main screen's inquiry list
 * and from the conversation menu's inquiry picker. The tests read the Intent a tap would start
 * from Robolectric's queue of started activities and build that activity themselves. A new
 * conversation exists only after its first message reaches the server. Until then
 * getConversationId returns -1 and the message is stored under conversation 0. A failed first
 * send, whether text or photo, must leave the screen usable. The tests also check that an open
 * conversation of the same inquiry is reopened instead of a new one, and that a rating given on
 * the new screen reaches the new conversation.
 */
package lk.letsta.whitelabel.conversation;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.BrowseInquiriesActivity;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.core.fragments.ConversationsFragment;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.support.DBBackend;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewConversationTest {

    /** Taps "Card payments" (inquiry 21, CHAT) among the topics of "Payments" and returns the screen it starts. */
    private static Intent chat(BrowseInquiriesActivity topics) {
        Chat.inquiryRow(topics.getWindow().getDecorView(), "Card payments").performClick();
        // Returns null if the tap started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void inquiryChatStartsThenReopensConversations() throws Exception {
        Organization org = Chat.logIn();
        // The parent inquiry id is passed as the string "20", together with the Inquiry object
        // itself, which is taken from Inquiry.getInquiries(1) by its id.
        Intent browse = new Intent(RuntimeEnvironment.getApplication(), BrowseInquiriesActivity.class)
                .putExtra("EXTRA_PARENT_INQUIRY_ID", "20").putExtra("EXTRA_ORGANIZATION", org);
        for (Inquiry i : Inquiry.getInquiries(1)) {
            if (i.getInquiryId() == 20) browse.putExtra("EXTRA_INQUIRY", i);
        }
        ActivityController<BrowseInquiriesActivity> topics = Robolectric.buildActivity(BrowseInquiriesActivity.class, browse).setup();
        Intent intent = chat(topics.get());
        // A fresh start carries the new-conversation flag and the inquiry id, 21; no conversation
        // id exists yet.
        assertTrue(intent.getBooleanExtra(ConversationActivity.NEW_CONVERSATION, false));
        assertEquals(21L, intent.getLongExtra("INQUIRY_ID", 0));

        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        ConversationActivity a = screen.get();
        AppRun.waitUntil("greeting", () -> Chat.row(a, "Tell us about your card payment.") != null);
        // server unreachable: the first message is marked failed and the screen is usable again
        APIBackend.setURL("http://127.0.0.1:9");
        Chat.send(a, "I lost my card");
        // The failure shows when the send button is enabled again. The edit box must be enabled
        // too, and the latest dialog must no longer be showing.
        AppRun.waitUntil("failed", () -> a.findViewById(R.id.bnSendNewMessage).isEnabled());
        assertTrue(a.findViewById(R.id.editNewMessage).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed message is kept under conversation 0, because the server never created the
        // conversation.
        assertEquals(Message.STATUS_FAILED, DBBackend.getMessages(0).get(0).status);
        AppRun.startServer();
        Chat.send(a, "I lost my card");
        // The id stays -1 until the server answers with the created conversation.
        AppRun.waitUntil("created", () -> a.getConversationId() != -1 && Chat.row(a, "I lost my card") != null);
        long id = a.getConversationId();
        // The server holds one message, from the second send; the failed first attempt left
        // nothing there.
        assertEquals(Collections.singletonList("I lost my card"), StubServer.messages(id));
        assertEquals(21L, DBBackend.getConversation(id).getInquiryId());

        // back to the topics: an open conversation of that inquiry opens instead of a new one
        screen.pause();
        // The topics screen is paused and resumed, as when coming back to it, before the next tap.
        topics.pause().resume();
        assertEquals(id, chat(topics.get()).getLongExtra("conversation_id", -1));
        // two open ones: off the main screen (which lists them) the newest opens
        long newer = Chat.conversation(org, "Card blocked", 21L);
        assertEquals(newer, chat(topics.get()).getLongExtra("conversation_id", -1));
    }

    @Test
    public void mainScreenListsOpenConversationsOfInquiry() throws Exception {
        Organization org = Chat.logIn();
        // Two open conversations of inquiry 10, which is the inquiry behind "Talk to us".
        Chat.conversation(org, "First question", 10L);
        Chat.conversation(org, "Second question", 10L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loadOrganizationProfileFragment();
        AppRun.waitUntil("inquiries", () -> Chat.inquiryRow(main.getWindow().getDecorView(), "Talk to us") != null);
        Chat.inquiryRow(main.getWindow().getDecorView(), "Talk to us").performClick();
        // With open conversations, the main screen swaps in the conversations list fragment, and
        // the null next activity shows that no conversation screen was started.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.placeholder_fragment) instanceof ConversationsFragment);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void menuStartsNewConversationWithPhotoThenRatesIt() throws Exception {
        ConversationActivity old = Chat.open(Chat.conversation(Chat.logIn(), "About my account"));
        // The new-conversation menu item on an existing conversation screen.
        shadowOf(old).clickMenuItem(R.id.action_start_new_conversation);
        // the organization's inquiries are offered; "Talk to us" opens the new conversation
        AppRun.waitUntil("the inquiry picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Chat.inquiryRow(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Talk to us") != null);
        Chat.inquiryRow(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Talk to us").performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The picked inquiry is 10, passed as INQUIRY_ID.
        assertEquals(10L, intent.getLongExtra("INQUIRY_ID", -1));
        ConversationActivity a = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        AppRun.waitUntil("greeting", () -> Chat.row(a, "Hi, an agent will answer you shortly.") != null);

        // the first message is a photo from the gallery: sent with the new conversation, multipart;
        // with the server unreachable it fails first and the screen is usable again
        APIBackend.setURL("http://127.0.0.1:9");
        Chat.pick(a, R.id.menu_attach_gallery, new Intent().setData(Chat.galleryImage()));
        // The failure shows as the latest dialog being a ProgressDialog that is no longer showing.
        AppRun.waitUntil("failed", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(a.findViewById(R.id.editNewMessage).isEnabled());
        AppRun.startServer();
        Chat.pick(a, R.id.menu_attach_gallery, new Intent().setData(Chat.galleryImage()));
        AppRun.waitUntil("created", () -> a.getConversationId() != -1);
        // The server stores the photo message's content as a media URL, and the row is found by
        // that same URL.
        String url = StubServer.messages(a.getConversationId()).get(0);
        assertTrue(url, url.contains("/media/"));
        AppRun.waitUntil("photo shown", () -> Chat.row(a, url) != null);
        assertEquals("image/jpeg", DBBackend.getMessages(a.getConversationId()).get(0).content_type);

        // closed and rated on the same screen: the rating reaches the new conversation
        shadowOf(a).clickMenuItem(R.id.action_close_conversation);
        // A visible container means the rating panel came up after closing.
        AppRun.waitUntil("the rating panel", () -> a.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.image_good).performClick();
        AppRun.waitUntil("thanks", () -> a.getString(R.string.thank_you).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("helpful", Chat.server(a.getConversationId(), "rate"));
    }
}
