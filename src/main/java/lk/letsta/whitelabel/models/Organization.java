/*
 * ActiveAndroid model for organizations in the "organizations" table, also filled from JSON by
 * Gson and Serializable so it can travel as an intent extra. Data arrives through sync or
 * getDetailsFromAPI and is handed to background tasks. saveOrUpdate then merges each incoming
 * object into the stored row with the same server_id, together with its profile and inquiries. The
 * static query methods read rows back by server id or by name prefix, and getConversations and
 * getParentInquiries follow this server_id into other tables.
 */
package lk.letsta.whitelabel.models;

import android.app.ProgressDialog;
import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.tasks.ReceiveOrganizations;
import lk.letsta.whitelabel.tasks.SaveOrUpdateOrganizationTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Table(name = "organizations")
public class Organization extends Model implements Serializable {

    @Column(name = "name")
    @Expose
    public String name;

    @Column(name = "default_greeting")
    @Expose
    public String default_greeting;

    /**
     * Not a column, so it lives only in memory and is lost when the row is reloaded.
     */
    @Expose
    private boolean showingInquiries;

    public static final String ID_FIELD = "organization_id";

    /**
     * Read from the JSON key "id". Every lookup in this class matches on this value, not on the
     * local row id.
     */
    @Column(name = "server_id", unique = true)
    @Expose
    @SerializedName("id")
    public long server_id;

    @Column(name = "logo")
    @Expose
    public String logo;

    /**
     * A Boolean, so it can be null when the JSON omits it; saveOrUpdate copies it as is.
     */
    @Column(name = "active")
    @Expose
    private Boolean active;


    @Column(name = "hasInquiries")
    private boolean hasInquiries;

    @Column(name = "priority")
    @Expose
    public int priority;

    @Column(name = "feedback_title")
    @Expose
    @SerializedName("feedback_title")
    private String feedbackTitle;


    @Column(name = "location")
    @Expose
    private String location;


    @Column(name = "updated_at")
    @Expose
    @SerializedName("updated_at")
    private Date updatedAt;


    @Column(name = "organization_profile")
    @Expose
    @SerializedName("organization_profile")
    private OrganizationProfile organizationProfile;

    /**
     * Not a column. saveOrUpdate stores these inquiries separately through Inquiry.save.
     */
    @Expose
    private List<Inquiry> inquiries;

    /**
     * The empty prefix skips the filter, so this returns every row ordered by name.
     */
    public static List<Organization> query() {
        return query("");
    }

    /**
     * Returns the first row with this server id, or null when none is stored.
     */
    public static Organization query(Long id) {
        List<Organization> o = new Select()
                .from(Organization.class)
                .where("server_id = ?", id)
                .execute();
        if (o == null || o.size() == 0) {
            return null;
        } else {
            return o.get(0);
        }
    }

    public static List<Organization> query(String query) {
        From dbQuery = new Select().from(Organization.class).orderBy("name");
        // query must not be null. Single quotes are doubled for SQL, so "O'B" becomes LIKE 'O''B%'
        // and matches names that begin with O'B.
        if (!query.isEmpty()) dbQuery = dbQuery.where("name LIKE '" + query.replaceAll("'", "''") + "%'");
        return dbQuery.execute();
    }

