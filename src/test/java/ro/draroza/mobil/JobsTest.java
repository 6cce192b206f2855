package ro.draroza.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import station.StandIn;
import station.Start;

/** One test a job of the app, driven through MainActivity as a user would, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final StandIn station = new StandIn();
    static {
        try { System.setProperty("station.origin", station.start(0)); } catch (IOException error) { throw new AssertionError(error); }
    }
    MainActivity app;

    @Before public void start() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !shown().contains("Verificăm calendarul stației…"));
    }

    // ---- what a user sees and does

    static void waitFor(BooleanSupplier done) throws Exception { assertTrue(Start.await(done)); }

    List<String> shown() { return Start.texts(app.getWindow().getDecorView(), new ArrayList<>()); }

    void see(String part) throws Exception {
        assertTrue(part + " not in " + shown(), Start.await(() -> shown().stream().anyMatch(text -> text.contains(part))));
    }

    /** Visible views whose text or description is exactly that. */
    List<View> views(View view, String text, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) || text.equals(String.valueOf(view.getContentDescription()))) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), text, out);
        return out;
    }

    /** The first view with that text that is, or lies in, something that takes taps. */
    View target(String text) {
        for (View found : views(app.getWindow().getDecorView(), text, new ArrayList<>()))
            for (View view = found; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
                if (view instanceof CompoundButton || view.hasOnClickListeners()) return view;
        return null;
    }

    /** Waits for the view with that text and for the end of any change under way, then taps it. */
    void tap(String text) throws Exception {
        assertTrue(text + " not tappable in " + shown(), Start.await(() -> !app.mutating && target(text) != null));
        target(text).performClick();
    }

    EditText field(String label) throws Exception {
        see(label);
        return app.findViewById(((TextView) views(app.getWindow().getDecorView(), label, new ArrayList<>()).get(0)).getLabelFor());
    }

    void type(String label, String value) throws Exception { field(label).setText(value); }

    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void pick(LocalDate day) {
        ((DatePickerDialog) dialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    Intent started() { return shadowOf(app).getNextStartedActivity(); }

    static LocalDate weekday(int from) {
        LocalDate day = Data.now().plusDays(from);
        while (day.getDayOfWeek().getValue() > 5) day = day.plusDays(1);
        return day;
    }

    static LocalDate firstFree() {
        LocalDate day = Data.now();
        while (station.freeSlots(day).isEmpty()) day = day.plusDays(1);
        return day;
    }

    /** Signs in from the login screen with the code the stand-in mailed. */
    void signIn(String email) throws Exception {
        see("Intră cu e-mailul");
        type("E-mail", email);
        tap("Solicit un cod de acces prin e-mail. Am citit cum sunt folosite datele.");
        tap("Trimite codul de acces");
        see("Verifică mesajele");
        Matcher code = Pattern.compile("(\\d{8})").matcher(station.outbox.get(station.outbox.size() - 1));
        assertTrue(station.outbox.get(station.outbox.size() - 1).startsWith(email.toLowerCase()) && code.find());
        type("Cod de acces", code.group(1));
        tap("Continuă");
        waitFor(() -> !shown().contains("Verifică mesajele") && !shown().contains("Verific sesiunea…"));
    }

    static StandIn.Visit visit(String email, LocalDate day, String slot, boolean approved) {
        synchronized (station) { return station.book(email, day.toString(), slot, approved); }
    }

    // ---- the jobs

    @Test public void homeOffersTheFirstFreeSlotAndKeepsItFresh() throws Exception {
        LocalDate day = firstFree();
        String slot = station.freeSlots(day).get(0);
        see(Data.openingDate(day, Data.now())[0] + "  ·  " + Data.hour(slot));
        visit("altcineva@exemplu.ro", day, slot, false);
        day = firstFree();
        String next = station.freeSlots(day).get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        see(Data.openingDate(day, Data.now())[0] + "  ·  " + Data.hour(next));
        tap("Rezervă rapid");
        see("Cerere de programare");
        see(Data.hours(next));
    }

    @Test public void guestBooksAPickedDayAndHour() throws Exception {
        LocalDate day = weekday(2);
        tap("Vezi toate intervalele");
        tap("Apasă pentru altă dată");
        pick(day);
        see(Data.pretty(day));
        tap("Ziua următoare  ›");
        see(Data.pretty(day.plusDays(1)));
        tap("‹  Ziua anterioară");
        see(Data.pretty(day));
        String slot = station.freeSlots(day).get(0);
        tap(Data.hour(slot));
        tap("Verifică cererea");
        assertNotNull(field("Nume").getError());
        type("Nume", "Ana Pop");
        type("E-mail", "ana.guest@exemplu.ro");
        type("Telefon", "0722 123 456");
        type("Marca autovehiculului", "Dacia");
        tap("Verifică cererea");
        answer(DialogInterface.BUTTON_POSITIVE);
        see("Cerere trimisă");
        tap("Adaugă în calendar");
        Intent event = started();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(Data.instant(day, slot), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        tap("Programările mele");
        signIn("ana.guest@exemplu.ro");
        see("În așteptare");
        see(Data.pretty(day) + "\n" + Data.hours(slot));
    }

    @Test public void signsInWithTheMailedCodeAndKeepsTheSession() throws Exception {
        tap("Programări");
        type("E-mail", "ion@exemplu.ro");
        tap("Trimite codul de acces");
        assertEquals("Confirmă solicitarea codului.", ShadowToast.getTextOfLatestToast());
        signIn("Ion@Exemplu.ro");
        see("Vizitele mele");
        assertTrue(new Session(app).read().matches("[a-f0-9]{64}"));
    }

    @Test public void visitsListUpcomingFirstAndSaveTheReviewChoice() throws Exception {
        visit("vizite@exemplu.ro", Data.now().minusDays(1), "1000-1030", true).review = true;
        StandIn.Visit upcoming = visit("vizite@exemplu.ro", weekday(3), "1100-1130", true);
        tap("Programări");
        signIn("vizite@exemplu.ro");
        see("Confirmată");
        assertTrue(shown().indexOf("Confirmată") < shown().indexOf("Interval trecut"));
        tap("Vreau o invitație prin e-mail la recenzie Google după această vizită.");
        tap("Salvează preferința");
        waitFor(() -> upcoming.review);
        see("Vizitele mele");
        tap("Adaugă în calendar");
        assertEquals("Nordauto · Programare confirmată · 0700 000 000", started().getStringExtra(CalendarContract.Events.DESCRIPTION));
        tap("Actualizează");
        see("Vizitele mele");
    }

    @Test public void movesAVisitToAnotherFreeHour() throws Exception {
        StandIn.Visit moving = visit("muta@exemplu.ro", weekday(2), "1000-1030", false);
        tap("Programări");
        signIn("muta@exemplu.ro");
        tap("Schimbă ora");
        see("Alege noua oră");
        LocalDate day = firstFree();
        String slot = station.freeSlots(day).get(0);
        tap(Data.hour(slot));
        answer(DialogInterface.BUTTON_POSITIVE);
        see("Cererea a fost mutată");
        assertEquals(day + " " + slot, moving.date + " " + moving.slot);
    }

    @Test public void garageAddsAVehicleWithAlertsAndSavesTheExpiry() throws Exception {
        tap("Garaj");
        signIn("garaj@exemplu.ro");
        tap("Adaugă vehicul");
        type("Număr sau denumire", "CJ 01 ABC");
        tap("Alege data");
        pick(Data.now().plusDays(20));
        tap("7 zile");
        tap("Salvează vehiculul");
        assertEquals("Acord pentru alerte", shadowOf(dialog()).getTitle());
        tap("Doresc e-mailuri pentru termenele alese. Le pot opri oricând.");
        tap("Salvează vehiculul");
        see("Expiră în 20 zile");
        see("Alerte la 7 zile");
        tap("Salvează termenul");
        Intent event = started();
        assertTrue(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        assertEquals("Expirare ITP · CJ 01 ABC", event.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test public void garageSearchesPagesEditsAndRemoves() throws Exception {
        tap("Garaj");
        signIn("multe@exemplu.ro");
        synchronized (station) {
            for (int i = 1; i <= 13; i++) station.garages.get("multe@exemplu.ro").cars.add(Data.obj("id", "m" + i, "label", "Mașina " + i, "date", Data.now().plusDays(40 + i).toString(), "fleet", false));
        }
        tap("Actualizează lista");
        see("Mai multe vehicule");
        tap("Mai multe vehicule");
        see("Mașina 13");
        type("Caută în listă", "masina 1 3");
        waitFor(() -> !shown().contains("Mașina 12") && shown().contains("Mașina 13"));
        tap("Editează");
        type("Număr sau denumire", "Dubă 13");
        tap("Salvează vehiculul");
        tap("Mai multe vehicule");
        see("Dubă 13");
        type("Caută în listă", "dubă");
        tap("Editează");
        tap("Șterge vehiculul");
        answer(DialogInterface.BUTTON_POSITIVE);
        see("12 vehicule");
        assertFalse(shown().contains("Dubă 13"));
    }

    @Test public void fleetImportsAPickedFileAndExportsCsv() throws Exception {
        tap("Flota firmei");
        signIn("flota@exemplu.ro");
        tap("Importă");
        type("Denumire și data expirării", "Dubă 1;16.03.2027\nDubă 1;17.03.2027");
        tap("Verifică importul");
        assertEquals("Verifică lista", shadowOf(dialog()).getTitle());
        tap("Alege un fișier");
        Intent load = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, load.getAction());
        Uri file = Uri.parse("content://fisiere/flota.csv");
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("Dubă 1;16.03.2027\nDubă 2\t2027-08-27\n".getBytes(StandardCharsets.UTF_8)));
        shadowOf(app).receiveResult(load, MainActivity.RESULT_OK, new Intent().setData(file));
        waitFor(() -> app.csvBox.getText().toString().startsWith("Dubă 1;16.03.2027"));
        tap("Verifică importul");
        answer(DialogInterface.BUTTON_POSITIVE);
        see("2 vehicule");
        tap("Exportă CSV");
        Intent save = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        Uri target = Uri.parse("content://fisiere/export.csv");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, written);
        shadowOf(app).receiveResult(save, MainActivity.RESULT_OK, new Intent().setData(target));
        waitFor(() -> "Fișier salvat.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Dubă 1;16.03.2027\nDubă 2;27.08.2027\n", written.toString());
    }

    @Test public void freeSlotAlertIsSetAndStopped() throws Exception {
        tap("Alerte de loc liber");
        signIn("alerta@exemplu.ro");
        tap("Activează alerta");
        assertEquals("Alege ziua și confirmă acordul pentru e-mail.", ShadowToast.getTextOfLatestToast());
        tap("Alege data");
        pick(weekday(2));
        ((Spinner) find(app.getWindow().getDecorView(), Spinner.class)).setSelection(1);
        tap("Vreau un e-mail când apare un loc liber în acest interval.");
        tap("Activează alerta");
        see("Alerte active");
        see(Data.PERIODS[1]);
        assertEquals("morning", station.garages.get("alerta@exemplu.ro").watches.get(0).optString("range"));
        tap("Oprește alerta");
        waitFor(() -> station.garages.get("alerta@exemplu.ro").watches.isEmpty() && !shown().contains("Alerte active"));
    }

    @Test public void accountLogsOut() throws Exception {
        tap("Contul meu");
        signIn("cont@exemplu.ro");
        see("Spațiul tău");
        tap("Ieși din cont");
        waitFor(() -> "Ai ieșit din cont.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", new Session(app).read());
        see("ITP EXPRESS");
    }

    @Test public void accountErasesTheGarage() throws Exception {
        tap("Contul meu");
        signIn("sterge@exemplu.ro");
        station.garages.get("sterge@exemplu.ro").cars.add(Data.obj("id", "x", "label", "Vechi", "date", "2027-01-01"));
        tap("Șterge garajul");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && "Garajul a fost șters.".equals(String.valueOf(shadowOf(dialog()).getMessage())));
        assertTrue(station.garages.get("sterge@exemplu.ro").cars.isEmpty());
        assertEquals("", new Session(app).read());
    }

    @Test public void vignetteDeadlineIsReadFromPastedTextAndSaved() throws Exception {
        LocalDate expiry = Data.now().plusDays(40);
        tap("Verifică rovinieta");
        type("Data expirării", "31.02.2027");
        see("Alege data sau lipește doar termenul.");
        tap("Salvează pe acest telefon");
        assertNotNull(field("Data expirării").getError());
        type("Data expirării", "Rovinieta e valabilă până la " + Data.date(expiry) + ", ora 23:59");
        assertEquals(Data.date(expiry), field("Data expirării").getText().toString());
        tap("Salvează pe acest telefon");
        see("Mașina 1");
        see("Expiră în 40 zile");
        tap("Adaugă în calendar");
        assertTrue(started().getStringExtra(CalendarContract.Events.DESCRIPTION).startsWith("Confirmă valabilitatea la CNAIR."));
        tap("Verifică la CNAIR ↗");
        assertEquals("https://portal.etoll.ro/web/guest/verificare-rovinieta", started().getDataString());
    }

    @Test public void vehicleCheckWithinLimitsOffersBooking() throws Exception {
        tap("Pot veni la ITP?");
        type("Masă efectivă (kg)", "1650");
        type("Înălțime (m)", "1,70");
        type("Distanța de la axa spate la capătul din față (m)", "3,8");
        tap("Verifică încadrarea");
        assertEquals("În limitele stației", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        see("Alege ziua și ora");
    }

    @Test public void documentsChecklistCountsTicks() throws Exception {
        tap("Ce acte aduc?");
        tap("Certificatul de înmatriculare (talonul)");
        tap("Polița RCA valabilă la data inspecției");
        see("2 din 4 documente bifate");
    }

    @Test public void assistantAnswersWithLinksAndFollowUps() throws Exception {
        tap("Ajutor");
        tap("Cât durează?");
        see("Un ITP obișnuit durează aproximativ 30 de minute.");
        tap("Vezi orele");
        see("Alege ziua și ora");
        tap("Ajutor");
        type("Ce vrei să afli?", "What documents do I need?");
        tap("Întreabă");
        see("Bring your ID, the registration certificate");
        tap("Sursa RAR");
        assertEquals("https://www.rarom.ro/?p=666", started().getDataString());
        type("Ce vrei să afli?", "Cum verific rovinieta?");
        tap("Întreabă");
        tap("Verifică rovinieta");
        see("Este valabilă rovinieta?");
        tap("Ajutor");
        type("Ce vrei să afli?", "Cum anulați o programare?");
        tap("Întreabă");
        see("Pentru anulare sau întârziere sună la 0700 000 000.");
    }

    @Test public void assistantBooksTheFirstOfferedHour() throws Exception {
        tap("Ajutor");
        type("Ce vrei să afli?", "Vreau o programare");
        tap("Întreabă");
        waitFor(() -> app.bluLast != null);
        String date = Data.rows(app.bluLast, "rows").get(0).optString("date");
        String slot = Data.rows(app.bluLast, "rows").get(0).optJSONArray("slots").optString(0);
        type("Ce vrei să afli?", "prima");
        tap("Întreabă");
        see("Confirmă programarea");
        type("Nume", "Pop");
        type("Prenume", "Ana");
        type("Telefon", "123");
        type("E-mail", "blu@exemplu.ro");
        type("Marca autovehiculului", "Dacia");
        tap("Confirmă programarea");
        assertNotNull(field("Telefon").getError());
        type("Telefon", "0722 123 456");
        tap("Confirmă programarea");
        see("Programare confirmată");
        assertTrue(station.visits.stream().anyMatch(visit -> visit.email.equals("blu@exemplu.ro") && visit.date.equals(date) && visit.slot.equals(slot) && visit.approved));
    }

    @Test public void contactOpensDialerMapAndDataNotice() throws Exception {
        tap("Sună");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        tap("Traseu");
        assertEquals("geo", started().getData().getScheme());
        tap("Ajutor");
        tap("Cum folosim datele");
        assertEquals("Datele tale", shadowOf(dialog()).getTitle());
    }

    final int[] waves = {0};

    /** Lets seconds pass on the main looper and gives how many waves have started by then. */
    int later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return waves[0];
    }

    @Test public void bluWavesOnlyWhileShown() throws Exception {
        BluWave blu = (BluWave) find(app.getWindow().getDecorView(), BluWave.class);
        java.lang.reflect.Field field = BluWave.class.getDeclaredField("wave");
        field.setAccessible(true);
        ((Animator) field.get(blu)).addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) { waves[0]++; }
        });
        int top = 0;
        for (View view = blu; view != app.scroll; view = (View) view.getParent()) top += view.getTop();
        app.scroll.scrollTo(0, 5000);
        // The host's part: Robolectric's window manager does not tell the window it is shown.
        app.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        assertEquals(0, later(10));
        app.scroll.scrollTo(0, top);
        assertTrue(later(1) > 0);
        assertTrue(later(3) > 1);
        blu.setVisibility(View.GONE);
        int seen = waves[0];
        assertEquals(seen, later(10));
        blu.setVisibility(View.VISIBLE);
        assertTrue(later(1) > seen);
        app.scroll.scrollTo(0, 5000);
        seen = later(1);
        assertEquals(seen, later(10));
        app.scroll.scrollTo(0, top);
        assertTrue(later(1) > seen);
        tap("Ajutor");
        seen = waves[0];
        assertEquals(seen, later(10));
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void navigationKeepsABackStackAndLocksDuringAChange() throws Exception {
        tap("Ajutor");
        tap("Acte necesare");
        see("Înainte de plecare");
        tap("Înapoi");
        see("Ce vrei să afli?");
        app.onBackPressed();
        see("ITP EXPRESS");
        tap("Contul meu");
        type("E-mail", "masca@exemplu.ro");
        tap("Solicit un cod de acces prin e-mail. Am citit cum sunt folosite datele.");
        tap("Trimite codul de acces");
        assertEquals(View.VISIBLE, app.mask.getVisibility());
        app.onBackPressed();
        assertEquals("Așteaptă rezultatul operațiunii.", ShadowToast.getTextOfLatestToast());
        see("Verifică mesajele");
        assertEquals(View.GONE, app.mask.getVisibility());
        app.onBackPressed();
        see("ITP EXPRESS");
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
