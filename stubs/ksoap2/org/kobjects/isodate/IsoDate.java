// Stand-in for kobjects' IsoDate, shipped with ksoap2-android (not served by the registry): reads
// ISO 8601 date-times, with or without fraction and offset. Own code, written from its callers.
package org.kobjects.isodate;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class IsoDate {

    public static final int DATE_TIME = 3;

    /** A date-time without an offset is read in the device's zone. */
    public static Date stringToDate(String text, int type) {
        String value = text.trim();
        try {
            return Date.from(OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (RuntimeException withoutOffset) {
            return Date.from(LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .atZone(ZoneId.systemDefault()).toInstant());
        }
    }
}
