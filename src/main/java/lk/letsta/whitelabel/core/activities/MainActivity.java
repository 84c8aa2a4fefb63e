/*
 * Main screen built on NavigationDrawerActivity, where drawer tabs choose the fragment shown in
 * the placeholder. A FRAGMENT tab picks one of three held fragments by index, while URL and HTML
 * tabs build a WebFragment. On every resume the stored credential is checked. A valid token loads
 * the current fragment, or a default chosen from the database on the first load; otherwise
 * SplashActivity opens in a fresh task. closeSession tears down location updates, push
 * registration, credentials, local data, the saved country and the Facebook session, then returns
 * to login. Permission results are forwarded to every attached fragment.
 */
package lk.letsta.whitelabel.core.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.adapters.MenuItemAdapter;
import lk.letsta.whitelabel.core.clientversion.ClientVersionResponse;
import lk.letsta.whitelabel.core.fragments.ConversationsFragment;
import lk.letsta.whitelabel.core.fragments.OrganizationProfileFragment;
import lk.letsta.whitelabel.core.fragments.SettingsFragment;
import lk.letsta.whitelabel.core.fragments.WebFragment;
import lk.letsta.whitelabel.login.SplashActivity;
import lk.letsta.whitelabel.models.Country;
import lk.letsta.whitelabel.models.Filter;
import lk.letsta.whitelabel.models.TabType;
import lk.letsta.whitelabel.receivers.CheckSessionExpiration;
import lk.letsta.whitelabel.receivers.ProcessConversations;
import lk.letsta.whitelabel.services.LocationReportingListener;
import lk.letsta.whitelabel.support.Credential;
import lk.letsta.whitelabel.support.DBBackend;

import org.json.JSONObject;

public class MainActivity extends NavigationDrawerActivity {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    private ConversationsFragment conversationsFragment = new ConversationsFragment();
    private SettingsFragment settingsFragment = new SettingsFragment();
    /**
     * This is built in onCreate rather than as a field initializer, because getString needs the
     * activity's context and field initializers run before that context is attached.
     */
    private OrganizationProfileFragment organizationProfileFragment;

    /**
     * Only drawer clicks set this. It stays null until the first tab click, and while it is null
     * loadFragment picks a default.
     */
    private Fragment current;

    private static final int ITEM_ORGANIZATION_PROFILE = 0;
    private static final int ITEM_CONVERSATIONS = 1;
    private static final int ITEM_SETTINGS = 2;

    private LocationManager locationManager;

    @Override
    protected int getLayout() {
        return R.layout.conversation_list_view;
    }

    @Override
    protected int getPlaceholderFragment() {
        return R.id.placeholder_fragment;
    }

