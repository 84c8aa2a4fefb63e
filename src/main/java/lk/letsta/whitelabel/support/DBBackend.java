/*
 * Static query helpers over the ActiveAndroid tables for conversations, messages and
 * organizations. Conversation lists are built from a where clause plus a matching argument list
 * and sorted newest reply first; the list queries catch failures and return an empty list, while
 * the single-row lookups, status changes and deletes let exceptions propagate. Rows are found by
 * their server_id, and messages by their conversation_id.
 */
package lk.letsta.whitelabel.support;

import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;

public class DBBackend {

    private static final String TAG = DBBackend.class.getSimpleName();

    /**
     * Organization id 0 skips every filter, so this is true when any conversation is stored,
     * whatever its status.
     */
    public static boolean hasOpenedConversations() {
        List<Conversation> openedConversations = getConversations(0L);
        return (!openedConversations.isEmpty());
    }

    public static List<Conversation> getConversations(Long organizationId, Long inquiryId) {
        List<Conversation> conversations = new LinkedList<>();
        From query = new Select().from(Conversation.class).orderBy("replied_on DESC");

        // Zero or negative means all organizations, and the inquiry filter is then ignored too.
        // Example: organization 5 and inquiry 9 give "organization_id = ? and inquiry_id = ?" with
        // arguments "5" and "9".
        if (organizationId > 0) {
            StringBuilder stringBuilder = new StringBuilder("organization_id = ?");
            List<String> arguments = new ArrayList<>();
            arguments.add(String.valueOf(organizationId));

            if (inquiryId != null) {
                stringBuilder.append(" and inquiry_id = ?");
                arguments.add(String.valueOf(inquiryId));
            }
            query.where(stringBuilder.toString(), arguments.toArray());
        }
        try {
            conversations = query.execute();
        } catch (Exception e) {
            // On a failed query an empty list is returned; the failure is logged and reported.
            Log.e(TAG, "An exception occurred: " + e);
            Crashlytics.logException(e);
        }
        return conversations;
    }


    public static List<Conversation> getConversations(Long organizationId) {
        return getConversations(organizationId, null);
    }

    /**
     * The status clause is always present. Example: opened true, organization 3 and no inquiry
     * give "status = ? and organization_id = ? " with "Open" and "3"; the trailing spaces keep the
     * appended clauses apart.
     */
    public static List<Conversation> getConversations(long organizationId, Long inquiryId, boolean opened) {

        List<Conversation> conversations = new LinkedList<>();
        From query = new Select().from(Conversation.class).orderBy("replied_on DESC");
        List<String> arguments = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder("status = ? ");

        arguments.add(opened ? "Open" : "Closed");

        if (organizationId > 0) {
            stringBuilder.append("and organization_id = ? ");
            arguments.add(String.valueOf(organizationId));
            if (inquiryId != null) {
                stringBuilder.append("and inquiry_id = ?");
                arguments.add(String.valueOf(inquiryId));
            }
        }

        query.where(stringBuilder.toString(), arguments.toArray());

        try {
            conversations = query.execute();
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred: " + e);
            Crashlytics.logException(e);
        }

        return conversations;
    }

    /**
     * Callers treat a null result as no stored row with that server id.
     */
    public static Conversation getConversation(long conversationId) {
        return new Select().from(Conversation.class).
                where("server_id = ?", conversationId)
                .executeSingle();
    }

    /**
     * True only when the row exists and was not already Closed; a missing or already closed row is
     * left unsaved and gives false.
     */
    public static boolean closeConversation(long conversationId) {
        Conversation conversation = getConversation(conversationId);
        boolean result = false;

        if (conversation != null && !conversation.status.equals("Closed")) {
            conversation.status = "Closed";
            conversation.save();

            result = true;
        }
        return result;
    }

    /**
     * Mirror of closeConversation for the Open status.
     */
    public static boolean openConversation(long conversationId) {
        Conversation conversation = getConversation(conversationId);
        boolean result = false;

        if (conversation != null && !conversation.status.equals("Open")) {
            conversation.status = "Open";
            conversation.save();

            result = true;
        }
        return result;
    }

    public static Organization getOrganization(long organizationId) {
        return new Select().from(Organization.class).
                where("server_id = ?", organizationId)
                .executeSingle();
    }

    /**
     * Oldest reply first, the reverse of the conversation lists.
     */
    public static List<Message> getMessages(long conversationId) {
        return new Select().from(Message.class).orderBy("replied_on")
                .where("conversation_id = ?", conversationId)
                .execute();
    }


    /**
     * Both ids must match, so a message id stored under another conversation finds nothing.
     */
    public static Message getMessage(long conversationId, long messageId) {
        return new Select().from(Message.class).where("conversation_id = ? and server_id = ?", conversationId, messageId).executeSingle();
    }


    /**
     * Empties the organization, conversation and message tables, in that order.
     */
    public static void cleanAll() {
        ArrayList<Class> tables = new ArrayList<>();
        tables.add(Organization.class);
        tables.add(Conversation.class);
        tables.add(Message.class);

        for (Class t : tables) {
            new Delete().from(t).execute();
        }
    }

    /**
     * Leaves conversations and messages in place.
     */
    public static void cleanOrganizations() {
        new Delete().from(Organization.class).execute();
    }
}
