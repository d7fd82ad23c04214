/*
 * Keeps the app's settings in the private "settings" preferences. Each getter gives a default when
 * its key is absent, and each setter writes at once with commit. It also owns the favorites and
 * recents lists of the selected database. They are built with the singleton and rebuilt whenever
 * the selection changes, so callers should read mngFavorites and mngRecents afresh rather than
 * keep them.
 */
package it.midanix.busitalia.singletons;

import android.content.Context;
import android.content.SharedPreferences;

import it.midanix.busitalia.ManageFavorites;
import it.midanix.busitalia.ManageRecents;

/**
 * The user's settings, kept in SharedPreferences, and the favorites and recents of the selected
 * database.
 */
public class SettingsManager {
    private static SettingsManager instance;

    private final Context ctx;
    private final SharedPreferences prefs;
    /**
     * Replaced on each change of database, so a reference kept from before a change still points
     * at the old database's list.
     */
    public ManageFavorites mngFavorites;
    public ManageRecents mngRecents;

    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The instance made by getInstance(Context), or null before it.
     */
    public static SettingsManager getInstance() {
        return instance;
    }

    private SettingsManager(Context context) {
        ctx = context;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        loadStopLists();
    }

    private void loadStopLists() {
        mngFavorites = new ManageFavorites(ctx, getCurrentlySelectedDatabase());
        mngRecents = new ManageRecents(ctx, getCurrentlySelectedDatabase());
    }

    /**
     * 0 when no database is selected, else 1 Turin, 2 Milan, 3 Rome.
     */
    public int getCurrentlySelectedDatabase() {
        // Defaults to 0, so a fresh install reads as no database selected.
        return prefs.getInt("currentlySelectedDatabase", 0);
    }

    public void setCurrentlySelectedDatabase(int database) {
        // The value is stored before loadStopLists reads it back, so the rebuilt lists belong to
        // the new database.
        prefs.edit().putInt("currentlySelectedDatabase", database).commit();
        loadStopLists();
    }

    /**
     * In metres, 100 to 500.
     */
    public float getBusStopSearchDistance() {
        // Defaults to 300 m; the setter does not check the 100 to 500 range.
        return prefs.getFloat("busStopSearchDistance", 300);
    }

    public void setBusStopSearchDistance(float distance) {
        prefs.edit().putFloat("busStopSearchDistance", distance).commit();
    }

    public boolean getMetricSystem() {
        return prefs.getBoolean("metricSystem", true);
    }

    public void setMetricSystem(boolean metric) {
        prefs.edit().putBoolean("metricSystem", metric).commit();
    }

    public boolean getReadPathStops() {
        return prefs.getBoolean("readPathStops", false);
    }

    public void setReadPathStops(boolean read) {
        prefs.edit().putBoolean("readPathStops", read).commit();
    }

    public boolean getHomeSelectList() {
        return prefs.getBoolean("homeSelectList", true);
    }

    public void setHomeSelectList(boolean list) {
        prefs.edit().putBoolean("homeSelectList", list).commit();
    }
}
