package it.midanix.busitalia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the route path list; its fragments read this activity's extras (routingGroup, busNumber,
 * isWeekDay) and swap list and map in the container.
 */
public class RoutePathListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the main layout for its R.id.container.
        setContentView(R.layout.activity_main);

        // First creation only; a recreated activity gets its fragment back from the fragment
        // manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new RoutePathListFragment()).commit();
        }
    }
}
