package lk.letsta.whitelabel.models;

/**
 * The parts of the custom login URL sent by the server; port is null when the default one applies.
 */
public class LoginURL {
    private String scheme;
    private String host;
    private Integer port;
    private String path;
    private String query;

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }
}
