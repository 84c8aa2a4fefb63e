/*
 * Robolectric tests of the organization profile. After login, the main screen's first fragment
 * fetches the profile, stores it and renders the address, description and logo. Its contact rows
 * start dial and web intents, and its inquiry rows open either a web page or a
 * BrowseInquiriesActivity of child inquiries. A fragment given only an Organization argument is
 * also checked. Two smaller tests check that fetched dates keep their milliseconds and that
 * saveOrUpdate replaces the fields stored for an existing id.
 */
package lk.letsta.whitelabel.core.fragments;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.BrowseInquiriesActivity;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.core.activities.WebViewActivity;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.models.OrganizationProfile;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.util.DateSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrganizationProfileFragmentTest {

    @Test
    public void profileIsFetchedStoredAndItsContactsAndInquiriesOpen() throws Exception {
        AppRun.logIn();
        MainActivity main = AppRun.startMain().get();
        final View profile = main.getSupportFragmentManager().findFragmentById(R.id.placeholder_fragment).getView();
        // The profile arrives asynchronously. The rendered address text signals that it is ready.
        AppRun.waitUntil("the profile", () -> text(profile, R.id.organization_address).equals("12 Galle Road, Colombo 03"));
        // isShown also requires every ancestor to be visible, not just the view itself.
        assertTrue(profile.findViewById(R.id.organization_address).isShown());
        // Reads the stored copy, showing the fetched profile was saved under id 1.
        assertEquals("help@consorcio.example", OrganizationProfile.query(1).getEmail1());
        assertEquals("Consorcio answers your questions about your account, payments and services.", text(profile, R.id.organization_description));
        // the logo comes from the white-label config as a data URI
        assertTrue(((ImageView) profile.findViewById(R.id.organization_icon)).getDrawable() instanceof BitmapDrawable);

        Application app = RuntimeEnvironment.getApplication();
        profile.findViewById(R.id.organization_phone_1).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is kept as given, spaces and plus sign included, inside the tel: URI.
        assertEquals("tel:+94 11 200 0000", dial.getDataString());
        // the twitter handle is stored as "@consorcio": the @ is dropped from the link
        profile.findViewById(R.id.organization_twitter).performClick();
        assertEquals("https://twitter.com/consorcio", shadowOf(app).getNextStartedActivity().getDataString());

        // The inquiry rows sit inside the first child of the inquiries container, so that child is
        // what names() walks.
        ViewGroup inquiries = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.inquiries)).getChildAt(0);
        assertEquals(Arrays.asList("Frequent questions", "Payments", "Talk to us"), names(inquiries));
        inquiries.getChildAt(0).performClick(); // LINK
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        // A link inquiry opens the in-app web view rather than the external browser.
        assertTrue(link.getStringExtra("EXTRA_URL").endsWith("/pages/faq"));

        inquiries.getChildAt(1).performClick(); // BROWSE
        Intent browse = shadowOf(app).getNextStartedActivity();
        // The browse intent is built into an activity by hand so its toolbar and child rows can be
        // read.
        BrowseInquiriesActivity children = Robolectric.buildActivity(BrowseInquiriesActivity.class, browse).setup().get();
        assertEquals("Payments", children.getToolbar().getTitle());
        ViewGroup rows = (ViewGroup) ((ViewGroup) children.findViewById(R.id.inquiries)).getChildAt(0);
        assertEquals(Arrays.asList("Bank transfers", "Card payments"), names(rows));

        // given only the organization, the profile shows it under the organization's own id
        Bundle args = new Bundle();
        // The organization stored by the fetch above is passed as a Serializable argument.
        args.putSerializable("organization", Organization.query(1L));
        OrganizationProfileFragment given = new OrganizationProfileFragment();
        given.setArguments(args);
        // commitNow applies the replace at once, so the new fragment's view exists on the next
        // line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.placeholder_fragment, given).commitNow();
        assertEquals("12 Galle Road, Colombo 03", text(given.getView(), R.id.organization_address));
    }

    /** The organization's update time keeps the milliseconds the server writes. */
    @Test
    public void organizationIsFetchedWithTheMillisecondsOfItsDates() throws Exception {
        AppRun.logIn();
        Organization org = AppRun.answer("the organization", callback -> APIBackend.getOrganization(1L, callback));
        // Equality holds only if the .123 milliseconds in the server's string survive parsing and
        // storage.
        assertEquals(DateSupport.fromString("2017-03-01T14:05:09.123+0000"), org.getUpdatedAt());
    }

    /** An organization already stored takes the logo, greeting and update time the server sends now. */
    @Test
    public void aStoredOrganizationTakesItsNewLogoGreetingAndUpdateTime() {
        // Both records share id 5. The second saveOrUpdate must overwrite the first, so query(5L)
        // returns the second record's values.
        Organization.saveOrUpdate(new Gson().fromJson("{id: 5, logo: 'old.png', default_greeting: 'Hi', updated_at: '2017-03-01T14:05:09.123+0000'}", Organization.class));
        Organization.saveOrUpdate(new Gson().fromJson("{id: 5, logo: 'new.png', default_greeting: 'Hello', updated_at: '2017-04-01T08:00:00.000+0000'}", Organization.class));
        Organization stored = Organization.query(5L);
        assertEquals("new.png", stored.getLogo());
        assertEquals("Hello", stored.getDefaultGreeting());
        assertEquals(DateSupport.fromString("2017-04-01T08:00:00.000+0000"), stored.getUpdatedAt());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Collects the inquiry_name of each direct child in order, so the list reflects the displayed
     * order.
     */
    private static List<String> names(ViewGroup rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) names.add(text(rows.getChildAt(i), R.id.inquiry_name));
        return names;
    }
}
