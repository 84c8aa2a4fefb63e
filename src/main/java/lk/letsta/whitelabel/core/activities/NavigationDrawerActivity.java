package lk.letsta.whitelabel.core.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.adapters.MenuItemAdapter;
import lk.letsta.whitelabel.core.clientversion.ClientVersionResponse;
import lk.letsta.whitelabel.core.fragments.BasicFragment;

/**
 * Screen with a navigation drawer (R.id.drawer_layout holding the R.id.left_drawer list) listing
 * the MenuItemAdapter tabs; a click hands the tab to the subclass and closes the drawer. No tab
 * is picked here: subclasses load their first fragment themselves.
 */
public abstract class NavigationDrawerActivity extends ActivityWithToolbar {

    private ActionBarDrawerToggle drawerToggle;

    /**
     * @return the id of the container that replaceFragment fills.
     */
    protected abstract int getPlaceholderFragment();

    protected abstract void onNavigationDrawerItemClick(ClientVersionResponse.Settings.ExtraContent.Tab tab);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        final MenuItemAdapter adapter = new MenuItemAdapter(this);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onNavigationDrawerItemClick(adapter.getItem(position));
                drawerLayout.closeDrawer(drawerList);
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Shows the fragment in the placeholder; a BasicFragment also gives the toolbar its title.
     * The transaction runs at once, so the fragment is attached when its title is read.
     */
    protected void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(getPlaceholderFragment(), fragment).commit();
        getSupportFragmentManager().executePendingTransactions();
        if (fragment instanceof BasicFragment) {
            refreshTitle(((BasicFragment) fragment).getTitle());
        }
    }
}
