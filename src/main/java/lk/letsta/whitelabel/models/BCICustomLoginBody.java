package lk.letsta.whitelabel.models;

/**
 * Plain body of the custom login request; fields are public and mapped by their own names.

 */
public class BCICustomLoginBody {
    public String token;
    public String expires_in;
    public String state;
}
