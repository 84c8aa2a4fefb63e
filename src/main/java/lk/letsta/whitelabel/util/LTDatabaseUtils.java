package lk.letsta.whitelabel.util;

import com.activeandroid.query.Delete;

import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;

/**
 * It is a utility class for performing basic database operations easily. Including Deleting all the conversation tables
 * and message tables, when needed.
 */
public class LTDatabaseUtils {

    /** Method to empty all the conversation table and the message tables */
    public static void clearDatabase() {
        // Messages are deleted before the conversations they belong to.
        new Delete().from(Message.class).execute();
        new Delete().from(Conversation.class).execute();
    }

}
