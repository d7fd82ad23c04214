package it.midanix.busitalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.amobee.adsdk.AmobeePostitial;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import it.midanix.busitalia.singletons.DatabaseManager;
import it.midanix.busitalia.singletons.SettingsManager;
import it.midanix.busitalia.singletons.StorageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.StandInServer;

/**
 * Runs the app in Robolectric beside the stand-in services, each test from a fresh start: the
 * singletons that outlive a test in Robolectric are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The Robolectric application, set again before each test.
     */
    protected Application app;

    @BeforeClass
    public static void startServices() throws Exception {
        StandInServer.start();
    }

    @Before
    public void freshStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The open database is closed before its manager is dropped, so its handle does not
        // outlive the test; the fields are private, hence reflection.
        Object dm = staticField(DatabaseManager.class, "instance").get(null);
        if (dm != null) {
            Field db = DatabaseManager.class.getDeclaredField("db");
            db.setAccessible(true);
            if (db.get(dm) != null) {
                ((SQLiteDatabase) db.get(dm)).close();
            }
        }
        // Dropped so the next getInstance builds each one again from the current preferences and
        // files.
        for (Class<?> singleton : new Class<?>[]{SettingsManager.class, DatabaseManager.class, StorageManager.class}) {
            staticField(singleton, "instance").set(null, null);
        }
        // Every test begins with no fill; the ad tests turn it on themselves.
        AmobeePostitial.setFill(false);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Puts the city's database where a download would and selects it, as the databases screen does. */
    protected void selectCity(int city) throws Exception {
        // The copy comes from BLOBS/cities, under the same file name as the city's path.
        File from = new File(StandInServer.BLOBS, "cities/" + new File(Common.getFilePathForCity(city)).getName());
        // The app folder may not exist yet on a fresh start.
        new File(Common.getAppFolder()).mkdirs();
        Files.copy(from.toPath(), new File(Common.getFilePathForCity(city)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The city is selected first, because selectedDatabaseChanged opens the path of the
        // selected city.
        SettingsManager.getInstance(app).setCurrentlySelectedDatabase(city);
        DatabaseManager.getInstance(app).selectedDatabaseChanged();
    }

    protected static void idle() {
        // Runs the tasks due now on the main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries of 10 ms, about 5 s, then it returns anyway; callers check the
        // condition themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Runs whatever the last completed step posted.
        idle();
    }

    /** A GPS fix, 2 s after the last one: requests ask for a fix at most once a second or so. */
    protected void fix(double lat, double lon) {
        // Advances the main looper's clock first, so any rate limit since the last fix has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(System.currentTimeMillis());
        // The wall-clock time and the elapsed-realtime stamp are both set, so the fix is current
        // by either clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Delivers the work the location listeners posted.
        idle();
    }

    /** A server of the test's own on this machine's loopback, at a free port, that answers every path. */
    protected static HttpServer localServer(HttpHandler handler) throws IOException {
        // Port 0 picks a free port and backlog 0 uses the system default; the caller reads the
        // port from getAddress and stops the server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** The fragment an activity shows in its container, once pending transactions have run. */
    protected static Fragment shown(Activity activity) {
        // Commits are asynchronous; running them first lets findFragmentById see the latest one.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Chooses an item of the activity's options menu; returns the fragment then shown. */
    protected static Fragment openFromMenu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        return shown(activity);
    }

    protected static void tap(ListView list, int position) {
        // Builds a fresh row view for the position and passes the position as the id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Long-presses a row and chooses the popup menu's item at the given index; returns the items' titles. */
    protected static List<String> longPressAndChoose(ListView list, int position, int item) {
        // Calls the listener directly, so the list must already have a long-click listener.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        // Titles are collected before the click, which may change or dismiss the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        return titles;
    }

    /** The next activity the given one started, as the class name and its extras. */
    protected static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // "it.midanix.busitalia.BusTimesActivity" becomes "BusTimesActivity"; the TreeMap sorts
        // the extras by key for stable output, and an intent without extras throws.
        return intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + new TreeMap<String, Object>(extras(intent));
    }

    private static Map<String, Object> extras(Intent intent) {
        Map<String, Object> extras = new HashMap<String, Object>();
        for (String key : intent.getExtras().keySet()) {
            extras.put(key, intent.getExtras().get(key));
        }
        return extras;
    }

    /** The texts of a list's rows, each row's text views joined by "|". */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds every row in the adapter, not only the visible ones.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The texts of the text views in a view, in order, joined by "|". */
    protected static String texts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return String.join("|", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Depth-first, each view before its children; buttons and edit texts are TextViews, so
        // they count too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
