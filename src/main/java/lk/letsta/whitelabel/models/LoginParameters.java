package lk.letsta.whitelabel.models;

/**
 * The server's answer to GET /api/v1/{endpoint}: where the custom login page is and which HTTP
 * method opens it. A null url means there is no custom login.
 */
public class LoginParameters {
    private LoginURL url;
    private String method;

    public LoginURL getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }
}
