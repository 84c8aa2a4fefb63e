/*
 * Login request body that nests provider, uid and token in an identity, with extra user data below
 * it; nested objects are created up front, so callers can set fields without null checks.
 */
package lk.letsta.whitelabel.models;

public class CustomLoginBody {

    public Identity identity = new Identity();

    public static class ExtraData {
        public String id;
        public String name;
        public String email;
    }

    public static class Identity {
        public String provider;
        public String uid;
        public String token;
        public ExtraData extra_data = new ExtraData();
    }

}
