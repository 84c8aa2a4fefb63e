/*
 * Robolectric test of the registration screen, from its input checks through a camera photo to the
 * server's answers. It first triggers the local validation errors, then plays the camera app by
 * writing a JPEG where the capture intent's output URI points, registers, and checks the result
 * the screen returns. It then logs in through the API to confirm the stored name and that the
 * avatar is served as JPEG. Finally it registers the same email again and expects a refusal. The
 * nanoTime part of the email keeps each run's address unused on the server.
 */
package lk.letsta.whitelabel.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.network.APIBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: registering an account, with a photo from the camera. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Used only to read the expected strings from resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets a field's text and returns the field, so its error can be read later.
     */
    private static EditText field(Activity screen, int id, String text) {
        EditText field = (EditText) screen.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * Submits, then waits for both the form to be visible and an alert to be showing; the alert it
     * returns carries the server's answer as a title or a message.
     */
    private static AlertDialog answer(RegisterActivity screen) throws Exception {
        screen.createAccount(null);
        AppRun.waitUntil("the server's answer", () -> screen.findViewById(R.id.login_form).getVisibility() == View.VISIBLE
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void registersWithAPhotoAndRefusesATakenEmail() throws Exception {
        AppRun.startServer();
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("login_email", "new-" + System.nanoTime() + "@example")).setup().get();
        EditText name = field(screen, R.id.name, "");
        EditText email = (EditText) screen.findViewById(R.id.email);
        EditText password = field(screen, R.id.password, "secret");
        // The passwords differ only in the case of one letter, which is enough for the mismatch
        // error on password2.
        EditText password2 = field(screen, R.id.password2, "secreT");
        screen.createAccount(null);
        assertEquals(app.getString(R.string.error_field_required), name.getError().toString());
        assertEquals(app.getString(R.string.method_createAccount_password_error), password2.getError().toString());
        assertEquals(app.getString(R.string.error_invalid_email), email.getError().toString());
        // "secret" passes the password check, while "short" below does not.
        assertNull(password.getError());
        password.setText("short");
        password2.setText("short");
        screen.createAccount(null);
        assertEquals(app.getString(R.string.error_invalid_password), password.getError().toString());
        // Local errors never reach the server, so no dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());

        // the camera: the photo is written where the app asked, and the picture is taken
        screen.changeProfile(null);
        // Item 0 of the photo choice dialog is the camera; it starts an image-capture intent
        // instead of taking a picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // the provider's path "camperfarm" is the folder of that name in the external storage
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), photo.getPath()))) {
            // A 60 by 40 red JPEG at quality 90 gives a small, real image for the app to read
            // back.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data intent: the app reads the photo from the URI it supplied, and
        // shows the tick when it has it.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tick).getVisibility());

        // Appending .com makes the prefilled address valid.
        final String address = email.getText() + ".com";
        email.setText(address);
        name.setText("New Client");
        password.setText("secret1");
        password2.setText("secret1");
        AlertDialog created = answer(screen);
        assertEquals(app.getString(R.string.subclass_RegisterTask_postExec_alert_title), shadowOf(created).getTitle().toString());
        // Confirming the success alert ends the screen with RESULT_OK and the registered address
        // in extra_email.
        created.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("the end of the screen", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(address, shadowOf(screen).getResultIntent().getStringExtra("extra_email"));
        assertNull("no password is kept on the device", screen.getSharedPreferences("credentials", 0).getString("password", null));

        // the account logs in, and its avatar is the photo sent as JPEG
        LoginResponse login = AppRun.answer("the login", callback -> APIBackend.doLogin(address, "secret1", callback));
        // Logging in as the new account proves that the registration stored the name.
        assertEquals("New Client", login.person.name);
        // The avatar URL must serve a non-empty body with type image/jpeg, the format of the photo
        // written earlier.
        URLConnection avatar = new URL(login.person.avatar).openConnection();
        assertEquals("image/jpeg", avatar.getContentType());
        assertTrue(avatar.getContentLength() > 0);

        // the same email again is refused with its message
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("login_email", address)).setup().get();
        field(again, R.id.name, "Someone Else");
        field(again, R.id.password, "secret2");
        field(again, R.id.password2, "secret2");
        AlertDialog refused = answer(again);
        // The second registration with the same address must show the user_exists message.
        assertEquals(app.getString(R.string.subclass_RegisterTask_postExec_exception_user_exists), shadowOf(refused).getMessage().toString());
    }
}
