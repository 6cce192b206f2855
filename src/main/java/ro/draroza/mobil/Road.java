/*
 * Vignette deadlines kept on the phone: each preference key is the user's name for a car and each
 * value an ISO date. parse finds a date in typed or pasted text, and status gives the days-left
 * words shown under a deadline.
 */
package ro.draroza.mobil;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.SharedPreferences;

/** Termenele de rovinietă salvate pe telefon. */
final class Road {
    /** ZZ.LL.AAAA with dots, slashes or hyphens, or AAAA-LL-ZZ, not inside a longer number. */
    static final Pattern DATE = Pattern.compile("(?<!\\d)(?:(\\d{1,2})[./-](\\d{1,2})[./-](\\d{4})|(\\d{4})-(\\d{1,2})-(\\d{1,2}))(?!\\d)");

    /** Every saved entry whose value is an ISO date. */
    static Map<String, LocalDate> all(SharedPreferences prefs) {
        Map<String, LocalDate> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try { result.put(entry.getKey(), Data.day(String.valueOf(entry.getValue()))); } catch (DateTimeException ignored) { }
        }
        return result;
    }

    /** The first date in the text, or null when there is none or it is not a real date. */
    static LocalDate parse(String text) {
        Matcher found = DATE.matcher(text);
        if (!found.find()) return null;
        boolean day = found.group(1) != null;
        try {
            return LocalDate.of(Integer.parseInt(found.group(day ? 3 : 4)), Integer.parseInt(found.group(day ? 2 : 5)),
                    Integer.parseInt(found.group(day ? 1 : 6)));
        } catch (DateTimeException error) {
            return null;
        }
    }

    static String status(LocalDate expiry) {
        long left = ChronoUnit.DAYS.between(Data.now(), expiry);
        if (left == 0) return "Expiră azi";
        if (left == 1) return "Expiră mâine";
        if (left > 1) return "Expiră în " + left + " zile";
        return left == -1 ? "A expirat ieri" : "A expirat acum " + -left + " zile";
    }
}
