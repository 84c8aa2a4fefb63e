package lk.letsta.whitelabel.comparators;

import java.util.Comparator;

import lk.letsta.whitelabel.models.Conversation;

/**
 * Compare two conversations by their latest message's replied_time
 */
public class ConversationsDateComparator implements Comparator<Conversation> {

    private final static String LOG_TAG = ConversationsDateComparator.class.getSimpleName();
    @Override
    public int compare(Conversation lhs, Conversation rhs) {
        // fall back to creation time for a conversation that has no last message
        if (rhs.getLast_message() != null && lhs.getLast_message() != null) {
            // Swapping rhs and lhs sorts newest first: a conversation replied to later gets a
            // negative result and comes earlier.
            return rhs.getLast_message().getRepliedOn().compareTo(lhs.getLast_message().getRepliedOn());
        } else {
            // Used when either side lacks a last message: each side is timed by its reply if it
            // has one, else by its creation, so the order stays consistent; still newest first.
            return (rhs.getLast_message() != null ? rhs.getLast_message().getRepliedOn() : rhs.getCreatedAtTime())
                    .compareTo(lhs.getLast_message() != null ? lhs.getLast_message().getRepliedOn() : lhs.getCreatedAtTime());
        }
    }
}
