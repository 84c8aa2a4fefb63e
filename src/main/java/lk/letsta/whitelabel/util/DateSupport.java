package lk.letsta.whitelabel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts the server's replied_on text, as in "2017-03-01T14:05:09.123+0000", to a Date and back.
 * Dates are written in UTC with fixed-width fields, so the text sorts in time order.
 */
public class DateSupport {
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * SimpleDateFormat is not thread-safe, so every call builds its own.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns null for null or unparseable text.
     */
    public static Date fromString(String text) {
        try {
            return text == null ? null : format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String fromDate(Date date) {
        return date == null ? null : format().format(date);
    }
}
