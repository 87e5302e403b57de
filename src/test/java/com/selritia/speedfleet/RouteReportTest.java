/*
 * Exercises the route report, reached as section 4 of the main activity, and the segment detail it
 * leads to, using inherited helpers to open the activity, make a pick, list rows and read texts.
 * One test reads the segment rows and the closing summary, and another moves the date through the
 * picker and checks the toasts. Two reach the detail: once through a tapped row and a parceled
 * Intent into DetalleRutaActivity, and once by placing DetalleRutaFragment straight into the main
 * activity's content frame. The last test feeds AdapterInformeRuta hand-built segments to pin its
 * handling of odd durations, missing distances and missing places.
 */
package com.selritia.speedfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.selritia.fleetservices.ActivityInfo;
import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.LocationInfo;
import com.selritia.fleetservices.SegmentInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RouteReportTest extends FleetTestCase {

    /**
     * Opens the section at position 4 and returns its report list; one test calls it only for that
     * side effect and drops the list.
     */
    private static ListView report(MainActivity main) {
        return openSection(main, 4).getView().findViewById(R.id.lvInformeDeRuta);
    }

    /** What the system does to an Intent that goes to another activity. */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the read position at the end of the data; without the rewind,
        // createFromParcel would start reading past it.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Both detail tests end here, so the activity and the fragment must draw the same route: a
     * three-point line, the start, end and engine marker icons, and three circles.
     */
    private static void assertRouteDrawn(GoogleMap map) {
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(drawables(R.drawable.route_start, R.drawable.route_end, R.drawable.f_engine), icons(map));
        assertEquals(3, map.getCircles().size());
    }

    @Test
    public void reportShowsEachSegmentAndTheDaySummary() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        List<View> rows = rows(report(main));

        assertEquals(3, rows.size());
        View first = rows.get(0);
        assertEquals("08:00", text(first, R.id.tvDateStart));
        assertEquals("Base Central", text(first, R.id.tvLocationStart));
        assertEquals("09:10", text(first, R.id.tvDateStop));
        assertEquals("Av. Marquès de Montroig 5, Badalona", text(first, R.id.tvLocationStop));
        assertEquals("01:10h", text(first, R.id.tvDuracion));
        // An on-route segment gets the on-route label after its distance; the second row, 22.9km,
        // shows the distance alone.
        assertEquals("42.5km - " + app.getString(R.string.inf_ruta_en_ruta), text(first, R.id.tvKm));
        assertEquals(R.drawable.en_ruta_informe_ruta,
                shadowOf(((ImageView) first.findViewById(R.id.imgInicioFin)).getDrawable()).getCreatedFromResId());
        assertEquals("lat.:41.49 Long.:2.3", text(rows.get(1), R.id.tvLocationStop));
        assertEquals("22.9km", text(rows.get(1), R.id.tvKm));
        View summary = rows.get(2);
        assertEquals("Juan Pérez", text(summary, R.id.tvConductorValor));
        assertEquals("02:00 h", text(summary, R.id.tvTiempoTotalValor));
        // 65.4 km equals 42.5 + 22.9, the distances of the two segment rows.
        assertEquals("65.4 km", text(summary, R.id.tvDistanciaTotalValor));
    }

    @Test
    public void aDayWithoutSegmentsOrAGroupShowsItsMessage() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        report(main);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);

        main.findViewById(R.id.date_edit_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work started by the confirmed date finish before the toast is read.
        idle(0);
        assertEquals(app.getString(R.string.inf_ruta_msg_1), ShadowToast.getTextOfLatestToast());

        // A second pick gives a different toast, msg_0; the test name pairs msg_1 with a day
        // without segments and msg_0 with a group.
        pick(main, 1);
        assertEquals(app.getString(R.string.inf_ruta_msg_0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingASegmentOpensItsDetailWithMapAndRow() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        shadowOf(report(main)).performItemClick(0);
        // The Intent started by tapping the first row goes through the Parcel round trip before
        // the detail activity is built with it.
        Intent detail = parceled(nextStarted(main));
        assertEquals(DetalleRutaActivity.class.getName(), detail.getComponent().getClassName());

        DetalleRutaActivity activity = Robolectric.buildActivity(DetalleRutaActivity.class, detail).setup().get();
        idle(0);
        // The map fragment is only found after the pending transactions run, and idling on both
        // sides covers looper work queued before and after them.
        activity.getFragmentManager().executePendingTransactions();
        idle(0);
        assertRouteDrawn(mapOf((DetalleRutaMapFragment) activity.getFragmentManager().findFragmentById(R.id.frame_detalle_mapa)));
        List<View> rows = rows((ListView) activity.findViewById(R.id.lv_segmento_detalle));
        // The detail list holds a single row for the tapped segment, whose start matches the
        // report's first place.
        assertEquals(1, rows.size());
        assertEquals("Base Central", text(rows.get(0), R.id.tvLocationStart));
    }

    @Test
    public void detailFragmentPlacedInTheAppDrawsTheSegment() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        // The segment comes straight from Call for plate 1234BCD on today's date, using the
        // session's credentials key, and the first route entry is used.
        SegmentInfo segment = Call.getVehicleRouteStartStopActivity(new SessionManager(app).getCredentialsKey(), "1234BCD",
                Calendar.getInstance().getTime()).getRoute()[0];
        List<Integer> screens = new ArrayList<Integer>();
        DetalleRutaFragment fragment = new DetalleRutaFragment();
        fragment.setSegmento_ruta(segment);
        fragment.setIFragmentDetalleRuta(new IFragmentDetalleRuta() {
            public void escondeLosControlesDelMenu() {
            }

            public void muestraFlechaHaciaAtras() {
            }

            public void setIdDePantalla(int idDePantalla) {
                screens.add(idDePantalla);
            }
        });

        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        main.getFragmentManager().executePendingTransactions();
        idle(0);
        main.getFragmentManager().executePendingTransactions();
        idle(0);
        // Exactly one screen id, POSICION_ITEM_MENU_PRINCIPAL, must have come through the
        // callback.
        assertEquals(Arrays.asList(DetalleRutaFragment.POSICION_ITEM_MENU_PRINCIPAL), screens);
        assertRouteDrawn(mapOf((DetalleRutaMapFragment) main.getFragmentManager().findFragmentById(R.id.mapa_frame)));
        assertEquals(1, ((ListView) fragment.getView().findViewById(R.id.lvSegmento)).getAdapter().getCount());

        // Left before its answer arrives, the detail shows nothing more.
        DetalleRutaFragment left = new DetalleRutaFragment();
        // This fragment is replaced by a plain Fragment right after its own transaction runs, with
        // no idling between, so whatever it started finishes only after it is gone.
        left.setSegmento_ruta(segment);
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, left).commit();
        main.getFragmentManager().executePendingTransactions();
        Fragment next = new Fragment();
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, next).commit();
        main.getFragmentManager().executePendingTransactions();
        idle(0);
        // This holds only if idling after the swap leaves next as the content and raises nothing.
        assertEquals(next, main.getFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void adapterDurationPlaceAndRowRules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationInfo nowhere = new LocationInfo();
        // Each segment carries one odd input: a 101-hour duration, a null distance with a 5:00
        // duration, and null start and stop locations.
        SegmentInfo longTime = new SegmentInfo(1.0, "101:00:00", false, nowhere, nowhere);
        SegmentInfo shortTime = new SegmentInfo(null, "5:00", false, nowhere, nowhere);
        SegmentInfo placeless = new SegmentInfo(1.0, "01:00:00", false, null, null);
        ListView list = new ListView(activity);
        list.setAdapter(new AdapterInformeRuta(activity, new ArrayList<SegmentInfo>(Arrays.asList(longTime, shortTime, placeless)), null));
        List<View> rows = rows(list);

        // Without a summary there is one row a segment; a segment-less list has none at all.
        assertEquals(3, rows.size());
        assertEquals(0, new AdapterInformeRuta(activity, null, new ActivityInfo()).getCount());
        // 101:00:00 gives an empty duration, while the 5:00 row shows its text as it came.
        assertEquals("", text(rows.get(0), R.id.tvDuracion));
        assertEquals("5:00", text(rows.get(1), R.id.tvDuracion));
        assertEquals("", text(rows.get(1), R.id.tvKm));
        // An empty LocationInfo shows <Unknown>, and an onRoute of false gives the start-stop icon
        // instead of the on-route one.
        assertEquals("<Unknown>", text(rows.get(0), R.id.tvLocationStart));
        assertEquals(R.drawable.inicio_fin_informe_ruta,
                shadowOf(((ImageView) rows.get(0).findViewById(R.id.imgInicioFin)).getDrawable()).getCreatedFromResId());
        assertTrue(text(rows.get(0), R.id.tvDateStart).isEmpty());
        // Null locations leave both place texts empty, unlike the empty LocationInfo's <Unknown>.
        assertEquals("", text(rows.get(2), R.id.tvLocationStart));
        assertEquals("", text(rows.get(2), R.id.tvLocationStop));
    }
}
