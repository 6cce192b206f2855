/*
 * STAND-IN for the station's web endpoint (/wp-admin/admin-ajax.php), which can't be had here. A
 * small working replacement on the JDK's HTTP server: it keeps the calendar, appointments, garages,
 * sign-in codes and sessions in memory and computes every answer from the requests and that state.
 * E-mail is a stand-in too: each message is printed on the server's output and kept in outbox.
 * Run alone: mvn -B test-compile exec:java -Dexec.mainClass=station.StandIn [-Dstation.port=8080]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandIn {
    static final ZoneId ZONE = ZoneId.of("Europe/Bucharest");
    static final String SESSION = "__Host-bluline_session";
    static final String PHONE = "single-line-text-label---1084457", BRAND = "single-line-text-label---9775731";
    static final List<String> RANGES = Arrays.asList("day", "morning", "afternoon");
    static final SecureRandom random = new SecureRandom();

    /** One appointment of the station's calendar. */
    public static final class Visit {
        public int id; public String email, key, date, slot; public boolean approved, review;
    }
    static final class Code { String pin, flow; long until; }
    public static final class Garage { int version = 1; public List<JSONObject> cars = new ArrayList<>(); public List<JSONObject> watches = new ArrayList<>(); }
    static final class Refused extends Exception { Refused(String text) { super(text); } }

    public final List<Visit> visits = new ArrayList<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Long> sessionEnds = new HashMap<>();
    public final Map<String, Garage> garages = new HashMap<>();
    final Set<String> requests = new HashSet<>();
    /** Every e-mail sent, "to: text", newest last. */
    public final List<String> outbox = new ArrayList<>();
    int next = 1;
    HttpServer server;

    /** Starts on 127.0.0.1 at port (0 for a free one) and gives the origin to hand the app. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wp-admin/admin-ajax.php", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println("Stația de test ascultă la " + new StandIn().start(Integer.getInteger("station.port", 8080)));
    }

    static ZonedDateTime now() { return ZonedDateTime.now(ZONE); }
    static LocalDate today() { return now().toLocalDate(); }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    void mail(String to, String text) {
        outbox.add(to + ": " + text);
        System.out.println("[e-mail către " + to + "] " + text);
    }

    /** Every slot of the opening hours: Monday-Friday 09-17, Saturday 08-13, 30 minutes each. */
    static List<String> hours(LocalDate day) {
        List<String> result = new ArrayList<>();
        int open = day.getDayOfWeek() == DayOfWeek.SATURDAY ? 8 * 60 : 9 * 60, close = day.getDayOfWeek() == DayOfWeek.SATURDAY ? 13 * 60 : 17 * 60;
        if (day.getDayOfWeek() == DayOfWeek.SUNDAY) return result;
        for (int start = open; start < close; start += 30)
            result.add(String.format("%02d%02d-%02d%02d", start / 60, start % 60, (start + 30) / 60, (start + 30) % 60));
        return result;
    }

    /** Minutes from midnight to the slot's start. */
    static int minute(String slot) { return Integer.parseInt(slot.substring(0, 2)) * 60 + Integer.parseInt(slot.substring(2, 4)); }

    static ZonedDateTime begins(String date, String slot) {
        return LocalDateTime.of(LocalDate.parse(date), java.time.LocalTime.of(Integer.parseInt(slot.substring(0, 2)), Integer.parseInt(slot.substring(2, 4)))).atZone(ZONE);
    }

    /** A slot is free when it is in the opening hours, has not started and no appointment holds it. */
    boolean free(String date, String slot) {
        if (!hours(LocalDate.parse(date)).contains(slot) || !begins(date, slot).isAfter(now())) return false;
        for (Visit visit : visits) if (visit.date.equals(date) && visit.slot.equals(slot)) return false;
        return true;
    }

    public List<String> freeSlots(LocalDate day) {
        List<String> result = new ArrayList<>();
        for (String slot : hours(day)) if (free(day.toString(), slot)) result.add(slot);
        return result;
    }

    public Visit book(String email, String date, String slot, boolean approved) {
        Visit visit = new Visit();
        visit.id = next++; visit.email = email; visit.key = hex(16); visit.date = date; visit.slot = slot; visit.approved = approved;
        visits.add(visit);
        return visit;
    }

    /** A freed slot on a watched day and range mails each such watcher once and ends the watch. */
    void freed(String date, String slot) {
        int start = minute(slot);
        for (Map.Entry<String, Garage> garage : garages.entrySet())
            garage.getValue().watches.removeIf(watch -> {
                String range = watch.optString("range");
                boolean hit = watch.optString("date").equals(date) && (range.equals("day") || range.equals("morning") == start < 12 * 60);
                if (hit) mail(garage.getKey(), "S-a eliberat un loc pe " + date + " la " + slot.substring(0, 2) + ":" + slot.substring(2, 4) + ". Alerta s-a încheiat.");
                return hit;
            });
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String reply, action = form.getOrDefault("action", "");
        int status = 200;
        try {
            if (!exchange.getRequestMethod().equals("POST")) { status = 405; reply = ""; }
            else if (action.equals("bluline_center")) reply = center(exchange, new JSONObject(form.getOrDefault("payload", "{}"))).toString();
            else if (action.equals("booked_new_appointment_form")) reply = appointmentForm(form);
            else if (action.equals("booked_add_appt")) reply = addAppointment(form);
            else { status = 400; reply = "0"; }
        } catch (JSONException error) {
            status = 400; reply = "0";
        } catch (RuntimeException error) {
            error.printStackTrace();
            status = 500; reply = "0";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", action.equals("bluline_center") ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** The guest form: its inputs only while the slot is free. */
    String appointmentForm(Map<String, String> form) {
        String date = form.getOrDefault("date", ""), slot = form.getOrDefault("timeslot", "");
        boolean open;
        try { open = free(date, slot); } catch (RuntimeException error) { open = false; }
        if (!open) return "<div class=\"booked-form\"><p>Intervalul nu mai este disponibil.</p></div>";
        StringBuilder html = new StringBuilder("<form class=\"booked-form\">");
        String[][] inputs = {{"action", "booked_add_appt"}, {"customer_type", "guest"}, {"calendar_id", "0"}, {"guest_name", ""}, {"guest_email", ""},
            {PHONE + "[]", ""}, {BRAND + "[]", ""}, {"appoinment", "0"}, {"timestamp", "" + begins(date, slot).toEpochSecond()},
            {"date", date}, {"timeslot", slot}, {"title", form.getOrDefault("title", "").replace("\"", "")}};
        for (String[] input : inputs) html.append("<input type=\"hidden\" name=\"").append(input[0]).append("\" value=\"").append(input[1]).append("\">");
        return html.append("</form>").toString();
    }

    /** Books a guest request as pending; "error###text" when it can't. */
    String addAppointment(Map<String, String> form) {
        String name = form.getOrDefault("guest_name", "").trim(), email = form.getOrDefault("guest_email", "").trim().toLowerCase();
        String date = form.getOrDefault("date", ""), slot = form.getOrDefault("timeslot", "");
        if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "error###Completează numele și adresa de e-mail.";
        try {
            if (!free(date, slot) || !form.getOrDefault("timestamp", "").equals("" + begins(date, slot).toEpochSecond())) return "error###Intervalul nu mai este liber.";
        } catch (RuntimeException error) {
            return "error###Intervalul nu mai este liber.";
        }
        book(email, date, slot, false);
        return "success";
    }

    JSONObject center(HttpExchange exchange, JSONObject data) throws JSONException {
        String op = data.optString("op");
        try {
            return new JSONObject().put("success", true).put("data", operation(exchange, op, data));
        } catch (Refused refused) {
            return new JSONObject().put("success", false).put("data", new JSONObject().put("msg", refused.getMessage()));
        } catch (RuntimeException error) {
            return new JSONObject().put("success", false).put("data", new JSONObject().put("msg", "Cererea nu este validă."));
        }
    }

    static void require(boolean ok, String text) throws Refused { if (!ok) throw new Refused(text); }

    /** The session token that the request's cookie carries, or null. */
    static String token(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) for (String part : cookie.split(";\\s*")) if (part.startsWith(SESSION + "=")) return part.substring(SESSION.length() + 1);
        return null;
    }

    /** The e-mail of the request's session while it lasts, or null. */
    String signedEmail(HttpExchange exchange) {
        Long end = sessionEnds.get(token(exchange));
        return end != null && end > System.currentTimeMillis() ? sessions.get(token(exchange)) : null;
    }

    void endSession(HttpExchange exchange) {
        sessions.remove(token(exchange));
        sessionEnds.remove(token(exchange));
    }

    JSONObject profile(String email) throws JSONException {
        Garage garage = garages.get(email);
        JSONArray list = new JSONArray();
        for (Visit visit : visits) {
            ZonedDateTime start = begins(visit.date, visit.slot);
            if (!visit.email.equals(email) || LocalDate.parse(visit.date).isBefore(today().minusDays(7))) continue;
            list.put(new JSONObject().put("id", visit.id).put("key", visit.key).put("date", visit.date).put("slot", visit.slot)
                    .put("future", start.isAfter(now())).put("approved", visit.approved).put("movable", start.isAfter(now().plusHours(24))).put("review", visit.review));
        }
        return new JSONObject().put("signed", true).put("email", email).put("version", garage.version)
                .put("cars", new JSONArray(garage.cars)).put("visits", list).put("watches", new JSONArray(garage.watches));
    }

    Object operation(HttpExchange exchange, String op, JSONObject data) throws JSONException, Refused {
        switch (op) {
            case "slots": {
                JSONObject days = new JSONObject();
                LocalDate first = data.has("date") ? LocalDate.parse(data.getString("date")) : today();
                for (int i = 0; i < (data.has("date") ? 1 : 7); i++) {
                    LocalDate day = first.plusDays(i);
                    days.put(day.toString(), new JSONArray(day.isBefore(today()) ? new ArrayList<>() : freeSlots(day)));
                }
                return new JSONObject().put("days", days);
            }
            case "start": {
                String email = data.optString("email").trim().toLowerCase();
                require(data.optString("fax").isEmpty(), "Cererea nu a putut fi trimisă.");
                require(data.optBoolean("consent"), "Confirmă solicitarea codului.");
                require(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Verifică adresa de e-mail.");
                Code code = new Code();
                code.pin = String.format("%08d", random.nextInt(100_000_000)); code.flow = hex(16); code.until = System.currentTimeMillis() + 10 * 60_000;
                codes.put(email, code);
                mail(email, "Codul tău de acces este " + code.pin + ". Este valabil 10 minute.");
                return new JSONObject().put("flow", code.flow);
            }
            case "verify": {
                String email = data.optString("email").trim().toLowerCase();
                Code code = codes.get(email);
                require(code != null && code.pin.equals(data.optString("pin")) && code.flow.equals(data.optString("flow")) && code.until > System.currentTimeMillis(),
                        "Codul nu este valid sau a expirat. Solicită un cod nou.");
                codes.remove(email);
                String token = hex(32);
                sessions.put(token, email); sessionEnds.put(token, System.currentTimeMillis() + 12 * 3_600_000L);
                garages.computeIfAbsent(email, ignored -> new Garage());
                exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + token + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=43200");
                return profile(email);
            }
            case "blu_times": return bluTimes(data);
            case "green_day": return new JSONObject().put("slots", new JSONArray(freeSlots(LocalDate.parse(data.getString("date")))));
            case "green_submit": {
                String date = data.optString("date"), slot = data.optString("slot"), email = data.optString("email").trim().toLowerCase();
                require(requests.contains(data.optString("request")), "Oferta a expirat. Cere din nou orele libere.");
                for (String field : new String[]{"first", "last", "phone", "email", "make"}) require(!data.optString(field).trim().isEmpty(), "Completează toate câmpurile.");
                if (!free(date, slot)) return new JSONObject().put("unavailable", true);
                Visit visit = book(email, date, slot, true);
                mail(email, "Programarea #" + visit.id + " este confirmată: " + date + ", " + slot + ".");
                return new JSONObject().put("confirmed", true).put("id", visit.id).put("date", date).put("slot", slot).put("mailed", true);
            }
            default:
        }
        String email = signedEmail(exchange);
        if (email == null) return new JSONObject().put("signed", false);
        Garage garage = garages.get(email);
        switch (op) {
            case "get": return profile(email);
            case "logout": endSession(exchange); return new JSONObject().put("signed", false);
            case "erase":
                require(data.optString("confirm").equals("GARAGE"), "Confirmă ștergerea garajului.");
                garages.put(email, new Garage());
                for (Visit visit : visits) if (visit.email.equals(email)) visit.review = false;
                endSession(exchange);
                return new JSONObject().put("erased", true).put("signed", false);
            case "move": return move(email, data);
            default:
        }
        require(data.optInt("version", -1) == garage.version, "Datele s-au schimbat între timp. Reîncarcă pagina.");
        switch (op) {
            case "save": {
                String id = data.optString("id");
                JSONObject car = id.isEmpty() ? null : find(garage.cars, id);
                require(id.isEmpty() || car != null, "Vehiculul nu mai există.");
                require(!id.isEmpty() || garage.cars.size() < 150, "Garajul are deja 150 de vehicule.");
                JSONObject saved = vehicle(garage, data.optString("label"), data.optString("date"), data.optBoolean("fleet"), days(data), id);
                if (car == null) garage.cars.add(saved.put("id", "" + next++));
                else garage.cars.set(garage.cars.indexOf(car), saved.put("id", id));
                break;
            }
            case "remove":
                require(garage.cars.remove(find(garage.cars, data.optString("id"))), "Vehiculul nu mai există.");
                break;
            case "import": {
                JSONArray rows = data.getJSONArray("rows");
                JSONArray days = days(data);
                require(rows.length() > 0 && garage.cars.size() + rows.length() <= 150, "Depășești 150 de vehicule în cont.");
                Garage trial = new Garage();
                trial.cars.addAll(garage.cars);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    trial.cars.add(vehicle(trial, row.optString("label"), row.optString("date"), true, days, "").put("id", "" + (next + i)));
                }
                next += rows.length();
                garage.cars = trial.cars;
                break;
            }
            case "review": {
                Visit visit = visit(email, data.optInt("visit"));
                require(visit != null, "Programarea nu a fost găsită.");
                visit.review = data.optBoolean("consent");
                break;
            }
            case "watch": {
                LocalDate day;
                try { day = LocalDate.parse(data.optString("date")); } catch (RuntimeException error) { throw new Refused("Alege o zi."); }
                require(!day.isBefore(today()) && !day.isAfter(today().plusDays(45)) && day.getDayOfWeek() != DayOfWeek.SUNDAY, "Alege o zi din următoarele 45, în afară de duminică.");
                require(RANGES.contains(data.optString("range")), "Alege intervalul.");
                require(data.optBoolean("consent"), "Confirmă acordul pentru e-mail.");
                garage.watches.add(new JSONObject().put("id", "" + next++).put("date", day.toString()).put("range", data.optString("range")));
                break;
            }
            case "unwatch":
                require(garage.watches.remove(find(garage.watches, data.optString("id"))), "Alerta nu mai există.");
                break;
            default: throw new Refused("Operațiune necunoscută.");
        }
        garage.version++;
        return profile(email);
    }

    /** The visit with that id in email's calendar, or null. */
    Visit visit(String email, int id) {
        for (Visit item : visits) if (item.id == id && item.email.equals(email)) return item;
        return null;
    }

    static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject item : items) if (item.optString("id").equals(id)) return item;
        return null;
    }

    static JSONArray days(JSONObject data) throws Refused {
        JSONArray days = data.optJSONArray("days");
        if (days == null) days = new JSONArray();
        for (int i = 0; i < days.length(); i++) require(Arrays.asList(30, 7, 2).contains(days.optInt(i)), "Alege alerte la 30, 7 sau 2 zile.");
        require(days.length() == 0 || data.optBoolean("consent"), "Confirmă acordul pentru e-mailuri.");
        return days;
    }

    /** Checks one vehicle against the garage, whose other labels must differ. */
    static JSONObject vehicle(Garage garage, String label, String date, boolean fleet, JSONArray days, String id) throws JSONException, Refused {
        label = label.trim();
        require(!label.isEmpty() && label.length() <= 32, "Denumirea trebuie să aibă între 1 și 32 de caractere.");
        for (JSONObject car : garage.cars)
            require(car.optString("id").equals(id) || !car.optString("label").equalsIgnoreCase(label), "„" + label + "” există deja în garaj.");
        try { LocalDate.parse(date); } catch (RuntimeException error) { throw new Refused("Data pentru „" + label + "” nu este validă."); }
        return new JSONObject().put("label", label).put("date", date).put("fleet", fleet).put("days", days);
    }

    JSONObject move(String email, JSONObject data) throws JSONException, Refused {
        Visit visit = visit(email, data.optInt("id"));
        require(visit != null && visit.key.equals(data.optString("key")), "Programarea nu a fost găsită.");
        require(begins(visit.date, visit.slot).isAfter(now().plusHours(24)), "Programarea nu mai poate fi mutată din aplicație. Sună la stație.");
        String date = data.optString("date"), slot = data.optString("slot");
        require(data.optBoolean("confirm") && free(date, slot), "Intervalul nu mai este liber. Alege altă oră.");
        String oldDate = visit.date, oldSlot = visit.slot;
        visit.date = date; visit.slot = slot; visit.approved = false;
        freed(oldDate, oldSlot);
        mail(email, "Cererea #" + visit.id + " a fost mutată pe " + date + ", " + slot + ". Stația te sună pentru confirmare.");
        return new JSONObject().put("moved", true).put("notified", true);
    }

    /** Days that Blu.plan's "when" names, in order. */
    static List<LocalDate> when(String code) throws Refused {
        LocalDate today = today();
        List<LocalDate> result = new ArrayList<>();
        String[] parts = code.split("-");
        try {
            if (code.equals("any")) for (int i = 0; i < 14; i++) result.add(today.plusDays(i));
            else if (code.matches("\\d{4}-\\d{2}-\\d{2}")) result.add(LocalDate.parse(code));
            else if (code.matches("\\d{1,2}-\\d{1,2}(-\\d{4})?")) {
                LocalDate day = LocalDate.of(parts.length == 3 ? Integer.parseInt(parts[2]) : today.getYear(), Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
                result.add(parts.length < 3 && day.isBefore(today) ? day.plusYears(1) : day);
            } else if (code.matches("day\\d{1,2}")) {
                int n = Integer.parseInt(code.substring(3));
                require(n >= 1 && n <= 31, "Verifică ziua.");
                LocalDate day = today;
                while (day.getDayOfMonth() != n) day = day.plusDays(1);
                result.add(day);
            } else if (code.matches("d[012]")) result.add(today.plusDays(code.charAt(1) - '0'));
            else if (code.matches("w[1-7]n?")) {
                DayOfWeek weekday = DayOfWeek.of(code.charAt(1) - '0');
                result.add(code.endsWith("n") ? today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)).with(TemporalAdjusters.nextOrSame(weekday))
                        : today.with(TemporalAdjusters.nextOrSame(weekday)));
            } else throw new Refused("Nu am înțeles ziua.");
        } catch (java.time.DateTimeException error) {
            throw new Refused("Verifică data.");
        }
        return result;
    }

    JSONObject bluTimes(JSONObject data) throws JSONException, Refused {
        List<LocalDate> days = when(data.optString("when"));
        int from = data.optInt("from", 0), until = data.optInt("until", 24 * 60 - 1);
        JSONArray rows = new JSONArray();
        for (LocalDate day : days) {
            if (rows.length() == 3) break;
            List<String> matching = new ArrayList<>();
            for (String slot : freeSlots(day)) {
                if (minute(slot) >= from && minute(slot) <= until) matching.add(slot);
            }
            if (!matching.isEmpty()) rows.put(new JSONObject().put("date", day.toString()).put("slots", new JSONArray(matching)));
        }
        boolean alternative = rows.length() == 0;
        // Nothing matched: the nearest free slots from the asked day on are offered instead.
        for (LocalDate day = days.get(0).isBefore(today()) ? today() : days.get(0), end = day.plusDays(30); alternative && rows.length() < 3 && day.isBefore(end); day = day.plusDays(1))
        {
            List<String> free = freeSlots(day);
            if (!free.isEmpty()) rows.put(new JSONObject().put("date", day.toString()).put("slots", new JSONArray(free.subList(0, Math.min(6, free.size())))));
        }
        String request = hex(16);
        requests.add(request);
        return new JSONObject().put("request", request).put("rows", rows).put("alternative", alternative);
    }
}
