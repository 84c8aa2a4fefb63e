/*
 * Robolectric test of the settings screen through one session. It covers login and push
 * registration with the stub server, the user details shown, and the privacy link. It then runs
 * three rounds of changing the avatar from the gallery (cancelled, not a picture, a real picture)
 * and ends with logout. Native graphics mode lets Bitmap really encode and decode the PNG written
 * here. The device's registration id, saved at the start, is checked on the server after
 * registering and again after logout.
 */
package lk.letsta.whitelabel.core.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.core.activities.WebViewActivity;
import lk.letsta.whitelabel.login.SplashActivity;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.support.Credential;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFragmentTest {

    @Test
    public void settingsShowTheUserChangeTheAvatarAndLogOut() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        AppRun.logIn();
        MainApp.getGCMHelper().setupGCM(); // as the login screens do: the device registers for push
        final AtomicReference<String> device = new AtomicReference<>();
        // The id is read again on each poll because it stays empty until registration has written
        // it to the GCMHelper preferences.
        AppRun.waitUntil("the device registration", () -> {
            device.set(app.getSharedPreferences("GCMHelper", 0).getString("registration_id", ""));
            return StubServer.devices().contains(device.get());
        });
        MainActivity main = AppRun.startMain().get();
        // Drawer position 4 is the settings tab.
        AppRun.tap((ListView) main.findViewById(R.id.left_drawer), 4);
        View settings = main.getSupportFragmentManager().findFragmentById(R.id.placeholder_fragment).getView();
        assertEquals("Demo Client", text(settings, R.id.userName));
        assertEquals(AppRun.EMAIL, text(settings, R.id.email));
        assertEquals("Version 0.1.3", text(settings, R.id.version));

        settings.findViewById(R.id.privacyPolicy).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a new avatar from the gallery: a wide picture, shown cropped round, sent with PUT /clients/{id}
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 60×40 PNG, wider than tall, so the square check below shows the avatar was cropped.
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        settings.findViewById(R.id.button_change_profile_picture).performClick();
        // Item 1 of the avatar dialog is the gallery choice, which starts ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Each pick is taken from the queue of activities started for a result, which gives the
        // request intent to pass back with receiveResult.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null); // the user went back: nothing is sent
        File notes = new File(app.getCacheDir(), "notes.txt"); // a file that is no picture is told of
        Files.write(notes.toPath(), "not a picture".getBytes());
        settings.findViewById(R.id.button_change_profile_picture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A text file behind a picture Uri cannot be used as an avatar. The screen answers with
        // the unknown-error toast.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(app.getString(R.string.unknown_error_dialog_message), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.button_change_profile_picture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Bitmap avatar = ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // Width equals height: the 60×40 source was cut to a square.
        assertEquals(avatar.getWidth(), avatar.getHeight());
        // The new avatar address is stored only after the upload is answered, so the test waits.
        AppRun.waitUntil("the stored avatar", () -> new Credential().getAvatar().endsWith("/image.jpg"));

        settings.findViewById(R.id.button_logout).performClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The token and the stored organizations are gone at once, while the device removal
        // reaches the server later and is awaited.
        assertFalse(MainApp.getCredential().validToken());
        assertTrue(Organization.query().isEmpty());
        AppRun.waitUntil("the device removal", () -> !StubServer.devices().contains(device.get()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