    @Override
    protected void onNavigationDrawerItemClick(ClientVersionResponse.Settings.ExtraContent.Tab tab) {
        // FRAGMENT tabs map an index to a held fragment: 0 for the profile, 1 for conversations,
        // and MenuItemAdapter.indexSettings for settings. Any other index, or any other tab type,
        // leaves current unchanged, so the previous fragment is put in place again.
        if (tab.getType() == TabType.FRAGMENT) {
            int index = tab.getIndex();
            if (index == ITEM_ORGANIZATION_PROFILE) {
                current = organizationProfileFragment;
            } else if (index == ITEM_CONVERSATIONS) {
                current = conversationsFragment;
            } else if (index == MenuItemAdapter.indexSettings) {
                current = settingsFragment;
            }
        } else if (tab.getType() == TabType.URL || tab.getType() == TabType.HTML) {
            // Every URL or HTML tab click builds a new WebFragment and records a tab_selected
            // event whose properties are {"name": tab title}.
            current = WebFragment.getInstance(tab);

            String title = tab.getTitle();

            Map<String, String> props = new HashMap<>();
            props.put("name", title);
            MainApp.getContext().trackEvent("tab_selected", new JSONObject(props));
        }

        replaceFragment(current);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The organizationId string resource must parse as a long; otherwise Long.valueOf throws
        // NumberFormatException and creation fails.
        this.organizationProfileFragment = OrganizationProfileFragment.newInstance(Long.valueOf(getString(R.string.organizationId)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApp.setCurrentActivity(this);
        // This runs on every resume, so returning to this screen checks the token again and then
        // either reloads the fragment or redirects to login.
        this.checkCredentials();

        CheckSessionExpiration.getInstance().checkNow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApp.setCurrentActivity(null);
    }

    private void checkCredentials() {
        Credential credential = MainApp.getCredential();
        if (credential.validToken()) {
            this.load();
        } else {
            this.login();
        }
        // The notification with this id is cancelled whether the token was valid or not.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(ProcessConversations.NOTIFICATION_ID);
    }

    public void load() {
        this.loadFragment();
    }

    private void loadFragment() {
        // On the first load the database decides: a user with opened conversations lands on them,
        // and anyone else lands on the organization profile.
        if (this.current == null) {

            boolean hasOpenedConversations = DBBackend.hasOpenedConversations();
            if (hasOpenedConversations) {
                Log.d(LOG_TAG, "There's opened conversations, showing Conversations");
                this.replaceFragment(this.conversationsFragment);
            } else {
                Log.d(LOG_TAG, "There's no opened conversations, showing Organizations");
                this.replaceFragment(this.organizationProfileFragment);
            }

        } else {
            this.replaceFragment(current);
        }
    }

    public void refreshFromDB() {
        conversationsFragment.refreshFromDB();
    }

    public void startLocationReportingService(LocationReportingListener locationReportingListener, int reportFrequency) {
        try {
            this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly true asks for any enabled provider. The network
            // provider is also registered, so the same listener receives fixes from both, at most
            // every reportFrequency milliseconds and with no minimum distance. Any failure, such
            // as a missing provider or permission, is printed and not rethrown.
            String bestProvider = locationManager.getBestProvider(criteria, true);
            locationManager.requestLocationUpdates(bestProvider, reportFrequency, 0, locationReportingListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, reportFrequency, 0, locationReportingListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeSession() {
        try {
            // locationManager is null when reporting was never started in this activity, and then
            // there is nothing to remove.
            if (locationManager != null) {
                locationManager.removeUpdates(LocationReportingListener.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the push registration id runs on a background thread; the logout below waits
        // for it, since the server removes the device only with the token it forgets next.
        try {
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    MainApp.getGCMHelper().clearRegistrationId();
                    return null;
                }
            }.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        MainApp.getCredential().forget();
        DBBackend.cleanAll();
        Country.clearCountry(this);

        // An open active Facebook session is closed and its token cleared. When there is no active
        // session, a new one is made active and cleared, so stored token information is still
        // removed.
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }

        } else {
            session = new Session(this);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }

        CheckSessionExpiration checkSessionExpiration = CheckSessionExpiration.getInstance();
        checkSessionExpiration.stopChecking();

        // login opens SplashActivity with NEW_TASK and CLEAR_TASK, which clears this task and
        // removes this activity; the toast is still shown from here after that call.
        login();

        Toast.makeText(this, this.getString(R.string.logoff_notice), Toast.LENGTH_SHORT).show();
    }

    public void login() {
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes every activity in the current task, so the
        // back key cannot return to a screen that needed the old login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Sets a Filter on the single conversations fragment instance and then shows it; the
     * three-argument overload also narrows by inquiry id.
     */
    public void loadFilteredConversationsFragment(long organizationId, int conversationSize) {
        this.conversationsFragment.setFilter(new Filter(organizationId, conversationSize));
        this.replaceFragment(this.conversationsFragment);
    }

    public void loadFilteredConversationsFragment(long organizationId, long inquiryId, int conversationSize) {
        this.conversationsFragment.setFilter(new Filter(organizationId, inquiryId, conversationSize));
        this.replaceFragment(this.conversationsFragment);
    }

    /**
     * Flushes the application's buffered analytics events before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        ((MainApp) getApplication()).flushMixPanelEvents();
        super.onDestroy();
    }

    public void loadOrganizationProfileFragment() {
        this.replaceFragment(this.organizationProfileFragment);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // getFragments may return null or contain null entries, and both are skipped. Every
        // attached fragment receives the result, whether or not it made the request.
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
