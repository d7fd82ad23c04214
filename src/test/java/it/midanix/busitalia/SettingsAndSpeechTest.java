/*
 * Checks the settings view's distance slider and toggles, and the text-to-speech service started
 * from the route path. The slider test sets progress values and reads back both the snapped
 * position and the stored search distance. The speech test starts the route path with reading on
 * and builds TTSBackgroundService from the intent it sent. It then starts the service twice, feeds
 * fixes, and checks the spoken phrases and which engines were shut down.
 */
package it.midanix.busitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;

import it.midanix.busitalia.singletons.SettingsManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SettingsAndSpeechTest extends AppTest {

    @Test
    public void settingsSnapTheDistanceAndStoreTheToggles() {
        SettingsManager sm = SettingsManager.getInstance(app);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        openFromMenu(main, R.id.action_settings);
        SeekBar seek = (SeekBar) main.findViewById(R.id.seek);
        // The default search distance shows as 200 on a slider labelled from 100 to 500 m.
        assertEquals(200, seek.getProgress());
        assertEquals("100m|200m|300m|400m|500m", texts(main.findViewById(R.id.seeklab)));

        // Each triple is set progress, snapped progress and stored distance. 149 snaps to 100 and
        // stores 200, 150 snaps to 200 and stores 300, and 400 stays and stores 500.
        int[][] snaps = {{149, 100, 200}, {150, 200, 300}, {400, 400, 500}};
        for (int[] snap : snaps) {
            seek.setProgress(snap[0]);
            assertEquals(snap[1], seek.getProgress());
            assertEquals(snap[2], sm.getBusStopSearchDistance(), 0);
        }

        main.findViewById(R.id.ToggleButtonMetric).performClick();
        assertFalse(sm.getMetricSystem());
        // Feet labels are the metre marks converted at about 3.28 ft per metre and shown whole, so
        // 100 m reads 328ft and 500 m reads 1640ft.
        assertEquals("328ft|656ft|984ft|1312ft|1640ft", texts(main.findViewById(R.id.seeklab)));
        main.findViewById(R.id.ToggleButtonReadPath).performClick();
        assertTrue(sm.getReadPathStops());
    }

    @Test
    public void theRoutePathStartsTheServiceThatReadsTheNextStopAloud() throws Exception {
        selectCity(1);
        SettingsManager.getInstance(app).setReadPathStops(true);
        Intent path = new Intent(app, RoutePathListActivity.class).putExtra("routingGroup", "4_1")
                .putExtra("busNumber", "4").putExtra("isWeekDay", 1);
        ActivityController<RoutePathListActivity> activity = Robolectric.buildActivity(RoutePathListActivity.class, path).setup();
        // Setting up the path screen with reading on starts the service and passes the routing
        // group along.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("4_1", service.getStringExtra("routingGroup"));

        // create followed by startCommand with start id 1 delivers the intent as the system would.
        ServiceController<TTSBackgroundService> speaker = Robolectric.buildService(TTSBackgroundService.class, service).create().startCommand(0, 1);
        idle();
        TextToSpeech firstEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The listener count after the first start is the baseline for the second.
        int listening = shadowOf(locations).getRequestLocationUpdateListeners().size();
        // A second start replaces the engine and the location client of the first.
        speaker.startCommand(0, 2);
        idle();
        assertTrue(shadowOf(firstEngine).isShutdown());
        // An unchanged listener count shows the first location client was removed when the second
        // was added.
        assertEquals(listening, shadowOf(locations).getRequestLocationUpdateListeners().size());
        fix(45.0701, 7.6851);
        fix(45.0702, 7.6852);
        fix(45.0761, 7.6901);
        fix(45.0621, 7.6781);
        // Four fixes produce three phrases, so not every fix announces a stop.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(Arrays.asList("Prossima fermata Madonna di Campagna, Satti", "Prossima fermata Quinta circoscrizione",
                "Prossima fermata PORTA NUOVA"), tts.getSpokenTextList());
        speaker.destroy();
        // Destroying the service shuts down its current engine.
        assertTrue(tts.isShutdown());

        activity.pause().stop().destroy();
        // Tearing down the path screen stops the service.
        assertEquals(TTSBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
