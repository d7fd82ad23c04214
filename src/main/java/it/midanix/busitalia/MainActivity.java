/*
 * Hosts the main sections in one container. On first creation it adds the home list or the home
 * map, chosen from the saved setting. The recents, routes, settings and databases menu items
 * replace the container's fragment, and these changes go on the back stack.
 */
package it.midanix.busitalia;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import it.midanix.busitalia.singletons.SettingsManager;

/**
 * The start: shows the home list, or the home map when that was chosen last; its menu opens the
 * other sections in the same container.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the fragment already shown, so adding one
        // here would stack a second.
        if (savedInstanceState == null) {
            Fragment home = SettingsManager.getInstance(this).getHomeSelectList() ? new HomeListFragment() : new HomeMapFragment();
            getFragmentManager().beginTransaction().add(R.id.container, home).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        int id = item.getItemId();
        if (id == R.id.action_recents) {
            fragment = new RecentsFragment();
        } else if (id == R.id.action_routes) {
            fragment = new RoutesListFragment();
        } else if (id == R.id.action_settings) {
            fragment = new SettingsFragment();
        } else if (id == R.id.action_databases) {
            fragment = new DatabaseSelectionFragment();
        } else {
            // Items not handled here go to the superclass unchanged.
            return super.onOptionsItemSelected(item);
        }
        // Each choice is put on the back stack, so Back returns to the previous section; choosing
        // the same item twice adds two entries.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        return true;
    }
}
