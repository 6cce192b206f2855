/*
 * Turns a user's free-text message into a booking request: a date or relative day code, a minute
 * window, or a direct pick of one slot from the list already shown. plan first drops messages
 * about cancelling, rescheduling or existing bookings. It then strips any explicit date out of the
 * lowercased, accent-free copy so its digits cannot be read as a time, and reads the time from
 * what remains. The result is an error, a slot choice, or a search plan. The plan has "when", plus
 * "from" and "until" in minutes since midnight.
 */
package ro.draroza.mobil;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Interpretează din text cererile de programare: ziua, intervalul orar și alegerea unei variante. */
final class Blu {
    static final String months = "ianuarie|februarie|martie|aprilie|mai|iunie|iulie|august|septembrie|octombrie|noiembrie|decembrie",
            days[] = {"luni|monday", "marti|tuesday", "miercuri|wednesday",
                    "joi|thursday", "vineri|friday", "sambata|saturday",
                    "duminica|sunday"};
    static final Pattern iso = Pattern.compile("\\b\\d{4}-\\d{2}-\\d{2}\\b"),
            numeric = Pattern.compile(
                    "\\b(\\d{1,2})[./-](\\d{1,2})(?:[./-](\\d{4}))?\\b"),
            named = Pattern.compile(
                    "\\b(\\d{1,2}) (" + months + ")(?: (\\d{4}))?\\b"),
            dayN = Pattern.compile("\\b(?:pe|data de|ziua de) (\\d{1,2})\\b"),
            time = Pattern.compile("\\b(dupa|de la|pana la|inainte de|"
                    + "ora|la|pentru|after|before|at|intre)\\s+"
                    + "(?:ora\\s+)?(\\d{1,2})(?:[:.](\\d{2}))?\\b"
                    + "(?:\\s*(?:si|-)\\s*(\\d{1,2})(?:[:.](\\d{2}))?\\b)?"),
            simple = Pattern.compile("^(?:[a-z ]*?\\b)?()(\\d{1,2}):(\\d{2})\\b"),
            bare = Pattern.compile("^()(\\d{1,2})()$");

    static boolean has(final String s, final String re) {
        return Assistant.pattern(re).matcher(s).find();
    }

