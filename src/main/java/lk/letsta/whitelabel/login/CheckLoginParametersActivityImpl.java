package lk.letsta.whitelabel.login;

/**
 * Sets the login using this activity class.
 */
public class CheckLoginParametersActivityImpl extends CheckLoginParametersActivity {
}
