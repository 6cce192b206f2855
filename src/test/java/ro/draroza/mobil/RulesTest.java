/*
 * JUnit 4 tests that fix the expected outputs of Assistant, Blu.plan, Data, Road and Station, each
 * calling an entry point and comparing strings or JSON fields. The Blu.plan cases go through the
 * helper plan, which flattens when, from and until into one string, so each date or time phrase
 * takes one line. The helper choice does the same for a pick from a shown list, and row does it
 * for a parsed fleet row. Station runs without a network: answering subclasses it so that post
 * returns canned replies in order and throws IOException once they run out. A one-element array
 * serves as the token vault, so a test can seed the token and read it afterwards. The Road.status
 * tests count from Data.now, so their expected texts hold on any day.
 */
package ro.draroza.mobil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: the assistant, the booking planner, local checks and Station's replies. */
public class RulesTest {
    // ---- Assistant.answer

    @Test public void assistantTakesTheFirstRowInTableOrder() {
        // Index 0 of a reply is the matched row's key, so these two lines depend on which KB row
        // each question reaches first.
        assertEquals("hold", Assistant.answer("Mi-au reținut talonul")[0]);
        assertEquals("docs", Assistant.answer("Ce acte trebuie să aduc?")[0]);
    }

    @Test public void assistantAnswersInEnglishWhenTheQuestionIs() {
        String[] reply = Assistant.answer("Can I drive with an expired ITP?");
        // The reply layout is key, text, an action word, a link and a language code; an English
        // question gets KB column 4 as its text, while the Romanian replies below use column 3.
        assertArrayEquals(new String[]{"expired", Assistant.KB[1][4], "valid", "https://prog.rarom.ro/rarpol/", "en"}, reply);
    }

    @Test public void assistantChainsRelatedBookingReplies() {
        String[] reply = Assistant.answer("Fără programare, plata cu cardul?");
        assertEquals("noapt", reply[0]);
        // The question touches two topics: reply[1] joins the Romanian texts of rows 9 and 10 with
        // a single space, in that order, while reply[0] holds one key.
        assertEquals(Assistant.KB[9][3] + " " + Assistant.KB[10][3], reply[1]);
    }

    @Test public void assistantFallsBackToTheLastRow() {
        // Text that matches nothing gets the last KB row's text, "call", an empty link and "ro",
        // so a row added after the last one would change this result.
        assertArrayEquals(new String[]{"other", Assistant.KB[Assistant.KB.length - 1][3], "call", "", "ro"}, Assistant.answer("xyz"));
    }

    // ---- Blu.plan

    static void plan(String text, String when, int from, int until) {
        // Every case passes "book" and a null shown list, so only the text decides the plan.
        JSONObject plan = Blu.plan(text, "book", null);
        // The input text is the assertion message, so a failing phrase is named in the report;
        // optInt gives 0 for a missing field.
        assertEquals(text, when + " " + from + "-" + until, plan.optString("when") + " " + plan.optInt("from") + "-" + plan.optInt("until"));
    }

    @Test public void planIgnoresCancellingAndRescheduling() {
        // Cancel and reschedule wordings give null rather than a plan, so a caller must check for
        // null before reading fields.
        assertNull(Blu.plan("Vreau să anulez programarea", "book", null));
        assertNull(Blu.plan("Reprogramare pentru mâine", "book", null));
    }

    @Test public void planReadsDates() {
        // A single hour gives a window of zero width: "la 10" becomes from and until 600, that is
        // 10 × 60 minutes.
        plan("programare 2027-03-16 la 10", "2027-03-16", 600, 600);
        // Without a time the window is the whole day, 0 to 1439 (23 × 60 + 59); a day with a month
        // name becomes "day-month" with the month as a number.
        plan("programare pe 5 martie", "5-3", 0, 1439);
        // The numeric form keeps its digits as typed, so "16.03" gives "16-03", not "16-3".
        plan("programare 16.03", "16-03", 0, 1439);
        // A bare day number becomes "day" plus the number, with no month attached.
        plan("programare pe 20", "day20", 0, 1439);
        // "poimâine" contains "mâine", and the expected d2 shows that the longer word is matched
        // before the shorter.
        plan("programare poimâine", "d2", 0, 1439);
        plan("programare mâine", "d1", 0, 1439);
        plan("programare azi", "d0", 0, 1439);
        // Weekdays become w plus the ISO day number (5 for Friday), and "viitoare" adds the suffix
        // n.
        plan("programare vineri", "w5", 0, 1439);
        plan("programare vineri viitoare", "w5n", 0, 1439);
    }

