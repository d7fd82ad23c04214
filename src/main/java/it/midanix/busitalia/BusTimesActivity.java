/*
 * Shows the next arrivals at one stop. onCreate reads the extras, records the stop in the recents,
 * loads an ad and starts TimesTask on the times service URL with the stop number appended.
 * TimesTask fetches and parses the XML off the UI thread into its own list. onPostExecute then
 * turns each arrival into a row with the minutes to wait, or shows a toast with the error. The
 * options menu reads and toggles the stop's favorite state through SettingsManager, and
 * invalidateOptionsMenu makes onCreateOptionsMenu relabel the item. The ad view is resumed, paused
 * and destroyed with the activity, and an analytics session spans onStart to onStop.
 */
package it.midanix.busitalia;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import it.midanix.busitalia.singletons.SettingsManager;

import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The next arrivals at one stop (extras stopNumber, stop_id, stopName). Opening it records the stop
 * in the recents; its menu adds or removes the stop as a favorite.
 */
public class BusTimesActivity extends Activity {
    private PublisherAdView adView;
    private ArrayAdapter<String> timesAdapter;
    /**
     * Set in onCreate; both menu methods use it as the favorites key, and they run only after
     * onCreate.
     */
    private String stopId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_times);

        // getExtras() returns null for an intent with no extras, so starting this activity without
        // them fails here.
        Bundle bundle = getIntent().getExtras();
        String stopNumber = bundle.getString("stopNumber");
        stopId = bundle.getString("stop_id");
        setTitle(stopNumber + " " + bundle.getString("stopName"));

        adView = (PublisherAdView) findViewById(R.id.adView);
        adView.loadAd(new PublisherAdRequest.Builder().build());

        timesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.listView)).setAdapter(timesAdapter);

        // Newest first; the oldest recents drop off past MAX_NUM_RECENTS.
        SettingsManager sm = SettingsManager.getInstance(this);
        sm.mngRecents.add(stopId);
        while (sm.mngRecents.count() > ManageRecents.MAX_NUM_RECENTS) {
            sm.mngRecents.removeLast();
        }

        // The stop number is appended as is, with no separator or encoding, so it must already fit
        // the end of the URL.
        new TimesTask().execute(getString(R.string.times_service_url) + stopNumber);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bus_times, menu);
        // Read each time the menu is built, so after invalidateOptionsMenu the title reflects the
        // toggle just made.
        boolean favorite = SettingsManager.getInstance(this).mngFavorites.isPresent(stopId);
        menu.findItem(R.id.action_favorite).setTitle(favorite ? R.string.action_remove_favorite : R.string.action_add_favorite);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_favorite) {
            return super.onOptionsItemSelected(item);
        }
        ManageFavorites favorites = SettingsManager.getInstance(this).mngFavorites;
        if (favorites.isPresent(stopId)) {
            favorites.removeStopWithId(stopId);
        } else if (favorites.count() < ManageFavorites.MAX_NUM_FAVORITES) {
            favorites.add(stopId);
        } else {
            Toast.makeText(this, getString(R.string.too_many_favorites, ManageFavorites.MAX_NUM_FAVORITES), Toast.LENGTH_LONG).show();
        }
        // Makes the menu be rebuilt, so the item's title switches between add and remove.
        invalidateOptionsMenu();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, Common.FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the superclass call and destroyed before it, the reverse of
        // onResume, where it resumes after.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Reads the times service's answer, a list of <arrival line=".." time="HH:MM"/>; the result is
     * an error message, or null when the arrivals were read.
     */
    private class TimesTask extends AsyncTask<String, Void, String> {
        /**
         * Filled on the background thread and read in onPostExecute. AsyncTask runs those one
         * after the other, so no locking is used.
         */
        private final ArrayList<String[]> arrivals = new ArrayList<String[]>();

        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // A non-200 answer becomes the error text, e.g. "Server returned HTTP 404 Not
                // Found", and the body is not read; finally still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), "UTF-8");
                // Walks every event to the end of the document and keeps arrival start tags at any
                // depth. A missing line or time attribute leaves null in that slot.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("arrival")) {
                        arrivals.add(new String[]{parser.getAttributeValue(null, "line"), parser.getAttributeValue(null, "time")});
                    }
                }
            } catch (Exception e) {
                // Any failure, including a parse error after some arrivals were added, returns the
                // exception's text, and onPostExecute then shows only the error, not those partial
                // arrivals.
                return e.toString();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Toast.makeText(BusTimesActivity.this, "Download error: " + result, Toast.LENGTH_LONG).show();
                return;
            }
            Calendar now = Calendar.getInstance();
            // Minutes since midnight by the device clock, e.g. 14:05 gives 14 × 60 + 5 = 845.
            int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            for (String[] arrival : arrivals) {
                // An arrival earlier in the day than now is tomorrow's.
                int wait = (Helper.convertStringToMinutes(arrival[1]) - nowMinutes + 24 * 60) % (24 * 60);
                // Each row is the line's GTFS short name, the time as received and the wait
                // formatted by the minutes string, separated by two spaces.
                timesAdapter.add(Helper.convertToGTFSRouteShortNameFromTimesXML(arrival[0]) + "  " + arrival[1] + "  "
                        + getString(R.string.minutes, wait));
            }
        }
    }
}
