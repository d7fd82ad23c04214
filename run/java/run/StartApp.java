// The README's start: runs the app in Robolectric, its host here, beside the stand-in services of
// stubs/, and prints what a user sees while downloading Turin's database, selecting it and asking
// for the stops near a fix.
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import it.midanix.busitalia.AppTest;
import it.midanix.busitalia.MainActivity;
import it.midanix.busitalia.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Started: " + activity.getTitle() + ", showing "
                + shown(activity).getClass().getSimpleName());
        // The dialog shown at start; it is dismissed so the menu can be used.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.dismiss();

        System.out.println("Menu > Databases, Download Turin");
        openFromMenu(activity, R.id.action_databases);
        activity.findViewById(R.id.downloadTurinButton).performClick();
        // The download finishes off the main thread; this runs the looper until its toast appears,
        // for at most about 5 s.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "; Select Turin enabled: "
                + activity.findViewById(R.id.selectTurinButton).isEnabled());
        activity.findViewById(R.id.selectTurinButton).performClick();
        System.out.println("Select Turin: tick shown: " + activity.findViewById(R.id.selectedTurinImageView).isShown());

        System.out.println("Reopened, with a fix near Porta Nuova (45.0625, 7.6785):");
        // A new activity reads the just-selected database; idling lets its home fragment start
        // listening before the fix.
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        fix(45.0625, 7.6785);
        for (String row : rows((ListView) activity.findViewById(R.id.listView))) {
            System.out.println("  " + row);
        }
    }
}
