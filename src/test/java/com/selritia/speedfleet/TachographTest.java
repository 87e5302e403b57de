/*
 * Drives the tachograph screen, section 5 of the main activity, through several picks and checks
 * its state line, state icon, driving times, availabilities and rest figures. It then checks the
 * toasts for a click on the date field and for pick 4.
 */
package com.selritia.speedfleet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TachographTest extends FleetTestCase {

    private static int image(View screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tachographShowsTheDriversStateTimesAndRests() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        View screen = openSection(main, 5).getView();

        assertEquals(app.getString(R.string.str_tvEstadoActual) + " - " + app.getString(R.string.tacografo_estado_conduciendo),
                text(screen, R.id.tvEstadoActual));
        assertEquals(R.drawable.tacho_drive, image(screen));
        assertEquals("00:50", text(screen, R.id.tvCurrentStateDurationValor));
        assertEquals("Juan Pérez", text(screen, R.id.tvConductorValor));
        assertEquals("1234BCD", text(screen, R.id.tvMatriculaValor));
        assertEquals("02:10", text(screen, R.id.tvDiaValor));
        assertEquals("18:40", text(screen, R.id.tvSemanaValor));
        assertEquals("41:05", text(screen, R.id.tvQuincenaValor));
        assertEquals("1", text(screen, R.id.tvDiariosReducidoValor));
        assertEquals("06:50", text(screen, R.id.tvDiariaDispValor));
        assertEquals("37:20", text(screen, R.id.tvSemanalDispValor));
        // Nothing pending: the rests are up to date and the weeks show a dash.
        assertEquals(app.getString(R.string.tacografo_descansos_al_dia), text(screen, R.id.tvSemanalesReducidoValor));
        assertEquals(app.getString(R.string.tacografo_descansos_al_dia), text(screen, R.id.tvHorasReducidoValor));
        assertEquals("-", text(screen, R.id.tvSemanasReducidoValor));

        // The screen view is read once and checked again after each pick, so the section must
        // update that view in place.
        pick(main, 3);
        assertEquals(R.drawable.tacho_rest, image(screen));
        // With rests pending, the weekly field shows the pending text, and the hour and week
        // fields show figures, 09:00 and 1, instead of the up-to-date text and the dash.
        assertEquals(app.getString(R.string.tacografo_descansos_pendiente), text(screen, R.id.tvSemanalesReducidoValor));
        assertEquals("09:00", text(screen, R.id.tvHorasReducidoValor));
        assertEquals("1", text(screen, R.id.tvSemanasReducidoValor));

        pick(main, 5);
        assertEquals(app.getString(R.string.str_tvEstadoActual) + " - " + app.getString(R.string.tacografo_estado_otros_trabajos),
                text(screen, R.id.tvEstadoActual));
        assertEquals(R.drawable.tacho_other, image(screen));
        pick(main, 6);
        assertEquals(R.drawable.tacho_available, image(screen));

        // On this screen a click on the date field ends in the msg_0 toast, which the test reads
        // without any idling.
        main.findViewById(R.id.date_edit_text).performClick();
        assertEquals(app.getString(R.string.tacografo_msg_0), ShadowToast.getTextOfLatestToast());
        pick(main, 4);
        assertEquals(app.getString(R.string.tacografo_msg_1), ShadowToast.getTextOfLatestToast());
    }
}
