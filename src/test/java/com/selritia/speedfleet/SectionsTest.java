/*
 * Covers the notifications, messages and services sections, opened at positions 1, 2 and 3, plus
 * the authentication error that each of them shows. Every test opens the main activity, makes a
 * pick and reads list rows through the list helper. The notifications test also fires a
 * pull-to-refresh, and the messages tests send through the edit field and the send button.
 */
package com.selritia.speedfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SectionsTest extends FleetTestCase {

    /**
     * All three sections keep their rows in a view with the id listView.
     */
    private static ListView list(Fragment section) {
        return section.getView().findViewById(R.id.listView);
    }

    @Test
    public void notificationsShowTheDayWithAlarmsInRedAndInfoEventsTranslated() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        Fragment section = openSection(main, 1);
        List<View> rows = rows(list(section));

        assertEquals(3, rows.size());
        assertEquals("08:31", text(rows.get(0), R.id.notification_list_time));
        assertEquals("Exceso de velocidad", text(rows.get(0), R.id.notification_list_value));
        // The first row is an alarm and is drawn in red; the info event below it shows a
        // translated string and is drawn in some other color.
        assertEquals(Color.RED, ((TextView) rows.get(0).findViewById(R.id.notification_list_value)).getCurrentTextColor());
        assertEquals(app.getString(R.string.infoEventIgnitionOff), text(rows.get(1), R.id.notification_list_value));
        assertFalse(Color.RED == ((TextView) rows.get(1).findViewById(R.id.notification_list_value)).getCurrentTextColor());

        SwipeRefreshLayout swipe = section.getView().findViewById(R.id.swipe_notifications);
        // SwipeRefreshLayout has no public call that fires its listener, so the test reads the
        // private mListener field and calls onRefresh itself.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The indicator stays on after onRefresh returns and is off once a second of idling has
        // let the reload run, leaving the same three rows.
        assertTrue(swipe.isRefreshing());
        idle(1000);
        assertFalse(swipe.isRefreshing());
        assertEquals(3, list(section).getAdapter().getCount());

        pick(main, 1);
        assertEquals(View.GONE, list(section).getVisibility());
        assertEquals(app.getString(R.string.Toast_select_vehicle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messagesShowTheDayAndASentMessageComesBackToday() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        // Yesterday's date is set before the section opens, so its first load is for that day: one
        // message, aligned to the start.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        main.setDate(yesterday);
        Fragment section = openSection(main, 2);
        List<View> rows = rows(list(section));
        assertEquals(1, rows.size());
        assertEquals("Llegando a Granollers", text(rows.get(0), R.id.message_list_value));
        // Gravity is masked so only the START bits are compared, whatever vertical gravity the row
        // also has.
        assertEquals(Gravity.START, ((LinearLayout) rows.get(0)).getGravity() & Gravity.START);

        EditText field = section.getView().findViewById(R.id.edit_message);
        // An empty text sends nothing, so the row count is still 1.
        field.setText("");
        section.getView().findViewById(R.id.button_sendmessage).performClick();
        idle(0);
        assertEquals(1, list(section).getAdapter().getCount());

        // A nanoTime suffix makes the sent text differ on every run.
        String text = "Vuelve a la base " + System.nanoTime();
        field.setText(text);
        section.getView().findViewById(R.id.button_sendmessage).performClick();
        idle(0);
        // A successful send clears the field and moves the date back to today, shown as
        // dd/MM/yyyy.
        assertEquals("", field.getText().toString());
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        assertEquals(format.format(Calendar.getInstance().getTime()),
                ((EditText) main.findViewById(R.id.date_edit_text)).getText().toString());
        rows = rows(list(section));
        // The sent message is the last row and is aligned to the end; today's first row is another
        // message.
        View sent = rows.get(rows.size() - 1);
        assertEquals(text, text(sent, R.id.message_list_value));
        assertEquals(Gravity.END, ((LinearLayout) sent).getGravity() & Gravity.END);
        assertEquals("Salgo hacia Badalona", text(rows.get(0), R.id.message_list_value));

        // Leaving the section before the answer to a send arrives.
        field.setText("Espera en la base");
        // No idling follows the send, and switching to section 0 must still give a
        // FleetMapFragment.
        section.getView().findViewById(R.id.button_sendmessage).performClick();
        assertEquals(FleetMapFragment.class, openSection(main, 0).getClass());
    }

    @Test
    public void messageToADriverWithoutTheAppShowsNoLoginSpeedDriver() throws Exception {
        MainActivity main = openMain();
        pick(main, 3);
        Fragment section = openSection(main, 2);

        ((EditText) section.getView().findViewById(R.id.edit_message)).setText("Hola");
        section.getView().findViewById(R.id.button_sendmessage).performClick();
        idle(0);
        assertEquals(app.getString(R.string.NoLoginSpeedDriver), dialogMessage());
    }

    @Test
    public void servicesShowTimePlaceReferenceAndStatus() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        List<View> rows = rows(list(openSection(main, 3)));

        assertEquals(2, rows.size());
        assertEquals("09:15", text(rows.get(0), R.id.service_list_time));
        assertEquals("Cliente Badalona", text(rows.get(0), R.id.service_list_value));
        assertEquals("SRV-1001", text(rows.get(0), R.id.service_list_reference));
        assertEquals(app.getString(R.string.SrvStatus_Completado), text(rows.get(0), R.id.service_list_status));
        assertEquals(Color.rgb(123, 200, 100), ((TextView) rows.get(0).findViewById(R.id.service_list_status)).getCurrentTextColor());
        // An empty place element arrives as an empty text.
        assertEquals("", text(rows.get(1), R.id.service_list_value));
        assertEquals(app.getString(R.string.SrvStatus_Iniciado), text(rows.get(1), R.id.service_list_status));
    }

    @Test
    public void aStaleKeyShowsTheAuthenticationErrorInEverySection() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        // The stored session is overwritten after the pick; each section opened afterwards, and a
        // later pick, must show the Authentication_error dialog.
        new SessionManager(app).createLoginSession("gestor", "caducada");
        String expected = app.getString(R.string.Authentication_error);

        for (int position : new int[] {1, 2, 3}) {
            openSection(main, position);
            assertEquals(expected, dialogMessage());
        }
        openSection(main, 0);
        pick(main, 1);
        assertEquals(expected, dialogMessage());
    }
}