    /**
     * A missing regex group counts as 0, so an absent minute such as in "la 14" yields 14*60.
     */
    static int num(final String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    /**
     * Plan de căutare, alegere directă a unui loc, eroare de oră sau null
     * dacă textul nu cere o programare pentru {@code kind}.
     */
    static JSONObject plan(final String raw, final String kind,
            final JSONObject request) {
        // text feeds the word tests and fold the digit patterns. Fold has diacritics stripped by
        // NFD decomposition and removal of combining marks, so "mâine" becomes "maine".
        final String text = Data.plain(raw);
        String fold = Normalizer.normalize(
                raw.toLowerCase(Data.RO), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").trim();
        if (has(text, "anul[a-z]*|reprogram[a-z]*|mut[a-z]* (?:ora|programarea|"
                + "rezervarea)|fara (?:o )?(?:program[a-z]*|rezerv[a-z]*)|"
                + "nu (?:mai )?(?:vreau|rezerv|pot)|am (?:deja )?(?:o )?"
                + "(?:programare|rezervare)|cancel|reschedule|without")) {
            return null;
        }
        // dată explicită sau cod relativ: d0/d1/d2, dayN, wN[n], any
        String when = null; boolean any = false;
        Matcher ma = iso.matcher(fold), mn = named.matcher(text),
                mNumeric = numeric.matcher(fold), dn = dayN.matcher(text);
        if (ma.find()) {
            when = ma.group(); fold = fold.replace(when, " ");
        } else if (mn.find()) {
            fold = fold.replace(mn.group(), " ");
            when = mn.group(1) + "-"
                    + (Arrays.asList(months.split("[|]"))
                    .indexOf(mn.group(2)) + 1)
                    + (mn.group(3) == null ? "" : "-" + mn.group(3));
        } else if (mNumeric.find() && !fold.substring(0, mNumeric.start()).matches(
                "(?s).*\\b(?:intre|ora|la|at|dupa|after|before|inainte de)\\s+")
                && (num(mNumeric.group(2)) >= 1 && num(mNumeric.group(2)) <= 12
                || mNumeric.group(3) != null
                || fold.contains("pe " + mNumeric.group()))) {
            when = mNumeric.group(1) + "-" + mNumeric.group(2)
                    + (mNumeric.group(3) == null ? "" : "-" + mNumeric.group(3));
            fold = fold.replace(mNumeric.group(), " ");
        } else if (dn.find()) when = "day" + dn.group(1);
        else if (has(text, "poimaine")) when = "d2";
        else if (has(text, "maine|tomorrow")) when = "d1";
        else if (has(text, "azi|astazi|today")) when = "d0";
        else for (int i = 0; i < 7; i++) if (has(text, days[i])) {
            when = "w" + (i + 1) + (has(text, "viitoare|viitor|next") ? "n"
                    : "");
            break;
        }
        if (when == null) {
            when = "any";
            any = true;
        }
        // Three patterns are tried in order: a keyword phrase, then a time of the form h:mm near
        // the start, then a message that is only an hour. simple and bare leave group 1 empty, so
        // their token is "" and they give an exact time.
        Matcher mTime = time.matcher(fold);
        boolean have = mTime.find();
        if (!have) {
            mTime = simple.matcher(fold);
            have = mTime.find();
        }
        if (!have) {
            mTime = bare.matcher(fold);
            have = mTime.find();
        }
        int from, to;
        if (have) {
            final String token = mTime.group(1);
            final int minute = mTime.group(3) == null
                    || mTime.group(3).isEmpty() ? 0 : num(mTime.group(3));
            from = num(mTime.group(2)) * 60 + minute;
            // Group 5, the second minute of a range, exists only in the keyword pattern, hence the
            // groupCount guard. The second hour itself is not range-checked.
            if (minute > 59 || from >= 24 * 60 || mTime.groupCount() > 4
                    && num(mTime.group(5)) > 59) {
                return Data.obj("error",
                        "Verifică ora. De exemplu, scrie „mâine la 14:30”.");
            }
            to = from;
            // "intre 10 si 12:30" gives 600..750. "dupa 14" gives 841..1439, while "de la 14"
            // keeps 840. "pana la 10" gives 0..600 and "inainte de 10" gives 0..599. Any other
            // token keeps an exact minute with from == to.
            if ("intre".equals(token) && mTime.group(4) != null) {
                to = num(mTime.group(4)) * 60 + num(mTime.group(5));
            } else if (token.matches("dupa|after|de la")) {
                from += token.equals("de la") ? 0 : 1;
                to = 24 * 60 - 1;
            } else if (token.matches("pana la|before|inainte de")) {
                from = 0;
                to -= token.equals("pana la") ? 0 : 1;
            }
        } else if (has(text, "dimineata|morning")) {
            from = 0;
            to = 12 * 60 - 1;
        } else if (has(text, "dupa (?:amiaza|masa|pranz)|dupaamiaza|afternoon")) {
            from = 12 * 60;
            to = 24 * 60 - 1;
        } else {
            from = 0;
            to = 24 * 60 - 1;
        }
        // The window is restricted when it is anything other than the full day 0..1439. An exact
        // time counts as restricted too.
        final boolean restricted = from != 0 || to != 24 * 60 - 1;
        final int pick = has(text, "prima|primul|prima varianta|prima ora|first")
                ? 0
                : has(text, "a doua|al doilea|second") ? 1
                : has(text, "a treia|al treilea|third") ? 2 : -1;
        final boolean wish = has(text, "program(?:a|er|ez|eaz|r|a3|aa)[a-z0-9]*|"
                + "progr[aq]m[a-z0-9]*[rz][a-z0-9]*|rez[e3][rvcz][a-z0-9]*|"
                + "rezrv[a-z0-9]*|book(?:ing)?|appointment|(?:vreau|as dori|"
                + "as vrea) (?:sa (?:fac|vin|ajung|ma prezint) )?(?:(?:un|"
                + "la|pentru) )?itp|(?:vreau|as dori|as vrea) sa vin|cand "
                + "(?:as putea|se poate|e liber)|cand sunt locuri|ma puteti "
                + "programa|vreau un loc|doresc un loc|rezerva mi|vreau sa ma "
                + "programez|poti sa ma programezi|program3aza|cand (?:pot|aveti|"
                + "ma puteti)|ma (?:puteti )?primi(?:ti)?|ore (?:libere|aveti)|"
                + "pot (?:sa )?(?:vin|veni)|as (?:vrea|putea) sa vin|locuri|"
                + "disponibil[a-z]*");
        final List<JSONObject> previous = Data.rows(request, "rows");
        // greet and hours messages pass only when wish holds. expire messages also need an
        // explicit want verb. other passes with a specific date, a narrowed window, or an ordinal
        // while a list is shown.
        if (kind.matches("book|other|greet|hours") || kind.equals("expire")
                && wish && has(text, "vreau|doresc|as dori|programeaza|rezerva")) {
            if (kind.equals("book") || wish
                    || kind.equals("other") && (!any || restricted
                    || pick >= 0 && !previous.isEmpty())) {
                if (any && !previous.isEmpty()) {
                    // With no date given and a narrowed window, the date is taken from the list
                    // when that list covers exactly one day.
                    if (restricted && previous.size() == 1) {
                        when = previous.get(0).optString("date");
                    }
                    // un singur loc potrivit din lista afișată se alege direct
                    if (when.equals("any") && (from == to || !restricted && pick >= 0)) {
                        // order counts every slot across all blocks, invalid ones included,
                        // because the loop increment also runs on continue. So "a doua" always
                        // means the second slot as displayed.
                        int matches = 0, order = 0;
                        JSONObject found = null;
                        for (final JSONObject block : previous) {
                            final JSONArray slots = Data.arr(block, "slots");
                            for (int i = 0; i < slots.length(); i++, order++) {
                                final String slot = slots.optString(i);
                                // A valid slot is kept only in two cases: its global position
                                // equals pick and no window was given, or the time is exact and
                                // the slot's HHMM equals from. For example, "1430" gives 14*60+30
                                // = 870, which matches "la 14:30".
                                if (!Data.validSlot(slot) || (restricted || order != pick)
                                        && !(from == to
                                        && num(slot.substring(0, 2)) * 60
                                        + num(slot.substring(2, 4)) == from)) {
                                    continue;
                                }
                                matches++;
                                found = Data.obj("choice", slot, "date",
                                        block.optString("date"), "request",
                                        request.optString("request"));
                            }
                        }
                        // No match, or several matches such as the same hour on two days, falls
                        // through to a normal search plan.
                        if (matches == 1) {
                            return found;
                        }
                    }
                }
                return Data.obj("when", when, "from", from, "until", to);
            }
        }
        return null;
    }
}
