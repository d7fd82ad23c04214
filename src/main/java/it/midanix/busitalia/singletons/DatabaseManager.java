/*
 * Holds one read-only SQLite connection to the file of the city selected in SettingsManager. It is
 * opened when the singleton is first made and reopened by selectedDatabaseChanged; a change of
 * selection does not reopen it until that call. Each lookup builds SQL from a column prefix and
 * runs it through query with bound arguments. A RowReader maps the rows by column position, which
 * must follow that prefix. When the file does not exist, db stays null, and query returns an empty
 * list without touching SQLite.
 */
package it.midanix.busitalia.singletons;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.midanix.busitalia.BusRoute;
import it.midanix.busitalia.BusStop;
import it.midanix.busitalia.Common;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the selected city's stop database (src/main/sql/schema.sql). With no database every list
 * is empty and every lookup null.
 */
public class DatabaseManager {
    /**
     * Created on first getInstance from the application context, so it doesn't keep an activity
     * alive.
     */
    private static DatabaseManager instance;

    /**
     * This column order fixes the indexes STOP reads: 0 id, 1 code, 2 name, 3 lat, 4 lon. distance
     * is not selected and stays 0.
     */
    private static final String STOP_COLUMNS = "SELECT stop_id, stop_code, stop_name, stop_lat, stop_lon FROM stops";
    /**
     * Aliased r so getRoutesForStopId can join route_stops; ROUTE reads these four columns by
     * position.
     */
    private static final String ROUTE_COLUMNS = "SELECT r.route_short_name, r.route_group, r.headsign, r.weekday FROM routes r";

    private final Context ctx;
    private SQLiteDatabase db;

    public static DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseManager(Context context) {
        ctx = context;
        openSelectedDatabase();
    }

    private void openSelectedDatabase() {
        String path = Common.getFilePathForCity(SettingsManager.getInstance(ctx).getCurrentlySelectedDatabase());
        // A missing file leaves db null instead of letting openDatabase throw.
        db = new File(path).exists() ? SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY) : null;
    }

    public void selectedDatabaseChanged() {
        // Closes the old connection before replacing it; db is replaced even when the new city's
        // file is absent.
        if (db != null) {
            db.close();
        }
        openSelectedDatabase();
    }

    public ArrayList<BusStop> getBusStopsArray() {
        return query(STOP_COLUMNS, STOP);
    }

    public BusStop getStopWithStopId(String stopId) {
        ArrayList<BusStop> stops = query(STOP_COLUMNS + " WHERE stop_id = ?", STOP, stopId);
        // Only the first matching row is used; further rows with the same id are ignored.
        return stops.isEmpty() ? null : stops.get(0);
    }

    public BusStop getStopWithStopCode(String stopCode) {
        ArrayList<BusStop> stops = query(STOP_COLUMNS + " WHERE stop_code = ?", STOP, stopCode);
        return stops.isEmpty() ? null : stops.get(0);
    }

    public ArrayList<BusRoute> getRoutesForStopId(String stopId) {
        // Gives one route per route_stops row naming the stop, so a route group listing the stop
        // twice appears twice.
        return query(ROUTE_COLUMNS + " JOIN route_stops s ON s.route_group = r.route_group WHERE s.stop_id = ?", ROUTE, stopId);
    }

    /**
     * Routes whose short name starts with the given text, shortest names first, then by name.
     */
    public ArrayList<BusRoute> getRoutesWhereRouteShortNameIsLike(String routeShortName) {
        // The text is bound with % appended, e.g. "1" matches "1", "10" and "15N" and lists "1"
        // first. A % or _ inside the text still acts as a wildcard.
        return query(ROUTE_COLUMNS + " WHERE r.route_short_name LIKE ? ORDER BY length(r.route_short_name), r.route_short_name", ROUTE, routeShortName + "%");
    }

    /**
     * The stop ids of a route group, in stop order.
     */
    public ArrayList<String> getRouteTripForRouteGroup(String routeGroup) {
        return query("SELECT stop_id FROM route_stops WHERE route_group = ? ORDER BY stop_sequence", STOP_ID, routeGroup);
    }

    /**
     * The number a user knows a stop by: its code in Turin (database 1), its id elsewhere.
     */
    public String getStopNumberFromStopId(String stopId, String stopCode) {
        return SettingsManager.getInstance(ctx).getCurrentlySelectedDatabase() == 1 ? stopCode : stopId;
    }

    public String getStopNumberFromBusStop(BusStop busStop) {
        return getStopNumberFromStopId(busStop.stop_id, busStop.stop_code);
    }

    private interface RowReader<T> {
        T read(Cursor c);
    }

    private static final RowReader<BusStop> STOP = new RowReader<BusStop>() {
        @Override
        public BusStop read(Cursor c) {
            BusStop bs = new BusStop();
            bs.stop_id = c.getString(0);
            bs.stop_code = c.getString(1);
            bs.stop_name = c.getString(2);
            bs.stop_lat = c.getDouble(3);
            bs.stop_lon = c.getDouble(4);
            return bs;
        }
    };

    private static final RowReader<BusRoute> ROUTE = new RowReader<BusRoute>() {
        @Override
        public BusRoute read(Cursor c) {
            BusRoute br = new BusRoute();
            br.route_short_name = c.getString(0);
            br.route_group = c.getString(1);
            br.headsign = c.getString(2);
            br.weekday = c.getInt(3);
            return br;
        }
    };

    private static final RowReader<String> STOP_ID = new RowReader<String>() {
        @Override
        public String read(Cursor c) {
            return c.getString(0);
        }
    };

    /**
     * Each call opens and closes its own cursor, and args must match the ? marks in sql. With no
     * database the result is an empty list, never null.
     */
    private <T> ArrayList<T> query(String sql, RowReader<T> reader, String... args) {
        ArrayList<T> rows = new ArrayList<T>();
        if (db != null) {
            Cursor c = db.rawQuery(sql, args);
            // The cursor starts before the first row, so the loop reads every row, and none for an
            // empty result.
            while (c.moveToNext()) {
                rows.add(reader.read(c));
            }
            c.close();
        }
        return rows;
    }
}
