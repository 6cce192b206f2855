/*
 * Books vehicle inspection slots at one station through its form endpoint, keeping a signed-in
 * session token in a Vault. Every request goes through post, which sends a form-encoded body,
 * attaches the session cookie for signed-in operations and stores a new token after "verify". JSON
 * operations go through call, which wraps the data under "op" inside a "bluline_center" payload
 * and clears the token when the server reports the session as ended. A booking runs in a fixed
 * order: book rechecks the slot with hoursFor, fetches the appointment form, lets prepare check
 * and copy its hidden inputs, then submits.
 */
package ro.draroza.mobil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class Station {
    static final String ORIGIN = System.getProperty("station.origin", "https://www.station.example"), PATH = ORIGIN + "/wp-admin/admin-ajax.php";
    static final String SESSION = "__Host-bluline_session";
    static final String PHONE = "single-line-text-label---1084457", BRAND = "single-line-text-label---9775731";
    static final String CHANGED = "Formularul stației s-a schimbat. Sună la 0700 000 000.";
    static final String UNEXPECTED = "Stația nu a putut confirma rezultatul. Verifică programările înainte de a trimite altă cerere.";
    /**
     * Holds the session token, shared by every request; an empty string means no session.
     */
    final Vault vault;

    interface Vault {
        String read();
        void set(String s);
    }

    static class Problem extends Exception {
        Problem(String s) { super(s); }
    }

    Station(Vault v) { vault = v; }

    /**
     * Turns a failed check into a Problem whose message is a user-facing Romanian text.
     */
    static void require(boolean ok, String msg) throws Problem {
        if (!ok) throw new Problem(msg);
    }

    static String urlencode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Joins keys in the JSONObject's own iteration order as key=value pairs separated by '&'.
     * Missing or null values are sent as empty strings, so {"a":"x y","b":1} becomes "a=x+y&b=1".
     */
    static byte[] encode(JSONObject values) throws Exception {
        StringBuilder b = new StringBuilder();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (b.length() > 0) b.append('&');
            b.append(urlencode(key)).append('=').append(urlencode(values.optString(key, "")));
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the trimmed UTF-8 response text. Any status other than 200, including a redirect,
     * because redirects are not followed, ends in a bare IOException.
     */
    String post(JSONObject values, String operation) throws Exception {
        byte[] body = encode(values);
        HttpURLConnection connection = (HttpURLConnection) new URL(PATH).openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(26000);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "Station-Android/1.0");
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("X-BluLine", "1");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            // Session cookie is only sent for operations that need a signed-in session
            if (!operation.isEmpty() && !operation.equals("slots") && !operation.equals("start") && !operation.equals("verify")) {
                String token = vault.read();
                // A token that is not exactly 64 lowercase hex characters, such as the empty
                // string left after logout, is never sent.
                if (token != null && token.matches("[a-f0-9]{64}")) {
                    connection.setRequestProperty("Cookie", SESSION + '=' + token);
                }
            }
            connection.setDoOutput(true);
            // The body length is known in advance, so it is streamed with a fixed Content-Length
            // instead of being buffered by the connection.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            if ("verify".equals(operation)) {
                // A new sign-in drops the stored token, so only this reply's cookie can make it
                // succeed.
                vault.set("");
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                    for (String cookie : header.getValue()) {
                        // Only a cookie that starts with the session name and holds a 64-character
                        // hex value followed by ';' or the end of the header replaces the stored
                        // token.
                        Matcher matcher = Pattern.compile("^" + SESSION + "=([a-f0-9]{64})(;|$)").matcher(cookie);
                        if (matcher.find()) vault.set(matcher.group(1));
                    }
                }
            }
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream received = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Responses larger than 500 KB are rejected
                    if (received.size() + read > 512000) throw new IOException();
                    received.write(buffer, 0, read);
                }
                // A byte order mark is removed before trimming so that the JSON parser sees '{'
                // first.
                return received.toString("UTF-8").replace("\uFEFF", "").trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Adds "op" to the caller's data object itself, so the caller sees that change. It returns
     * only the "data" member, after requiring success to be true and "data" to be present.
     */
    JSONObject call(String operation, JSONObject data) throws Exception {
        data.put("op", operation);
        JSONObject response;
        try {
            response = new JSONObject(post(Data.obj("action", "bluline_center", "payload", data.toString()), operation));
        } finally { if (operation.equals("logout")) vault.set(""); }
        JSONObject content = response.optJSONObject("data");
        // The server's "msg" is shown when it sends "data"; without "data" a generic
        // unavailability message is used.
        require(response.optBoolean("success") && content != null, content != null ? content.optString("msg", "Reîncearcă mai târziu.") : "Stația nu este disponibilă momentan.");
        // && binds tighter than ||: the token is cleared on "erase", or whenever the response
        // carries "signed" set to false.
        if (operation.equals("erase") || content.has("signed") && !content.optBoolean("signed")) vault.set("");
        // A successful "verify" must have stored a token from Set-Cookie in post; otherwise the
        // sign-in counts as failed.
        if (operation.equals("verify")) require(!vault.read().isEmpty(), "Sesiunea nu a putut fi salvată. Solicită un cod nou.");
        return content;
    }

    /**
     * Asks for slots for one date, or for the server's default range when date is null. Each day's
     * times are filtered with Data.validSlot, then sorted and deduplicated through a TreeSet.
     */
    TreeMap<LocalDate, List<String>> hoursFor(LocalDate date) throws Exception {
        JSONObject days = call("slots", date == null ? Data.obj() : Data.obj("date", date.toString())).getJSONObject("days");
        TreeMap<LocalDate, List<String>> slots = new TreeMap<>();
        Iterator<String> keys = days.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray candidates = days.getJSONArray(key);
            List<String> clean = new ArrayList<>();
            for (int i = 0; i < candidates.length(); i++) if (Data.validSlot(candidates.optString(i))) clean.add(candidates.optString(i));
            slots.put(Data.day(key), new ArrayList<>(new TreeSet<>(clean)));
        }
        // Fails when no day came back, or when a requested date is not among the returned days.
        require(!slots.isEmpty() && (date == null || slots.containsKey(date)), "Nu am găsit calendarul pentru această zi.");
        return slots;
    }

    /**
     * Finds the earliest day with at least one free slot, looking at most 15 days from the first
     * returned date. Days already present are not requested again.
     */
    TreeMap<LocalDate, List<String>> express() throws Exception {
        TreeMap<LocalDate, List<String>> slots = hoursFor(null);
        LocalDate first = slots.firstKey();
        for (int i = 0; i < 15; i++) {
            LocalDate date = first.plusDays(i);
            // Sundays are skipped; if the first date is a Monday, i = 6 is skipped.
            if (date.getDayOfWeek() == DayOfWeek.SUNDAY) continue;
            if (!slots.containsKey(date)) slots.putAll(hoursFor(date));
            // Returns as soon as a day has slots. If all 15 days are empty, the map with every
            // empty day is returned.
            if (!slots.get(date).isEmpty()) return slots;
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        }
        return slots;
    }

    /**
     * Reads name/value attribute pairs from every input tag of the form HTML, with "[]" removed
     * from names, and builds the submission from them.
     */
    static JSONObject prepare(String html, LocalDate date, String time, String name, String email, String phone, String brand) throws Exception {
        Map<String, String> fields = new HashMap<>();
        Matcher inputs = Pattern.compile("(?is)<input\\b[^>]+>").matcher(html);
        while (inputs.find()) {
            Matcher attributes = Pattern.compile("(?i)\\s(name|value)\\s*=\\s*([\"'])(.*?)\\2").matcher(inputs.group());
            String key = "", value = "";
            while (attributes.find()) {
                if ("name".equalsIgnoreCase(attributes.group(1))) key = attributes.group(3).replace("[]", "");
                else value = attributes.group(3);
            }
            if (!key.isEmpty()) fields.put(key, value);
        }
        // The form must be a guest booking for calendar 0 with the expected fields and a 9 to 11
        // digit timestamp, and it must have no captcha fields; otherwise the user is told that the
        // form changed.
        require("booked_add_appt".equals(fields.get("action")) && "guest".equals(fields.get("customer_type")) && "0".equals(fields.get("calendar_id"))
                && fields.containsKey("guest_name") && fields.containsKey("guest_email") && fields.containsKey(PHONE) && fields.containsKey(BRAND)
                && fields.containsKey("appoinment") && fields.containsKey("timestamp") && fields.get("timestamp").matches("\\d{9,11}")
                && !fields.containsKey("captcha_word") && !fields.containsKey("captcha_code"), CHANGED);
        // The form must echo the chosen date and time, which guards against a slot being swapped
        // in between.
        require(date.toString().equals(fields.get("date")) && time.equals(fields.get("timeslot")) && Data.validSlot(time), "Ora nu mai este disponibilă. Alege alt interval.");
        return Data.obj("action", "booked_add_appt", "customer_type", "guest", "guest_name", name, "guest_surname", "", "guest_email", email, "user_id", "", "is_fe_form", true,
                "total_appts", 1, "appoinment", fields.get("appoinment"), "calendar_id", "0", "title", fields.get("title"), "date", date.toString(), "timestamp", fields.get("timestamp"),
                "timeslot", time, PHONE, phone, BRAND, brand);
    }

    /**
     * True only when the reply looks like success. Throws on an "error" status or when the submit
     * itself fails; any other reply gives false.
     */
    boolean book(LocalDate date, String time, String name, String email, String phone, String brand) throws Exception {
        require(hoursFor(date).get(date).contains(time), "Intervalul nu mai este liber. Alege o altă oră.");
        String html = post(Data.obj("action", "booked_new_appointment_form", "date", date.toString(), "timeslot", time, "calendar_id", 0, "title", ""), "");
        JSONObject submit = prepare(html, date, time, name, email, phone, brand);
        String result;
        try {
            result = post(submit, "");
        } catch (Exception error) {
            throw new Problem(UNEXPECTED);
        }
        // The limit -1 keeps empty parts, so "###success" gives an empty status and is accepted
        // only by the final check.
        String status = result.split("###", -1)[0].trim();
        if (status.endsWith("error")) throw new Problem("Cererea a fost refuzată. Verifică ora și datele de contact sau sună la 0700 000 000.");
        // Accepted replies include "success", "OK", "true" and a positive number such as "42"; "0"
        // or any other text gives false.
        return status.matches("(?i)(success|ok|true|[1-9][0-9]*)") || result.startsWith("{\"success\":true") || result.startsWith("###success");
    }
}
