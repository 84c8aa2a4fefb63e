package lk.letsta.whitelabel.support;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.models.ClientKeyValue;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.util.LTDatabaseUtils;

/**
 * Holds login state in default SharedPreferences; every instance reads and writes the same keys.
 */
public class Credential {

    public static final String DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";
    public static final String PREFERENCE_LAST_ACTIVITY_TIME = "LAST_ACTIVITY_TIME";
    private static final String LOG_TAG = Credential.class.getSimpleName();
    /**
     * Millisecond time of the last persisted activity; it is kept per instance, so separate
     * instances throttle independently.
     */
    private volatile long lastActivityRegistered = 0;
    private SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getContext());
    private String lastToken;

    public Credential() {
    }

    public Credential(LoginResponse loginResponse) {
        // We need to clean the database if there is a new token for someone else.
        if (!getLastToken().equals(loginResponse.token)) {
            Log.d(LOG_TAG, "last token differs from the new one. Now cleaning the database");
            LTDatabaseUtils.clearDatabase();
        }
        // lastToken is written before the other fields so the next login can compare against it.
        setLastToken(loginResponse.token);
        setToken(loginResponse.token);
        // Both client and clientId hold the person id.
        setClient(loginResponse.person.id);
        setName(loginResponse.person.name);
        setEmail(loginResponse.person.email);
        setAvatar(loginResponse.person.avatar);
        setId(loginResponse.person.id);
        setClientKeyValues(loginResponse.person.client_key_values);
    }

    /**
     * Stores the client avatar.
     *
     * @param clientAvatar the client avatar to store.
     * @return true if the avatar was updated
     */
    public boolean setAvatar(String clientAvatar) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("avatar", clientAvatar);

        return editor.commit();
    }

    /**
     * Stores the client ID.
     *
     * @param clientId the client ID to store.
     * @return true if the ID was updated
     */
    public boolean setId(String clientId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("clientId", clientId);

        return editor.commit();
    }


    /**
     * Stores the client email.
     *
     * @param clientEmail the client email to store.
     * @return true if the email was updated
     */
    public boolean setEmail(String clientEmail) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("email", clientEmail);

        return editor.commit();
    }

    /**
     * Stores the client name.
     *
     * @param clientName the client name to store.
     * @return true if the name was updated
     */
    public boolean setName(String clientName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("name", clientName);

        return editor.commit();
    }

    /**
     * Returns the client ID.
     *
     * @return the client id.
     */
    public String getClientId() {
        return sharedPreferences.getString("clientId", "");
    }

    /**
     * Returns the client avatar.
     *
     * @return the client avatar.
     */
    public String getAvatar() {
        return sharedPreferences.getString("avatar", "");
    }

    /**
     * Returns the token to authenticate on the REST api
     *
     * @return API authentication token.
     */

    public String getToken() {
        return sharedPreferences.getString("token", "");
    }

    public String getLastToken() {
        return sharedPreferences.getString("lastToken", "");
    }

    /**
     * Returns the client email.
     *
     * @return the client email.
     */

    public String getClientEmail() {
        return sharedPreferences.getString("email", "");
    }

    /**
     * Returns the name.
     *
     * @return name.
     */
    public String getClientName() {
        return sharedPreferences.getString("name", "");
    }

    /**
     * Stores the authentication token.
     *
     * @param token the authentication token to store.
     * @return true if the token was updated
     */
    public boolean setToken(String token) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("token", token);

        return editor.commit();
    }

    /**
     * Stores the previous authentication token.
     *
     * @param lastToken the previous token to store.
     * @return true if the token was updated
     */
    public boolean setLastToken(String lastToken) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("lastToken", lastToken);

        return editor.commit();
    }

    /**
     * Stores (client manager) client key-values.
     *
     * @param clientKeyValues the entries to store, serialized as JSON.
     * @return true if the data was updated
     */
    public boolean setClientKeyValues(List<ClientKeyValue> clientKeyValues) {
        // Null or empty lists are stored as "[]" so getClientKeyValues always has valid JSON to
        // parse.
        String clientKeyValuesJson = "[]";
        if (clientKeyValues != null && !clientKeyValues.isEmpty()) {
            clientKeyValuesJson = new GsonBuilder().create().toJson(clientKeyValues);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("clientKeyValues", clientKeyValuesJson);

        return editor.commit();
    }

    /**
     * Returns client-key-values list.
     *
     * @return List<ClientKeyValue>
     */
    public List<ClientKeyValue> getClientKeyValues() {
        // "[]" is the default when nothing was stored, so the result is an empty list rather than
        // null for that case.
        String clientKeyValuesJsonString = sharedPreferences.getString("clientKeyValues", "[]");
        return new Gson().fromJson(
                clientKeyValuesJsonString,
                new TypeToken<List<ClientKeyValue>>() {
                }.getType());

    }

    /**
     * A credential counts as valid only while a non-empty token is stored; forget clears it to "".
     */
    public boolean validToken() {
        return !getToken().equals("");
    }

    /**
     * stores the Client across restarts
     *
     * @param client the client to store.
     * @return true if stored.
     */
    public boolean setClient(String client) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("client", client);

        return editor.commit();
    }

    /**
     * Gets the stored client.
     *
     * @return The stored client.
     */
    public String getClient() {
        return sharedPreferences.getString("client", "");
    }

    /**
     * Forget this credential.
     */
    public void forget() {
        // Only token and client are cleared; name, email, avatar, id and lastToken remain stored.
        setToken("");
        setClient("");
    }

    public void copyFrom(Credential newCredential) {
        setToken(newCredential.getToken());
        setClient(newCredential.getClient());
    }

    /**
     * Turning expiry on starts the inactivity clock now; turning it off removes the timestamp.
     */
    public void setExpirable(boolean expirable) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("expirable", expirable);

        if (expirable) {
            editor.putString(Credential.PREFERENCE_LAST_ACTIVITY_TIME, new SimpleDateFormat(DATE_PATTERN).format(new Date()));
        } else {
            editor.remove(Credential.PREFERENCE_LAST_ACTIVITY_TIME);
        }
        editor.commit();
    }

    /**
     * Refreshes the inactivity timestamp off the main thread, at most once every 10 seconds, and
     * never after the session has already expired, so an expired session cannot be revived.
     */
    public void saveNewActivityTime() {
        if (validToken()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    boolean expired = MainApp.getCredential().expired(MainApp.getContext().getResources().getInteger(R.integer.login_expiration_minutes), TimeUnit.MINUTES);
                    Date now = new Date();
                    // For example, calls at 0 s, 4 s and 11 s write the timestamp only at 0 s and
                    // 11 s.
                    if ((now.getTime() - lastActivityRegistered >= 10 * 1000) && !expired) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(PREFERENCE_LAST_ACTIVITY_TIME, new SimpleDateFormat(DATE_PATTERN).format(now));
                        editor.commit();
                        lastActivityRegistered = now.getTime();
                    }
                    return null;
                }
            }.execute();
        }
    }

    private boolean expires() {
        return sharedPreferences.getBoolean("expirable", false);
    }

    /**
     * A missing or unparseable timestamp yields the current time, which makes the session look
     * freshly active.
     */
    public Date getLastActivityTime() {
        Date d = new Date();
        String dateString = sharedPreferences.getString(PREFERENCE_LAST_ACTIVITY_TIME, null);
        if (dateString != null) {
            try {
                d = new SimpleDateFormat(DATE_PATTERN).parse(dateString);
            } catch (ParseException e) {
                Log.w(LOG_TAG, "Cannot parse last activity date");
            }
        }
        return d;
    }

    /**
     * Expiry applies only when the expirable flag is set and value is non-zero; 0 disables it.
     */
    public boolean expired(int value, TimeUnit timeUnit) {
        boolean expired = expires() && value != 0;

        Date lastLogin = getLastActivityTime();

        if (expired && (lastLogin != null)) {
            // For example, 30 minutes is 1,800,000 ms; an inactivity gap of exactly that length
            // already counts as expired.
            long valueInMillis = TimeUnit.MILLISECONDS.convert(value, timeUnit);

            long difference = (new Date()).getTime() - lastLogin.getTime();

            expired = difference >= valueInMillis;
        }

        return expired;
    }
}
