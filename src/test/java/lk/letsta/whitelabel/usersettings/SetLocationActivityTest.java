package lk.letsta.whitelabel.usersettings;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.models.Country;
import lk.letsta.whitelabel.models.Organization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetLocationActivityTest {

    @Test
    public void chosenCountryIsStoredAndItsOrganizationsSynced() throws Exception {
        AppRun.logIn();
        SetLocationActivity screen = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        ListView countries = (ListView) screen.findViewById(R.id.listView);
        assertEquals(249, countries.getCount());
        int lk = 0;
        while (!row(countries, lk, R.id.welcomeMessage).equals("Sri Lanka")) lk++;
        ImageView flag = (ImageView) countries.getAdapter().getView(lk, null, countries).findViewById(R.id.imageView);
        assertEquals(R.drawable.flag_lk, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // Chile, first "No": nothing is stored
        AppRun.tap(countries, 0);
        assertEquals("Are you in Chile?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(Country.getCountry(screen));
        // then "Yes": the server has no organization in Chile
        AppRun.tap(countries, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("CL", Country.getCountry(screen));
        AppRun.waitUntil("the sync for Chile", screen::isFinishing);
        assertTrue(Organization.query().isEmpty());

        SetLocationActivity again = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        AppRun.tap((ListView) again.findViewById(R.id.listView), lk);
        press(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil("the sync for Sri Lanka", again::isFinishing);
        assertEquals("Consorcio", Organization.query(1L).getName());
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
