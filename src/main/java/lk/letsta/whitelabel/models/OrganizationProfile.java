/*
 * ActiveAndroid model stored in the organization_profiles table. Gson fills the @Expose fields
 * from the profile JSON, and SerializedName maps the snake_case keys of the numbered emails and
 * phones. organizationId is not read from JSON; it is set through setOrganizationId, and query
 * uses it as the lookup key.
 */
package lk.letsta.whitelabel.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Contact details of an organization, received inside its "organization_profile" and stored one
 * per organization, keyed by the organization's server id.
 */
@Table(name = "organization_profiles")
public class OrganizationProfile extends Model implements Serializable {

    /**
     * Not exposed to Gson; Organization.saveOrUpdate sets it before saving.
     */
    @Column(name = "organization_id")
    private long organizationId;

    @Expose
    @Column(name = "address")
    private String address;

    @Expose
    @Column(name = "description")
    private String description;

    /**
     * The JSON key and the column name are both email_1, while the Java field is named email1.
     */
    @Expose
    @Column(name = "email_1")
    @SerializedName("email_1")
    private String email1;

    @Expose
    @Column(name = "email_2")
    @SerializedName("email_2")
    private String email2;

    @Expose
    @Column(name = "facebook")
    private String facebook;

    @Expose
    @Column(name = "phone_1")
    @SerializedName("phone_1")
    private String phone1;

    @Expose
    @Column(name = "phone_2")
    @SerializedName("phone_2")
    private String phone2;

    @Expose
    @Column(name = "twitter")
    private String twitter;

    @Expose
    @Column(name = "website")
    private String website;

    /**
     * Returns the stored profile of this organization, or null when there is none.
     */
    public static OrganizationProfile query(long organizationServerId) {
        // The where clause uses the column name, not the field name. executeSingle returns a
        // single matching row, or null when no row matches.
        return new Select().from(OrganizationProfile.class)
                .where("organization_id = ?", organizationServerId).executeSingle();
    }

    /**
     * This must be called before saving: otherwise the column keeps the long default of 0, and
     * query(serverId) will not find the row.
     */
    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    /**
     * Phone numbers are kept as the text received, with no format check.
     */
    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
