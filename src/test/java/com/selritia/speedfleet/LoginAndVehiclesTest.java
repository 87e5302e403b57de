/*
 * Drives login through LoginActivity's own fields and button, then checks the stored session, the
 * hand-over between LoginActivity and MainActivity, and the session's defaults. It also covers the
 * vehicles spinner: its group-then-vehicle rows, how a pick sets the session, the dialog when the
 * vehicle fetch is refused, and the search that narrows or widens the rows. Each network step is a
 * posted AsyncTask, so every action is followed by idle(..).
 */
package com.selritia.speedfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoginAndVehiclesTest extends FleetTestCase {

    /**
     * Builds a fresh LoginActivity on each call, so a second attempt in the same test runs on a
     * new screen; idle(0) runs the login task that the click queued.
     */
    private LoginActivity typeAndLogIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idle(0);
        return login;
    }

    /**
     * Reads the spinner's rows as their strings, unlike the inherited rows(ListView), which
     * inflates row views.
     */
    private static List<String> rows(Spinner spinner) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            rows.add((String) spinner.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void logInStoresTheSessionAndOpensMain() {
        LoginActivity login = typeAndLogIn("gestor", "flota2024");

        SessionManager session = new SessionManager(app);
        assertTrue(session.isLoggedIn());
        assertEquals("gestor", session.getUserLogin());
        assertFalse(session.getCredentialsKey().isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongOrMissingLoginShowsItsMessageAndKeepsNoSession() {
        LoginActivity login = typeAndLogIn("gestor", "mala");
        assertEquals(app.getString(R.string.MsgErr_WrongLogin), dialogMessage());

        // A password of only spaces counts as none: the message is the no-login one, not the
        // wrong-login one.
        login = typeAndLogIn("gestor", "  ");
        assertEquals(app.getString(R.string.MsgErr_NoLogin), dialogMessage());
        assertFalse(new SessionManager(app).isLoggedIn());
        assertNull(nextStarted(login));
    }

    @Test
    public void mainWithoutSessionHandsOverToLogin() {
        // A device skips the rest of the lifecycle once onCreate has finished the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewSessionIsAGroupWithNoVehicleAndNoScreen() {
        SessionManager session = new SessionManager(app);
        assertFalse(session.isLoggedIn());
        assertTrue(session.isGroup());
        assertEquals("", session.getVehiclePlate());
        assertEquals(SessionManager.ActividadesApps.NONE_ACTIVITY, session.getActividadActualAbierta());

        // Writes a screen name that no ActividadesApps value has straight into the session file;
        // reading it falls back to NONE_ACTIVITY instead of failing.
        app.getSharedPreferences("speedfleetSessionPref", 0).edit()
                .putString(SessionManager.ATRIBUTO_actividad_actual_abierta, "OLD_SCREEN").commit();
        assertEquals(SessionManager.ActividadesApps.NONE_ACTIVITY, session.getActividadActualAbierta());
    }

    @Test
    public void vehicleListShowsEachGroupFollowedByItsVehicles() throws Exception {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        Spinner spinner = main.findViewById(R.id.vehicles_spinner);
        SessionManager session = new SessionManager(app);

        // Row 0 is the whole fleet, then each group is followed by its vehicles, so the indices
        // run 1 Norte, 2 and 3 its vehicles, 4 Sur, and 5 to 7 its vehicles.
        assertEquals(Arrays.asList("Toda la flota", "Norte", "Camión 01", "Camión 02", "Sur", "Furgoneta 03", "Furgoneta 04",
                "Furgoneta 05"),
                rows(spinner));
        assertEquals("Toda la flota", session.getGroupName());
        assertTrue(session.isGroup());

        // Row 5 is Furgoneta 03: a vehicle row stores its plate, clears the group flag and shows
        // the date field.
        spinner.setSelection(5);
        idle(0);
        assertEquals("9012JKL", session.getVehiclePlate());
        assertFalse(session.isGroup());
        assertEquals(View.VISIBLE, main.findViewById(R.id.date_edit_text).getVisibility());

        // Row 1 is the group Norte, so the session turns back into a group and the date field is
        // hidden.
        spinner.setSelection(1);
        idle(0);
        assertEquals("Norte", session.getGroupName());
        assertTrue(session.isGroup());
        assertEquals(View.GONE, main.findViewById(R.id.date_edit_text).getVisibility());
    }

    @Test
    public void aFailedVehicleFetchShowsItsReasonAndClosingMainStopsWaitingForVehicles() throws Exception {
        // A key the server refuses; idle(300) lets the vehicle fetch fail and show the server's
        // fault reason as the dialog text.
        new SessionManager(app).createLoginSession("gestor", "caducada");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Credenciales no válidas", dialogMessage());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(controller.get().isFinishing());
        // After the full teardown and a second of idling, nothing remains scheduled on the main
        // looper, so the destroyed activity leaves no retry or wait for vehicles running.
        controller.pause().stop().destroy();
        idle(1000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void searchLeavesTheMatchesOrEveryVehicleAndClosingItGroupsAgain() throws Exception {
        logIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        MainActivity main = controller.get();
        Spinner spinner = main.findViewById(R.id.vehicles_spinner);
        Menu menu = shadowOf(main).getOptionsMenu();
        // The search view is expanded first, since collapsing it later is what restores the
        // grouped list.
        menu.findItem(R.id.action_search).expandActionView();

        // FURGO matches regardless of case, leaves only the matching vehicles with no group rows,
        // and selects the first match, whose plate is 9012JKL.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "FURGO"));
        idle(0);
        assertEquals(Arrays.asList("Furgoneta 03", "Furgoneta 04", "Furgoneta 05"), rows(spinner));
        assertEquals("9012JKL", new SessionManager(app).getVehiclePlate());

        // With no match the screen shows its search error and lists every vehicle, again without
        // group rows.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tractor"));
        idle(0);
        assertEquals(app.getString(R.string.MsgErr_Search), dialogMessage());
        assertEquals(Arrays.asList("Camión 01", "Camión 02", "Furgoneta 03", "Furgoneta 04", "Furgoneta 05"),
                rows(spinner));

        menu.findItem(R.id.action_search).collapseActionView();
        idle(0);
        assertEquals(8, rows(spinner).size());
        assertEquals("Toda la flota", rows(spinner).get(0));
    }
}