    @Test public void planReadsWindows() {
        // Windows without a date get when "any"; "12:30" becomes 12 × 60 + 30 = 750.
        plan("programare între 10 și 12:30", "any", 600, 750);
        // Exclusive and inclusive bounds differ by one minute: "după 14" starts at 841 but "de la
        // 14" at 840, and "înainte de 10" ends at 599 but "până la 10" at 600.
        plan("programare după 14", "any", 841, 1439);
        plan("programare de la 14", "any", 840, 1439);
        plan("programare până la 10", "any", 0, 600);
        plan("programare înainte de 10", "any", 0, 599);
        // Morning ends at 719 (11:59) and afternoon starts at 720 (12:00), so the two do not
        // overlap.
        plan("programare dimineața", "any", 0, 719);
        plan("programare după-amiaza", "any", 720, 1439);
        // An hour past 23 is not clamped; the plan carries an "error" field instead of a window.
        assertTrue(Blu.plan("programare mâine la 25", "book", null).has("error"));
    }

    @Test public void planPicksFromTheShownList() {
        JSONObject shown = Data.obj("request", "r1", "rows", new JSONArray()
                .put(Data.obj("date", "2027-03-16", "slots", new JSONArray().put("1000-1030").put("1030-1100")))
                .put(Data.obj("date", "2027-03-17", "slots", new JSONArray().put("1000-1030").put("1100-1130"))));
        // "a doua" picks the second shown slot, 1030-1100 on 2027-03-16, and the pick carries the
        // shown list's request id r1.
        assertEquals("2027-03-16 1030-1100 r1", choice(Blu.plan("a doua", "other", shown)));
        // 11:00 appears only on the second date, so the time alone identifies one slot.
        assertEquals("2027-03-17 1100-1130 r1", choice(Blu.plan("la 11:00", "other", shown)));
        JSONObject twice = Blu.plan("la 10:00", "other", shown);
        // 10:00 is offered on both dates, so there is no single pick, and the result is a new plan
        // for any day starting at 600.
        assertEquals("any 600", twice.optString("when") + " " + twice.optInt("from"));
    }

    /**
     * optString gives "" for a missing field, so an absent date, choice or request shows up as an
     * empty part of the string.
     */
    static String choice(JSONObject pick) { return pick.optString("date") + " " + pick.optString("choice") + " " + pick.optString("request"); }

    // ---- Data and Road

    @Test public void plainFoldsCaseDiacriticsAndPunctuation() {
        // plain lowercases, drops diacritics, turns punctuation into spaces, merges runs of spaces
        // and trims the ends, so "14:30" becomes "14 30" and the double space in the next case
        // becomes one.
        assertEquals("maine la 14 30", Data.plain("Mâine, la 14:30?"));
        assertEquals("itp ul stirbei tara", Data.plain("ITP-ul  Știrbei Țară!"));
    }

    @Test public void validSlotNeedsRealTimesInOrder() {
        assertTrue(Data.validSlot("0900-0930"));
        // Each slot breaks one rule: end before start, hour 24, minute 60, three-digit times, or
        // trailing text; the slot itself is the failure message.
        for (String slot : new String[]{"0930-0900", "2400-2430", "0960-1000", "900-930", "0900-0930x"}) assertFalse(slot, Data.validSlot(slot));
    }

    static void refused(String list, String part) {
        // fail throws AssertionError, which the catch below does not take, so a list that parses
        // still fails the test.
        try {
            Data.parse(list);
            fail(list);
        } catch (IllegalArgumentException problem) {
            assertTrue(problem.getMessage(), problem.getMessage().contains(part));
        }
    }

    @Test public void parseReadsTheFleetListAndRefusesBadLines() {
        // Semicolon, tab and comma all separate label from date, blank lines and CRLF endings are
        // skipped, and dd.mm.yyyy is turned into ISO form.
        JSONArray rows = Data.parse("CJ 01 ABC;16.03.2027\n\nDubă\t2027-08-27\r\nMașina 3, 01.01.2028\n");
        assertEquals("[CJ 01 ABC 2027-03-16, Dubă 2027-08-27, Mașina 3 2028-01-01]", Arrays.toString(new String[]{row(rows, 0), row(rows, 1), row(rows, 2)}));
        refused(" \n", "goală");
        // A bare space is not a separator, and the message names the bad line by its number
        // counted from 1.
        refused("A;16.03.2027\nB 16.03.2027", "Linia 2");
        // Dates are checked against the calendar, so 31 February is refused rather than rolled
        // over into March.
        refused("A;31.02.2027", "Linia 1");
        refused("A;16.03.2027\nB;16.03.2027\na;17.03.2027", "Linia 3");
        StringBuilder many = new StringBuilder();
        // This builds 151 rows, M0 to M150, and the refusal must mention 150.
        for (int i = 0; i <= 150; i++) many.append("M").append(i).append(";16.03.2027\n");
        refused(many.toString(), "150");
    }

