/*
 * Gson-exposed record that pairs a numeric id with a string key and value.
 */
package lk.letsta.whitelabel.models;

import com.google.gson.annotations.Expose;

public class ClientKeyValue {


    @Expose
    public long id;

    @Expose
    public String key;

    @Expose
    public String value;


}
