/*
 * Stores three conversations of organization 1 and two messages of conversation 8 through the
 * models' save. It then checks DBBackend's reads against them: ordering, the filtered list, single
 * lookups, closing, and clearing the data.
 */
package lk.letsta.whitelabel.support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBBackendTest {

    /**
     * Every conversation belongs to organization 1 and is keyed by its server id, with replied_on
     * as ISO text that the ordering checks rely on.
     */
    private static Conversation conversation(long serverId, String status, String repliedOn) {
        Conversation c = new Conversation();
        c.server_id = serverId;
        c.organization_id = 1;
        c.status = status;
        c.replied_on = repliedOn;
        c.save();
        return c;
    }

    /**
     * conversation_id holds the conversation's server id, as the lookups by 8 below show.
     */
    private static void message(long serverId, long conversationId, String repliedOn, String content) {
        Message m = new Message();
        m.server_id = serverId;
        m.conversation_id = conversationId;
        m.replied_on = repliedOn;
        m.content = content;
        m.save();
    }

    @Test
    public void conversationsAndMessagesAreStoredAndReadBack() {
        conversation(7, "Open", "2017-03-01T10:00:00.000+0000");
        conversation(8, "Open", "2017-03-02T10:00:00.000+0000");
        conversation(9, "Closed", "2017-03-03T10:00:00.000+0000");
        // The messages are saved newest first, so the oldest-first check below tests DBBackend's
        // sort, not insertion order.
        message(101, 8, "2017-03-02T10:00:00.000+0000", "second");
        message(100, 8, "2017-03-01T10:00:00.000+0000", "first");

        List<Conversation> all = DBBackend.getConversations(1L);
        assertEquals(3, all.size());
        // Conversation 9 has the latest replied_on (March 3), so it comes first.
        assertEquals(9, all.get(0).server_id); // newest reply first
        // The count 2 matches the two "Open" conversations, 7 and 8, out of the three.
        assertEquals(2, DBBackend.getConversations(1, null, true).size());

        List<Message> messages = DBBackend.getMessages(8);
        assertEquals("first", messages.get(0).content); // oldest first
        // Looked up by conversation server id 8 and message server id 101.
        assertEquals("second", DBBackend.getMessage(8, 101).content);

        // Closing 8 succeeds once and sets its status to "Closed".
        assertTrue(DBBackend.closeConversation(8));
        assertEquals("Closed", DBBackend.getConversation(8).status);
        // already closed and unknown conversations are refused
        assertFalse(DBBackend.closeConversation(8));
        assertFalse(DBBackend.closeConversation(404));

        DBBackend.cleanAll();
        assertFalse(DBBackend.hasOpenedConversations());
    }
}
