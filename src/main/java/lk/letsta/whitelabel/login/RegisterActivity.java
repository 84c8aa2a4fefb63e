/*
 * Runs the account registration screen: it pre-fills the phone and email fields, lets the user
 * attach an avatar from the camera or gallery, validates the form and submits it through
 * APIBackend.doRegister. Image results arrive in onActivityResult, which scales the picture, saves
 * it in the app directory and records the file and its MIME type in avatarImage and avatarMime,
 * which createAccount reads when it submits. On success a non-cancelable dialog stores the email
 * in the "credentials" preferences and returns it to the caller with RESULT_OK. Success and
 * already-registered outcomes are reported to MainApp as "REGISTER" events.
 */
package lk.letsta.whitelabel.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.models.Person;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.support.DownloadHelper;
import lk.letsta.whitelabel.util.BitmapUtil;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

/**
 * A screen for registering a new account.
 */
public class RegisterActivity extends ActivityWithToolbar {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * camera result from a gallery result.
     */
    private static final int TAKE_PHOTO_CODE = 1;
    private static final int SELECT_GALLERY_CODE = 2;
    private static final String TAG = "CPF.RegisterActivity";

    /**
     * Avatar file sent with the registration. It stays null until a camera or gallery result is
     * processed successfully, so doRegister receives null when no picture was chosen.
     */
    private File avatarImage = null;
    /**
     * MIME type reported by BitmapUtil for avatarImage; both fields are set together in
     * onActivityResult.
     */
    private String avatarMime = null;

   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.register_background));

        // Set the user's phone number
        EditText phone =  (EditText)findViewById(R.id.phone);
        // getMyPhoneNumber turns a missing number into "", so the field is given an empty string
        // rather than null.
        phone.setText(getMyPhoneNumber());

        // Optional email passed in by the launching screen; when the extra is absent the email
        // field keeps its layout default.
        String email = getIntent().getStringExtra("login_email");
        if(email != null) {
            EditText viewEmail = (EditText) findViewById(R.id.email);
            viewEmail.setText(email);
        }
        setPaddingsProgrammatically();
    }

    /**
     * Converts 80dp to pixels and applies it as left padding to the five form fields. Adding 0.5
     * before the int cast rounds to the nearest pixel instead of truncating: density 1.5 gives
     * 80*1.5+0.5 = 120.5, so 120 px; density 2.0 gives 160.5, so 160 px.
     */
    private void setPaddingsProgrammatically() {
        final float scale = getResources().getDisplayMetrics().density;
        int padding_80dp = (int) (80 * scale + 0.5f);
        findViewById(R.id.name).setPadding(padding_80dp,0,0,0);
        findViewById(R.id.email).setPadding(padding_80dp,0,0,0);
        findViewById(R.id.phone).setPadding(padding_80dp,0,0,0);
        findViewById(R.id.password).setPadding(padding_80dp,0,0,0);
        findViewById(R.id.password2).setPadding(padding_80dp,0,0,0);
    }

    protected int getLayout() {
        return R.layout.activity_register;
    }

    public String getMyPhoneNumber(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null when the SIM does not expose the number; that case is
        // replaced by an empty string below.
        String phone = mTelephonyMgr.getLine1Number();
        if(phone == null) {
            phone = "";
        }
        return phone;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a three-item chooser whose positions drive the switch: 0 opens the camera, 1 opens the
     * gallery, 2 (cancel) does nothing beyond closing the list.
     */
    public void changeProfile(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.method_changeProfile_alert_title))
                .setItems(new String[] {getResources().getString(R.string.method_changeProfile_alert_item_camera),
                        getResources().getString(R.string.method_changeProfile_alert_item_gallery),
                        getResources().getString(R.string.method_changeProfile_alert_item_cancel)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case 0:
                                        takePicture();
                                        break;
                                    case 1:
                                        chooseGallery();
                                        break;
                                    case 2:
                                        break;
                                }
                            }
                        });
        builder.create().show();
    }

    /**
     * Attempts to register the account specified by the registration form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual registration attempt is made.
     */
    public void createAccount(View v) {

        final EditText mNameView = (EditText) findViewById(R.id.name);
        final EditText mEmailView = (EditText) findViewById(R.id.email);
        final EditText mPasswordView = (EditText) findViewById(R.id.password);
        final EditText mPassword2View = (EditText) findViewById(R.id.password2);
        final EditText mPhoneView = (EditText) findViewById(R.id.phone);
        // The phone field is left out, so registration can proceed with an empty phone number.
        EditText[] requiredFields = new EditText[] {
                mNameView, mEmailView, mPasswordView, mPassword2View
        };

        // Reset errors.
        for (EditText view : requiredFields) {
            // Clears errors from an earlier attempt so only problems found in this pass stay
            // flagged.
            view.setError(null);
        }

        boolean cancel = false;
        View focusView = null;

        // Check required fields
        for (EditText field : requiredFields) {
            // Flags each empty required field; because the loop keeps overwriting focusView, the
            // last empty field in array order is the one focused if no later check fails.
            if (TextUtils.isEmpty(field.getText().toString())) {
                field.setError(getString(R.string.error_field_required));
                focusView = field;
                cancel = true;
            }
        }

        // Store values at the time of the registration attempt.
        final String name = mNameView.getText().toString();
        final String email = mEmailView.getText().toString();
        final String password = mPasswordView.getText().toString();
        final String phone = mPhoneView.getText().toString();
       
        // Check if passwords are the same
        String repassword = mPassword2View.getText().toString();
        // Two empty passwords match here, but they were already flagged as required above.
        if (!repassword.equals(mPasswordView.getText().toString())) {
            mPassword2View.setError(getResources().getString(R.string.method_createAccount_password_error));
            focusView = mPassword2View;
            cancel = true;
        }

        // Check for a valid password length.
        if (password.length() < getResources().getInteger(R.integer.password_min_characters)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (!LoginActivity.isValidEmailAddress(email)){
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt registration and focus the
            // last form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the registration request.
            ((TextView) findViewById(R.id.login_status_message)).setText(R.string.login_progress_signing_in);
            showProgress(true);
            // The avatar fields are passed as they stand, which may be null when no image was
            // picked.
            APIBackend.doRegister(name,
                            email,
                            phone,
                            password,
                            avatarMime,
                            avatarImage,
                            new LTCallback<Person>(this, true) {
                                @Override
                                public void processData(Person person) {
                                    // A missing creation date means the user is already registered
                                    if (person.created_at == null) {
                                        Toast.makeText(
                                                RegisterActivity.this,
                                                RegisterActivity.this
                                                        .getResources()
                                                        .getString(R.string.subclass_RegisterTask_postExec_exception_user_exists),
                                                Toast.LENGTH_LONG
                                        ).show();
                                        registerRegistrationAction(false, "USER EXISTS", email);
                                    } else {
                                        // The dialog is non-cancelable, so the positive button is
                                        // the only way out; it saves the email, returns it to the
                                        // caller and finishes the activity.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                        builder.setTitle(getResources().getString(R.string.subclass_RegisterTask_postExec_alert_title))
                                                .setMessage(getResources().getString(R.string.subclass_RegisterTask_postExec_alert_message))
                                                .setCancelable(false)
                                                .setPositiveButton(getResources().getString(R.string.subclass_RegisterTask_postExec_alert_positive_btn), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        SharedPreferences.Editor editor = getSharedPreferences("credentials", Context.MODE_PRIVATE).edit();
                                                        editor.putString("email", email);
                                                        // commit writes the preference synchronously, so the
                                                        // email is stored before finish is called.
                                                        editor.commit();
                                                        Bundle conData = new Bundle();
                                                        conData.putString("extra_email", email);
                                                        Intent intent = new Intent();
                                                        intent.putExtras(conData);
                                                        // The caller reads the email back under the
                                                        // "extra_email" key of the result intent.
                                                        setResult(RESULT_OK, intent);
                                                        registerRegistrationAction(true, null, email);
                                                        finish();

                                                    }
                                                });
                                        builder.create().show();
                                    }
                                }

                                // Parses the error body as a JSON object and scans its top-level
                                // keys; any "email" key switches the message to user-exists and
                                // logs that event. For example a body of {"email":["taken"]} gives
                                // the user-exists message, while {"password":["short"]} keeps the
                                // unknown-error message. A missing response, a body that is not a
                                // TypedByteArray or non-JSON text throws inside the try, and the
                                // catch swallows it, so no dialog is shown in those cases.
                                public void failure(RetrofitError error) {
                                    try {
                                        String error_message = getResources().getString(R.string.subclass_RegisterTask_postExec_exception_unknown);
                                        String responseBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                                        JSONObject jerror = new JSONObject(responseBody);
                                        Iterator<String> iter = jerror.keys();
                                        while (iter.hasNext()) {
                                            String erroneousKey = iter.next();
                                            if (erroneousKey.equals("email")) {
                                                error_message = getResources().getString(R.string.subclass_RegisterTask_postExec_exception_user_exists);
                                                registerRegistrationAction(false, "USER EXISTS", email);
                                            }
                                        }
                                        new AlertDialog.Builder(RegisterActivity.this)
                                                .setTitle("Error")
                                                .setMessage(error_message)
                                                .setPositiveButton(RegisterActivity.this.getResources().getString(R.string.action_ok), null)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                    } catch (Exception x) {

                                    }
                                    // Runs whether or not the error dialog was shown, so the base
                                    // callback's failure handling always follows.
                                    super.failure(error);
                                }

                                @Override
                                public void finishLoading() {
                                    // Brings the form back by reversing the progress animation.
                                    showProgress(false);
                                }
                            });
        }
    }

    /**
     * Shows the progress UI and hides the registration form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        final View mLoginFormView = findViewById(R.id.login_form);
        final View mLoginStatusView = findViewById(R.id.login_status);
        // On API 13 and above both views are made visible first so the alpha fade is seen, then
        // the end listener sets the final state, hiding whichever view faded out. Older versions
        // simply swap visibility with no animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        } else {
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void chooseGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The picked image comes back to onActivityResult under SELECT_GALLERY_CODE with its
        // content URI in the intent data.
        startActivityForResult(photoPickerIntent, SELECT_GALLERY_CODE);
    }

    private void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("return-data", true);
        // The camera writes into new_picture.jpg in the app directory; onActivityResult rebuilds
        // the same path, so the two file names must stay equal.
        File picture = DownloadHelper.getAppDirectoryFile("new_picture.jpg");
        // From API 24 on, file:// URIs can't be shared with other apps, so a content URI is used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority string must match a FileProvider declared by the app, otherwise
            // getUriForFile throws IllegalArgumentException. The write grant lets the camera app
            // save into the file.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", picture));
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            // Before API 24 the camera app is given the plain file URI.
            cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( picture ));
        }
        startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode) {
            case TAKE_PHOTO_CODE:
                if(resultCode == RESULT_OK){
                    // The result intent is not read; the picture is taken from the path handed
                    // over in EXTRA_OUTPUT.
                    File filePicture = DownloadHelper.getAppDirectoryFile("new_picture.jpg");
                    Uri mPhotoUri = Uri.fromFile(filePicture);

                    BitmapUtil bmpUtilImage = new BitmapUtil(mPhotoUri.getPath());
                    bmpUtilImage.scale();
                    // The scaled bitmap is written to the file name BitmapUtil reports.
                    bmpUtilImage.saveToFile( bmpUtilImage.getFilename() );
                    avatarImage = filePicture;
                    avatarMime = bmpUtilImage.getMimeType();
                    // The tick view signals that an avatar is attached.
                    findViewById(R.id.tick).setVisibility(View.VISIBLE);
                }else{
                    // On cancellation only a log line is written; any avatar chosen earlier stays
                    // in avatarImage and avatarMime.
                    Log.d(TAG, getResources().getString(R.string.method_onActivityResult_log_camera_cancelled));
                }
                break;
            case SELECT_GALLERY_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    // Gallery picks are saved as image.jpg, separate from the camera file, and
                    // whichever source succeeds last sets the avatar fields.
                    File file = DownloadHelper.getAppDirectoryFile("image.jpg");
                    try {
                        final Uri imageUri = data.getData();
                        final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        // decodeStream returns null for data it cannot decode; throwing here
                        // routes that case to the same toast as an unreadable URI, leaving the
                        // avatar fields unchanged.
                        if (selectedImage == null) throw new IOException("Not an image: " + imageUri);

                        BitmapUtil bmpUtil = new BitmapUtil(selectedImage,imageUri, this);
                        bmpUtil.scale();
                        bmpUtil.saveToFile(file.getAbsolutePath());
                        avatarImage = file;
                        avatarMime = bmpUtil.getMimeType();
                        findViewById(R.id.tick).setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.unknown_error_dialog_message, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Log.d(TAG, getResources().getString(R.string.method_onActivityResult_log_gallery_cancelled));
                }
                break;
        }
    }

    /**
     * Builds the "REGISTER" event properties: EMAIL and SUCCESS always, REASON only when success
     * is false. For (false, "USER EXISTS", email) the JSON carries SUCCESS "false" and REASON
     * "USER EXISTS"; a success call omits REASON.
     */
    private void registerRegistrationAction(Boolean success, String reason, String email){
        Map<String, String> eventProperties;
        eventProperties = new HashMap<>();
        eventProperties.put("EMAIL", email);
        eventProperties.put("SUCCESS", String.valueOf(success));
        if(!success) {
            eventProperties.put("REASON", reason);
        }
        JSONObject properties = new JSONObject(eventProperties);

        // The cast requires the application object to be a MainApp; any other application class
        // throws ClassCastException.
        MainApp app = (MainApp) getApplicationContext();
        app.trackEvent("REGISTER", properties);
    }

}
