package com.selritia.speedfleet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selritia.fleetservices.Call;

import fleetserver.FleetServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app against the fleet services stand-in, started once on a free loopback port; Call
 * reaches it through the fleetservices.url setting. AsyncTasks do their background work on the main
 * looper after what is already queued there, as a reply from the network arrives later; idle(..)
 * runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FleetTestCase {

    protected static FleetServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new FleetServer(new File("stubs/fleetserver/fleet-data.xml"));
            System.setProperty("fleetservices.url", server.start(0));
        }
        ShadowPausedAsyncTask.overrideExecutor(command -> new Handler(Looper.getMainLooper()).post(command));
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main thread, after the given time has passed. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Logs in through Call, as LoginActivity does, and stores the session. */
    protected String logIn() throws Exception {
        String key = Call.getCredentials("gestor", "flota2024").getAppKey();
        new SessionManager(app).createLoginSession("gestor", key);
        return key;
    }

    /** MainActivity with a logged-in session, its vehicles loaded and its first section open. */
    protected MainActivity openMain() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        return main;
    }

    /** Picks a row of the vehicles spinner, as a tap does. */
    protected static void pick(MainActivity main, int row) {
        ((Spinner) main.findViewById(R.id.vehicles_spinner)).setSelection(row);
        idle(0);
    }

    /** Taps a drawer entry and returns the section then shown. */
    protected static Fragment openSection(MainActivity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(position);
        idle(0);
        main.getFragmentManager().executePendingTransactions();
        idle(0);
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static GoogleMap mapOf(MapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(ready -> map[0] = ready);
        idle(0);
        return map[0];
    }

    /** The icons of the markers on the map, in the order they were drawn. */
    protected static List<BitmapDescriptor> icons(GoogleMap map) {
        List<BitmapDescriptor> icons = new ArrayList<BitmapDescriptor>();
        for (MarkerOptions marker : map.getMarkers()) {
            icons.add(marker.getIcon());
        }
        return icons;
    }

    protected static List<BitmapDescriptor> drawables(int... ids) {
        List<BitmapDescriptor> drawables = new ArrayList<BitmapDescriptor>();
        for (int id : ids) {
            drawables.add(BitmapDescriptorFactory.fromResource(id));
        }
        return drawables;
    }

    protected static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }
}
