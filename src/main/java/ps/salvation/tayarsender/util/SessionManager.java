/*
 * Keeps the portal token, display name, username and chosen SIM subscription id in one private
 * preferences file. "Logged in" only ever means that a non-empty token is stored. Every instance
 * opens the same file, so a session saved through one instance is visible to any other, which the
 * tests rely on when they create fresh instances. clear wipes every key, the SIM choice included.
 */
package ps.salvation.tayarsender.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the logged-in account and the chosen SIM in the app's SharedPreferences. */
public class SessionManager {
    private static final String PREFS = "tayar_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_SIM = "sim_subscription_id";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveSession(String token, String displayName, String username) {
        // Writes the three values in one edit so they land together. apply updates the in-memory
        // values at once, so the next read already sees them.
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_DISPLAY_NAME, displayName)
                .putString(KEY_USERNAME, username)
                .apply();
    }

    public boolean isLoggedIn() {
        // An empty string stored as the token therefore also counts as logged out.
        return !getToken().isEmpty();
    }

    /** Never null: an empty string when no one is logged in. */
    public String getToken() {
        return prefs.getString(KEY_TOKEN, "");
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, "");
    }

    public String getDisplayName() {
        return prefs.getString(KEY_DISPLAY_NAME, "");
    }

    /** -1 when no SIM was saved. */
    public int getSimSubscriptionId() {
        return prefs.getInt(KEY_SIM, -1);
    }

    public void saveSimSubscriptionId(int subscriptionId) {
        // Stored apart from the session, so saveSession leaves it alone; only clear removes it.
        prefs.edit().putInt(KEY_SIM, subscriptionId).apply();
    }

    public void clear() {
        // Removes the saved SIM choice as well as the account.
        prefs.edit().clear().apply();
    }
}
