/*
 * Fields for registering a device; operating_system starts as "android" unless it is changed.
 */
package lk.letsta.whitelabel.models;

public class RegisterDeviceBody {

    public String bundle;
    public String registration_id;
    public String expires_time_ms;
    public String operating_system = "android";
}
