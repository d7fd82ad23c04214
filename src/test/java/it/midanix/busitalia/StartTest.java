/*
 * Robolectric tests that start MainActivity and check which home fragment it shows, going by the
 * home-list setting, that it shows the no-database error dialog, and that each menu item opens its
 * own section fragment.
 */
package it.midanix.busitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import it.midanix.busitalia.singletons.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    @Test
    public void startShowsHomeListAndNoDatabaseDialogAndMenuOpensEachSection() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity) instanceof HomeListFragment);
        // The latest dialog Robolectric has recorded; at this start it must be showing the
        // no-database message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.s_msg_error_no_database),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Paired by index with sections below: items[i] must open a fragment of class sections[i],
        // so both arrays change together.
        int[] items = {R.id.action_recents, R.id.action_routes, R.id.action_settings, R.id.action_databases};
        Class<?>[] sections = {RecentsFragment.class, RoutesListFragment.class, SettingsFragment.class, DatabaseSelectionFragment.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(sections[i], openFromMenu(activity, items[i]).getClass());
        }
    }

    @Test
    public void startShowsTheMapWhenItWasChosenLast() {
        // Set before setupActivity, because the activity picks its home fragment while starting.
        SettingsManager.getInstance(app).setHomeSelectList(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity) instanceof HomeMapFragment);
    }
}
