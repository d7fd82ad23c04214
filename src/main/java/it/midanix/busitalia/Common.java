/*
 * Holds constants shared across the app and maps the city ids 1 (Turin), 2 (Milan) and 3 (Rome) to
 * database file paths in a BusItalia folder on external storage. It also builds a comma-separated,
 * de-duplicated list of route short names for a stop, using routes read through DatabaseManager.
 */
package it.midanix.busitalia;

import android.content.Context;
import android.os.Environment;

import it.midanix.busitalia.singletons.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * API keys and other essentials
 */
public class Common {

    /**
     * Passed to FlurryAgent when the database selection fragment starts its session.
     */
    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Filenames for favorites and recents
    public static final String FILENAME_FAVORITES = "favorites.save";
    public static final String FILENAME_RECENTS = "recents.save";

    // Logging tag
    public static final String TAG = "Bus Italia";

    /**
     * Each city id maps to a fixed file name under getAppFolder(), e.g. 2 gives "<external
     * storage>/BusItalia/milan.db". Any other id, including 0, falls to the default branch and
     * gets an empty string.
     */
    public static String getFilePathForCity(int selectedCity)
    {
        String dbPath;

        switch (selectedCity) {
            case 1:
                dbPath = Common.getAppFolder() + "turin.db";
                break;
            case 2:
                dbPath = Common.getAppFolder() + "milan.db";
                break;
            case 3:
                dbPath = Common.getAppFolder() + "rome.db";
                break;
            default:
                dbPath = "";
                break;
        }

        return dbPath;
    }

    public static String getAppFolder()
    {
        // Ends with a slash so that callers can append a bare file name.
        return Environment.getExternalStorageDirectory() + "/BusItalia/";
    }

    /**
     * Returns null when the stop has no routes, because routesList is only assigned inside the
     * loop.
     */
    public static String getRouteListFromBusId(Context ctx, String busId)
    {
        String routesList = null;
        DatabaseManager dm = DatabaseManager.getInstance(ctx);
        ArrayList<BusRoute> routesArray = dm.getRoutesForStopId(busId);
        // Orders names by length and then alphabetically, so "10", "4", "15" sort as "4", "10",
        // "15" rather than in plain string order.
        Collections.sort(routesArray, new Comparator<BusRoute>() {
            public int compare(BusRoute o1, BusRoute o2) {
                return o1.route_short_name.length() < o2.route_short_name.length() ? -1 : o1.route_short_name.length() > o2.route_short_name.length() ? 1 : o1.route_short_name.compareTo(o2.route_short_name);
            }
        });

        // Sorting puts equal names next to each other, so comparing with the previous name is
        // enough to skip duplicates. For example, "10", "4", "10" gives "4,10".
        String lastVal = "";

        for (BusRoute busRoute : routesArray)
            if (!busRoute.route_short_name.equals(lastVal))
            {
                lastVal = busRoute.route_short_name;
                if (routesList != null)
                    routesList += "," + busRoute.route_short_name;
                else
                    routesList = busRoute.route_short_name;

            }

        return routesList;
    }


}