    /**
     * The progress dialog only shows when nothing is stored yet. It is handed to
     * ReceiveOrganizations in any case, and a failure dismisses it.
     */
    public static void sync(final Context context, final LTCallback<Organization[]> callback) {
        // Created even when it is not shown, because it is passed on either way and the failure
        // branch checks isShowing before dismissing it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        if (query().size() == 0) {
            progressDialog.setTitle(context.getString(R.string.synchronizing));
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.show();
        }
        APIBackend.getOrganizations(context, new Callback<Organization[]>() {
            @Override
            public void success(Organization[] organizations, Response response) {
                new ReceiveOrganizations(organizations, progressDialog, callback, response).execute();
            }

            @Override
            public void failure(RetrofitError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                callback.failure(error);
            }
        });
    }


    public static void getDetailsFromAPI(final Organization organization, final LTCallback<Organization> callback) {
        // The callback's organization parameter hides the outer one, so the task saves the object
        // that came back from the server.
        APIBackend.getOrganization(organization.getServerId(), new Callback<Organization>() {
            @Override
            public void success(Organization organization, Response response) {
                new SaveOrUpdateOrganizationTask(callback, response).execute(organization);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public static void saveOrUpdate(Organization organization) {
        // False for a null list as well as an empty one.
        boolean hasInquiries = organization.inquiries != null && organization.inquiries.size() > 0;

        OrganizationProfile organizationProfile = organization.getOrganizationProfile();

        // An existing stored profile for this server id is updated field by field and reused.
        // Otherwise the incoming profile is tagged with the server id and saved as a new row.
        // Either way, the profile the organization row points to has already been saved.
        if (organizationProfile != null) {
            OrganizationProfile found = OrganizationProfile.query(organization.getServerId());
            if (found != null) {
                found.setOrganizationId(organization.getServerId());
                found.setAddress(organizationProfile.getAddress());
                found.setDescription(organizationProfile.getDescription());
                found.setEmail1(organizationProfile.getEmail1());
                found.setEmail2(organizationProfile.getEmail2());
                found.setFacebook(organizationProfile.getFacebook());
                found.setPhone1(organizationProfile.getPhone1());
                found.setPhone2(organizationProfile.getPhone2());
                found.setTwitter(organizationProfile.getTwitter());
                found.setWebsite(organizationProfile.getWebsite());
                found.save();

                organizationProfile = found;
            } else {
                organizationProfile.setOrganizationId(organization.getServerId());
                organizationProfile.save();
            }
        }

        // An incoming object is not the stored row, so the stored row is loaded and updated.
        // Saving the incoming one would add a duplicate server_id.
        if (organization.isPersisted()) {
            // isPersisted has just found this server_id, so this lookup returns a row.
            Organization organizationFound = query(organization.getServerId());
            organizationFound.setName(organization.name);
            organizationFound.logo = organization.logo;
            organizationFound.default_greeting = organization.default_greeting;
            organizationFound.setUpdatedAt(organization.updatedAt);
            organizationFound.setPriority(organization.priority);
            organizationFound.setInquiries(organization.inquiries);
            organizationFound.setHasInquiries(hasInquiries);
            organizationFound.setFeedbackTitle(organization.feedbackTitle);
            organizationFound.setActive(organization.active);
            organizationFound.setLocation(organization.location);
            organizationFound.setOrganizationProfile(organizationProfile);
            organizationFound.save();

            // The inquiries are linked to the stored row, not to the incoming copy.
            Inquiry.save(organization.inquiries, organizationFound);
        } else {
            organization.setHasInquiries(hasInquiries);
            organization.setOrganizationProfile(organizationProfile);
            organization.save();
            Inquiry.save(organization.inquiries, organization);
        }
    }


    /**
     * Matches organization_id against this organization's server id, not its local row id.
     */
    public List<Conversation> getConversations() {
        return new Select().from(Conversation.class)
                .where("organization_id = ?", this.server_id).execute();
    }

    /**
     * The server id is a long, so building the condition by concatenation needs no quoting.
     */
    private boolean isPersisted() {
        Organization result = new Select().from(Organization.class).where("server_id = " + server_id).executeSingle();
        return result != null;
    }


    public String getDefaultGreeting() {
        return default_greeting;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Inquiry> getInquiries() {
        return inquiries;
    }

    public void setInquiries(List<Inquiry> inquiries) {
        this.inquiries = inquiries;
    }

    /**
     * Inquiries with parent_id 0 are the top level of this organization's inquiry tree.
     */
    public List<Inquiry> getParentInquiries() {
        return new Select().from(Inquiry.class)
                .where("parent_id = 0 and organization_server_id = ?", this.server_id).execute();

    }

    public boolean isHasInquiries() {
        return hasInquiries;
    }

    public void setHasInquiries(boolean hasInquiries) {
        this.hasInquiries = hasInquiries;
    }

    public long getServerId() {
        return server_id;
    }

    public boolean showingInquiries() {
        return showingInquiries;
    }

    public void setShowingInquiries(boolean showingInquiries) {
        this.showingInquiries = showingInquiries;
    }

    public String getLogo() {
        return logo;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public OrganizationProfile getOrganizationProfile() {
        return organizationProfile;
    }

    public void setOrganizationProfile(OrganizationProfile organizationProfile) {
        this.organizationProfile = organizationProfile;
    }


    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public void setFeedbackTitle(String feedbackTitle) {
        this.feedbackTitle = feedbackTitle;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
