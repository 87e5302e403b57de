/*
 * Calls the service wrappers in Call directly, with no activity, and pins down what each reply
 * type gives when its elements are empty or absent: zero-length arrays in one reply, null arrays
 * or null parts in others, and the text "anyType{}" for an empty string element. Code that reads
 * these replies needs a null check for the between-dates arrays and for every part but the summary
 * of a refused reply.
 */
package com.selritia.speedfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetVehicleRouteBetweenDatesResponse;
import com.selritia.fleetservices.GetVehicleRouteResponse;
import com.selritia.fleetservices.GetVehicleRouteStartStopActivityResponse;
import com.selritia.fleetservices.ResponseStatusCode;

import java.util.Calendar;

import org.junit.Test;

/** How Call reads replies whose elements are empty or left out. */
public class CallRepliesTest extends FleetTestCase {

    @Test
    public void emptyElementsGiveEmptyListsNullListsOrAnyType() throws Exception {
        String key = logIn();
        Calendar day = Calendar.getInstance();
        // Two days back the loaded fleet data has no positions for 1234BCD, so each route reply
        // below comes back empty.
        day.add(Calendar.DAY_OF_MONTH, -2);

        GetVehicleRouteResponse route = Call.getVehicleRoute("1234BCD", day.getTime(), key);
        assertEquals(ResponseStatusCode.Success, route.getResponseSummary().getStatusCode());
        assertEquals("anyType{}", route.getResponseSummary().getFaultReason());
        assertEquals(0, route.getPositions().length);
        assertEquals(0, route.getStops().length);

        // end is a clone, so adding two hours to it leaves day at 08:00, and the window runs from
        // 08:00 to 10:00.
        day.set(Calendar.HOUR_OF_DAY, 8);
        Calendar end = (Calendar) day.clone();
        end.add(Calendar.HOUR_OF_DAY, 2);
        GetVehicleRouteBetweenDatesResponse between = Call.getVehicleRouteBetweenDates(key, "1234BCD", day.getTime(), end.getTime());
        // Unlike getVehicleRoute, an empty between-dates reply gives null arrays, not zero-length
        // ones.
        assertNull(between.getPositions());
        assertNull(between.getStops());

        GetVehicleRouteStartStopActivityResponse report = Call.getVehicleRouteStartStopActivity(key, "1234BCD", day.getTime());
        assertNull(report.getRoute());
        assertEquals("Juan Pérez", report.getRouteInfo().getDriverName());
        assertEquals(0.0, report.getRouteInfo().getTotalKm(), 0);
    }

    @Test
    public void aReplyWithOnlyItsStatusLeavesTheRestOut() throws Exception {
        GetVehicleRouteStartStopActivityResponse report = Call.getVehicleRouteStartStopActivity("caducada", "1234BCD",
                Calendar.getInstance().getTime());
        assertEquals(ResponseStatusCode.AuthenticationError, report.getResponseSummary().getStatusCode());
        assertNull(report.getRouteInfo());
        assertNull(report.getRoute());

        assertEquals(ResponseStatusCode.BadRequest,
                Call.getDriverTachoInfoByVehicle(logIn(), "0000XXX").getResponseSummary().getStatusCode());
        // A refused key on a position reply ends in IndexOutOfBoundsException; the empty catch is
        // the passing path.
        try {
            Call.getVehiclePosition("1234BCD", "caducada");
            fail("a position reply without its position");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
