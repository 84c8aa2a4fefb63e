/*
 * Covers two location features. The first test grants the location permissions and opens the
 * conversation list through the drawer. It then feeds a GPS fix through Robolectric's
 * LocationManager shadow and creates a conversation. Finally it checks that the server stored the
 * fix's coordinates with that conversation. The second test saves configuration responses with
 * different versions through ClientVersionPreferences and checks that the sharing flag only
 * follows a newer version.
 */
package lk.letsta.whitelabel.services;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.core.clientversion.ClientVersionPreferences;
import lk.letsta.whitelabel.core.clientversion.ClientVersionResponse;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void fixesAreSentWithNewConversations() throws Exception {
        // Granted at install (target SDK 25); the conversation list starts location reporting.
        shadowOf(MainApp.getContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppRun.logIn();
        MainActivity main = AppRun.startMain().get();
        AppRun.tap((ListView) main.findViewById(R.id.left_drawer), 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(6.9271);
        fix.setLongitude(79.8612);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the shadowed
        // LocationManager. idle then runs the callbacks posted to the main looper, so the app
        // holds the fix before the conversation is created.
        shadowOf((LocationManager) MainApp.getContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();

        long id = AppRun.newConversation("Is there a branch near me?");
        // newConversation returns the server id, which is matched here against each conversation
        // the server holds.
        for (JsonElement e : StubServer.state().getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsLong() == id) {
                // getAsString reads a JSON number 6.9271 or a string "6.9271" alike, so either
                // form the app sends passes.
                assertEquals("6.9271", c.get("lat").getAsString());
                assertEquals("79.8612", c.get("lng").getAsString());
                return;
            }
        }
        // Reached only when no conversation stored at the server has this id.
        throw new AssertionError("conversation " + id + " not at the server");
    }

    /** The conversation menu shows "send location" as the configuration's WhiteLabelEnableSharingLocation says. */
    @Test
    public void locationSharingFollowsTheConfiguration() {
        // Sets a baseline of version 100 with sharing off. The saved preferences persist between
        // the calls below, so their order matters.
        save("100", false);
        assertFalse(ClientVersionPreferences.enableSharingLocation());
        // An older configuration version is not applied.
        save("99", true);
        assertFalse(ClientVersionPreferences.enableSharingLocation());
        // 101 is newer than the stored 100, so this response is applied and the flag turns on.
        save("101", true);
        assertTrue(ClientVersionPreferences.enableSharingLocation());
    }

    /**
     * Builds the response with Gson from JSON text, with the version as a string and the flag as a
     * bare boolean. For example, save("101", true) parses {"settings":
     * {"WhiteLabelConfigurationVersion": "101", "WhiteLabelShowTermsOfUse": true,
     * "WhiteLabelEnableSharingLocation": true}}.
     */
    private static void save(String version, boolean sharing) {
        // Terms of use shown in each, so the flag is not simply copied from it.
        ClientVersionPreferences.saveClientVersionResponse(new Gson().fromJson("{\"settings\": {\"WhiteLabelConfigurationVersion\": \"" + version
                + "\", \"WhiteLabelShowTermsOfUse\": true, \"WhiteLabelEnableSharingLocation\": " + sharing + "}}", ClientVersionResponse.class));
    }
}
