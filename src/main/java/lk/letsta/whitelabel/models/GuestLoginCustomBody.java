/*
 * Guest login body: email, name and organization id, the id as text.
 */
package lk.letsta.whitelabel.models;

public class GuestLoginCustomBody {
    public String email;
    public String name;
    public String organization_id;

}
