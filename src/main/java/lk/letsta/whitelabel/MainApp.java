/*
 * Sets up app-wide services when the process starts: crash reporting, the ActiveAndroid database,
 * the image loader, Mixpanel, GCM and, optionally, Flurry. The application instance, the
 * credential and the GCM helper are kept in static fields assigned in onCreate, so their static
 * getters return null until onCreate has run. The static current activity starts conversation
 * refresh through ProcessConversations when it is set to a non-null value and stops it when
 * cleared. A static one-shot flag lets one part of the app mark conversation info as invalid and
 * another consume that mark once.
 */
package lk.letsta.whitelabel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.core.CrashlyticsCore;
import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import lk.letsta.whitelabel.models.ClientKeyValue;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.receivers.ProcessConversations;
import lk.letsta.whitelabel.support.Credential;
import lk.letsta.whitelabel.support.GCMHelper;

import org.json.JSONObject;

public class MainApp extends Application {

    private static final String TAG = MainApp.class.getSimpleName();

    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static MainApp context;

    private static Credential credential;

    private MixpanelAPI mixpanel;

    private static GCMHelper gcmHelper;

    private static Activity mCurrentActivity = null;

    /**
     * One-shot flag: set by setInvalidConversationInfo and cleared by the first call to
     * getInvalidConversationInfo.
     */
    private static boolean mInvalidConversationInfo = false;

    public static void setInvalidConversationInfo() {
        mInvalidConversationInfo = true;
    }

    /**
     * Reads and resets in one call, so only the first caller after a set sees true; later calls
     * return false until the next set.
     */
    public static boolean getInvalidConversationInfo() {
        boolean temp = mInvalidConversationInfo;

        mInvalidConversationInfo = false;

        return temp;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * A non-null activity triggers updateConversations(null, activity); passing null stops the
     * conversation refresh instead.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        mCurrentActivity = currentActivity;
        if (mCurrentActivity != null) {
            ProcessConversations.updateConversations(null, currentActivity);
        } else {
            ProcessConversations.stopConversationRefresh();
        }
    }

    public static MainApp getContext() {
        return context;
    }

    public static Credential getCredential() {
        return credential;
    }

    public static GCMHelper getGCMHelper() {
        return gcmHelper;
    }

    public void onCreate() {
        super.onCreate();

        // Crash reporting is initialised before the other startup steps, so they already run with
        // Crashlytics registered.
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, core);

        ActiveAndroid.initialize(this);

        // The static getters for context and credential return null until these assignments run.
        context = this;
        credential = new Credential();

        configImageLoader();

        configMixPanel();

        gcmHelper = new GCMHelper(this, SENDER_ID);

        // GCM is set up only when the stored credential reports a valid token; the helper itself
        // is created either way so getGCMHelper is never null after startup.
        if (credential.validToken()) {
            gcmHelper.setupGCM();
        }

        // FLURRY ANALYTICS
        if (getResources().getBoolean(R.bool.flurry_enabled)) {
            // Flurry starts only when the flurry_enabled boolean resource is true, using the key
            // from the flurry_api_key string resource.
            new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
        }

    }

    // ////////////////////////////////////// MIXPANEL
    // ANALYTICS//////////////////////////////////////////////////////
    private void configMixPanel() {
        // MIXPANEL ANALYTICS
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));

    }

    /**
     * Ties events and the people profile to the same person id, writes email and name to
     * Mixpanel's reserved "$email" and "$name" properties, then copies each client key/value as a
     * profile property (a null list is skipped). The final flush sends the queued data at once;
     * mixpanel must already exist, so this works only after onCreate.
     */
    public void startTracking(LoginResponse loginResponse) {
        mixpanel.identify(loginResponse.person.id);

        mixpanel.getPeople().identify(loginResponse.person.id);
        mixpanel.getPeople().set("$email", loginResponse.person.email);
        mixpanel.getPeople().set("$name", loginResponse.person.name);

        if(loginResponse.person.client_key_values!=null) {
            for (ClientKeyValue entry : loginResponse.person.client_key_values) {
                mixpanel.getPeople().set(entry.key, entry.value);
            }
        }

        mixpanel.flush();
    }

    public void flushMixPanelEvents() {
        mixpanel.flush();
    }

    public void trackEvent(String event, JSONObject props) {
        // The event name is logged at debug level before it is queued with Mixpanel.
        Log.d(TAG, "trackEvent: " + event);
        mixpanel.track(event, props);
    }

    // ////////////////////////////////////// MIXPANEL
    // ANALYTICS//////////////////////////////////////////////////////

    public void onTerminate() {
        super.onTerminate();

        // Releases the ActiveAndroid database opened in onCreate.
        ActiveAndroid.dispose();
    }

    private void configImageLoader() {
        // cacheOnDisc(true) becomes the default for every displayImage call without its own
        // options, such as the logo loads in ConversationListAdapter; WeakMemoryCache lets cached
        // bitmaps be garbage-collected, and the pool of 2 threads caps concurrent loads.
        // ImageLoader has to be initialised here before any display call.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache()).threadPoolSize(2).build();
        ImageLoader.getInstance().init(config);
    }

    public boolean isOnline() {
        // Returns true whenever getActiveNetworkInfo returns a non-null value; the network's
        // connected state is not consulted.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            return true;
        }
        return false;
    }

    public String getAppVersionName() {
        String vName = null;
        try {
            // If the package lookup throws, the stack trace is printed and null is returned.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vName = pInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return vName;
    }
}
