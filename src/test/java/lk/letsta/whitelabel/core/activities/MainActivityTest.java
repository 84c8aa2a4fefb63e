/*
 * Robolectric test of the main screen's navigation drawer. After logging in and starting
 * MainActivity through AppRun, it reads each drawer row through the adapter and taps rows to swap
 * the fragment in placeholder_fragment. Finally it checks that a resume without a credential sends
 * the app back to SplashActivity. The helpers at the end look up the shown fragment, the WebView
 * inside it and a freshly built drawer row.
 */
package lk.letsta.whitelabel.core.activities;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.fragments.ConversationsFragment;
import lk.letsta.whitelabel.core.fragments.OrganizationProfileFragment;
import lk.letsta.whitelabel.core.fragments.SettingsFragment;
import lk.letsta.whitelabel.login.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerListsTheTabsAndSwitchesTheScreen() throws Exception {
        AppRun.logIn();
        ActivityController<MainActivity> controller = AppRun.startMain();
        MainActivity main = controller.get();
        // nothing stored yet: the first load shows the organization profile
        assertTrue(shown(main) instanceof OrganizationProfileFragment);

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Rows are built through row() rather than read as child views, so the checks do not
        // depend on which rows the list has laid out.
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            titles.add(((TextView) row(drawer, i).findViewById(R.id.item_title)).getText().toString());
        }
        // R.array.items with the server's tabs before settings
        assertEquals(Arrays.asList("Organization", "Conversations", "About us", "Opening hours", "Settings"), titles);
        ImageView profileIcon = (ImageView) row(drawer, 0).findViewById(R.id.icon);
        // getCreatedFromResId confirms the first row's icon comes from the built-in profile
        // drawable.
        assertEquals(R.drawable.ic_menu_profile, shadowOf(profileIcon.getDrawable()).getCreatedFromResId());
        // the server's icon is a data URI decoded into a bitmap
        assertEquals(48, ((BitmapDrawable) ((ImageView) row(drawer, 3).findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());

        // Positions follow the titles list. 2 is About us, loaded as a URL; 3 is Opening hours,
        // loaded as inline data; 1 is Conversations; 4 is Settings; 0 returns to the profile.
        AppRun.tap(drawer, 2);
        assertTrue(shadowOf(webView(main)).getLastLoadedUrl().endsWith("/pages/about"));
        AppRun.tap(drawer, 3);
        // A server tab sets the toolbar title to its own name.
        assertEquals("Opening hours", main.getToolbar().getTitle());
        assertTrue(shadowOf(webView(main)).getLastLoadData().data.contains("Monday to Friday"));
        AppRun.tap(drawer, 1);
        assertTrue(shown(main) instanceof ConversationsFragment);
        AppRun.tap(drawer, 4);
        assertTrue(shown(main) instanceof SettingsFragment);
        assertEquals("Settings", main.getToolbar().getTitle());
        AppRun.tap(drawer, 0);
        assertTrue(shown(main) instanceof OrganizationProfileFragment);

        // the credential is gone when the screen comes back: it returns to the start
        MainApp.getCredential().forget();
        // Pausing and resuming is enough to run the credential check. The activity is not
        // recreated.
        controller.pause().resume();
        Application app = RuntimeEnvironment.getApplication();
        // The splash start is read from the application's queue of started activities.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The fragment currently in the placeholder container, or null if there is none.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.placeholder_fragment);
    }

    private static WebView webView(MainActivity main) {
        // Expects the shown fragment's view to contain a webview id. The cast fails otherwise.
        return (WebView) shown(main).getView().findViewById(R.id.webview);
    }

    private static android.view.View row(ListView list, int position) {
        // Passing null as convertView makes the adapter inflate a new row on each call,
        // independent of what the list shows.
        return list.getAdapter().getView(position, null, list);
    }
}
