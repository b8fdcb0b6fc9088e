package cloud.torviria.mahmudshahatanwer;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that podcast feeds and tags carry: RFC 822 dates as in an RSS pubDate
 * ("Wed, 02 Oct 2002 13:00:00 GMT", with or without the weekday and the seconds), ISO dates
 * ("2002-10-02") and a bare year ("2002", as an ID3 year tag holds it).
 */
public final class DateParser {

    /** Tried in this order; the whole text must match one of them. */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm z",
        "yyyy-MM-dd",
        "yyyy",
    };

    private DateParser() {
    }

    /**
     * Returns the date the text names, or null when text is null or has none of the forms above.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
