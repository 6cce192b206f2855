/*
 * Builds the whole interface of an Android booking app in code, with each screen a Runnable that
 * rebuilds its page from scratch. Navigation keeps the current screen and a back stack of earlier
 * ones. display() hides the keyboard, stops the home refresh, bumps a generation counter and then
 * runs the screen. Network and file work goes through request(), which runs it on a small thread
 * pool and drops the result if the screen changed in the meantime; a busy text turns it into a
 * blocking change that locks navigation until it ends. Signed-in areas fetch the session first and
 * draw from the returned profile, while vignette deadlines stay in local preferences.
 */
package ro.draroza.mobil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layout helpers add views with dp margins, so screen builders stay as plain sequences of calls
 * that append to body. Every builder must start with page(), which resets the column and gives
 * body a new empty container.
 */
public class MainActivity extends Activity {
  static final int NAVY = 0xff0a2537, INK = 0xff102f42;
  static final int TEAL = 0xff00677b, SOFT = 0xffc7dce5, SUB = 0xff4b6574;
  static final int GREEN = 0xff076545, RED = 0xffa32d2c;
  static final int PALE = 0xffe3f5f6, WHITE = 0xffffffff;
  static final int MINT = 0xff60e3ed, EDGE = 0xffd7e5ea, BG = 0xfff1f6f9;
  static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
  static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
  /**
   * How long a first-free-slot result on the home screen stays fresh: scheduleOpening waits until
   * this much time has passed since lastCheck before it runs the lookup again.
   */
  private static final long OPENING_VALID_MS = 60_000;

