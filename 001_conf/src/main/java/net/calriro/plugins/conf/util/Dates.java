package net.calriro.plugins.conf.util;

import com.atlassian.confluence.core.DateFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dates
{
    private DateFormatter dateFormatter;
    private static final Logger log = LoggerFactory.getLogger(Dates.class);

    public Dates(DateFormatter dateFormatter) {
        this.dateFormatter = dateFormatter;
    }

    public String format(long millisSinceEpoch) {
        return dateFormatter.formatDateTime(new Date(millisSinceEpoch));
    }

    /**
     * Minute precision in UTC. For example, 0 gives "1970-01-01T00:00Z" and 90061000 gives
     * "1970-01-02T01:01Z".
     */
    public static String toIso8601DateTime(long millisSinceEpoch) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        return df.format(new Date(millisSinceEpoch));
    }

    /**
     * The card's created time as text in the given date-time pattern and time zone.
     */
    public static String toCardCreatedDate(long millisSinceEpoch, String dateTimeFormat, TimeZone timeZone) {
        DateFormat df = new SimpleDateFormat(dateTimeFormat);
        df.setTimeZone(timeZone);
        return df.format(new Date(millisSinceEpoch));
    }

    public static Date parseDate(String pattern, String dateText) {
        try {
            // Built per call because SimpleDateFormat is not thread-safe. Parsing uses the JVM
            // default time zone.
            DateFormat df = new SimpleDateFormat(pattern);
            Date result = df.parse(dateText);
            return result;
            // note: parse will parse a valid prefix and ignore the rest of the string
        } catch (ParseException pe) {
            log.debug("Date parse exception, though not necessarily and error:", pe);
            // Callers get null for unparseable text and must check it before calling
            // isDateBeforeNow.
            return null;
        }
    }

    public static boolean isDateBeforeNow(Date date) {
        Date now = new Date();
        // Strictly before: a date equal to the current millisecond gives false.
        boolean dateIsBeforeNow = date.before(now);
        return dateIsBeforeNow;
    }

    public static void main(String[] args)
    {
        // Shows prefix parsing: the trailing " 55" is ignored and 2015-04-06 is returned.
        Date date = parseDate("yyyy-MM-dd", "2015-04-06 55");
        System.out.println(isDateBeforeNow(date));

        Date date2 = parseDate("yyyy-MM-dd kk:mm", "2015-04-07 15:23");
        System.out.println(isDateBeforeNow(date2));

        try {
            String target = "Thu Sep 28 20:29:30 JST 2000"; // What we want to parse!
            DateFormat df = new SimpleDateFormat("EEE MMM dd kk:mm:ss zzz yyyy");
            Date result = df.parse(target);
            System.out.println(result);
            // note: parse will parse a valid prefix and ignore the rest of the string
        } catch (ParseException pe) {
            pe.printStackTrace();
        }


    }
}
