/*
 * Fills the welcome text, the login button label and the terms from ClientVersionPreferences, then
 * lets FlavorCustomizations fit the logo into the remaining space. The login button opens
 * CheckLoginParametersActivityImpl and the register button opens RegisterActivity.
 */
package lk.letsta.whitelabel.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.core.clientversion.ClientVersionPreferences;
import lk.letsta.whitelabel.util.FlavorCustomizations;

/**
 * Pre-login screen: the configured welcome message and terms, a login button leading to the
 * organization's login (or the email login) and a register button.
 */
public class SelectLoginMethodActivity extends ActivityWithToolbar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.login_background));
        TextView welcome = (TextView) findViewById(R.id.welcome_message);
        welcome.setText(ClientVersionPreferences.getWelcomeMessage());
        Button login = (Button) findViewById(R.id.login_button);
        login.setText(ClientVersionPreferences.getLoginButtonText());
        // The terms are shown only when the configuration has them.
        TextView terms = (TextView) findViewById(R.id.terms);
        terms.setText(ClientVersionPreferences.getTermsAndConditions());
        terms.setVisibility(ClientVersionPreferences.hasTermsAndConditions() ? View.VISIBLE : View.GONE);

        // Runs after the texts and the terms visibility are set, so the views it is given already
        // hold their final content.
        FlavorCustomizations.adjustPreLoginImageToSpace(this, findViewById(R.id.logo), welcome, login, terms);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_select_login_method;
    }

    public void login(View v) {
        // Goes through CheckLoginParametersActivityImpl rather than straight to LoginActivity.
        startActivity(new Intent(this, CheckLoginParametersActivityImpl.class));
    }

    public void register(View v) {
        // Unlike LoginActivity.register, passes no email extra and asks for no result.
        startActivity(new Intent(this, RegisterActivity.class));
    }
}
