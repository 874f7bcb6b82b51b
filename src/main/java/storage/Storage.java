/*
 * Thin wrapper over the private SharedPreferences file "app". get returns null for a missing key,
 * and delete removes a key asynchronously through apply. Each getPrefs call builds a new wrapper.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
    private final SharedPreferences prefs;

    private Storage(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static Storage getPrefs(Context context) {
        return new Storage(context.getSharedPreferences("app", Context.MODE_PRIVATE));
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void delete(String key) {
        prefs.edit().remove(key).apply();
    }
}
