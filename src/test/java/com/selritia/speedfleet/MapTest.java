/*
 * Exercises FleetMapFragment inside a MainActivity opened by openMain, reading the drawn markers,
 * circles and polylines back from the GoogleMap. The tests cover the whole-fleet view, one
 * vehicle's last position, the route action with and without the detailed-route switch, a route
 * reply that arrives late, and the map preferences and location permission. Spinner rows are
 * picked by index: 2 and 3 are Camión 01 and 02, 4 the group Sur, 6 Furgoneta 04.
 */
package com.selritia.speedfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends FleetTestCase {

    /**
     * The fragment is looked up by the tag MainActivity adds it with; the map taken once keeps
     * showing later redraws.
     */
    private static GoogleMap map(MainActivity main) {
        return mapOf((FleetMapFragment) main.getFragmentManager().findFragmentByTag("MAP_FRAGMENT_TAG"));
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (MarkerOptions marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void groupShowsEachVehicleWithTheIconOfItsStatusAndMotion() throws Exception {
        MainActivity main = openMain();
        GoogleMap map = map(main);

        // Furgoneta 04 gets no marker here, and each drawn vehicle gets one circle.
        assertEquals(Arrays.asList("Camión 01", "Camión 02", "Furgoneta 03", "Furgoneta 05"), titles(map));
        assertEquals(4, map.getCircles().size());
        // OngoingServices moving, OutOfService off, PendingServices moving, OnDuty stopped.
        assertEquals(drawables(R.drawable.yellow_on, R.drawable.red_off, R.drawable.blue_on, R.drawable.green_idle), icons(map));

        // Row 4 is the group Sur: the map is cleared and redrawn with only that group's vehicles,
        // not added to.
        pick(main, 4);
        assertEquals(Arrays.asList("Furgoneta 03", "Furgoneta 05"), titles(map));
    }

    @Test
    public void vehicleShowsItsLastPositionAndMovesTheDateToItsDay() throws Exception {
        MainActivity main = openMain();
        GoogleMap map = map(main);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        pick(main, 2);
        MarkerOptions moving = map.getMarkers().get(0);
        // The marker title ends with the position's time and speed; if the check fails, its
        // message is the whole title.
        assertTrue(moving.getTitle(), moving.getTitle().endsWith(" 10:30 / 54.0 Km/h"));
        assertEquals(9.0, map.getCircles().get(0).getRadius(), 0);

        pick(main, 3);
        assertEquals(1, map.getMarkers().size());
        assertTrue(map.getMarkers().get(0).getTitle().endsWith(" 16:00"));
        // Camión 02's last position is from yesterday, so both the date field and getDate() move
        // to that day.
        assertEquals(format.format(yesterday.getTime()), ((EditText) main.findViewById(R.id.date_edit_text)).getText().toString());
        assertEquals(format.format(yesterday.getTime()), format.format(main.getDate().getTime()));

        pick(main, 6);
        // Furgoneta 04 has no position to show: the no-route message appears and no earlier marker
        // is left.
        assertEquals(app.getString(R.string.MsgErr_NoRoute), dialogMessage());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void routeActionDrawsTheDayAndItsKilometres() throws Exception {
        MainActivity main = openMain();
        GoogleMap map = map(main);
        pick(main, 2);
        // Today's date, so the route action asks for today's route of Camión 01.
        main.setDate(Calendar.getInstance());

        shadowOf(main).clickMenuItem(R.id.action_route);
        idle(0);
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        // Start, end and the one stop; the detailed route is off.
        assertEquals(drawables(R.drawable.route_start, R.drawable.route_end, R.drawable.f_engine), icons(map));
        assertEquals(5, map.getCircles().size());
        assertEquals("65 Km", ShadowToast.getTextOfLatestToast());

        // With the detailed route on, the position markers are drawn first, ahead of the start,
        // end and stop markers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_detailed_route", true).commit();
        shadowOf(main).clickMenuItem(R.id.action_route);
        idle(0);
        // Moving with a good fix, ignition off, and no valid GPS: f, f_blue, f_red.
        assertEquals(drawables(R.drawable.f, R.drawable.f_blue, R.drawable.f_red, R.drawable.route_start, R.drawable.route_end,
                R.drawable.f_engine), icons(map));

        // A single position covers no distance, so no kilometres are told.
        ShadowToast.reset();
        pick(main, 3);
        shadowOf(main).clickMenuItem(R.id.action_route);
        idle(0);
        // Camión 02's day still draws one polyline, but no toast is shown.
        assertEquals(1, map.getPolylines().size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRouteAskedFromTheGroupMapLoadsAndOneArrivingAfterTheMapIsLeftIsDropped() throws Exception {
        MainActivity main = openMain();
        FleetMapFragment fragment = (FleetMapFragment) main.getFragmentManager().findFragmentByTag("MAP_FRAGMENT_TAG");
        GoogleMap map = mapOf(fragment);

        // refreshRoute can be called while the whole fleet is shown, and the reply still draws its
        // polyline.
        fragment.refreshRoute("1234BCD");
        idle(0);
        assertEquals(5, map.getPolylines().get(0).getPoints().size());

        pick(main, 2);
        main.setDate(Calendar.getInstance());
        shadowOf(main).clickMenuItem(R.id.action_route);
        // The route reply only runs during openSection's idle, after the notifications section has
        // replaced the map; the test passes when that late reply is dropped without failing and
        // the new section stays.
        assertEquals(NotificationsFragment.class, openSection(main, 1).getClass());
    }

    @Test
    public void locationActionReloadsAndMapPreferencesTakeEffect() throws Exception {
        // The permission is granted before the map starts, so the my-location switch takes effect
        // at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_traffic", true)
                .putBoolean("pref_hybrid", true).putBoolean("pref_mylocation", true).commit();
        MainActivity main = openMain();
        GoogleMap map = map(main);

        assertTrue(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isMyLocationEnabled());

        map.clear();
        shadowOf(main).clickMenuItem(R.id.action_location);
        idle(0);
        assertEquals(4, map.getMarkers().size());
    }

    @Test
    public void withoutLocationPermissionTheMapAsksForItAndFollowsTheAnswer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_mylocation", true).commit();
        MainActivity main = openMain();
        GoogleMap map = map(main);
        // Without the permission, the switch alone does not enable my location; the fragment asks
        // for the permission instead.
        assertFalse(map.isMyLocationEnabled());

        answerLocationRequest(main, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(map.isMyLocationEnabled());

        // Resuming the fragment asks again, which gives answerLocationRequest a fresh request to
        // read; the grant is made before the answer, since the answer alone does not change the
        // app's permissions.
        main.getFragmentManager().findFragmentByTag("MAP_FRAGMENT_TAG").onResume();
        idle(0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerLocationRequest(main, PackageManager.PERMISSION_GRANTED);
        assertTrue(map.isMyLocationEnabled());
    }

    /** Answers the fragment's permission request the way the system's permission screen does. */
    private static void answerLocationRequest(MainActivity main, int result) {
        // Robolectric records a permission request as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS; receiveResult hands the names and results extras back to the
        // permission callback.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, answer);
        idle(0);
    }
}
