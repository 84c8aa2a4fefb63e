/*
 * Holds a person and a token together, with no behaviour of its own.
 */
package lk.letsta.whitelabel.models;

public class LoginResponse {
    public Person person;
    public String token;
}
