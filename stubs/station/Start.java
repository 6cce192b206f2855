/*
 * STAND-IN host: Robolectric is the app's host here. main starts the stand-in station on a free
 * local port, launches MainActivity under Robolectric pointed at it through station.origin, lets
 * the first-slot lookup finish, prints what the home screen shows and stops the stand-in.
 * Start: mvn -B test-compile exec:java
 */
package station;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.draroza.mobil.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) throws Exception {
        StandIn station = new StandIn();
        System.setProperty("station.origin", station.start(0));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        station.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(15)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** Every text shown in the view tree, in order. */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test public void home() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        await(() -> !texts(root, new ArrayList<>()).contains("Verificăm calendarul stației…"));
        System.out.println("Ecranul de pornire:");
        for (String text : texts(root, new ArrayList<>())) System.out.println("  " + text.replace("\n", "\n  "));
    }
}
