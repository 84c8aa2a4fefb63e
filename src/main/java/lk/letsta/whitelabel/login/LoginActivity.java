/*
 * Checks the typed email and password locally, then calls APIBackend.doLogin while a progress
 * dialog is showing. An answer with both a token and a person goes through tryToLogIn, which
 * stores the credential, sets up push and the session check, and replaces the task with
 * MainActivity. A 401 answer shows an incorrect-credentials dialog, and other failures fall back
 * to LTCallback. tryToLogIn is static and takes the activity as a parameter, so code outside this
 * screen can call it. The register link opens RegisterActivity for a result and fills the email
 * field from its answer.
 */
package lk.letsta.whitelabel.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.receivers.CheckSessionExpiration;
import lk.letsta.whitelabel.support.Credential;

import retrofit.RetrofitError;

/**
 * Email and password login, with links to registration and login help.
 */
public class LoginActivity extends ActivityWithToolbar {

    /**
     * Request code that onActivityResult uses to recognise the answer from the register screen.
     */
    private static final int REGISTER_CODE = 1;

    private EditText emailView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.login_background));
        emailView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.password);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_login;
    }

    public static boolean isValidEmailAddress(String email) {
        // Delegates to HelpLoginActivity, so both screens apply the same email rule.
        return HelpLoginActivity.isValidEmailAddress(email);
    }

    /**
     * Keeps the credential of an accepted login (one with a token and a person), sets up push
     * and the session check, and opens the main screen in a new task when openMainActivity.
     *
     * @param expirable whether the session ends after R.integer.login_expiration_minutes idle.
     * @return false, doing nothing, when the login was not accepted.
     */
    public static boolean tryToLogIn(Activity activity, LoginResponse loginResponse, boolean expirable, boolean openMainActivity) {
        // A partial answer counts as a failed login and is rejected before anything is stored or
        // started, so no credential is kept.
        if (loginResponse == null || loginResponse.token == null || loginResponse.person == null) {
            return false;
        }
        new Credential(loginResponse).setExpirable(expirable);
        MainApp.getGCMHelper().setupGCM();
        CheckSessionExpiration.getInstance().startChecking(activity.getApplicationContext());
        if (openMainActivity) {
            Intent intent = new Intent(activity, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back on the
            // main screen cannot return to the login screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
        return true;
    }

    public void login(View v) {
        // Only the email is trimmed; the password is sent exactly as typed, including any spaces.
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // Clears the errors from the last attempt, so that at most one field shows an error after
        // this check.
        emailView.setError(null);
        passwordView.setError(null);
        // The email is checked before the password, so only the first problem is flagged and
        // focused.
        if (!isValidEmailAddress(email)) {
            emailView.setError(getString(R.string.error_invalid_email));
            emailView.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            passwordView.requestFocus();
        } else {
            final ProgressDialog p = new ProgressDialog(this);
            p.setMessage(getString(R.string.login_progress_signing_in));
            p.show();

            APIBackend.doLogin(email, password, new LTCallback<LoginResponse>(this) {
                @Override
                public void processData(LoginResponse data) {
                    // Logs in with an expirable session and opens the main screen; tracking starts
                    // only when the login was accepted.
                    if (tryToLogIn(LoginActivity.this, data, true, true)) {
                        MainApp.getContext().startTracking(data);
                    } else {
                        showError(R.string.login_error);
                    }
                }

                @Override
                public void finishLoading() {
                    // failure also calls finishLoading directly, so this guard makes a second call
                    // harmless once the dialog is gone.
                    if (p.isShowing()) {
                        p.dismiss();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // The server answers 401 to a wrong email or password; other failures get
                    // the usual no-connection toast.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        // The 401 path skips super.failure, so the dialog is dismissed here before
                        // the error is shown.
                        finishLoading();
                        showError(R.string.login_incorrect_credentials);
                    } else {
                        super.failure(error);
                    }
                }
            });
        }
    }

    private void showError(int message) {
        new MaterialDialog.Builder(this)
                .title(R.string.error)
                .content(message)
                .positiveText(R.string.action_ok)
                .contentColorRes(android.R.color.background_dark)
                .positiveColorRes(android.R.color.background_dark)
                .show();
    }

    public void register(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        // Passes the email field's text, untrimmed, under "login_email" so the register screen can
        // prefill it.
        intent.putExtra("login_email", emailView.getText().toString());
        startActivityForResult(intent, REGISTER_CODE);
    }

    public void help(View v) {
        Intent intent = new Intent(this, HelpLoginActivity.class);
        intent.putExtra("email", emailView.getText().toString());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The email is filled in only when registration returns OK with data; registration answers
        // under "extra_email", a different key from the one sent.
        if (requestCode == REGISTER_CODE && resultCode == RESULT_OK && data != null) {
            emailView.setText(data.getStringExtra("extra_email"));
        }
    }
}
