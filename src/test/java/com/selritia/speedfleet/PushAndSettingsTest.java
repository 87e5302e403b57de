/*
 * Covers the settings screen, the push token registration kept in the speedfleetFCMPref file, and
 * the notifications CustomFirebaseMessagingService shows for each message type. It also covers the
 * reload the service does instead when the matching screen is open, a notification's tap intent,
 * and logging out. Messages reach the service as an Intent built by push(..), and notifyAll(..)
 * sets the notification switches in the default shared preferences. Notification counts come from
 * the shadowed NotificationManager, which starts empty in each test.
 */
package com.selritia.speedfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selritia.fcm.CustomFirebaseMessagingService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PushAndSettingsTest extends FleetTestCase {

    /**
     * Every switch of the settings screen, map and notification alike; all of them are off until a
     * test turns them on.
     */
    private static final String[] KEYS = {"pref_traffic", "pref_hybrid", "pref_mylocation", "pref_detailed_route",
            "pref_notify_alarms", "pref_notify_serviceEvents", "pref_notify_POIEvents", "pref_notify_infoEvents",
            "pref_notify_messages"};

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands a data message to the service as the device does. */
    private void push(String type, String plate, String name) {
        // The text extra is always infoEventDoorOpen; a null type or plate leaves that extra out,
        // and the name only travels with a plate. startCommand then hands the intent to the
        // service as one delivered message.
        Intent message = new Intent(app, CustomFirebaseMessagingService.class).putExtra("Missatge", "infoEventDoorOpen");
        if (type != null) {
            message.putExtra("TipusMissatge", type);
        }
        if (plate != null) {
            message.putExtra("Matricula", plate).putExtra("NomVehicle", name);
        }
        Robolectric.buildService(CustomFirebaseMessagingService.class, message).create().startCommand(0, 1);
        idle(0);
    }

    /**
     * Sets every switch in KEYS at once and commits, so the service reads them on the next push.
     */
    private void notifyAll(boolean on) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String key : KEYS) {
            editor.putBoolean(key, on);
        }
        editor.commit();
    }

    @Test
    public void settingsSwitchEachPreferenceTheMapAndPushesRead() throws Exception {
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent opened = nextStarted(main);
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        ListView list = settings.getListView();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        // Each switch starts off, its row is found in the adapter by key, and one tap turns it on.
        for (String key : KEYS) {
            assertFalse(preferences.getBoolean(key, false));
            int position = 0;
            while (!key.equals(((android.preference.Preference) list.getAdapter().getItem(position)).getKey())) {
                position++;
            }
            shadowOf(list).performItemClick(position);
            assertTrue(key, preferences.getBoolean(key, false));
        }

        FleetMapFragment map = (FleetMapFragment) main.getFragmentManager().findFragmentByTag("MAP_FRAGMENT_TAG");
        // The map reads its preferences on resume, so resuming it shows traffic and hybrid mode
        // without reopening main.
        map.onResume();
        idle(0);
        assertTrue(mapOf(map).isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(map).getMapType());
        // The alarm switch is now on, so this push shows a notification.
        push("new_alarm", "1234BCD", "Camión 01");
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void startRegistersThePushTokenAndKeepsAStoredIdOfTheSameVersion() throws Exception {
        SharedPreferences fcm = app.getSharedPreferences("speedfleetFCMPref", Context.MODE_PRIVATE);
        // Opening main fetches the current token, stores it with the version number 33, and
        // registers it on the server for the logged-in user.
        openMain();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, fcm.getString(MainActivity.PROPERTY_REG_ID, ""));
        assertEquals(33, fcm.getInt("appVersion", 0));
        assertTrue(server.registrations("gestor").contains(token));

        // A stored id of the same version is reused as it is and sent to the server instead of the
        // current token.
        fcm.edit().putString(MainActivity.PROPERTY_REG_ID, "guardado-1").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        assertTrue(server.registrations("gestor").contains("guardado-1"));

        // Another version's id, or an old-style one, gives way to the current token.
        fcm.edit().putString(MainActivity.PROPERTY_REG_ID, "de-otra-version").putInt("appVersion", 32).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        fcm.edit().putString(MainActivity.PROPERTY_REG_ID, "APA91-antiguo").putInt("appVersion", 33).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        // Neither replaced id reaches the server, and the stored id ends up as the current token.
        assertFalse(server.registrations("gestor").contains("de-otra-version"));
        assertFalse(server.registrations("gestor").contains("APA91-antiguo"));
        assertEquals(token, fcm.getString(MainActivity.PROPERTY_REG_ID, ""));
    }

    @Test
    public void eachMessageTypeNotifiesWithItsTitleWhenItsPreferenceIsOn() throws Exception {
        logIn();
        // The channel is created before any push, and each notification then carries its id.
        CustomFirebaseMessagingService.createNotificationChannel(app);
        String[] types = {"new_alarm", "new_service_event", "new_POI_event", "new_info_event", "new_message"};
        int[] titles = {R.string.Notif_title_alarm, R.string.Notif_title_service_event, R.string.Notif_title_POI_event,
                R.string.Notif_title_info_event, R.string.Notif_title_message};
        // Ids from the plate and the type's digit, as in the service's worked example.
        int[] ids = {6565, 6666, 6767, 6868, 6969};

        // All switches are off, so no type shows anything.
        for (String type : types) {
            push(type, "AB12", "Camión 09");
        }
        assertEquals(0, shadowOf(notifications()).size());

        notifyAll(true);
        for (int i = 0; i < types.length; i++) {
            push(types[i], "AB12", "Camión 09");
            // Each type has its own notification id for the same plate, so the five notifications
            // sit side by side.
            Notification notification = shadowOf(notifications()).getNotification(ids[i]);
            assertEquals("canal num. 1", notification.getChannelId());
            // The title is the type's title string followed by the vehicle name, and the text is
            // the string resource named by the Missatge extra.
            assertEquals(app.getString(titles[i]) + " Camión 09", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(app.getString(R.string.infoEventDoorOpen), notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Only the last nine digits of a long plate's id are kept.
        push("new_alarm", "TRAILER-000123", "Remolque");
        assertEquals("Alarma: Remolque", shadowOf(notifications()).getNotification(472767080).extras.getString(Notification.EXTRA_TITLE));

        // A push without a type, without a plate, or with an empty plate adds no notification.
        int shown = shadowOf(notifications()).size();
        push(null, "AB12", "Camión 09");
        push("new_alarm", null, null);
        push("new_alarm", "", "Camión 09");
        assertEquals(shown, shadowOf(notifications()).size());
    }

    @Test
    public void anOpenScreenOnThatVehicleReloadsInsteadOfNotifying() throws Exception {
        notifyAll(true);
        MainActivity main = openMain();
        // Camión 01 on yesterday's notifications section shows one row.
        pick(main, 2);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        main.setDate(yesterday);
        ListView list = openSection(main, 1).getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());

        // A push for the vehicle whose screen is open reloads the list to three rows and notifies
        // nothing.
        push("new_alarm", "1234BCD", "Camión 01");
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(3, list.getAdapter().getCount());

        // From the map: the screen left behind marks no screen open once the new one is resumed.
        openSection(main, 0);
        main.setDate(yesterday);
        list = openSection(main, 2).getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // The messages screen does the same for a message about its vehicle, and its list grows to
        // at least two rows.
        push("new_message", "1234BCD", "Camión 01");
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(list.getAdapter().getCount() >= 2);

        // A message for a vehicle with no screen open becomes a notification.
        push("new_message", "5678FGH", "Camión 02");
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void aNotificationOpensMainOnItsSectionVehicleAndDay() throws Exception {
        notifyAll(true);
        logIn();
        push("new_message", "9012JKL", "Furgoneta 03");
        // The notification's PendingIntent is unwrapped to the intent it would start; its date
        // extra holds milliseconds, formatted here as the day the field must show.
        Intent tap = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String day = format.format(tap.getLongExtra(MainActivity.DATE_SELECTED_STATUS, 0));

        // A fresh MainActivity started by that intent opens on the messages section, the vehicle
        // and the day that the intent names.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idle(300);
        assertEquals(MessagesFragment.class, fresh.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertEquals("Furgoneta 03", ((Spinner) fresh.findViewById(R.id.vehicles_spinner)).getSelectedItem());
        assertEquals(day, ((EditText) fresh.findViewById(R.id.date_edit_text)).getText().toString());

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        MainActivity main = running.get();
        pick(main, 2);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        main.setDate(yesterday);
        // A running main set to another vehicle and day gets the same intent as a new intent and
        // switches section, vehicle, plate and day to match.
        running.newIntent(tap);
        idle(0);
        assertEquals(MessagesFragment.class, main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        assertEquals("Furgoneta 03", ((Spinner) main.findViewById(R.id.vehicles_spinner)).getSelectedItem());
        assertEquals("9012JKL", new SessionManager(app).getVehiclePlate());
        assertEquals(day, ((EditText) main.findViewById(R.id.date_edit_text)).getText().toString());
    }

    @Test
    public void logOutWithoutAStoredRegistrationStillLogsOut() throws Exception {
        MainActivity main = openMain();
        // Clearing the FCM file leaves no stored registration; logging out goes through anyway.
        app.getSharedPreferences("speedfleetFCMPref", Context.MODE_PRIVATE).edit().clear().commit();

        main.findViewById(R.id.button_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(new SessionManager(app).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void logOutAfterConfirmingUnregistersAndClearsEverything() throws Exception {
        notifyAll(true);
        MainActivity main = openMain();
        String token = FirebaseInstanceId.getInstance().getToken();
        push("new_alarm", "5678FGH", "Camión 02");
        assertEquals(1, shadowOf(notifications()).size());

        main.findViewById(R.id.button_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // The negative answer cancels the logout, so the session and the registration both stay.
        assertTrue(new SessionManager(app).isLoggedIn());
        assertTrue(server.registrations("gestor").contains(token));

        main.findViewById(R.id.button_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming removes the registration from the server, cancels the shown notifications,
        // ends the session, clears the stored id and hands over to LoginActivity.
        assertFalse(server.registrations("gestor").contains(token));
        assertEquals(0, shadowOf(notifications()).size());
        assertFalse(new SessionManager(app).isLoggedIn());
        assertNull(app.getSharedPreferences("speedfleetFCMPref", Context.MODE_PRIVATE).getString(MainActivity.PROPERTY_REG_ID, null));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The token changes on another thread, so idle(..) cannot wait for it; the loop checks
        // every 20 ms, for up to five seconds, until a new token appears.
        for (int waited = 0; token.equals(FirebaseInstanceId.getInstance().getToken()) && waited < 5000; waited += 20) {
            Thread.sleep(20);
        }
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
    }
}
