/*
 * Stores a support conversation both as an ActiveAndroid row in the conversations table and as a
 * Gson-mapped server object. Only @Column fields reach the table; the client, message and rate
 * fields live in memory. Every message lookup queries the Message table where conversation_id
 * equals this conversation's server_id, so server_id must be set before any of them runs.
 * getLast_message and getFirstMessage query once and keep the result in a field, while the
 * Db-suffixed methods query on each call.
 */
package lk.letsta.whitelabel.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table(name = "conversations")
public class Conversation extends Model {


    /**
     * Same text as the column the Message queries below filter on.
     */
    public static final String ID_FIELD = "conversation_id";

    // Fields
    @Column(name = "server_id")
    @Expose
    @SerializedName("id")
    public long server_id;


    @Column(name = "organization_id")
    @Expose
    public long organization_id;


    @Column(name = "issue")
    @Expose
    public String issue;


    @Column(name = "greeting")
    @Expose
    private String greeting;

    @Column(name = "greeting_date_time")
    @Expose
    private Date greetingDateTime;


    @Column(name = "inquiry_id")
    @Expose
    private long inquiryId;


    @Column(name = "status")
    @Expose
    public String status;


    @Column(name = "replied_on")
    @Expose
    public String replied_on;


    @Column(name = "created_at")
    @Expose
    public String created_at;


    @Column(name = "client_name")
    @Expose
    private String client_name;


    @Column(name = "unread_messages")
    @Expose
    public Integer unread_messages;


    @Column(name = "avatar_client")
    @Expose
    public String avatar_client;


    /**
     * Not a column, so it is held only in memory; setClient copies its name into the stored
     * client_name.
     */
    @Expose
    private Person client;

    @Expose
    private Message last_message;

    /**
     * Neither exposed nor stored; getFirstMessage fills it lazily.
     */
    private Message first_message;


    @Expose
    public Message[] new_messages;


    /**
     * Read from the server key rate; getConversationFeedback turns it into a ConversationFeedback.
     */
    @Expose
    @SerializedName("rate")
    private String rateValue;


    /**
     * Queries only when no message is held, so a parsed last_message wins over the database. A
     * null query result leaves the field null, and the next call queries again.
     */
    public Message getLast_message() {
        if (last_message == null) {
            last_message = getLastMessageDb();
        }
        return last_message;
    }

    /**
     * Loads the oldest stored message and caches it in its own field, apart from last_message.
     */
    public Message getFirstMessage() {
        if (first_message == null) {
            first_message = getFirstMessageDb();
        }
        return first_message;
    }


    public Person getClient() {
        return client;
    }


    public void setClient(Person client) {
        this.client = client;
        this.client_name = client.name;
    }

    /**
     * Newest stored message by replied_on, or null when this conversation has none.
     */
    public Message getLastMessageDb() {
        return new Select().from(Message.class)
                .orderBy("replied_on DESC")
                .where("conversation_id = ?", server_id)
                .executeSingle();
    }

    public Message getFirstMessageDb() {
        return new Select().from(Message.class)
                .orderBy("replied_on ASC")
                .where("conversation_id = ?", server_id)
                .executeSingle();
    }

    /**
     * Counts by loading every unread row, so the cost grows with the number of unread messages.
     */
    public int getUnreadCount() {
        return getUnreadMessages().size();
    }

    /**
     * Marks and saves each unread message one at a time; afterwards getUnreadCount returns 0.
     */
    public void setConversationAsRead() {
        List<Message> messages = getUnreadMessages();
        for (Message m : messages) {
            m.read_mark = true;
            m.save();
        }
    }

    /**
     * Unread means read_mark is stored as 0 for this conversation's server_id.
     */
    public List<Message> getUnreadMessages() {
        return new Select().from(Message.class)
                .where("conversation_id = ? and read_mark = 0", server_id).execute();
    }

    /**
     * Null when no stored conversation has this server id.
     */
    public static Conversation getByServerId(long serverId) {
        return new Select().from(Conversation.class).where("server_id = ?", serverId).executeSingle();

    }

    /**
     * True only when a newest stored message exists and its who field is exactly "user"; the match
     * is case-sensitive.
     */
    public boolean repliedByMe() {
        Message msg = getLastMessageDb();
        return msg != null && msg.who != null && msg.who.equals("user");
    }

    public long getOrganizationId() {
        return organization_id;
    }

    public String getIssue() {
        return issue;
    }

    public long getInquiryId() {
        return inquiryId;
    }

    public void setInquiryId(long inquiryId) {
        this.inquiryId = inquiryId;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public void setOrganizationId(long organizationId) {
        this.organization_id = organizationId;
    }

    public String getRepliedOn() {
        return this.replied_on;
    }

    /**
     * Exact, case-sensitive match against "Closed".
     */
    public boolean isClosed() {
        return status.equals("Closed");
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public String getRateValue() {
        return rateValue;
    }

    public void setRateValue(String rateValue) {
        this.rateValue = rateValue;
    }

    /**
     * Null when rateValue is null or is not one of neutral, unhelpful or helpful.
     */
    public ConversationFeedback getConversationFeedback() {
        return ConversationFeedback.getByIdentifier(rateValue);
    }

    public void setGreetingDateTime(Date greetingDateTime) {
        this.greetingDateTime = greetingDateTime;
    }

    public Date getGreetingDateTime() {
        return greetingDateTime;
    }

    /**
     * Parses created_at as date, time, milliseconds and a numeric zone such as +0530. Text that
     * does not match, for example text with a trailing letter Z instead of an offset, throws
     * ParseException, and the method then returns the current time.
     */
    public Date getCreatedAtTime() {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(created_at);
        } catch (ParseException e) {
            date = new Date();
        }
        return date;
    }
}
