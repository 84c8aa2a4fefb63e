package lk.letsta.whitelabel.conversation_support;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.Constants;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.support.DBBackend;
import lk.letsta.whitelabel.util.GreetingUtil;

/**
 * Opens a new or existing conversation for a selected organization and, optionally, inquiry.
 */

public class NewConversationCreator {

    /**
     * Eager singleton; context is kept during a create call and let go at its end, so calls on
     * several threads would share it.
     */
    private static NewConversationCreator ourInstance = new NewConversationCreator();

    private Context context;

    public static NewConversationCreator getInstance() {
        return ourInstance;
    }

    private NewConversationCreator() {
    }

    /**
     * Checks the stored conversations of the organization.
     * If there are none, opens a new conversation directly at the conversation activity.
     * If there is exactly one, opens it.
     * If there are more, goes to MainActivity and opens the filtered list of conversations.
     * @param context
     * @param org
     */
    public void create(Context context, Organization org) {
        // Stored for the private helpers; the MainActivity cast below needs this to be a
        // MainActivity when there is more than one conversation.
        this.context = context;
        List<Conversation> convs = DBBackend.getConversations(org.getServerId());
        // The size > 1 test is always true once 0 and 1 are ruled out.
        int size = convs.size();
        if (size == 0) {
            openNewConversation(org, null);
        } else if (size == 1) {
            openCurrentConversation(convs.get(0), org);
        } else if (size > 1) {
            viewOldConversations(org);
        }
        this.context = null;
    }

    /**
     * opens the conversation activity for the selected inquiry with organization
     * @param org
     * @param inq
     */
    private void openNewConversation(Organization org, Inquiry inq) {
        // With no inquiry, null is passed, and createIntent turns it into 0.
        startActivityNewConversation(context, org.getServerId(),
                (inq != null ? inq.getInquiryId() : null),
                GreetingUtil.getGreeting(context, org, inq));
    }

    /**
     * redirects the user to MainActivity and opens filtered list of all conversations
     * for given organization
     * @param org
     */
    private void viewOldConversations(Organization org) {
        MainActivity mainActivity = (MainActivity) context;
        // The 2 is passed as given to loadFilteredConversationsFragment.
        mainActivity.loadFilteredConversationsFragment(org.getServerId(), 2);
    }

    /**
     * opens ConversationActivity for the only existing conversation of the given organization
     * @param c
     * @param org
     */
    private void openCurrentConversation(Conversation c, Organization org) {
        Intent intent = new Intent(context, ConversationActivity.class);
        // Open by server id, not local id, so ConversationActivity must look it up by server id.
        intent.putExtra(Conversation.ID_FIELD, c.server_id);
        intent.putExtra(Organization.ID_FIELD, org.getServerId());
        context.startActivity(intent);
    }

    /**
     * Checks if there were any previous conversations for inquiries and organizations
     * @param context
     * @param org
     * @param inq
     */
    public void create(Context context, Organization org, Inquiry inq) {
        this.context = context;
        // The third argument is passed as true for this lookup; inq must not be null.
        List<Conversation> convs = DBBackend.getConversations(org.getServerId(), inq.getInquiryId(), true);
        int size = convs.size();
        if (size == 0) {
            openNewConversation(org, inq);
        } else if (size == 1 || !(context instanceof MainActivity)) {
            // Only the main screen can list them; elsewhere the newest one opens.
            openCurrentConversation(convs.get(0), org, inq);
        } else if (size > 1) {
            viewOldConversations(org, inq);
        }
        this.context = null;
    }

    /**
     * Redirects the user to MainActivity
     * opens filtered conversation list for given
     * inquiry and organization
     * @param org
     * @param inq
     */
    private void viewOldConversations(Organization org, Inquiry inq) {
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.loadFilteredConversationsFragment(org.getServerId(), inq.getInquiryId(), 2);
    }

    /**
     * opens the ConversationActivity and loads the Conversation using its id
     * @param c
     * @param org
     * @param inq
     */
    private void openCurrentConversation(Conversation c, Organization org, Inquiry inq) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra(Conversation.ID_FIELD, c.server_id);
        intent.putExtra(Organization.ID_FIELD, org.getServerId());
        // The inquiry goes in as "INQUIRY_ID", unlike the organization-only path, which leaves it
        // out.
        intent.putExtra(Inquiry.ID_FIELD, inq.getInquiryId());
        context.startActivity(intent);
    }

    /**
     * starts ConversationActivity for a new conversation using given inquiryId and defaultGreeting
     * @param context
     * @param orgId
     * @param inquiryId
     * @param defaultGreeting
     */
    public void startActivityNewConversation(Context context, Long orgId, Long inquiryId,
                                             String defaultGreeting) {
        Intent intent = createIntent(context, orgId, inquiryId, defaultGreeting);
        context.startActivity(intent);
    }

    /**
     * helper method to create intent for a new conversation in ConversationActivity
     * @param context
     * @param orgId
     * @param inquiryId
     * @return
     */
    private Intent createIntent(Context context, Long orgId, Long inquiryId,
                                String defaultGreeting) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra(Organization.ID_FIELD, orgId);
        // 0 stands for "no inquiry", so the extra is always set to a long.
        intent.putExtra(Inquiry.ID_FIELD, inquiryId != null ? inquiryId : 0);
        // This flag tells ConversationActivity to start a fresh conversation rather than load one
        // by id.
        intent.putExtra(ConversationActivity.NEW_CONVERSATION, true);
        intent.putExtra(Constants.EXTRA_DEFAULT_GREETING, defaultGreeting);
        // NEW_TASK allows starting from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