    static String row(JSONArray rows, int i) { return rows.optJSONObject(i).optString("label") + " " + rows.optJSONObject(i).optString("date"); }

    @Test public void csvIsReadBackByParseAndRefusesBreakingLabels() {
        // Round trip: csv output read back by parse gives the same labels, diacritics included,
        // and the same ISO dates.
        JSONArray back = Data.parse(Data.csv(Arrays.asList(Data.obj("label", "CJ 01 ABC", "date", "2027-03-16"), Data.obj("label", "Dubă", "date", "2027-08-27"))));
        assertEquals("CJ 01 ABC 2027-03-16|Dubă 2027-08-27", row(back, 0) + "|" + row(back, 1));
        try {
            Data.csv(Arrays.asList(Data.obj("label", "A;B", "date", "2027-03-16")));
            fail();
        } catch (IllegalArgumentException expected) {
            // a separator in a label would split it on the way back
        }
    }

    @Test public void checkAnswersEachKindOfVehicle() {
        // A decimal comma ("1,95") is read like a point; the answers are told apart by their
        // opening words.
        assertTrue(Data.check(1, 0, new String[]{"2999", "1,95", "5.2"}, false).startsWith("În limitele"));
        // An empty middle field leads to the "Sună" answer, not to an error.
        assertTrue(Data.check(0, 0, new String[]{"1650", "", "3.8"}, false).startsWith("Sună"));
        assertTrue(Data.check(0, 2, new String[]{"1650", "1.5", "3.8"}, false).startsWith("Sună"));
        assertTrue(Data.check(0, 0, new String[]{"1650", "1.5", "3.8"}, true).startsWith("Sună"));
        assertTrue(Data.check(0, 1, new String[]{"1650", "1.5", "3.8"}, false).startsWith("Nu putem"));
        assertTrue(Data.check(2, 0, new String[]{"", "", ""}, false).startsWith("Nu putem"));
        // 3001 in the first field is enough for a refusal, even with the other fields empty.
        assertTrue(Data.check(0, 0, new String[]{"3001", "", ""}, false).startsWith("Nu putem"));
        try {
            // A negative number is an input error, thrown as IllegalArgumentException naming the
            // field, rather than returned as an answer.
            Data.check(0, 0, new String[]{"1650", "-1", ""}, false);
            fail();
        } catch (IllegalArgumentException problem) {
            assertTrue(problem.getMessage().contains("înălțimea"));
        }
    }

    @Test public void roadFindsTypedAndPastedDates() {
        // Road.parse accepts d/m/yyyy with single digits and finds an ISO date inside other text,
        // ignoring the time after it.
        assertEquals(LocalDate.of(2027, 3, 16), Road.parse("16/3/2027"));
        assertEquals(LocalDate.of(2027, 3, 16), Road.parse("Rovinieta e valabilă până la 2027-03-16 ora 23:59"));
        // Text with no date, or with an impossible one, gives null rather than an exception.
        assertNull(Road.parse("fără dată"));
        assertNull(Road.parse("31.02.2027"));
    }

    @Test public void roadStatusCountsTheDaysLeft() {
        // Expected dates are offsets from Data.now, so the test does not depend on the day it
        // runs.
        LocalDate today = Data.now();
        assertEquals("Expiră azi", Road.status(today));
        assertEquals("Expiră mâine", Road.status(today.plusDays(1)));
        assertEquals("Expiră în 12 zile", Road.status(today.plusDays(12)));
        assertEquals("A expirat ieri", Road.status(today.minusDays(1)));
        assertEquals("A expirat acum 3 zile", Road.status(today.minusDays(3)));
    }

    // ---- Station

    static final String FORM = "<form><input type='hidden' name='action' value='booked_add_appt'><input name=\"customer_type\" value=\"guest\">"
            + "<input name='calendar_id' value='0'><input name='guest_name' value=''><input name='guest_email' value=''>"
            + "<input name='" + Station.PHONE + "[]' value=''><input name='" + Station.BRAND + "[]' value=''><input name='appoinment' value='0'>"
            + "<input name='timestamp' value='1789545600'><input name='date' value='2027-03-16'><input name='timeslot' value='1000-1030'><input name='title' value=''></form>";

