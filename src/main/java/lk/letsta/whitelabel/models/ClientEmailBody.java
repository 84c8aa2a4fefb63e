/*
 * Request body that holds one email inside a nested client object.
 */
package lk.letsta.whitelabel.models;

public class ClientEmailBody {

    public Client client = new Client();

    public static class Client {
        public String email;
    }


}
