package lk.letsta.whitelabel.login;

import android.content.Intent;
import android.os.Bundle;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.core.clientversion.ClientVersionCheckedNotifier;
import lk.letsta.whitelabel.core.clientversion.ClientVersionPreferences;
import lk.letsta.whitelabel.core.clientversion.ClientVersionResponse;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;

/**
 * Launcher screen: fetches the white-label configuration for this app version, then opens the
 * main screen when logged in, or the login method screen otherwise.
 */
public class SplashActivity extends ActivityWithToolbar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marked as running before the base class builds the screen, so it shows the
        // "initializing" dialog until the check is notified as done.
        ClientVersionCheckedNotifier.getInstance().startCheckingClientVersion();
        super.onCreate(savedInstanceState);

        APIBackend.clientVersion(this, MainApp.getContext().getAppVersionName(),
                new LTCallback<ClientVersionResponse>(this, true) {
            @Override
            public void processData(ClientVersionResponse response) {
                ClientVersionPreferences.saveClientVersionResponse(response);
            }

            @Override
            public void finishLoading() {
                // Runs after success and failure alike: the app goes on with what is stored.
                ClientVersionCheckedNotifier.getInstance().finishCheckingClientVersion();
                ClientVersionCheckedNotifier.getInstance().notifyClientVersionChecked();
                Class<?> next = MainApp.getCredential().validToken() ? MainActivity.class : SelectLoginMethodActivity.class;
                startActivity(new Intent(SplashActivity.this, next));
                finish();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_splash;
    }
}
