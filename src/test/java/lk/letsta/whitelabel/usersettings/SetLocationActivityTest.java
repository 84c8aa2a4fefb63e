/*
 * Walks through choosing a country from the settings screen. The test opens the settings item of
 * the drawer and follows its "Change country" button to SetLocationActivity. There it checks the
 * country list and the Sri Lanka flag. It then picks Chile (first declining, then confirming) and
 * Sri Lanka, and checks which organizations the sync stores. Last, it destroys a screen while its
 * sync is running and checks that the progress dialog closes with it. The helpers chain: open
 * follows the intent the button started, press clicks a dialog button and runs the main looper,
 * and row reads a row's text.
 */
package lk.letsta.whitelabel.usersettings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.Country;
import lk.letsta.whitelabel.models.Organization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetLocationActivityTest {

    @Test
    public void chosenCountryIsStoredAndItsOrganizationsSynced() throws Exception {
        AppRun.logIn();
        MainActivity main = AppRun.startMain().get();
        AppRun.tap((ListView) main.findViewById(R.id.left_drawer), 4);
        Button changeCountry = (Button) main.findViewById(R.id.button_change_country);
        assertEquals("Change country", changeCountry.getText().toString());
        SetLocationActivity screen = open(changeCountry);
        ListView countries = (ListView) screen.findViewById(R.id.listView);
        // The adapter offers 249 countries.
        assertEquals(249, countries.getCount());
        int lk = 0;
        while (!row(countries, lk, R.id.welcomeMessage).equals("Sri Lanka")) lk++;
        ImageView flag = (ImageView) countries.getAdapter().getView(lk, null, countries).findViewById(R.id.imageView);
        // getCreatedFromResId proves the flag was loaded from the flag_lk resource.
        assertEquals(R.drawable.flag_lk, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // Chile, first "No": nothing is stored
        AppRun.tap(countries, 0);
        assertEquals("Are you in Chile?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining stores no country, so none is set yet.
        assertNull(Country.getCountry(screen));
        // then "Yes": the server has no organization in Chile
        AppRun.tap(countries, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming stores the country's code, "CL".
        assertEquals("CL", Country.getCountry(screen));
        // The screen finishes once the sync is done; no organization is then stored for Chile.
        AppRun.waitUntil("the sync for Chile", screen::isFinishing);
        assertTrue(Organization.query().isEmpty());

        // The first screen has finished, so the button is clicked again to start a new one.
        SetLocationActivity again = open(changeCountry);
        AppRun.tap((ListView) again.findViewById(R.id.listView), lk);
        press(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil("the sync for Sri Lanka", again::isFinishing);
        // The Sri Lanka sync stores organization 1, named "Consorcio".
        assertEquals("Consorcio", Organization.query(1L).getName());

        // leaving the screen while the sync runs takes its dialog away with it
        ActivityController<SetLocationActivity> left = Robolectric.buildActivity(SetLocationActivity.class).setup();
        AppRun.tap((ListView) left.get().findViewById(R.id.listView), lk);
        press(DialogInterface.BUTTON_POSITIVE);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog progress = shown.get(shown.size() - 2); // the screen's own; the sync's follows it
        // Driving the screen through pause, stop and destroy must dismiss the dialog it showed.
        left.pause().stop().destroy();
        assertFalse(progress.isShowing());
        AppRun.waitUntil("the sync", () -> Organization.query(1L) != null);
    }

    /** Taps the settings button and follows the screen it starts. */
    private static SetLocationActivity open(Button changeCountry) {
        // getNextStartedActivity returns the intent the click started. The screen is built from
        // that intent so it gets whatever extras the app passes.
        changeCountry.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(SetLocationActivity.class, started).setup().get();
    }

    /**
     * idle runs the work the click posted to the main looper, such as storing the country, before
     * the caller asserts.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the adapter for a fresh row with no view to reuse, so the text can be read without the
     * ListView laying out its children.
     */
    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
