/*
 * Profile data read by Gson; Message.setPerson copies only its name and avatar into message
 * columns.
 */
package lk.letsta.whitelabel.models;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Person {

    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public String email;
    @Expose
    public String phone;
    @Expose
    public String created_at;
    @Expose
    public String avatar;
    @Expose
    public List<ClientKeyValue> client_key_values;
}
