/*
 * Keeps the station's session token in the app's private preferences, so that a sign-in survives
 * a restart. An empty string means no session.
 */
package ro.draroza.mobil;

import android.content.Context;
import android.content.SharedPreferences;

/** Sesiunea de acces păstrată pe telefon. */
final class Session implements Station.Vault {
    private final SharedPreferences prefs;

    Session(Context context) { prefs = context.getSharedPreferences("blu_session", Context.MODE_PRIVATE); }

    @Override public String read() { return prefs.getString("token", ""); }

    @Override public void set(String token) { prefs.edit().putString("token", token).apply(); }
}
