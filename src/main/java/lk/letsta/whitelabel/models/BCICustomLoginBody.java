package lk.letsta.whitelabel.models;

/**
 * Plain holder for a login response; fields are public and mapped by their own names.
 */
public class BCICustomLoginBody {
    public String token;
    public String expires_in;
    public String state;
}
