/*
 * Maps a conversation rating between its server identifier and a numeric code: neutral is 0,
 * unhelpful 1 and helpful 2.
 */
package lk.letsta.whitelabel.models;

import java.util.HashMap;
import java.util.Map;

public enum ConversationFeedback {
    NONE(0, "neutral"), BAD(1, "unhelpful"), GOOD(2, "helpful");

    /**
     * Filled once when the enum class loads, keyed by each constant's identifier.
     */
    private static Map<String, ConversationFeedback> conversationFeedbackByIdentifier = new HashMap<>();

    static {
        for (ConversationFeedback conversationFeedback : ConversationFeedback.values()) {
            conversationFeedbackByIdentifier.put(conversationFeedback.identifier, conversationFeedback);
        }
    }

    private int code;
    private String identifier;

    private ConversationFeedback(int code, String identifier) {
        this.code = code;
        this.identifier = identifier;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for null or unknown text; matching is exact and case-sensitive.
     */
    public static ConversationFeedback getByIdentifier(String rateValue) {
        return conversationFeedbackByIdentifier.get(rateValue);
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
