package lk.letsta.whitelabel.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.sql.Timestamp;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.EmptyCallback;

public class GCMHelper {

    /**
     * Seven days: 1000 * 3600 * 24 * 7 = 604,800,000 ms, which still fits in int arithmetic.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * This is the preferences key under which the app version code is stored, not a version
     * itself.
     */
    private static final String PROPERTY_APP_VERSION = "1.0";
    private static final String TAG = "GCMHelper";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";
    private Context mContext;
    private GoogleCloudMessaging gcm;
    private String mSenderId;
    private String regid;

    public GCMHelper(Context context, String sender_id) {
        mContext = context;
        mSenderId = sender_id;
    }

    /**
     * Returns "" whenever re-registration is needed: no stored id, an app version change, or an
     * expired registration.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences(mContext);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.length() == 0) {
            Log.v(TAG, "Registration not found.");
            return "";
        }

        final int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        final int currentVersion = getAppVersion(mContext);

        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            Log.v(TAG, "App version changed or registration expired.");
            return "";
        } else {
            Log.d(TAG, "Registration ID " + registrationId);
            return registrationId;
        }
    }

    /**
     * Clear the GCM registration id by following these steps:
     * <ul>
     * <li>Get the current registration id.
     * <li>If it's not empty, then we unregister from gcm service
     * <li>Clear the registration id from local cache and also from backend server.
     * </ul>
     */
    public void clearRegistrationId() {
        // gcm is assigned only in setupGCM or registerBackground, so setupGCM must run before this
        // call.
        String currentRegid = getRegistrationId();

        if (! currentRegid.isEmpty()) {
            try {
                gcm.unregister();
            } catch (IOException ex) {
                Log.d(TAG, "Error :" + ex.getMessage());
            }
        }
        // Storing "" also sends the empty id to the backend through setRegistrationId.
        setRegistrationId(mContext, "");
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException(context.getResources().getString(R.string.GCMHelper_method_getAppVersion_exception) + e);
        }
    }

    public void setupGCM() {
        regid = getRegistrationId();

        Log.i(TAG, "setupGCM: " + regid);

        // Registration runs asynchronously; regid is filled later on the background thread.
        if (regid.length() == 0)
            registerBackground();

        gcm = GoogleCloudMessaging.getInstance(mContext);
    }

    /**
     * Checks if the registration has expired.
     * <p/>
     * <p>To avoid the scenario where the device sends the registration to the
     * server but the server loses it, the app developer may choose to
     * re-register after REGISTRATION_EXPIRY_TIME_MS.
     *
     * @return true if the registration has expired.
     */
    private boolean isRegistrationExpired() {
        final SharedPreferences prefs = getGCMPreferences(mContext);
        long expirationTime =
                prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // A missing timestamp defaults to -1, so it counts as expired.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * @return the private preferences where the GCM registration data is kept.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCMHelper.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID in the app's {@code SharedPreferences}.
     */
    private void registerBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // The background task may run before setupGCM assigns gcm, so it creates the
                    // instance itself.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    regid = gcm.register(mSenderId);
                    msg = "Device registered, registration id=" + regid;

                    setRegistrationId(mContext, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, msg + "\n");
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the
     * application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    public long setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime = System.currentTimeMillis()
                + REGISTRATION_EXPIRY_TIME_MS;

        Log.v(TAG, "Setting registration expiry time to " +
                new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();

        APIBackend.registerDevice(context, regId,
                Long.toString(expirationTime), new EmptyCallback<>());
        return expirationTime;
    }
}
