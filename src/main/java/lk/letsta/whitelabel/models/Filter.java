/*
 * Holds an organization id, a conversation size and an optional inquiry id as plain values with
 * getters and setters.
 */
package lk.letsta.whitelabel.models;

public class Filter {

    private long organizationId;
    private int conversationSize;
    private long inquiryId;


    public Filter(long organizationId, int conversationSize) {
        this.organizationId = organizationId;
        this.conversationSize = conversationSize;
    }

    /**
     * Delegates to the two-argument constructor, then sets inquiryId. With the shorter constructor
     * inquiryId stays 0.
     */
    public Filter(long organizationId, long inquiryId, int conversationSize) {
        this(organizationId, conversationSize);
        this.inquiryId = inquiryId;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public int getConversationSize() {
        return conversationSize;
    }

    public void setConversationSize(int conversationSize) {
        this.conversationSize = conversationSize;
    }

    public long getInquiryId() {
        return inquiryId;
    }

    public void setInquiryId(long inquiryId) {
        this.inquiryId = inquiryId;
    }
}
