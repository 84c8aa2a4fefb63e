/*
 * Help screen for users who cannot log in. It pre-fills the email field from an "email" intent
 * extra. The forgot and resend actions validate the field, show a progress dialog, call the
 * matching APIBackend request, dismiss the dialog in finishLoading and show a toast on success.
 * contact opens a chooser for a mailto intent to the support address.
 */
package lk.letsta.whitelabel.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;

public class HelpLoginActivity extends ActivityWithToolbar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.login_background));
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String email = b.getString("email");
            // A missing or empty extra leaves the field as it is in the layout.
            if (email != null && !email.isEmpty()) {
                EditText viewEmail = (EditText) findViewById(R.id.email);
                viewEmail.setText(email);
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_help_login;
    }

    public static boolean isValidEmailAddress(String email) {
        String emailRegEx;
        Pattern pattern;
        Matcher matcher;
        // Regex for a valid email address
        emailRegEx = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        // Compare the regex with the email address
        pattern = Pattern.compile(emailRegEx);
        matcher = pattern.matcher(email);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the field's email, or null after a toast when it is empty or fails validation.
     */
    private String getEmail() {
        String email = ((EditText) findViewById(R.id.email)).getText().toString();
        // getText().toString() yields "" for an empty field, which is caught by isEmpty.
        if (email == null || email.isEmpty()) {
            Toast.makeText(this, HelpLoginActivity.CheckEmail, Toast.LENGTH_SHORT).show();
            email = null;
        } else {
            // Invalid and empty input show the same toast and both return null, which callers
            // treat as "do nothing".
            if (!isValidEmailAddress(email)) {
                Toast.makeText(this, HelpLoginActivity.CheckEmail, Toast.LENGTH_SHORT).show();
                email = null;
            }
        }
        return email;
    }

    public void forgot(View v) {
        final String email = getEmail();
        if (email != null) {
            final ProgressDialog p = new ProgressDialog(this);
            p.setTitle(HelpLoginActivity.ForgotYourPassword);
            p.setMessage(HelpLoginActivity.MessageInstructions);
            p.show();

            // finishLoading dismisses the dialog only if it is still showing; processData shows
            // the success toast.
            APIBackend.forgotPassword(email, new LTCallback<Object>(this) {
                @Override
                public void finishLoading() {
                    if (p.isShowing()) {
                        p.dismiss();
                    }
                }

                @Override
                public void processData(Object data) {
                    Toast.makeText(HelpLoginActivity.this, HelpLoginActivity.CheckEmailAccount, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public void resend(View v) {
        final String email = getEmail();

        if (email != null) {
            final ProgressDialog p = new ProgressDialog(this);
            p.setTitle(HelpLoginActivity.ResendConfirmation);
            p.setMessage(HelpLoginActivity.MessageInstructions);
            p.show();

            // Same flow as forgot, with the resend-confirmation request and title.
            APIBackend.resendConfirmation(email, new LTCallback<Object>(this) {
                @Override
                public void finishLoading() {
                    if (p.isShowing()) {
                        p.dismiss();
                    }
                }

                @Override
                public void processData(Object data) {
                    Toast.makeText(HelpLoginActivity.this, HelpLoginActivity.CheckEmailAccount, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public void contact(View v) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@helpdesk.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        // The chooser lets the user pick a mail app; the subject is set to an empty string.
        startActivity(Intent.createChooser(emailIntent, HelpLoginActivity.EmailSent));
    }
    /**
     * User-facing strings kept as constants rather than string resources.
     */
    final static String CheckEmail = "Please check your email address.";
    final static String CheckEmailAccount = "Please check your email account. You may need to check your spam folder.";
    final static String EmailSent = "Email sent";
    final static String ForgotYourPassword = "Forgot your password?";
    final static String MessageInstructions = "We are sending you an Email with instructions.";
    final static String ResendConfirmation = "Resending confirmation email";

}
