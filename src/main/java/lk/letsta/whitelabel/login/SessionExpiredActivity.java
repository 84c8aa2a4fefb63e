package lk.letsta.whitelabel.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.models.Constants;

/**
 * Shown by CheckSessionExpiration when the session timed out; the user logs in again from here.
 */
public class SessionExpiredActivity extends ActivityWithToolbar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is over: without a valid token the login screens are not sent back here
        // by their own expiration check, and the main screen returns to the start.
        MainApp.getCredential().forget();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_session_expired;
    }

    public void loginAgain(View v) {
        Intent intent = new Intent(this, CheckLoginParametersActivityImpl.class);
        intent.putExtra(Constants.EXTRA_EXPIRED_SESSION, true);
        startActivity(intent);
        finish();
    }
}
