package com.selritia.speedfleet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selritia.fleetservices.Call;

import fleetserver.FleetServer;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app against the fleet services stand-in, started once on a free loopback port; Call
 * reaches it through the fleetservices.url setting. AsyncTasks run their background work at once,
 * and their results arrive when the main looper is idled.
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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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

    protected static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }
}