  /**
   * Worker threads for every request(); shutdownNow in onDestroy interrupts whatever is still
   * running there.
   */
  final ExecutorService service = Executors.newFixedThreadPool(3);
  /**
   * Back stack of screen builders: go() pushes the current one, back() pops it and rebuilds it,
   * and rootTab() and completed bookings clear it.
   */
  final ArrayDeque<Runnable> stack = new ArrayDeque<>();
  Station api;
  LinearLayout column, top, body, nav;
  ScrollView scroll;
  TextView load;
  FrameLayout mask;
  /**
   * Builder of the screen now shown. go() pushes it before switching, and mutate() may replace it
   * with a popped entry so that an editor is left off the stack.
   */
  Runnable screen;
  /**
   * generation changes on every display() and makes earlier request() results stale. lookup makes
   * older slot searches on the same screen stale, and conversation does the same for older
   * assistant replies. tab picks the highlighted nav item.
   */
  int tab, generation, lookup, conversation;
  /**
   * profile holds the last signed session returned by the server and is cleared whenever a reply
   * shows the session is gone. bluLast keeps the last slot offer so that a follow-up question can
   * refer to it.
   */
  JSONObject profile, bluLast;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private Runnable refreshOpening;
  /**
   * openingPending stops a second home lookup from starting while one is running. foreground is
   * true between onResume and onPause, so no refresh is posted while the app is hidden.
   */
  private boolean openingPending, foreground;
  /**
   * Elapsed-realtime moment when the last home lookup finished. It is zero after stopOpening,
   * which makes the next scheduled run immediate.
   */
  private long lastCheck;
  /**
   * Days-left labels on the vignette screen, stored with their expiry date so that onResume can
   * recompute the text when the app returns on a later day. Weak keys let the labels of discarded
   * screens be collected.
   */
  final Map<TextView, LocalDate> roadLabels = new WeakHashMap<>();
  /**
   * Date the home screen was built on. onResume rebuilds home when today differs, so the day words
   * and the first offer are recomputed.
   */
  LocalDate homeDate;
  /**
   * csvBox is the text field of the open import screen, and csvPayload is the CSV text waiting for
   * a save location. display() nulls both, so a file result that arrives after leaving those
   * screens is ignored.
   */
  EditText csvBox;
  String csvPayload;
  /**
   * True while a blocking request runs. During that time back, tab switches, go() and every tap()
   * handler refuse to act, so the user cannot leave a half-finished change.
   */
  boolean mutating;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // One Station over an application-context Session is stored in api and used by every call in
    // this activity.
    api = new Station(new Session(getApplicationContext()));
    getWindow().setStatusBarColor(NAVY);
    getWindow().setNavigationBarColor(NAVY);
    // From API 30 the window draws behind the system bars, so the insets listener below has to pad
    // the content itself.
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    // On API 33 and later back gestures arrive through this callback; older versions reach back()
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(NAVY);
    column = vertical(); column.setBackgroundColor(BG);
    root.addView(column, new FrameLayout.LayoutParams(MATCH, MATCH));
    // Padding the root by the system bars, keyboard and cutout keeps the column and the mask clear
    // of them. Returning CONSUMED stops the children from applying the same insets a second time.
    if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((view, window) -> {
      var bars = window.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsets.CONSUMED;
    });
    // Full-screen overlay for blocking requests. Because it is clickable, it swallows every touch
    // aimed at the views beneath while it is visible.
    mask = new FrameLayout(this); mask.setVisibility(View.GONE); mask.setBackgroundColor(0x86082131); mask.setClickable(true);
    var started = vertical(); started.setGravity(Gravity.CENTER); fill(started, WHITE, 20, 20);
    started.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(35), dp(35)));
    // load is the text inside the overlay card; request() sets it to the busy message.
    add(started, load = label("", 15, INK, true), 12);
    mask.addView(started, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER));
    root.addView(mask, new FrameLayout.LayoutParams(MATCH, MATCH));
    // Home is the first screen. rootTab(0) also leaves the stack empty, so page() shows the brand
    // image instead of a back arrow.
    setContentView(root); rootTab(0);
  }
  /**
   * Raising generation makes request() callbacks still in flight return before they touch views.
   * stopOpening removes the pending home refresh from the main handler.
   */
  @Override protected void onDestroy() { stopOpening(); generation++; service.shutdownNow(); super.onDestroy(); }
  @Override public void onBackPressed() { back(); }

  void back() {
    // A blocking request is running, so leaving the screen is refused with a toast; the mask stays
    // until the work ends.
    if (mutating) { toast("Așteaptă rezultatul operațiunii."); return; }
    // The previous screen is rebuilt from its builder. With nothing stacked, a non-home tab falls
    // back to home, and home closes the activity.
    if (!stack.isEmpty()) display(stack.pop());
    else if (tab != 0) rootTab(0); else finish();
  }

  /**
   * Switches to one of the four bottom tabs and drops the whole back stack; it is ignored during a
   * blocking request. 0 is home, 1 visits, 2 garage, and any other value the assistant.
   */
  void rootTab(int next) {
    if (mutating) return;
    stack.clear(); tab = next;
    display(next == 0 ? this::home : next == 1 ? () -> member("visits") :
        next == 2 ? () -> member("garage") : this::help);
  }

  /**
   * Opens a screen over the current one and pushes the current builder so that back() can rebuild
   * it later.
   */
  void go(Runnable next) { if (mutating) return; if (screen != null) stack.push(screen); display(next); }

  /**
   * Every screen change goes through here. Closing the keyboard, stopping the home refresh and
   * bumping generation all happen before the new builder runs, so the builder can start its own
   * refresh and requests under the new generation.
   */
  void display(Runnable next) {
    var input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (getCurrentFocus() != null) input.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    // Clearing csvBox and csvPayload here means only the screen that set them can receive a file
    // result.
    stopOpening(); generation++; screen = next; csvBox = null; csvPayload = null; next.run();
  }

  /**
   * Converts density-independent pixels to whole pixels by rounding. For example, 17 at density
   * 2.625 gives 44.625, which becomes 45.
   */
  int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  LinearLayout vertical() { var layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  /**
   * Horizontal rows center their children vertically, so glyphs and labels of different heights
   * line up.
   */
  LinearLayout horizontal() { var layout = new LinearLayout(this); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
  void pad(View view, int horizontal, int vertical) { view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical)); }

  GradientDrawable shape(int color, int radius) {
    var shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); return shape;
  }

  void fill(View view, int color, int radius, int padding) {
    view.setBackground(shape(color, radius)); pad(view, padding, padding);
  }

  /**
   * Makes any view clickable, with a ripple clipped to a rounded shape; the handler does nothing
   * while a blocking request runs. Calling it again on the same view replaces the earlier action,
   * which home() and dateField() rely on.
   */
  void tap(View view, Runnable action) {
    view.setForeground(new RippleDrawable(ColorStateList.valueOf(0x26008097), null, shape(WHITE, 13)));
    view.setFocusable(true); view.setOnClickListener(ignored -> { if (!mutating) action.run(); });
  }

  void add(LinearLayout layout, View view, int top) {
    var params = new LinearLayout.LayoutParams(MATCH, WRAP); params.topMargin = dp(top);
    layout.addView(view, params);
  }

  /**
   * Zero width with weight 1 makes all siblings added through flex share the row's free width
   * equally. For example, three slot buttons each get a third of the row.
   */
  void flex(LinearLayout layout, View view, int start) {
    var params = new LinearLayout.LayoutParams(0, WRAP, 1); params.leftMargin = dp(start);
    layout.addView(view, params);
  }

  void fixed(LinearLayout layout, View view, int size, int start) {
    var params = new LinearLayout.LayoutParams(dp(size), dp(size)); params.leftMargin = dp(start);
    layout.addView(view, params);
  }

  TextView label(String text, int size, int color, boolean strong) {
    var label = new TextView(this);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size); label.setTextColor(color); label.setText(text);
    // Font padding is removed so text lines up with the dp paddings set around it. Strong text
    // uses the medium sans-serif family rather than a bold style.
    label.setIncludeFontPadding(false); label.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    label.setLineSpacing(dp(2), 1);
    // Headings of 22 sp and above get slightly tighter letter spacing.
    if (size >= 22) label.setLetterSpacing(-0.024f);
    return label;
  }

  /**
   * Creates a label, appends it at full width with the given top margin, and returns it so callers
   * can restyle or update it later.
   */
  TextView line(LinearLayout layout, String text, int size, int color, boolean strong, int top) {
    var label = label(text, size, color, strong); add(layout, label, top); return label;
  }

  void title(String text) { line(body, text, 26, INK, true, 0); }
  void sub(LinearLayout layout, String text) { line(layout, text, 14, SUB, false, 6); }
  void group(String text) { line(body, text, 18, INK, true, 22); }
  /**
   * A note is a single label given its own pale rounded background and padding, rather than a
   * wrapping container.
   */
  void note(LinearLayout layout, String text) { fill(line(layout, text, 14, TEAL, false, 14), PALE, 14, 13); }

  /**
   * White rounded card with a thin border, appended to the given layout. card() is the common
   * case: a card appended to body with a 12 dp gap.
   */
  LinearLayout cardIn(LinearLayout layout, int top) {
    var card = vertical();
    var back = shape(WHITE, 19); back.setStroke(dp(0.8f), EDGE); card.setBackground(back);
    pad(card, 16, 16); add(layout, card, top); return card;
  }
  LinearLayout card() { return cardIn(body, 12); }

  /**
   * Puts two views side by side, sharing the width equally with 10 dp between them.
   */
  void pair(LinearLayout layout, View first, View second, int top) {
    var row = horizontal(); flex(row, first, 0); flex(row, second, 10); add(layout, row, top);
  }

  /**
   * All app buttons are styled TextViews. Reporting the class name as Button makes screen readers
   * announce them as buttons, and the 50 dp minimum height keeps the touch target large.
   */
  TextView key(String text, int fill, int color, Runnable action) {
    var button = label(text, 15, color, true); button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(50)); button.setBackground(shape(fill, 14)); pad(button, 10, 11);
    button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(view, info);
        info.setClassName("android.widget.Button");
      }
    });
    tap(button, action);
    return button;
  }

  /**
   * Three button styles: action is the filled main button and is returned to the caller, light is
   * the pale secondary button, and danger is the red destructive one.
   */
  TextView action(LinearLayout layout, String text, Runnable run) { var button = key(text, TEAL, WHITE, run); add(layout, button, 14); return button; }
  void light(LinearLayout layout, String text, Runnable run) { add(layout, key(text, PALE, TEAL, run), 10); }
  void danger(LinearLayout layout, String text, Runnable run) { add(layout, key(text, 0xffffefed, RED, run), 12); }

  /**
   * Square icon button for a bar. The content description is its only accessible name, because a
   * glyph has no text.
   */
  void icon(LinearLayout layout, String name, int color, String label, Runnable run) {
    var view = new Glyph(this, name, color); fixed(layout, view, 46, 0); pad(view, 11, 11);
    tap(view, run); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    view.setContentDescription(label);
  }

  /**
   * List row with a tinted glyph, a bold line, an optional second line (skipped when empty) and a
   * trailing arrow; the whole row is the tap target.
   */
  void row(LinearLayout layout, String name, String first, String second, Runnable run) {
    var row = horizontal(); pad(row, 0, 9); row.setMinimumHeight(dp(62));
    var glyph = new Glyph(this, name, TEAL); fill(glyph, PALE, 13, 9);
    fixed(row, glyph, 40, 0);
    var labels = vertical();
    line(labels, first, 16, INK, true, 0);
    if (!second.isEmpty()) line(labels, second, 13, SUB, false, 3);
    flex(row, labels, 12);
    fixed(row, new Glyph(this, "next", SUB), 17, 5);
    tap(row, run); add(layout, row, 0);
  }

  void divider(LinearLayout layout) {
    var line = new View(this); line.setBackgroundColor(EDGE);
    // The divider is at least one pixel tall, because 0.65 dp rounds to zero on low-density
    // screens.
    layout.addView(line, new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(0.65f))));
  }

  void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

  /**
   * No dialog is shown once the activity is finishing.
   */
  void alert(String title, String text) {
    if (!isFinishing()) new AlertDialog.Builder(this).setTitle(title).setMessage(text)
        .setPositiveButton("Am înțeles", null).show();
  }

  /**
   * The action runs only from the positive button; the negative button or dismissing the dialog
   * does nothing.
   */
  void confirm(String title, String text, String ok, Runnable yes) {
    new AlertDialog.Builder(this).setTitle(title).setMessage(text)
        .setNegativeButton("Renunță", null).setPositiveButton(ok, (d, i) -> yes.run()).show();
  }

  /**
   * Starts every screen. It empties the column and rebuilds the top bar, a scrolling body and the
   * bottom nav, so builders only append to body after calling it.
   */
  void page(String title) {
    column.removeAllViews();
    top = horizontal(); top.setBackgroundColor(NAVY); pad(top, 9, 7);
    // An empty stack means a root screen, which shows the brand image; deeper screens show a back
    // arrow instead.
    if (stack.isEmpty()) {
      var brand = new ImageView(this); brand.setImageResource(R.drawable.station);
      brand.setScaleType(ImageView.ScaleType.FIT_CENTER); pad(brand, 3, 2);
      var params = new LinearLayout.LayoutParams(dp(63), dp(47)); params.leftMargin = dp(4); top.addView(brand, params);
    } else icon(top, "back", WHITE, "Înapoi", this::back);
    flex(top, label(title, 18, WHITE, true), 7);
    icon(top, "bell", WHITE, "Alerte de loc liber", () -> go(() -> member("watch")));
    icon(top, "person", WHITE, "Contul meu", () -> go(() -> member("account")));
    add(column, top, 0);
    scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    var grid = new FrameLayout(this);
    body = vertical(); body.setPadding(dp(17), dp(17), dp(17), dp(30));
    // On screens 680 dp or wider the content is held to a centered 640 dp column; narrower screens
    // use the full width.
    int width = getResources().getConfiguration().screenWidthDp >= 680 ? dp(640) : MATCH;
    grid.addView(body, new FrameLayout.LayoutParams(width, WRAP, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    scroll.addView(grid, new FrameLayout.LayoutParams(MATCH, WRAP));
    // Zero height with weight 1 lets the scroll area take all the space between the top bar and
    // the nav.
    column.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
    divider(column);
    nav = horizontal(); nav.setBackgroundColor(WHITE); pad(nav, 2, 5);
    String[] icons = {"home", "cal", "car", "chat"};
    String[] names = {"Acasă", "Programări", "Garaj", "Ajutor"};
    for (int item = 0; item < 4; item++) {
      // selected is true for the current tab. It drives the tint, the pale pill behind the glyph
      // and the bold caption.
      int choice = item; var selected = tab == item;
      var button = vertical(); button.setGravity(Gravity.CENTER); pad(button, 0, 4);
      var glyph = new Glyph(this, icons[item], selected ? TEAL : SUB);
      View center = glyph; glyph.setBackground(shape(selected ? PALE : WHITE, 18)); pad(center, 0, 4);
      // The fourth tab shows the assistant image in place of its glyph.
      if (item == 3) center = bluImage();
      button.addView(center, new LinearLayout.LayoutParams(dp(55), dp(30)));
      line(button, names[item], 12, selected ? TEAL : SUB, selected, 4).setGravity(Gravity.CENTER);
      button.setSelected(selected); tap(button, () -> rootTab(choice));
      flex(nav, button, 0);
    }
    add(column, nav, 0);
  }

  /**
   * Work runs on a worker thread and may throw; Result receives its value on the main thread.
   */
  interface Work<T> { T run() throws Exception; }
  interface Result<T> { void accept(T value); }

  <T> void request(String busy, Work<T> background, Result<T> done, Result<String> problem) {
    // Runs work off the main thread and hands its value to done, or an error text to problem (or
    // to a default alert when problem is null). Nothing starts while a blocking request runs, so
    // in that case the caller gets no callback at all.
    if (mutating) return;
    // token ties the result to the screen that asked for it. Any display() in between changes
    // generation, and the result is then dropped.
    int token = generation; boolean changing = busy != null;
    // A busy text marks a change: the mask blocks input until the work ends.
    if (changing) {
      mutating = true; load.setText(busy); mask.setVisibility(View.VISIBLE);
      mask.announceForAccessibility(busy);
    }
    service.execute(() -> {
      T value = null; String text = null;
      // Station.Problem messages reach the user as they are. Any other exception becomes a fixed
      // text; for a change, that text warns that the change may have gone through and should be
      // checked before retrying.
      try { value = background.run(); } catch (Station.Problem error) { text = error.getMessage(); }
      catch (Exception error) { text = changing ? "Rezultatul nu a putut fi confirmat. Verifică datele înainte să repeți operațiunea." : "Nu am reușit să contactăm stația. Verifică internetul și încearcă din nou."; }
      var result = value; var message = text;
      runOnUiThread(() -> {
        // Nothing is touched once the activity is going away.
        if (isDestroyed() || isFinishing()) return;
        // The mask and the lock are released before the generation check, so a blocking request
        // that outlives its screen still unlocks the interface.
        if (changing) { mutating = false; mask.setVisibility(View.GONE); }
        if (token != generation) return;
        if (message != null) {
          if (problem != null) problem.accept(message);
          else alert("Verifică solicitarea", message);
        } else done.accept(result);
      });
    });
  }

  /**
   * Starts another app, and shows an alert instead of crashing when no app can handle the intent.
   */
  void outside(Intent action) {
    try { startActivity(action); }
    catch (ActivityNotFoundException ignored) { alert("Aplicație indisponibilă", "Nu există o aplicație compatibilă pe acest dispozitiv."); }
  }

  /**
   * Opens the dialer with the station number filled in; placing the call is left to the user.
   */
  void call() { outside(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+40700000000"))); }

  /**
   * Opens a maps app at fixed coordinates with a labelled marker. The query part is URL-encoded
   * because it holds parentheses and a comma.
   */
  void map() {
    outside(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.0000000,25.0000000?q="
        + Uri.encode("45.0000000,25.0000000(Nordauto)"))));
  }

  /**
   * Adds a calendar event marked as a request still waiting for confirmation.
   */
  void cal(LocalDate day, String slot, String title) { cal(day, slot, title, false); }

  /**
   * Opens the system calendar's new-event screen with fields prefilled. A null slot makes an
   * all-day event; otherwise the begin time comes from Data.instant on the slot, and the end from
   * Data.instant on the slot text from index 5 onward.
   */
  void cal(LocalDate day, String slot, String title, boolean approved) {
    boolean all = slot == null;
    // All-day events are passed as UTC midnight of the day and end exactly 24 hours later, as the
    // calendar provider expects for all-day entries.
    long begin = all ? day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() : Data.instant(day, slot);
    long end = all ? begin + 86_400_000L : Data.instant(day, slot.substring(5));
    Intent event = new Intent(Intent.ACTION_INSERT)
        .setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, all).putExtra(CalendarContract.Events.TITLE, title)
        .putExtra(CalendarContract.Events.DESCRIPTION, all ?
            "Verifică data din documente. Nordauto · 0700 000 000" :
            "Nordauto · " + (approved ? "Programare confirmată" : "Confirmare telefonică")
            + " · 0700 000 000");
    // Vignette events replace the general description with a pointer to the official toll check.
    if (all && title.startsWith("Rovinietă"))
      event.putExtra(CalendarContract.Events.DESCRIPTION,
          "Confirmă valabilitatea la CNAIR. https://portal.etoll.ro/web/guest/verificare-rovinieta");
    // Only timed events get the station location and the zone of the slot times, so they show at
    // the right hour on a phone set to another zone.
    if (!all) event.putExtra(CalendarContract.Events.EVENT_LOCATION, "Str. Exemplu 10, Localitate")
        .putExtra(CalendarContract.Events.EVENT_TIMEZONE, Data.ZONE.getId());
    outside(event);
  }

  /**
   * Date dialog limited to low..high, both inclusive. DatePicker months are zero-based, hence the
   * -1 going in and the +1 coming out.
   */
  void pickDay(LocalDate start, LocalDate low, LocalDate high, Result<LocalDate> done) {
    var picker = new DatePickerDialog(this, (view, year, month, day) ->
        done.accept(LocalDate.of(year, month + 1, day)),
        start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
    var field = picker.getDatePicker();
    field.setMinDate(low.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
    // The upper limit is 23:59 of the last day, so that day itself stays selectable.
    field.setMaxDate(high.atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    field.setFirstDayOfWeek(Calendar.MONDAY); picker.show();
  }

  /**
   * Labelled one-line text field. The label is tied to the input for screen readers, and a length
   * filter caps what can be typed or pasted at maximum characters.
   */
  EditText field(LinearLayout layout, String title, String hint, int type, int maximum) {
    var label = line(layout, title, 14, INK, true, 14);
    var input = new EditText(this); input.setId(View.generateViewId()); label.setLabelFor(input.getId());
    input.setHint(hint); input.setHintTextColor(0xff617785);
    input.setTextColor(INK); input.setTextSize(16); input.setMaxLines(1); input.setSingleLine(true);
    input.setInputType(type); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
    input.setMinHeight(dp(51)); var back = shape(WHITE, 12); back.setStroke(dp(1), 0xff92adb8);
    input.setBackground(back); pad(input, 13, 10); add(layout, input, 7);
    return input;
  }

  /**
   * Field content with leading and trailing spaces removed; all validation reads through this.
   */
  String text(EditText input) { return input.getText().toString().trim(); }

  CheckBox tick(LinearLayout layout, String text, boolean checked) {
    var input = new CheckBox(this); input.setText(text); input.setChecked(checked);
    input.setTextSize(14); input.setMinHeight(dp(48)); input.setTextColor(INK);
    pad(input, 6, 5); add(layout, input, 6); return input;
  }

  /**
   * Drop-down over a fixed string array. Callers read getSelectedItemPosition and map it to their
   * own parallel arrays.
   */
  Spinner select(LinearLayout layout, String title, String[] values) {
    line(layout, title, 14, INK, true, 13);
    var spinner = new Spinner(this); spinner.setPrompt(title);
    var adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter); spinner.setMinimumHeight(dp(50)); add(layout, spinner, 3);
    return spinner;
  }

  /**
   * Local store for vignette deadlines: each key is the user's name for a car, and each value is
   * an ISO date string.
   */
  SharedPreferences roadPrefs() { return getSharedPreferences("blu_road_v1", MODE_PRIVATE); }

  void openToll() { outside(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.etoll.ro/web/guest/verificare-rovinieta"))); }

  /**
   * Row linking to the vignette screen. With saved entries, the subtitle shows the status of the
   * earliest expiry, found with Collections.min over the dates.
   */
  void roadLink(LinearLayout layout) {
    var all = Road.all(roadPrefs());
    row(layout, "check", "Verifică rovinieta",
        all.isEmpty() ? "CNAIR și data expirării" :
            "Termen salvat · " + Road.status(java.util.Collections.min(all.values())), () -> go(this::road));
  }

  /**
   * Vignette screen: the official check link, then either the first-entry form inline when nothing
   * is saved, or one card per saved entry sorted by expiry.
   */
  void road() {
    page("Rovinietă"); title("Este valabilă rovinieta?");
    var notice = card();
    sub(notice, "Pregătește talonul. Introduci numărul mașinii, seria de șasiu, certificatul și codul de securitate pe portalul oficial.");
    action(notice, "Verifică la CNAIR ↗", this::openToll);
    var all = Road.all(roadPrefs());
    // With no saved entries the form is drawn right here, and saving it rebuilds this screen
    // instead of going back.
    if (all.isEmpty()) { roadForm(null, null); return; }
    group("Termene salvate");
    sub(body, "Calcul după datele introduse de tine. Verifică la CNAIR pentru confirmare.");
    light(body, "+ Adaugă un termen", () -> go(() -> roadEditor(null, null)));
    var names = new ArrayList<>(all.keySet());
    // Soonest expiry first.
    names.sort(java.util.Comparator.comparing(all::get));
    for (String name : names) {
      LocalDate expiry = all.get(name);
      var card = card();
      line(card, name, 18, INK, true, 0);
      sub(card, "Data salvată · " + Data.date(expiry));
      // Past dates show in red and others in teal; onResume reapplies the same rule through
      // roadLabels.
      int color = expiry.isBefore(Data.now()) ? RED : TEAL;
      roadLabels.put(line(card, Road.status(expiry), 17, color, true, 8), expiry);
      // Only deadlines still ahead can be put in the calendar.
      if (!expiry.isBefore(Data.now())) light(card, "Adaugă în calendar", () -> {
        long days = java.time.temporal.ChronoUnit.DAYS.between(Data.now(), expiry);
        // The event is placed ahead of the deadline: 7 days early when more than 7 days remain, 1
        // day early when 2 to 7 remain, otherwise on the day. For example, 10 days left puts it 3
        // days from today, and 5 days left puts it 4 days from today.
        long lead = days > 7 ? 7 : days > 1 ? 1 : 0;
        cal(expiry.minusDays(lead), null, "Rovinietă · " + name + " · termen " + Data.date(expiry));
      });
      pair(card, key("Modifică", PALE, TEAL, () -> go(() -> roadEditor(name, expiry))),
          key("Șterge", 0xffffefed, RED, () -> confirm("Ștergi termenul?",
              name + " · " + Data.date(expiry), "Șterge", () -> {
                // Removal is local only. Calling road() directly redraws the list in place, and
                // after the last entry is removed it shows the inline form.
                roadPrefs().edit().remove(name).apply(); road();
              })), 10);
    }
  }

  /**
   * Opened through go() over the list, so back() returns to a freshly rebuilt list.
   */
  void roadEditor(String original, LocalDate expiry) { page("Rovinietă"); roadForm(original, expiry); }

  void roadForm(String original, LocalDate expiry) {
    group(original == null ? "Salvează data expirării" : "Modifică termenul");
    var card = card(); var all = Road.all(roadPrefs());
    // The suggested name uses the lowest free number. With "Mașina 1" and "Mașina 2" saved, it
    // offers "Mașina 3".
    int number = 1; while (all.containsKey("Mașina " + number)) number++;
    String suggested = "Mașina " + number;
    // A 2000-character limit lets a longer pasted text arrive whole, so the watcher can pick the
    // date out of it.
    var date = field(card, "Data expirării", "ZZ.LL.AAAA sau lipește data", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 2000);
    // State saving and autofill are off, so the field only holds what was typed or pasted on this
    // screen.
    date.setSaveEnabled(false); date.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    var status = line(card, "", 14, TEAL, true, 6);
    // A polite live region reads the parse result aloud as the user types.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    date.addTextChangedListener(new TextWatcher() {
      // Set while the watcher rewrites the text itself, because replace() triggers
      // afterTextChanged again.
      boolean formatting;
      public void beforeTextChanged(CharSequence s,int a,int b,int c){}
      public void onTextChanged(CharSequence s,int a,int b,int c){}
      public void afterTextChanged(Editable value) {
        if (formatting) return;
        LocalDate parsed = Road.parse(value.toString());
        // Longer pasted text is replaced by the recognised date.
        if (value.length() > 10) {
          // When Road.parse finds nothing, the field is emptied rather than left holding the long
          // text. Ten characters is the length of a ZZ.LL.AAAA date.
          formatting = true; value.replace(0, value.length(), parsed == null ? "" : Data.date(parsed));
          formatting = false;
        }
        status.setText(parsed == null ? "Alege data sau lipește doar termenul." :
            Data.date(parsed) + " · " + Road.status(parsed));
      }
    });
    // Setting the text after the watcher is attached fills the status line for an existing entry
    // straight away.
    if (expiry != null) date.setText(Data.date(expiry));
    light(card, "Alege data", () -> {
      LocalDate parsed = Road.parse(text(date));
      // The picker opens on the date already typed, or on today, within fixed outer limits.
      pickDay(parsed == null ? Data.now() : parsed, LocalDate.of(2020, 1, 1),
          LocalDate.of(2099, 12, 31), chosen -> date.setText(Data.date(chosen)));
    });
    var label = field(card, "Denumire opțională", suggested, InputType.TYPE_CLASS_TEXT, 16);
    if (original != null) label.setText(original);
    sub(card, "Doar denumirea și data se salvează pe acest telefon, separat de cont. Evită datele personale. Le poți șterge oricând.");
    action(card, "Salvează pe acest telefon", () -> {
      LocalDate parsed = Road.parse(text(date));
      if (parsed == null) { date.setError("Verifică data de expirare."); date.requestFocus(); return; }
      String name = text(label).isEmpty() ? suggested : text(label);
      // Names must be unique. An edit may keep its own name (compared ignoring case), but a clash
      // with another saved name is refused.
      if (all.containsKey(name) && !name.equalsIgnoreCase(original)) {
        label.setError("Alege o altă denumire."); label.requestFocus(); return;
      }
      var edit = roadPrefs().edit();
      // Renaming removes the old key in the same edit, so the entry moves rather than being
      // copied.
      if (original != null) edit.remove(original);
      edit.putString(name, parsed.toString()).apply();
      // all was read when the form was built. If it was empty, the form sits inline on the
      // vignette screen, which is rebuilt; otherwise the editor returns to the list.
      if (all.isEmpty()) road(); else back();
      toast("Termen salvat pe telefon.");
    });
    if (all.isEmpty()) sub(body, "Zilele se calculează automat după data introdusă. Confirmarea oficială o primești la CNAIR.");
  }

  /**
   * Cancels the home refresh and forgets its state. display() calls this on every screen change,
   * so the refresh lives only while home is shown.
   */
  private void stopOpening() {
    if (refreshOpening != null) ui.removeCallbacks(refreshOpening);
    refreshOpening = null; openingPending = false; lastCheck = 0;
  }

  /**
   * Posts the next home refresh so it fires OPENING_VALID_MS after the last finished one, or at
   * once if that time has already passed. Nothing is posted while in the background or while a
   * lookup is running. For example, a check that finished 45 s ago is posted 15 s ahead.
   */
  private void scheduleOpening() {
    if (refreshOpening == null || !foreground || openingPending) return;
    ui.removeCallbacks(refreshOpening);
    long delay = lastCheck + OPENING_VALID_MS - SystemClock.elapsedRealtime();
    ui.postDelayed(refreshOpening, Math.max(0, delay));
  }

  /**
   * Pending refreshes are dropped while the app is hidden; onResume posts them again through
   * scheduleOpening.
   */
  @Override protected void onPause() {
    foreground = false;
    if (refreshOpening != null) ui.removeCallbacks(refreshOpening);
    super.onPause();
  }

  /**
   * Marks the lookup as finished and starts the wait for the next one; it runs after success and
   * after failure alike.
   */
  private void openingComplete() { openingPending = false; lastCheck = SystemClock.elapsedRealtime(); scheduleOpening(); }

  /**
   * Puts the home card back to its plain state before each new result, so shortcut buttons from an
   * older offer do not pile up.
   */
  private void clearOffer(TextView value, TextView button, LinearLayout extra, TextView all) {
    value.setContentDescription(null); extra.removeAllViews(); extra.setVisibility(View.GONE);
    all.setVisibility(View.GONE); button.setText("Alege ziua și ora");
    tap(button, () -> bookDay(null, null));
  }

  /**
   * Home screen: the card with the earliest free slot, kept current by refreshOpening, followed by
   * the assistant banner, the vignette link, shortcut tiles and station details.
   */
  void home() {
    homeDate = Data.now();
    page("Nordauto");
    var hero = vertical();
    var drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{NAVY, 0xff0a485e, 0xff006478});
    drawable.setCornerRadius(dp(23)); hero.setBackground(drawable); pad(hero, 20, 19); add(body, hero, 0);
    var kicker = horizontal(); fixed(kicker, new Glyph(this, "time", MINT), 19, 0);
    var express = label("ITP EXPRESS", 13, MINT, true); express.setLetterSpacing(.10f);
    flex(kicker, express, 8); add(hero, kicker, 0);
    var first = line(hero, "Primul loc liber", 29, WHITE, true, 12);
    var detail = line(hero, "Verificăm calendarul stației…", 14, SOFT, false, 5);
    var book = key("Alege ziua și ora", MINT, NAVY, () -> bookDay(null, null));
    add(hero, book, 18);
    var extra = horizontal(); add(hero, extra, 9); extra.setVisibility(View.GONE);
    var all = key("Vezi toate intervalele", 0, WHITE, () -> bookDay(null, null)); all.setVisibility(View.GONE); add(hero, all, 3);
    // Refresh of the first free slot. Every run reports through openingComplete, which schedules
    // the next run.
    refreshOpening = () -> {
      if (openingPending) return;
      // During a blocking request, request() would silently refuse to start and openingPending
      // would stay set forever. The run is therefore retried every 2 s while the app is in front.
      if (mutating) { if (foreground) ui.postDelayed(refreshOpening, 2_000); return; }
      openingPending = true;
      request(null, api::express,
          offers -> { openingComplete(); clearOffer(first, book, extra, all); homeDate = Data.now();
            Map.Entry<LocalDate, List<String>> best = null;
            // The offer map is walked in ascending date order, so the first day with any free hour
            // wins.
            for (var entry : offers.entrySet()) if (!entry.getValue().isEmpty()) { best = entry; break; }
            if (best == null) { first.setText("Alege o altă zi"); detail.setText("Nu am găsit ore în zilele verificate."); return; }
            LocalDate day = best.getKey(); String hour = best.getValue().get(0);
            // Data.openingDate supplies the main text for that day and the detail line.
            String[] opening = Data.openingDate(day, Data.now());
            first.setText(opening[0] + "  ·  " + Data.hour(hour)); detail.setText(opening[1]);
            first.setContentDescription("Primul loc disponibil, " + Data.pretty(day) + ", ora " + Data.hour(hour));
            // The button now opens the request form for that exact hour; tap() replaces the
            // earlier handler.
            book.setText("Rezervă rapid"); tap(book, () -> go(() -> form(day, hour)));
            all.setVisibility(View.VISIBLE);
            // Up to three further hours of the same day become shortcut buttons. With five free
            // hours, the first goes on the main button, the next three go here, and the fifth
            // appears only on the full list.
            for (int i = 1; i < Math.min(4, best.getValue().size()); i++) {
              String slot = best.getValue().get(i); extra.setVisibility(View.VISIBLE);
              var shortcut = key(Data.hour(slot), 0xff205869, WHITE, () -> go(() -> form(day, slot)));
              shortcut.setContentDescription("Alege ora " + Data.hour(slot));
              flex(extra, shortcut, i == 1 ? 0 : 7);
            }
          },
          problem -> { openingComplete(); clearOffer(first, book, extra, all); first.setText("Programare ITP"); detail.setText("Calendar indisponibil. Încearcă din nou sau sună la stație."); });
    };
    // The first run starts right away; later runs come from scheduleOpening.
    refreshOpening.run();
    bluBanner(true, false);
    roadLink(card());
    group("Acces rapid");
    pair(body, tile("car", "Garajul meu", "Mașini și termene", () -> rootTab(2)),
        tile("bell", "Loc liber", "Alertă pe e-mail", () -> go(() -> member("watch"))), 12);
    pair(body, tile("check", "Pot veni la ITP?", "Verifică limitele", () -> go(this::checkCar)),
        tile("fleet", "Flota firmei", "Import și alerte", () -> go(() -> member("fleet"))), 10);
    var station = card();
    row(station, "pin", "Nordauto  ·  Centru", "Str. Exemplu 10, Localitate", this::map);
    divider(station);
    sub(station, "Luni–vineri    09:00 – 17:00\nSâmbătă       08:00 – 13:00\nDuminică      Închis");
    line(station, "ITP ≈ 30 min  ·  Card sau numerar", 14, TEAL, true, 10);
    pair(station, key("Sună", PALE, TEAL, this::call), key("Traseu", TEAL, WHITE, this::map), 13);
    row(body, "docs", "Ce acte aduc?", "Lista pentru vizita la stație", () -> go(this::docs));
  }

  LinearLayout tile(String icon, String title, String subtitle, Runnable action) {
    var tile = vertical(); fill(tile, WHITE, 18, 14); tile.setMinimumHeight(dp(119));
    var glyph = new Glyph(this, icon, TEAL); fill(glyph, PALE, 12, 8); fixed(tile, glyph, 37, 0);
    line(tile, title, 15, INK, true, 11);
    line(tile, subtitle, 13, SUB, false, 3);
    tap(tile, action); return tile;
  }

  /**
   * On return, a home screen built on an earlier day is rebuilt so its day words match today;
   * otherwise only the refresh is rescheduled. The vignette labels below are recomputed by the
   * same rule used when they were drawn.
   */
  @Override protected void onResume() {
    super.onResume(); foreground = true;
    if (tab == 0 && stack.isEmpty() && homeDate != null && !homeDate.equals(Data.now()) && !mutating) rootTab(0);
    else scheduleOpening();
    for (var entry : roadLabels.entrySet()) {
      TextView label = entry.getKey();
      if (label == null) continue;
      label.setText(Road.status(entry.getValue()));
      label.setTextColor(entry.getValue().isBefore(Data.now()) ? RED : TEAL);
    }
    // A signed-in state with no stored session read from api.vault is dropped and the app returns
    // home, so signed-in screens are not left showing.
    if (profile != null && api.vault.read().isEmpty() && !mutating) { profile = null; rootTab(0); }
  }

  /**
   * Opens the slot picker. A non-null existing visit turns the picker into a move of that visit.
   */
  void bookDay(LocalDate day, JSONObject existing) { go(() -> slots(day, existing)); }

  void slots(LocalDate day, JSONObject existing) {
    page(existing == null ? "ITP Express" : "Reprogramare");
    title(existing == null ? "Alege ziua și ora" : "Alege noua oră");
    if (existing != null) note(body, "Programarea actuală · " + Data.date(Data.day(existing.optString("date"))) +
        "  " + Data.hours(existing.optString("slot")) + ". Ora rămâne a ta până la confirmarea mutării.");
    else sub(body, "Orele sunt afișate în ora României. Stația confirmă cererile telefonic.");
    // The results container is kept so lookup and dayList can redraw inside it without rebuilding
    // the page.
    var results = vertical(); add(body, results, 16); lookup(results, day, existing);
  }

  /**
   * Fetches free hours into results. With no start date it asks for the nearest offers and shows
   * the first day that has any, or else the first day returned.
   */
  void lookup(LinearLayout results, LocalDate start, JSONObject existing) {
    // ++lookup makes any earlier search on this screen stale, so a slow reply cannot overwrite a
    // newer day.
    int token = ++lookup; results.removeAllViews();
    line(results, "Caut intervale disponibile…", 16, TEAL, true, 10);
    request(null, () -> start == null ? api.express() : api.hoursFor(start),
        slots -> {
          if (token != lookup) return;
          LocalDate day = start;
          // The keys of the returned map come in ascending order, so this picks the earliest day
          // with a free hour.
          if (day == null) for (LocalDate free : slots.keySet()) if (!slots.get(free).isEmpty()) { day = free; break; }
          if (day == null) day = slots.firstKey();
          dayList(results, day, slots, existing);
        },
        problem -> {
          if (token != lookup) return;
          results.removeAllViews(); note(results, problem);
          action(results, "Încearcă din nou", () -> lookup(results, start, existing));
          light(results, "Sună la stație", this::call);
        });
  }

  void dayList(LinearLayout results, LocalDate day, TreeMap<LocalDate, List<String>> slots, JSONObject existing) {
    results.removeAllViews(); LocalDate today = Data.now(); LocalDate limit = today.plusDays(90);
    var shortcuts = horizontal(); int shortcut = 0;
    // LinkedHashSet keeps the order while dropping repeats. On a Friday, tomorrow is also the next
    // Saturday, so only two tabs appear; on a Saturday, today is that Saturday.
    for (LocalDate quick : new LinkedHashSet<>(Arrays.asList(
        today, today.plusDays(1), today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY))))) {
      // Today and tomorrow are checked first, so a Saturday that is tomorrow is labelled as
      // tomorrow.
      String name = quick.equals(today) ? "Azi" : quick.equals(today.plusDays(1)) ? "Mâine" : "Sâmbătă";
      // Days already in the map show their free count. Others show the short date and are fetched
      // when tapped.
      String meta = slots.containsKey(quick) ? slots.get(quick).size() + " libere" : quick.format(DateTimeFormatter.ofPattern("dd.MM"));
      boolean current = day.equals(quick);
      var tab = key(name + "\n" + meta, current ? TEAL : WHITE, current ? WHITE : TEAL,
          () -> { if (slots.containsKey(quick)) dayList(results, quick, slots, existing); else lookup(results, quick, existing); });
      tab.setTextSize(13); flex(shortcuts, tab, shortcut++ > 0 ? 7 : 0);
    }
    add(results, shortcuts, 0);
    var panel = cardIn(results, 14);
    row(panel, "cal", Data.pretty(day), "Apasă pentru altă dată", () -> pickDay(day, today, limit,
        chosen -> lookup(results, chosen, existing)));
    divider(panel);
    // A copy, so removing the current hour does not alter the shared map.
    var available = new ArrayList<>(slots.get(day));
    // While moving a visit, its current slot is not offered again.
    if (existing != null && day.toString().equals(existing.optString("date")))
      available.remove(existing.optString("slot"));
    if (available.isEmpty())
      note(panel, day.getDayOfWeek() == DayOfWeek.SUNDAY ? "Duminică stația este închisă." :
          "Nu sunt intervale disponibile în această zi.");
    LinearLayout row = null;
    for (int i = 0; i < available.size(); i++) {
      String slot = available.get(i);
      // Three buttons per row; a new row starts at every index divisible by 3.
      if (i % 3 == 0) { row = horizontal(); add(panel, row, 9); }
      var button = key(Data.hour(slot), PALE, TEAL, () -> {
        if (existing == null) go(() -> form(day, slot)); else move(existing, day, slot);
      });
      flex(row, button, i % 3 == 0 ? 0 : 6);
    }
    // The last row is padded with weighted empty spaces so its buttons keep a third of the width
    // each. For example, seven hours give rows of 3, 3 and 1, plus two spaces.
    if (row != null) while (row.getChildCount() < 3) flex(row, new android.widget.Space(this), 6);
    if (!available.isEmpty()) sub(panel, "Selectează ora de începere. Vei vedea intervalul complet înainte să confirmi.");
    var moves = horizontal(); add(results, moves, 10);
    // Day stepping stays inside today..today+90.
    if (day.isAfter(today)) flex(moves, key("‹  Ziua anterioară", WHITE, TEAL, () -> lookup(results, day.minusDays(1), existing)), 0);
    if (day.isBefore(limit)) flex(moves, key("Ziua următoare  ›", WHITE, TEAL, () -> lookup(results, day.plusDays(1), existing)), 6);
    // The alert offer matches the 45-day range of the alert screen and is hidden on Sundays, which
    // that screen refuses.
    if (!day.isAfter(today.plusDays(45)) && day.getDayOfWeek() != DayOfWeek.SUNDAY)
      row(results, "bell", "Anunță-mă când apare un loc", "Primești un singur e-mail",
          () -> go(() -> member("watch", day)));
    light(results, "Sună la 0700 000 000", this::call);
  }

  /**
   * Booking request form for a chosen hour. All input is checked here and then shown in a
   * confirmation dialog before the request is sent.
   */
  void form(LocalDate day, String slot) {
    page("Cerere de programare");
    title(Data.pretty(day)); line(body, Data.hours(slot), 23, TEAL, true, 6);
    sub(body, "Str. Exemplu 10, Localitate");
    var panel = card(); line(panel, "Date pentru confirmare", 17, INK, true, 0);
    var name = field(panel, "Nume", "Nume și prenume", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 70);
    var email = field(panel, "E-mail", "Adresa pentru programări", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 160);
    if (profile != null) email.setText(profile.optString("email"));
    var phone = field(panel, "Telefon", "07xx xxx xxx", InputType.TYPE_CLASS_PHONE, 25);
    var car = field(panel, "Marca autovehiculului", "Ex. Dacia", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_FLAG_CAP_WORDS, 48);
    sub(panel, "Stația va folosi aceste date pentru programare și confirmarea telefonică.");
    privacyButton(panel);
    action(body, "Verifică cererea", () -> {
      String finalName = text(name), finalEmail = text(email);
      // Spaces, parentheses and hyphens are removed before the check, so a ten-digit number typed
      // in groups passes.
      String finalPhone = text(phone).replaceAll("[ ()-]", "");
      String finalCar = text(car);
      if (finalName.length() < 2) { name.setError("Completează numele."); name.requestFocus(); return; }
      if (!Patterns.EMAIL_ADDRESS.matcher(finalEmail).matches()) {
        email.setError("Verifică adresa."); email.requestFocus(); return;
      }
      // An optional plus sign followed by 9 to 15 digits.
      if (!finalPhone.matches("\\+?\\d{9,15}")) {
        phone.setError("Verifică numărul."); phone.requestFocus(); return;
      }
      if (finalCar.isEmpty()) { car.setError("Completează marca."); car.requestFocus(); return; }
      confirm("Trimiți cererea?", Data.pretty(day) + "  ·  " + Data.hours(slot) + "\n" +
          finalCar + "\n\n" + finalName + "\n" + finalEmail + "\n" + finalPhone +
          "\n\nStația te va suna pentru confirmare.", "Trimite cererea",
          () -> request("Verific ora și trimit…", () -> api.book(day, slot, finalName,
              finalEmail, finalPhone, finalCar), booked -> {
                // The stack holds only home, so back from the receipt lands there rather than on
                // the sent form.
                stack.clear(); stack.push(this::home); tab = 0;
                display(() -> receipt(day, slot, booked, false, true));
              }, problem -> {
                // These exact texts, the station's and request()'s for a change that failed on the
                // way, mark a request that may have been sent but whose result could not be
                // confirmed; the receipt then asks the user to check before sending again. The
                // comparison only matches while the wording stays identical.
                if (problem.equals("Stația nu a putut confirma rezultatul. Verifică programările înainte de a trimite altă cerere.")
                    || problem.equals("Rezultatul nu a putut fi confirmat. Verifică datele înainte să repeți operațiunea.")) {
                  stack.clear(); stack.push(this::home); tab = 0;
                  display(() -> receipt(day, slot, false, false, false));
                } else alert("Cerere netrimisă", problem);
              }));
    });
    // With more than one stacked screen, the form returns to the picker it came from; otherwise it
    // opens a new picker for the same day.
    light(body, "Schimbă intervalul", () -> { if (stack.size() > 1) back(); else bookDay(day, null); });
  }

  /**
   * done chooses between a sent receipt and an unconfirmed one, moved switches to the wording for
   * a moved visit, and mailed hides the no-mail note. The calendar button appears only when done
   * is true.
   */
  void receipt(LocalDate day, String slot, boolean done, boolean moved, boolean mailed) {
    page("Nordauto");
    var card = card(); var glyph = new Glyph(this, done ? "done" : "time", TEAL);
    fill(glyph, PALE, 24, 11); fixed(card, glyph, 48, 0);
    line(card, done ? moved ? "Cererea a fost mutată" : "Cerere trimisă" : "Verifică solicitarea",
        23, INK, true, 14);
    line(card, Data.pretty(day) + "\n" + Data.hours(slot), 18, TEAL, true, 12);
    sub(card, done ? "Programarea este în așteptare. Stația te va suna pentru confirmare." :
        "Stația nu a putut confirma rezultatul. Verifică programările înainte de a trimite altă cerere.");
    if (done && !mailed) note(card, "E-mailul nu a putut fi trimis. Verifică telefonic.");
    if (done) action(card, "Adaugă în calendar", () -> cal(day, slot, "Nordauto · de confirmat"));
    action(body, "Programările mele", () -> rootTab(1));
    light(body, "Sună la stație", this::call);
  }

  /**
   * Moves a visit after confirmation. The request carries the visit's id and key together with the
   * new date and slot.
   */
  void move(JSONObject old, LocalDate day, String slot) {
    confirm("Confirmi reprogramarea?",
        "Ora actuală\n" + Data.date(Data.day(old.optString("date"))) + "  ·  " + Data.hours(old.optString("slot")) +
        "\n\nOra nouă\n" + Data.date(day) + "  ·  " + Data.hours(slot) +
        "\n\nOra veche se eliberează dacă mutarea reușește. Stația confirmă telefonic noua oră.",
        "Confirm mutarea", () -> request("Verific noul interval…", () -> api.call("move",
            Data.obj("id", old.optInt("id"), "key", old.optString("key"),
                "date", day.toString(), "slot", slot, "confirm", true)), result -> {
              // A reply without moved true clears profile and reopens the visits tab, which checks
              // the session again and reloads the list. A failure does the same reload beneath its
              // alert.
              if (!result.optBoolean("moved")) { profile = null; rootTab(1); return; }
              // Back from the receipt goes to the visits list.
              stack.clear(); stack.push(() -> member("visits"));
              display(() -> receipt(day, slot, true, true, result.optBoolean("notified")));
            }, problem -> { rootTab(1); alert("Verifică programarea", problem); }));
  }

  /**
   * Title for each signed-in area; any unknown area gets the account title.
   */
  String heading(String area) {
    switch (area) { case "garage": return "Garajul meu"; case "visits": return "Programările mele";
      case "fleet": return "Flota firmei"; case "watch": return "Alertă de loc liber"; default: return "Contul meu"; }
  }
  void member(String area) { member(area, null); }

  /**
   * Every signed-in screen passes through here. The session is fetched first, and open() then
   * draws either the area or the login form. On failure the page offers a retry of the same area
   * and day.
   */
  void member(String area, LocalDate day) {
    page(heading(area)); line(body, "Verific sesiunea…", 16, SUB, false, 10);
    request(null, () -> api.call("get", Data.obj()), signed -> open(signed, area, day),
        problem -> { body.removeAllViews(); note(body, problem); action(body, "Reîncearcă", () -> member(area, day)); light(body, "Sună la stație", this::call); });
  }

  /**
   * A reply without signed true means there is no session, so login is shown; otherwise the reply
   * becomes profile and feeds the area screen.
   */
  void open(JSONObject signed, String area, LocalDate day) {
    if (!signed.optBoolean("signed")) { profile = null; login(area, day, ""); return; }
    profile = signed;
    switch (area) {
      case "garage": garage(false); break;
      case "fleet": garage(true); break;
      case "visits": visits(); break;
      case "watch": watch(day); break;
      default: account();
    }
  }

  /**
   * Sign-in by e-mail code. area and day are carried through so the user lands on the screen they
   * asked for.
   */
  void login(String area, LocalDate day, String email) {
    page(heading(area)); title("Intră cu e-mailul");
    String explanation = area.equals("visits") ? "Folosește adresa din cererea de programare pentru a vedea sau a muta vizita." :
        area.equals("garage") ? "Urmărește expirarea ITP pentru mașinile familiei. Alege alerte la 30, 7 sau 2 zile." :
            area.equals("fleet") ? "Importă termenele pentru până la 150 de mașini și alege alertele prin e-mail." :
                area.equals("watch") ? "Alege ziua dorită și află dacă se eliberează o oră. Alerta nu rezervă locul." :
                    "Același garaj și aceleași programări ca pe site.";
    sub(body, explanation);
    var form = card();
    var mail = field(form, "E-mail", "nume@exemplu.ro", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 200); mail.setText(email);
    var consent = tick(form, "Solicit un cod de acces prin e-mail. Am citit cum sunt folosite datele.", false);
    privacyButton(form);
    action(form, "Trimite codul de acces", () -> {
      // Lower-cased with the root locale, so the address does not change with the device language.
      String address = text(mail).toLowerCase(Locale.ROOT);
      if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) { mail.setError("Verifică adresa."); return; }
      if (!consent.isChecked()) { toast("Confirmă solicitarea codului."); return; }
      // A non-empty flow value in the reply identifies this code request; the next step sends it
      // back with the PIN.
      request("Solicit codul…", () -> api.call("start", Data.obj("email", address,
              "fax", "", "consent", true)),
          result -> { if (result.optString("flow").isEmpty()) alert("Cod indisponibil", "Reîncearcă în câteva minute."); else code(area, day, address, result.optString("flow")); }, null);
    });
    sub(form, "Prima autentificare creează automat garajul. Codul este valabil 10 minute. Sesiunea durează până la 12 ore.");
    light(body, "Programează-te fără cont", () -> bookDay(null, null));
  }

  /**
   * Second sign-in step. The PIN must be exactly 8 digits before it is sent together with the
   * e-mail and flow from the first step.
   */
  void code(String area, LocalDate day, String email, String flow) {
    page("Confirmare e-mail"); title("Verifică mesajele");
    sub(body, "Introdu cele 8 cifre trimise la " + email + ". Verifică și dosarul Spam.");
    var form = card(); var pin = field(form, "Cod de acces", "8 cifre", InputType.TYPE_CLASS_NUMBER |
        InputType.TYPE_NUMBER_VARIATION_PASSWORD, 8);
    pin.setLetterSpacing(.15f);
    pin.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    action(form, "Continuă", () -> {
      String digits = text(pin);
      if (!digits.matches("\\d{8}")) { pin.setError("Introdu cele 8 cifre."); return; }
      // On success the PIN is cleared, and the reply, which carries the session state, opens the
      // requested area.
      request("Verific accesul…", () -> api.call("verify", Data.obj("pin", digits,
          "email", email, "flow", flow)),
          result -> { pin.setText(""); open(result, area, day); }, null);
    });
    light(body, "Altă adresă sau cod nou", () -> login(area, day, email));
  }

  /**
   * Account hub. Both logout outcomes clear profile locally; only the message differs.
   */
  void account() {
    page("Contul meu"); title("Spațiul tău"); sub(body, profile.optString("email"));
    var menu = card();
    row(menu, "car", "Garajul meu", "Mașini și alerte de expirare", () -> rootTab(2));
    divider(menu);
    row(menu, "cal", "Programările mele", "Vizite, calendar și recenzii", () -> rootTab(1));
    divider(menu);
    row(menu, "bell", "Alerte de loc liber", "Alege orele care te interesează", () -> go(() -> member("watch")));
    divider(menu);
    row(menu, "fleet", "Flota firmei", "Import și export", () -> go(() -> member("fleet")));
    action(body, "Ieși din cont", () -> request("Închid sesiunea…", () -> api.call("logout", Data.obj()),
        ignored -> { profile = null; rootTab(0); toast("Ai ieșit din cont."); },
        problem -> { profile = null; rootTab(0); alert("Ai ieșit de pe telefon", "Sesiunea nu a putut fi închisă pe server. Expiră automat."); }));
    privacyButton(body);
    // Deleting the garage needs a confirmation dialog and sends a fixed confirm value. profile is
    // cleared either way, and the alert reports whether the reply says the garage was erased.
    danger(body, "Șterge garajul", () -> confirm("Ștergi definitiv garajul?",
        "Ștergi vehiculele, alertele și preferințele de recenzie de pe telefon și de pe site. Programările stației rămân valabile.", "Șterge definitiv",
        () -> request("Șterg garajul…", () -> api.call("erase", Data.obj("confirm", "GARAGE")),
            result -> { profile = null; rootTab(0); alert("Garajul meu", result.optBoolean("erased") ? "Garajul a fost șters." : "Sesiunea a expirat. Intră din nou în cont."); }, null)));
  }

  /**
   * Sends a change for a signed-in area together with the profile's version, then redraws the area
   * from the reply. Without a profile, it first goes through member() to sign in.
   */
  void mutate(String action, JSONObject data, String returnArea, String message) {
    if (profile == null) { member(returnArea); return; }
    // version is read now on the main thread, then written into data on the worker just before the
    // call.
    int version = profile.optInt("version");
    // For save, remove and import, the editor screen is replaced by the popped list builder, so
    // the list is drawn from the reply and back() skips the editor; other actions redraw in place.
    request("Salvez modificările…", () -> { data.put("version", version); return api.call(action, data); },
        result -> { if ((action.equals("save") || action.equals("remove") || action.equals("import")) && !stack.isEmpty()) screen = stack.pop(); open(result, returnArea, null); toast(result.optBoolean("signed") ? message : "Intră din nou în cont."); }, null);
  }

  void visits() {
    page("Programări"); title("Vizitele mele"); sub(body, profile.optString("email"));
    action(body, "Programare nouă", () -> bookDay(null, null));
    var visits = Data.rows(profile, "visits");
    // The sort key is 0 for future visits and 1 for past ones, followed by the ISO date and the
    // slot text. Upcoming visits therefore come first, and each group is in time order.
    visits.sort(java.util.Comparator.comparing(
        item -> (item.optBoolean("future") ? "0" : "1") + item.optString("date") + item.optString("slot")));
    if (visits.isEmpty())
      note(body, "Nu am găsit vizite viitoare sau din ultimele 7 zile. Verifică dacă ai folosit aceeași adresă de e-mail.");
    for (var visit : visits) {
      // Visits whose slot Data.validSlot rejects are skipped.
      if (!Data.validSlot(visit.optString("slot"))) continue;
      LocalDate day = Data.day(visit.optString("date")); String slot = visit.optString("slot");
      boolean future = visit.optBoolean("future"), confirmed = visit.optBoolean("approved");
      var card = card();
      line(card, !future ? "Interval trecut" : confirmed ? "Confirmată" : "În așteptare",
          14, confirmed ? GREEN : SUB, true, 0);
      line(card, Data.pretty(day) + "\n" + Data.hours(slot), 19, INK, true, 7);
      if (future) {
        // Only visits marked movable can be rescheduled here; the others point to the phone.
        if (visit.optBoolean("movable")) action(card, "Schimbă ora", () -> bookDay(null, visit));
        else light(card, "Sună pentru modificări", this::call);
        light(card, "Adaugă în calendar", () -> cal(day, slot, "Nordauto" +
            (confirmed ? "" : " · de confirmat"), confirmed));
      }
      // The review choice is shown for upcoming visits and for past ones that are already opted
      // in.
      if (future || visit.optBoolean("review")) {
        boolean saved = visit.optBoolean("review");
        var review = tick(card, "Vreau o invitație prin e-mail la recenzie Google după această vizită.", saved);
        var save = key("Salvează preferința", PALE, TEAL, () -> mutate("review",
            Data.obj("visit", visit.optInt("id"), "consent", review.isChecked()),
            "visits", "Preferință salvată."));
        // The save button stays hidden until the tick differs from the stored choice.
        add(card, save, 6); save.setVisibility(View.GONE);
        review.setOnCheckedChangeListener((button, value) -> save
            .setVisibility(value == saved ? View.GONE : View.VISIBLE));
      }
    }
    sub(body, "Stația confirmă cererile telefonic. Dacă schimbi ora, actualizează și evenimentul din calendarul telefonului.");
    light(body, "Actualizează", () -> member("visits"));
  }

  /**
   * Garage or fleet list drawn from profile. Fleet mode keeps only vehicles flagged as fleet and
   * adds import and export.
   */
  void garage(boolean fleet) {
    page(fleet ? "Flota firmei" : "Garaj"); title(fleet ? "Flota firmei" : "Mașinile mele");
    sub(body, profile.optString("email"));
    var vehicles = Data.rows(profile, "cars");
    if (fleet) vehicles.removeIf(item -> !item.optBoolean("fleet"));
    // Dates are ISO strings, so text order is date order.
    vehicles.sort(java.util.Comparator.comparing(item -> item.optString("date")));
    int due = 0;
    // Due means expiring within 30 days, which includes vehicles already past their date.
    for (var item : vehicles) if (!Data.day(item.optString("date")).isAfter(Data.now().plusDays(30))) due++;
    var summary = card();
    line(summary, vehicles.size() + (vehicles.size() == 1 ? " vehicul" : " vehicule") + "  ·  " +
        due + " de verificat", 17, INK, true, 0);
    if (!fleet) roadLink(summary);
    action(summary, "Adaugă vehicul", () -> go(() -> edit(null, fleet)));
    if (fleet) {
      pair(summary, key("Importă", PALE, TEAL, () -> go(this::importPage)),
          key("Exportă CSV", PALE, TEAL, () -> {
            if (vehicles.isEmpty()) toast("Flota este goală."); else exportCsv(vehicles);
          }), 9);
      light(summary, "Toate mașinile", () -> rootTab(2));
    } else row(summary, "fleet", "Flota firmei", "Listă, import și export", () -> go(() -> member("fleet")));
    if (vehicles.isEmpty()) {
      note(body, fleet ? "Importă din Excel sau adaugă primul vehicul al firmei." :
          "Adaugă prima mașină și configurează alertele. Poți folosi o denumire internă în locul numărului de înmatriculare.");
    } else {
      // The search field appears only when there are more than three vehicles.
      EditText search = vehicles.size() > 3 ? field(body, "Caută în listă", "Denumire sau număr", InputType.TYPE_CLASS_TEXT, 32) : null;
      var entries = vertical(); add(body, entries, 0);
      // One-element arrays hold the filter and the page size so the lambdas below can change them.
      final String[] filter = {""}; final int[] shown = {12};
      // Held in an array so the lambda can call itself from the button that shows more vehicles.
      final Runnable[] render = new Runnable[1];
      // Redraws the matching vehicles, 12 more each time the list is extended.
      render[0] = () -> {
        entries.removeAllViews(); int count = 0;
        for (var item : vehicles) {
          String label = item.optString("label");
          // Labels are compared after Data.plain and with spaces removed, the same treatment the
          // filter text gets, so spacing differences do not matter.
          if (!Data.plain(label).replace(" ", "").contains(filter[0])) continue;
          count++;
          // Reaching a count above the page size ends the list with a button that raises the size.
          // For example, 30 matches show 12, then 24, then all 30.
          if (count > shown[0]) { light(entries, "Mai multe vehicule", () -> { shown[0] += 12; render[0].run(); }); break; }
          LocalDate expiry = Data.day(item.optString("date"));
          // Days from today to the deadline; negative when overdue.
          long left = java.time.temporal.ChronoUnit.DAYS.between(Data.now(), expiry);
          var card = cardIn(entries, 12);
          String phrase = left < 0 ? "Termen depășit" : left == 0 ? "Expiră azi" : left == 1 ?
              "Expiră mâine" : "Expiră în " + left + " zile";
          // Red for today or earlier, amber within 30 days, green after that.
          line(card, phrase, 14, left <= 0 ? RED : left <= 30 ? 0xff935300 : GREEN, true, 0);
          line(card, label, 19, INK, true, 6);
          JSONArray days = Data.arr(item, "days");
          var alerts = new ArrayList<String>();
          // Only alert days still ahead are listed. With 10 days left and all three chosen, the
          // text lists 7 and 2.
          for (int value : new int[]{30, 7, 2}) if (Data.has(days, value) && value <= left) alerts.add("" + value);
          sub(card, "ITP · " + Data.date(expiry) + (item.optBoolean("fleet") ? "  •  Flotă" : "") + "\n" +
              (alerts.isEmpty() ? "Fără alerte viitoare" : "Alerte la " + String.join(", ", alerts) + " zile"));
          pair(card, key("Programare", TEAL, WHITE, () -> bookDay(null, null)),
              key("Editează", PALE, TEAL, () -> go(() -> edit(item, fleet))), 11);
          row(card, "cal", "Salvează termenul", "În calendarul telefonului", () -> cal(expiry, null, "Expirare ITP · " + label));
        }
        if (count == 0) sub(entries, "Nu am găsit acest vehicul.");
      };
      render[0].run();
      if (search != null) search.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        public void onTextChanged(CharSequence value, int start, int before, int count) {}
        public void afterTextChanged(Editable value) {
          // Every change resets paging to 12 and redraws the list.
          filter[0] = Data.plain(value.toString()).replace(" ", ""); shown[0] = 12; render[0].run();
        }
      });
    }
    sub(body, "Date introduse de tine. Verifică termenul în documentele mașinii sau la RAR și actualizează-l după inspecție.");
    light(body, "Actualizează lista", () -> member(fleet ? "fleet" : "garage"));
  }

  /**
   * Button showing the date held in selected[0], an array shared with the caller. Its action is
   * set after creation because it updates the button's own text.
   */
  TextView dateField(LinearLayout panel, String label, LocalDate[] selected, LocalDate low, LocalDate high) {
    line(panel, label, 14, INK, true, 13);
    var value = key(selected[0] == null ? "Alege data" : Data.date(selected[0]), PALE, TEAL, () -> {});
    tap(value, () -> pickDay(selected[0] == null ? Data.now() : selected[0], low, high,
        chosen -> { selected[0] = chosen; value.setText(Data.date(chosen)); }));
    add(panel, value, 7); return value;
  }

  /**
   * Add or edit form; an empty id marks a new vehicle. The date may be up to five years on either
   * side of today.
   */
  void edit(JSONObject vehicle, boolean forFleet) {
    String area = forFleet ? "fleet" : "garage";
    page(vehicle == null ? "Adaugă vehicul" : "Editează vehiculul");
    var panel = card();
    var label = field(panel, "Număr sau denumire", "CJ 01 ABC sau Mașina 1", InputType.TYPE_CLASS_TEXT, 32);
    if (vehicle != null) label.setText(vehicle.optString("label"));
    var selected = new LocalDate[]{vehicle == null ? null : Data.day(vehicle.optString("date"))};
    dateField(panel, "Data expirării ITP", selected, Data.now().minusYears(5), Data.now().plusYears(5));
    var fleet = tick(panel, "Include în flota firmei", vehicle == null ? forFleet : vehicle.optBoolean("fleet"));
    var alerts = new Reminders(panel, Data.arr(vehicle, "days"));
    action(body, "Salvează vehiculul", () -> {
      if (text(label).isEmpty()) { label.setError("Introdu o denumire."); return; }
      if (selected[0] == null) { toast("Alege data expirării."); return; }
      // Reminders.valid shows its own alert when terms are ticked without consent.
      if (!alerts.valid()) return;
      mutate("save", Data.obj("id", vehicle == null ? "" : vehicle.optString("id"),
          "label", text(label), "date", selected[0].toString(), "fleet", fleet.isChecked(),
          "days", alerts.values(), "consent", alerts.consent.isChecked()), area, "Vehicul salvat.");
    });
    if (vehicle != null) danger(body, "Șterge vehiculul", () -> confirm("Elimini " +
        vehicle.optString("label") + "?", "Se șterg vehiculul și alertele lui din garaj și flotă. Programările rămân valabile.", "Șterge",
        () -> mutate("remove", Data.obj("id", vehicle.optString("id")), area, "Vehicul eliminat.")));
  }

  /**
   * Form for an alert about a freed slot on one day within 45 days, followed by the active alerts
   * from profile, each with a stop button.
   */
  void watch(LocalDate seed) {
    page("Loc liber"); title("Anunță-mă pe e-mail");
    sub(body, "Dacă apare un interval nou, primești un singur mesaj. Alerta nu rezervă locul. Verificările sunt periodice și pot întârzia.");
    var panel = card(); LocalDate[] selected = {seed};
    dateField(panel, "Ziua dorită", selected, Data.now(), Data.now().plusDays(45));
    var period = select(panel, "Interval", Data.PERIODS);
    var consent = tick(panel, "Vreau un e-mail când apare un loc liber în acest interval.", false);
    action(panel, "Activează alerta", () -> {
      if (selected[0] == null || !consent.isChecked()) { toast("Alege ziua și confirmă acordul pentru e-mail."); return; }
      if (selected[0].getDayOfWeek() == DayOfWeek.SUNDAY) { toast("Duminică stația este închisă."); return; }
      // The drop-down position indexes Data.RANGES, which runs parallel to the labels in
      // Data.PERIODS.
      mutate("watch", Data.obj("date", selected[0].toString(), "range",
          Data.RANGES[period.getSelectedItemPosition()], "consent", true), "watch", "Alerta este activă.");
    });
    var watches = Data.rows(profile, "watches");
    if (!watches.isEmpty()) group("Alerte active");
    for (var item : watches) {
      var card = card();
      line(card, Data.pretty(Data.day(item.optString("date"))), 17, INK, true, 0);
      // An unknown stored range gives -1, which is raised to 0 so the first label shows.
      int index = Math.max(0, Arrays.asList(Data.RANGES).indexOf(item.optString("range")));
      sub(card, Data.PERIODS[index]);
      light(card, "Oprește alerta", () -> mutate("unwatch", Data.obj("id", item.optString("id")), "watch", "Alertă oprită."));
    }
    light(body, "Vezi orele disponibile", () -> bookDay(null, null));
  }

  /**
   * Import screen: rows are pasted or loaded from a file into csvBox, checked locally with
   * Data.parse, confirmed, and then sent through mutate().
   */
  void importPage() {
    page("Import flotă"); title("Adaugă mai multe mașini");
    sub(body, "Lipește două coloane din Excel sau alege un fișier CSV ori TXT. Fără antet și fără nume de șoferi. Limita totală este de 150 de vehicule.");
    var panel = card();
    light(panel, "Alege un fișier", () -> {
      var load = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
      load.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*", "application/csv", "application/vnd.ms-excel", "application/octet-stream"});
      // When no document picker exists, the user is told to paste the list instead.
      try { startActivityForResult(load, 18); } catch (ActivityNotFoundException ignored) { toast("Lipește lista direct în câmp."); }
    });
    // Kept in csvBox so the file reader can fill it. Its 12000-character limit is the same one the
    // reader enforces.
    csvBox = field(panel, "Denumire și data expirării", "CJ 01 ABC;16.03.2027\nMașina 2;27.08.2027",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 12000);
    csvBox.setSingleLine(false); csvBox.setMinLines(4); csvBox.setMaxLines(9); csvBox.setGravity(Gravity.TOP | Gravity.START);
    sub(panel, "Folosește ZZ.LL.AAAA sau AAAA-LL-ZZ. Separatori acceptați între coloane — tabulator, virgulă sau punct și virgulă.");
    var alerts = new Reminders(panel, new JSONArray());
    action(body, "Verifică importul", () -> {
      JSONArray rows;
      try { rows = Data.parse(text(csvBox)); }
      catch (IllegalArgumentException problem) { alert("Verifică lista", problem.getMessage()); return; }
      // The 150 limit counts the rows being added plus the cars already in profile.
      if (rows.length() + Data.arr(profile, "cars").length() > Data.FLEET) { alert("Listă prea lungă", "Depășești 150 de vehicule în cont."); return; }
      if (!alerts.valid()) return;
      confirm("Import în flotă", "Adaugi " + rows.length() + " vehicule. " +
          "Dacă există duplicate în garaj sau date nevalide, importul va fi oprit integral.",
          "Importă", () -> mutate("import", Data.obj("rows", rows, "days", alerts.values(),
              "consent", alerts.consent.isChecked()), "fleet", "Flota a fost actualizată."));
    });
  }

  /**
   * The file is written only after the user picks a location, so the CSV text waits in csvPayload
   * until then.
   */
  void exportCsv(List<JSONObject> vehicles) {
    try { csvPayload = Data.csv(vehicles); }
    catch (Exception ignored) { alert("Export indisponibil", "Verifică denumirile vehiculelor."); return; }
    var save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/csv")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_TITLE, "Flota-Nordauto-" + Data.now() + ".csv");
    try { startActivityForResult(save, 19); } catch (ActivityNotFoundException ignored) {
      alert("Export indisponibil", "Alege un manager de fișiere compatibil.");
    }
  }

  /**
   * Results are ignored unless they are OK, carry a uri, and use the content scheme.
   */
  @Override protected void onActivityResult(int request, int result, Intent intent) {
    super.onActivityResult(request, result, intent);
    if (result != RESULT_OK || intent == null || intent.getData() == null) return;
    Uri uri = intent.getData();
    if (!"content".equals(uri.getScheme())) return;
    // 18 reads a picked import file, 19 writes the prepared export.
    if (request == 18 && csvBox != null) request(
        "Citesc fișierul…", () -> {
          // The file is read in 2 KB chunks and abandoned as soon as it passes 56000 bytes.
          try (InputStream source = getContentResolver().openInputStream(uri);
               var bytes = new java.io.ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048]; int count;
            while ((count = source.read(chunk)) != -1) {
              if (bytes.size() + count > 56_000) throw new java.io.IOException();
              bytes.write(chunk, 0, count);
            }
            String value = bytes.toString("UTF-8");
            // After decoding, the text is refused if it is longer than the field limit, contains a
            // NUL, or contains U+FFFD, which decoding puts in place of invalid UTF-8 bytes.
            if (value.length() > 12_000 || value.contains("\0") || value.contains("\uFFFD"))
              throw new java.io.IOException();
            return value;
          }
        },
        text -> csvBox.setText(text), problem -> alert("Fișier incompatibil",
            "Alege un CSV sau TXT în format UTF-8 ori lipește cele două coloane direct din Excel."));
    else if (request == 19 && csvPayload != null) {
      // The payload is taken and cleared first, so a later result cannot write it again.
      String payload = csvPayload; csvPayload = null;
      request("Export în curs…", () -> {
        // Mode wt truncates an existing file before writing.
        try (OutputStream target = getContentResolver().openOutputStream(uri, "wt")) {
          target.write(payload.getBytes(StandardCharsets.UTF_8));
        }
        return true;
      }, ignored -> toast("Fișier salvat."), problem -> alert("Export nereușit", "Alege altă destinație."));
    }
  }

  /**
   * Local eligibility check. Data.check decides from the two selected positions, the three text
   * inputs and the tick, and throws IllegalArgumentException with a user message when the input is
   * bad.
   */
  void checkCar() {
    page("Verificare vehicul"); title("Pot veni la Nordauto?");
    sub(body, "Completează doar datele cunoscute. Verificarea este orientativă și se face pe telefon.");
    var form = card();
    var kind = select(form, "Vehicul", new String[]{"Autoturism", "Autoutilitară de marfă", "Remorcă sau tractor", "Alt tip"});
    var fuel = select(form, "Propulsie", new String[]{"Benzină sau motorină", "Gaz natural comprimat (GNC)", "GPL, electric, hibrid sau alt tip"});
    var mass = field(form, "Masă efectivă (kg)", "Ex. 1650", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 8);
    sub(form, "Folosește masa efectivă a vehiculului, care poate fi diferită de cea maximă autorizată.");
    var height = field(form, "Înălțime (m)", "Ex. 1,70", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 7);
    var length = field(form, "Distanța de la axa spate la capătul din față (m)", "Ex. 3,80", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 7);
    var brake = tick(form, "Vehicul fără servofrână sau care necesită probă de frânare în parcurs.", false);
    action(body, "Verifică încadrarea", () -> {
      String decision;
      try { decision = Data.check(kind.getSelectedItemPosition(), fuel.getSelectedItemPosition(),
          new String[]{text(mass), text(height), text(length)}, brake.isChecked()); }
      catch (IllegalArgumentException problem) { alert("Verifică datele", problem.getMessage()); return; }
      // The decision is a title line followed by the body. The booking button is offered only when
      // the answer starts with the within-limits wording.
      String[] parts = decision.split("\n", 2);
      var dialog = new AlertDialog.Builder(this).setTitle(parts[0]).setMessage(parts[1])
          .setNegativeButton("Închide", null)
          .setNeutralButton("Sună", (ignored, choice) -> call());
      if (decision.startsWith("În limitele")) dialog.setPositiveButton("Programare", (ignored, choice) -> bookDay(null, null));
      dialog.show();
    });
    sub(body, "Stația CJ157 · 3.000 kg, înălțime de cel mult 2 m și maximum 5,2 m de la axa spate la capătul din față.");
  }

  void docs() {
    page("Acte necesare"); title("Înainte de plecare");
    sub(body, "Bifează ce ai pregătit pentru vizită. Lista este temporară.");
    // checked counts the ticked boxes; each change adds or removes one.
    var panel = card(); int[] checked = {0};
    var count = line(panel, "0 din 4 documente bifate", 15, TEAL, true, 0);
    var progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(4);
    add(panel, progress, 8);
    String[] needed = {"Actul de identitate al persoanei care prezintă vehiculul",
        "Certificatul de înmatriculare (talonul)", "Cartea de identitate a vehiculului, în original",
        "Polița RCA valabilă la data inspecției"};
    for (String required : needed) tick(panel, required, false).setOnCheckedChangeListener((ignored, selected) -> {
      progress.setProgress(checked[0] += selected ? 1 : -1);
      count.setText(checked[0] + " din 4 documente bifate");
    });
    note(body, "Pentru mașini în leasing sau situații speciale, verifică telefonic actele înainte să vii.");
    action(body, "Alege o oră", () -> bookDay(null, null));
    light(body, "Sună la stație", this::call);
  }

  /**
   * True when the pattern from Assistant.pattern occurs anywhere in the input, not only as a whole
   * match.
   */
  static boolean matches(String input, String pattern) { return Assistant.pattern(pattern).matcher(input).find(); }

  ImageView bluImage() { var image = new ImageView(this); image.setImageResource(R.drawable.blu);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return image; }
  /**
   * Assistant banner. The full form shows the BluWave view and the compact form the still image;
   * when link is set, the banner opens the assistant tab.
   */
  void bluBanner(boolean link, boolean compact) {
    var hero = horizontal(); var back = shape(0xffe9f8ff, 18); back.setStroke(dp(1), 0xffb9e4ed);
    hero.setBackground(back); pad(hero, 12, 8); fixed(hero, compact ? bluImage() : new BluWave(this), compact ? 58 : 76, 0);
    var words = vertical(); flex(hero, words, 10);
    line(words, compact ? "Programare cu Blu" : "Salut! Sunt Blu.", 18, INK, true, 0);
    line(words, compact ? "Verific ora când confirmi." :
        "Te ajut cu întrebări și programări ITP.", 14, 0xff32576a, false, 3);
    if (link) { fixed(hero, new Glyph(this, "next", TEAL), 18, 4); tap(hero, () -> rootTab(3));
      hero.setContentDescription("Discută cu Blu. Întrebări și programări ITP.");
    }
    add(body, hero, link ? 12 : 0);
  }

  /**
   * Asks for free times for an assistant request and draws them as day headings with hour buttons.
   * Replies that no longer match conversation are dropped.
   */
  void bluTimes(LinearLayout target, JSONObject request, int token, boolean english) {
    var wait = line(target, english ? "Checking availability…" : "Caut locuri libere…", 15, INK, true, 4);
    request(null, () -> api.call("blu_times", request), result -> {
      if (token != conversation) return;
      String requestId = result.optString("request");
      // Only a 32-character lowercase hex request id is accepted; without one the offer cannot be
      // booked.
      if (!requestId.matches("[a-f0-9]{32}")) { wait.setText("Calendar indisponibil. Încearcă din nou."); return; }
      // The reply is kept in bluLast so a follow-up message can pick from it.
      bluLast = result; var rows = Data.rows(result, "rows");
      if (rows.isEmpty()) {
        wait.setText(english ? "No matching times found." :
            "Nu am găsit locuri. Alege altă zi sau cere o alertă.");
        light(target, "Creează o alertă", () -> go(() -> member("watch")));
        return;
      }
      wait.setText(result.optBoolean("alternative") ?
          (english ? "Try one of these alternatives." : "Nu mai am loc în intervalul cerut. Îți propun alte variante.") :
          (english ? "Pick a time to book." : "Ce oră alegi? Apasă pe un interval sau scrie „prima”."));
      for (var row : rows) {
        // Rows with a date that cannot be parsed are skipped.
        LocalDate day; try { day = Data.day(row.optString("date")); } catch (Exception skip) { continue; }
        line(target, Data.pretty(day), 15, INK, true, 12); JSONArray slots = Data.arr(row, "slots");
        LinearLayout line = null;
        // Four buttons per line on screens 385 dp or wider at a font scale up to 1.05, three
        // otherwise.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 385 && getResources().getConfiguration().fontScale <= 1.05;
        int visible = 0;
        for (int item = 0; item < slots.length(); item++) {
          String slot = slots.optString(item); if (!Data.validSlot(slot)) continue;
          if (visible % (wide ? 4 : 3) == 0) { line = horizontal(); add(target, line, 6); }
          var button = key(Data.hour(slot), 0xffdcf7e9, GREEN, () -> openBlu(day, slot, requestId));
          pad(button, 3, 7);
          button.setContentDescription(Data.pretty(day) + " " + Data.hours(slot));
          // visible counts only valid slots, so skipped entries leave no gaps in a line.
          flex(line, button, visible++ % (wide ? 4 : 3) == 0 ? 0 : 6);
        }
      }
    }, problem -> { if (token == conversation) wait.setText(problem); });
  }

  /**
   * Before the form opens, the day is fetched again and the hour must still be listed as free.
   * Bumping conversation drops any older assistant reply.
   */
  void openBlu(LocalDate day, String slot, String requestId) {
    int token = ++conversation;
    request(null, () -> api.call("green_day", Data.obj("date", day.toString())), result -> {
      if (token != conversation) return;
      JSONArray current = Data.arr(result, "slots"); boolean stillFree = false;
      for (int i = 0; i < current.length(); i++) if (slot.equals(current.optString(i))) stillFree = true;
      if (stillFree) go(() -> bluForm(day, slot, requestId));
      else alert("Ora s-a ocupat", "Alege altă oră. Nicio programare nu a fost făcută.");
    }, problem -> { if (token == conversation) alert("Nu am putut verifica ora", problem); });
  }

  /**
   * Booking form for a slot offered by the assistant. It carries the request id of that offer, and
   * a booking counts as done only when the reply echoes it back.
   */
  void bluForm(LocalDate day, String slot, String requestId) {
    page("Asistentul Blu"); bluBanner(false, true);
    var panel = card();
    line(panel, Data.pretty(day), 18, INK, true, 0); line(panel, Data.hours(slot), 22, GREEN, true, 3);
    sub(panel, "Str. Exemplu 10, Localitate");
    var last = field(panel, "Nume", "Nume de familie", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 50);
    var first = field(panel, "Prenume", "Prenumele tău", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 50);
    var phone = field(panel, "Telefon", "07xx xxx xxx", InputType.TYPE_CLASS_PHONE, 24);
    var email = field(panel, "E-mail", "Adresa ta", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 160);
    if (profile != null) email.setText(profile.optString("email"));
    var car = field(panel, "Marca autovehiculului", "Ex. Dacia", InputType.TYPE_CLASS_TEXT |
        InputType.TYPE_TEXT_FLAG_CAP_WORDS, 45);
    sub(panel, "Folosim datele pentru programare, confirmare și reamintirea prin e-mail.");
    action(body, "Confirmă programarea", () -> {
      EditText[] fields = {last, first, phone, email, car};
      for (EditText input : fields) if (text(input).isEmpty()) {
        input.setError("Completează acest câmp."); input.requestFocus(); return;
      }
      if (!Patterns.EMAIL_ADDRESS.matcher(text(email)).matches()) {
        email.setError("Verifică adresa."); email.requestFocus(); return;
      }
      // Dots are stripped as well. Accepted are a 10-digit national number starting with 02, 03 or
      // 07, the same with 40 in front, or, after + or 00, a nonzero digit followed by 7 to 14
      // digits. The text as typed is what gets sent.
      if (!text(phone).replaceAll("[ ().-]", "")
          .matches("(?:0[237]\\d{8}|40[237]\\d{8}|(?:\\+|00)[1-9]\\d{7,14})")) {
        phone.setError("Verifică numărul."); phone.requestFocus(); return;
      }
      var value = Data.obj("date", day.toString(), "slot", slot, "request", requestId,
          "first", text(first), "last", text(last), "phone", text(phone),
          "email", text(email), "make", text(car));
      request("Verific ora și confirm…", () -> api.call("green_submit", value), result -> {
        // Success is shown only when the reply is confirmed, has an id of at least 1, and echoes
        // the same date and slot. Anything else is treated as unconfirmed, and the user is told to
        // check before resending.
        if (result.optBoolean("unavailable")) {
          alert("Ora s-a ocupat", "Alege alt interval în conversație.");
        } else if (result.optBoolean("confirmed") && result.optInt("id") >= 1 && day.toString().equals(result.optString("date")) && slot.equals(result.optString("slot"))) {
          // Back goes home, and the offer is forgotten so a later follow-up cannot reuse it.
          stack.clear(); stack.push(this::home); tab = 0; bluLast = null;
          display(() -> {
            page("Nordauto");
            var done = card(); fixed(done, new BluWave(this), 75, 0);
            line(done, "Programare confirmată", 23, INK, true, 8);
            line(done, Data.pretty(day) + "  ·  " + Data.hours(slot), 18, GREEN, true, 10);
            sub(done, "Programarea #" + result.optInt("id") + "\nStr. Exemplu 10, Localitate");
            note(done, result.optBoolean("mailed") ? "Am trimis confirmarea prin e-mail. Te așteptăm la Nordauto!" :
                "Locul este rezervat. Păstrează numărul programării, e-mailul nu a plecat încă.");
            action(done, "Adaugă în calendar", () -> cal(day, slot, "Nordauto", true));
            action(body, "Programările mele", () -> rootTab(1));
            light(body, "Acasă", () -> rootTab(0));
          });
        }
        else alert("Verifică programările", "Stația nu a putut confirma rezultatul. Verifică programările înainte de a trimite altă cerere.");
      }, problem -> alert("Verifică programarea", problem +
          " Dacă ai pierdut conexiunea, verifică Programările mele înainte să retrimiți."));
    });
    light(body, "Schimbă data sau ora", this::back);
    privacyButton(body);
  }

  /**
   * Assistant tab. Typed or sample questions go to ask(), which redraws the answer container under
   * the field.
   */
  void help() {
    page("Asistentul Blu"); bluLast = null; bluBanner(false, false);
    var panel = card();
    var input = field(panel, "Ce vrei să afli?", "Ex. Aveți loc mâine dimineață?",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 200);
    var answer = vertical();
    Runnable send = () -> { if (text(input).isEmpty()) { input.setError("Scrie o întrebare."); return; }
      String value = text(input); input.setText(""); ask(answer, value); };
    // The keyboard's search key sends the question.
    input.setSingleLine(true); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    input.setOnEditorActionListener((view, code, event) -> {
      if (code != EditorInfo.IME_ACTION_SEARCH) return false; send.run(); return true;
    });
    action(panel, "Întreabă", send); add(panel, answer, 4);
    String[] samples = {"Vreau o programare", "Aveți loc mâine?", "Aveți loc azi?",
        "Cât durează?", "Fără programare?", "Cum pot plăti?", "Ce acte aduc?",
        "Program sâmbătă", "Cum ajung?", "Schimb ora"};
    // Samples are laid out two per row, so the array length must stay even.
    for (int item = 0; item < samples.length; item += 2) {
      String first = samples[item], second = samples[item + 1];
      pair(body, key(first, PALE, TEAL, () -> { input.setText(first); send.run(); }),
          key(second, PALE, TEAL, () -> { input.setText(second); send.run(); }), 9);
    }
    sub(body, "Asistent virtual în română și engleză. Scrie datele personale doar în formularul de programare.");
    var links = card();
    row(links, "docs", "Acte necesare", "Listă de verificare", () -> go(this::docs));
    divider(links); row(links, "check", "Verifică vehiculul", "Limitele stației CJ157", () -> go(this::checkCar));
    divider(links); row(links, "pin", "Deschide harta", "Str. Exemplu 10, Localitate", this::map);
    divider(links); row(links, "phone", "Sună la stație", "0700 000 000", this::call);
    sub(body, "Luni–vineri 09:00–17:00  ·  Sâmbătă 08:00–13:00\ncontact@nordauto.example");
    privacyButton(body);
    sub(body, "Nordauto  ·  Android 1.4.5");
  }

  /**
   * Answers one question. Vignette questions get a fixed reply, booking requests go through
   * Blu.plan, and anything else shows the text from Assistant.answer with its link and follow-up
   * button.
   */
  void ask(LinearLayout answer, String text) {
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(answer.getWindowToken(), 0);
    answer.removeAllViews();
    // Vignette and toll words are matched as whole words in the Data.plain text. A match answers
    // locally and cancels any pending slot reply.
    if (Pattern.compile("(?:^| )(?:(?:ro)?vi(?:g)?n(?:i)?et[a-z]*|vignette|e ?toll|taxa de drum)(?: |$)").matcher(Data.plain(text)).find()) {
      conversation++; bluLast = null; boolean english = Data.plain(text).contains("vignette");
      note(answer, english ? "Use the official CNAIR form with your registration certificate. Save the expiry date on this device to track the days left." :
          "Verifică rovinieta pe portalul CNAIR, cu talonul la îndemână. Salvează data expirării în Nordauto ca să vezi automat câte zile mai ai.");
      action(answer, english ? "Check vignette" : "Verifică rovinieta", () -> go(this::road));
      return;
    }
    // Assistant.answer returns an array: [0] is passed to Blu.plan and tested for book, [1] is the
    // reply text, [2] picks the follow-up button, [3] is an optional link, and [4] gives the
    // language.
    String[] reply = Assistant.answer(text); int token = ++conversation;
    // bluLast is used once. It is cleared right after planning and set again only when a new offer
    // arrives.
    JSONObject booking = Blu.plan(text, reply[0], bluLast);
    bluLast = null;
    line(answer, text, 14, TEAL, false, 2);
    if (booking != null) {
      // A choice means the user picked from the previous offer, so it goes straight to the
      // free-slot check.
      if (booking.has("choice")) {
        openBlu(Data.day(booking.optString("date")), booking.optString("choice"), booking.optString("request"));
        return;
      }
      // Without an error, the plan itself becomes the request body for the time search.
      if (booking.has("error")) note(answer, booking.optString("error"));
      else { bluTimes(answer, booking, token, "en".equals(reply[4])); scroll.smoothScrollTo(0, 0); }
      return;
    }
    if ("book".equals(reply[0])) {
      note(answer, "Pentru o rezervare existentă, deschide Programările mele.");
      light(answer, "Programările mele", () -> rootTab(1));
      return;
    }
    note(answer, reply[1]);
    answer.announceForAccessibility(reply[1]);
    // The button label depends on whether the link contains a particular word.
    if (!reply[3].isEmpty()) light(answer, reply[3].contains("rarpol") ? "Verifică ITP la RAR" : "Sursa RAR",
        () -> outside(new Intent(Intent.ACTION_VIEW, Uri.parse(reply[3]))));
    // Each action key adds one follow-up button; rar adds none, and any unknown key offers a call.
    switch (reply[2]) {
      case "garage": light(answer, "Garajul meu", () -> rootTab(2)); break;
      case "visits": light(answer, "Programările mele", () -> rootTab(1)); break;
      case "map": light(answer, "Deschide harta", this::map); break;
      case "book": light(answer, "Vezi orele", () -> bookDay(null, null)); break;
      case "docs": light(answer, "Deschide lista", () -> go(this::docs)); break;
      case "check": light(answer, "Verifică vehiculul", () -> go(this::checkCar)); break;
      case "fleet": light(answer, "Flota firmei", () -> go(() -> member("fleet"))); break;
      case "valid": light(answer, "Alerte în garaj", () -> rootTab(2)); break;
      case "watch": light(answer, "Activează o alertă", () -> go(() -> member("watch"))); break;
      case "app": light(answer, "Instalare", () -> outside(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://www.nordauto.example/aplicatie/")))); break;
      case "rar": break;
      default: light(answer, "Sună la stație", this::call);
    }
    scroll.smoothScrollTo(0, 0);
  }

  void privacyButton(LinearLayout target) {
    var policy = key("Cum folosim datele", 0, TEAL, () -> alert("Datele tale",
        "Nordauto · Exemplu Servicii S.R.L.\nStr. Exemplu 10, Localitate\ncontact@nordauto.example" +
            "\n\nDatele de contact, marca vehiculului și ora aleasă ajung la stație pentru gestionarea cererii și confirmarea telefonică. Poți solicita o programare fără cont.\n\n" +
            "Accesul la garaj și la vizitele asociate e-mailului folosește un cod valabil 10 minute. Telefonul păstrează o sesiune protejată până la 12 ore. Ieși din cont pe dispozitive folosite în comun.\n\n" +
            "În garaj se păstrează o etichetă, data expirării și opțiunile de notificare. Poți folosi o denumire fără numărul de înmatriculare. Datele garajului se elimină după trei ani de inactivitate. Le poți șterge și din Contul meu, separat de rezervările stației.\n\n" +
            "Alertele și invitațiile la recenzie sunt opționale. Oprește-le în garaj, la locuri libere și la programări. Alerta pentru o oră nouă se încheie la primul mesaj, la expirare sau când o oprești. Invitația la recenzie se trimite după vizita marcată de stație.\n\n" +
            "Asistentul și verificarea vehiculului rulează local. Calendarul, harta și fișierele exportate se deschid în aplicațiile alese de tine. Pentru acces, rectificare sau alte solicitări privind datele, scrie la adresa stației."));
    policy.setTextSize(14); add(target, policy, 3);
  }

  /**
   * Three alert-term ticks plus a consent tick, used inside vehicle and import forms. values()
   * lists the ticked days for the request.
   */
  class Reminders {
    final int[] days = {30, 7, 2};
    CheckBox[] checks = new CheckBox[3];
    CheckBox consent;
    Reminders(LinearLayout target, JSONArray existing) {
      line(target, "Alerte înainte de expirare", 16, INK, true, 16);
      var row = horizontal(); add(target, row, 4);
      for (int i = 0; i < 3; i++) {
        var box = new CheckBox(MainActivity.this);
        box.setText(days[i] + " zile"); box.setTextSize(13); box.setTextColor(INK);
        box.setChecked(Data.has(existing, days[i])); box.setMinHeight(dp(48));
        flex(row, box, 0); checks[i] = box;
      }
      consent = tick(target, "Doresc e-mailuri pentru termenele alese. Le pot opri oricând.", false);
      // consent exists only from this point, so the listeners that call sync are attached after it
      // is created; sync then runs once by hand.
      for (var box : checks) box.setOnCheckedChangeListener((view, value) -> sync());
      sync();
    }
    // The e-mail consent is only shown while at least one term is chosen.
    void sync() { consent.setVisibility(values().length() > 0 ? View.VISIBLE : View.GONE); }
    JSONArray values() {
      var out = new JSONArray();
      for (int i = 0; i < 3; i++) if (checks[i].isChecked()) out.put(days[i]);
      return out;
    }
    /**
     * Valid when no term is ticked or consent is given. Otherwise it shows an alert itself and
     * returns false.
     */
    boolean valid() {
      if (values().length() == 0 || consent.isChecked()) return true;
      alert("Acord pentru alerte", "Confirmă e-mailurile sau debifează termenele alese.");
      return false;
    }
  }
}