    @Test public void prepareCopiesTheFormAndRefusesAChangedOne() throws Exception {
        LocalDate day = LocalDate.of(2027, 3, 16);
        // The timestamp is copied from the form unchanged, and PHONE and BRAND are read back under
        // their names without the "[]" that the inputs carry.
        JSONObject submit = Station.prepare(FORM, day, "1000-1030", "Ana", "ana@exemplu.ro", "0722123456", "Dacia");
        assertEquals("1789545600 Ana 0722123456 Dacia", submit.optString("timestamp") + " " + submit.optString("guest_name") + " "
                + submit.optString(Station.PHONE) + " " + submit.optString(Station.BRAND));
        try {
            // One extra input is enough to give CHANGED, so the form must keep exactly the fields
            // prepare knows.
            Station.prepare(FORM.replace("</form>", "<input name='captcha_code' value=''></form>"), day, "1000-1030", "Ana", "a@b.ro", "1", "D");
            fail();
        } catch (Station.Problem changed) {
            assertEquals(Station.CHANGED, changed.getMessage());
        }
        try {
            // Asking for 1030-1100 while the form's timeslot is 1000-1030 gives its own refusal,
            // separate from CHANGED.
            Station.prepare(FORM, day, "1030-1100", "Ana", "a@b.ro", "1", "D");
            fail();
        } catch (Station.Problem swapped) {
            assertTrue(swapped.getMessage().startsWith("Ora nu mai"));
        }
    }

    /** A Station whose network answers with the given texts: slots, then the form, then the submit. */
    static Station answering(String[] vault, String... replies) {
        return new Station(new Station.Vault() {
            // The vault reads and writes vault[0], so a test can seed a token and check afterwards
            // what Station left there.
            public String read() { return vault[0]; }
            public void set(String token) { vault[0] = token; }
        }) {
            // next is the index of the reply for the following post call.
            int next;
            @Override String post(JSONObject values, String operation) throws Exception {
                // Replies ignore values and operation and come back strictly in call order; once
                // they run out, IOException stands for a failed request.
                if (next == replies.length) throw new java.io.IOException();
                return replies[next++];
            }
        };
    }

    /**
     * Offers 1000-1030 on 2027-03-16, matching FORM's date and timeslot, so book can go on to the
     * form.
     */
    static final String SLOTS = "{\"success\":true,\"data\":{\"days\":{\"2027-03-16\":[\"1000-1030\"]}}}";

    @Test public void bookReadsTheStationsReply() throws Exception {
        LocalDate day = LocalDate.of(2027, 3, 16);
        // Three replies cover slots, form and submit; "success" gives true and "0" gives false,
        // without throwing.
        assertTrue(answering(new String[]{""}, SLOTS, FORM, "success").book(day, "1000-1030", "Ana", "a@b.ro", "0722123456", "Dacia"));
        assertFalse(answering(new String[]{""}, SLOTS, FORM, "0").book(day, "1000-1030", "Ana", "a@b.ro", "0722123456", "Dacia"));
        for (String[] replies : new String[][]{{SLOTS, FORM, "error###Ocupat"}, {SLOTS, FORM}}) {
            try {
                answering(new String[]{""}, replies).book(day, "1000-1030", "Ana", "a@b.ro", "0722123456", "Dacia");
                fail();
            } catch (Station.Problem refused) {
                // An "error###" reply becomes a fixed refusal text instead of the station's own
                // text, and a missing third reply becomes UNEXPECTED instead of the IOException.
                assertEquals(replies.length == 2 ? Station.UNEXPECTED : "Cererea a fost refuzată. Verifică ora și datele de contact sau sună la 0700 000 000.", refused.getMessage());
            }
        }
    }

    @Test public void callRefusesFailuresAndAVerifyWithoutCookie() throws Exception {
        try {
            answering(new String[]{""}, "{\"success\":false,\"data\":{\"msg\":\"Cod greșit.\"}}").call("start", Data.obj());
            fail();
        } catch (Station.Problem refused) {
            // A success:false reply passes data.msg through unchanged as the Problem message.
            assertEquals("Cod greșit.", refused.getMessage());
        }
        try {
            answering(new String[]{""}, "{\"success\":true,\"data\":{\"signed\":true}}").call("verify", Data.obj());
            fail();
        } catch (Station.Problem refused) {
            // The JSON reports success, but the canned reply sets no cookie, so verify is refused.
            assertTrue(refused.getMessage().startsWith("Sesiunea nu a putut fi salvată"));
        }
    }

    @Test public void logoutAndEraseClearTheToken() throws Exception {
        String[] vault = {"ab".repeat(32)};
        try {
            answering(vault).call("logout", Data.obj());
            fail();
        } catch (java.io.IOException unreachable) {
            // post fails at once because there are no replies, yet the vault is already empty, so
            // logout clears the token even when the request fails.
            assertEquals("", vault[0]);
        }
        vault[0] = "ab".repeat(32);
        // erase needs the confirm word GARAGE, and an erased reply also clears the stored token.
        answering(vault, "{\"success\":true,\"data\":{\"erased\":true}}").call("erase", Data.obj("confirm", "GARAGE"));
        assertEquals("", vault[0]);
    }
}
