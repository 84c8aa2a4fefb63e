/*
 * Stores inquiries as ActiveAndroid rows in the inquiries table, parsed from server JSON through
 * Gson. Each inquiry has a server inquiry id, the owning organization's server id, a parent id
 * that links it into a tree, and up to three actions made of a type, label and payload. save syncs
 * one organization's stored rows with a fresh list. Stored rows missing from the list are deleted,
 * rows matching by inquiry id and organization are updated in place, and the rest are inserted.
 * equals and hashCode compare the inquiry id, which is how that sync recognizes list entries.
 */
package lk.letsta.whitelabel.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Table(name = "inquiries")
public class Inquiry extends Model implements Serializable {
    public static final String ID_FIELD = "INQUIRY_ID";

    /**
     * Server id, read from JSON key id; separate from the row id the Model keeps.
     */
    @Expose
    @Column(name = "inquiry_id")
    @SerializedName("id")
    private long inquiryId;
    @Expose
    @Column(name = "organization_server_id")
    @SerializedName("organization_id")
    private long organizationServerId;
    @Expose
    @Column(name = "name")
    private String name;
    /**
     * Not a column, so it lives only in memory; the stored link is organizationServerId.
     */
    @Expose
    private Organization organization;
    @Expose
    @Column(name = "greeting")
    private String greeting;
    @Expose
    @Column(name = "priority")
    private int priority;

    /**
     * Id of the parent inquiry, queried by getChildInquiries and getForParentId; Gson leaves it at
     * 0 when the JSON lacks parent_id.
     */
    @Expose
    @Column(name = "parent_id")
    @SerializedName("parent_id")
    private long parentId;


    @Expose
    @Column(name = "subtitle")
    private String subtitle;


    /**
     * First of three action slots; each slot is a type, a label and a payload, and save copies all
     * nine fields together.
     */
    @Expose
    @Column(name = "action_1_type")
    @SerializedName("action_1_type")
    private InquiryAction action1Type;


    @Expose
    @Column(name = "action_1_label")
    @SerializedName("action_1_label")
    private String action1Label;

    @Expose
    @Column(name = "action_1_payload")
    @SerializedName("action_1_payload")
    private String action1Payload;


    @Expose
    @Column(name = "action_2_type")
    @SerializedName("action_2_type")
    private InquiryAction action2Type;


    @Expose
    @Column(name = "action_2_label")
    @SerializedName("action_2_label")
    private String action2Label;

    @Expose
    @Column(name = "action_2_payload")
    @SerializedName("action_2_payload")
    private String action2Payload;


    @Expose
    @Column(name = "action_3_type")
    @SerializedName("action_3_type")
    private InquiryAction action3Type;


    @Expose
    @Column(name = "action_3_label")
    @SerializedName("action_3_label")
    private String action3Label;

    @Expose
    @Column(name = "action_3_payload")
    @SerializedName("action_3_payload")
    private String action3Payload;


    /**
     * A null list changes nothing, while an empty list deletes every stored inquiry of the
     * organization, because none of them is contained in it.
     */
    public static void save(List<Inquiry> inquiries, Organization organization) {
        if (inquiries != null) {

            List<Inquiry> foundInquiries = getInquiries(organization.getServerId());

            //remove obsolete records
            //Already existing records will be replaced in the iteration below
            for (Inquiry inquiry : foundInquiries) {
                // contains relies on equals, which needs Model equality as well as a matching
                // inquiryId.
                if (!inquiries.contains(inquiry)) {
                    inquiry.delete();
                }

            }

            for (Inquiry inquiry : inquiries) {
                // Looks up by inquiry id and organization, so the same inquiry id under another
                // organization is a separate row.
                Inquiry inquiryFound = get(inquiry.getInquiryId(), organization.server_id);
                if (inquiryFound != null) {
                    // Copies every field from the incoming object onto the existing row, so the
                    // row keeps its database identity and is updated instead of duplicated.
                    inquiryFound.setInquiryId(inquiry.inquiryId);
                    inquiryFound.setOrganization(organization);
                    inquiryFound.setOrganizationServerId(organization.getServerId());
                    inquiryFound.setGreeting(inquiry.greeting);
                    inquiryFound.setName(inquiry.name);
                    inquiryFound.setPriority(inquiry.priority);
                    inquiryFound.setParentId(inquiry.parentId);
                    inquiryFound.setSubtitle(inquiry.subtitle);
                    inquiryFound.setAction1Type(inquiry.action1Type);
                    inquiryFound.setAction2Type(inquiry.action2Type);
                    inquiryFound.setAction3Type(inquiry.action3Type);
                    inquiryFound.setAction1Label(inquiry.action1Label);
                    inquiryFound.setAction2Label(inquiry.action2Label);
                    inquiryFound.setAction3Label(inquiry.action3Label);
                    inquiryFound.setAction1Payload(inquiry.action1Payload);
                    inquiryFound.setAction2Payload(inquiry.action2Payload);
                    inquiryFound.setAction3Payload(inquiry.action3Payload);
                    inquiryFound.save();
                } else {
                    // New row: the organization server id is set before save, so the link is
                    // stored with it.
                    inquiry.setOrganization(organization);
                    inquiry.setOrganizationServerId(organization.getServerId());
                    inquiry.save();
                }
            }
        }
    }

    /**
     * First row matching both ids, or null when none matches; any further matches are ignored.
     */
    private static Inquiry get(long inquiryId, long organizationServerId) {

        Inquiry inquiry = null;

        List<Inquiry> inquiries = new Select().from(Inquiry.class)
                .where("inquiry_id = ? and organization_server_id = ?", inquiryId, organizationServerId).execute();
        if (inquiries != null && !inquiries.isEmpty()) {
            inquiry = inquiries.get(0);
        }
        return inquiry;
    }

    public static List<Inquiry> getInquiries(long organizationServerId) {
        return new Select().from(Inquiry.class)
                .where("organization_server_id = ?",
                        organizationServerId).execute();
    }


    /**
     * The parent id arrives as text and is bound into the query as given; the search spans all
     * organizations.
     */
    public static List<Inquiry> getForParentId(String parentId) {
        return new Select().from(Inquiry.class)
                .where("parent_id = ?",
                        parentId).execute();
    }

    public long getInquiryId() {
        return inquiryId;
    }

    public void setInquiryId(long inquiryId) {
        this.inquiryId = inquiryId;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getOrganizationServerId() {
        return organizationServerId;
    }

    public void setOrganizationServerId(long organizationServerId) {
        this.organizationServerId = organizationServerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Also requires Model equality, so a matching inquiryId alone does not make two inquiries
        // equal.
        if (!super.equals(o)) return false;

        Inquiry inquiry = (Inquiry) o;

        return inquiryId == inquiry.inquiryId;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by xoring the high half into the low half. For example,
        // 4294967297 (2^32+1) gives 0, and any id below 2^32 keeps its low 32 bits. Equal
        // inquiries share inquiryId, so they also share this hash.
        return (int) (inquiryId ^ (inquiryId >>> 32));
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    public InquiryAction getAction1Type() {
        return action1Type;
    }

    public void setAction1Type(InquiryAction action1Type) {
        this.action1Type = action1Type;
    }

    public String getAction1Label() {
        return action1Label;
    }

    public void setAction1Label(String action1Label) {
        this.action1Label = action1Label;
    }

    public String getAction1Payload() {
        return action1Payload;
    }

    public void setAction1Payload(String action1Payload) {
        this.action1Payload = action1Payload;
    }

    public InquiryAction getAction2Type() {
        return action2Type;
    }

    public void setAction2Type(InquiryAction actionType) {
        this.action2Type = actionType;
    }

    public String getAction2Label() {
        return action2Label;
    }

    public void setAction2Label(String action2Label) {
        this.action2Label = action2Label;
    }

    public String getAction2Payload() {
        return action2Payload;
    }

    public void setAction2Payload(String action2Payload) {
        this.action2Payload = action2Payload;
    }

    public InquiryAction getAction3Type() {
        return action3Type;
    }

    public void setAction3Type(InquiryAction action3Type) {
        this.action3Type = action3Type;
    }

    public String getAction3Label() {
        return action3Label;
    }

    public void setAction3Label(String action3Label) {
        this.action3Label = action3Label;
    }

    public String getAction3Payload() {
        return action3Payload;
    }

    public void setAction3Payload(String action3Payload) {
        this.action3Payload = action3Payload;
    }


    /**
     * Children are rows whose parent_id equals this inquiry's server id, from any organization.
     */
    public List<Inquiry> getChildInquiries() {
        return new Select().from(Inquiry.class)
                .where("parent_id = ?",
                        inquiryId).execute();

    }

}
