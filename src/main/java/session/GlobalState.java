/*
 * Process-wide login state: the access token, the logged-in flag and the cached user map.
 */
package session;

import android.util.ArrayMap;

public class GlobalState {
    public static String token;
    public static boolean loggedIn;
    public static ArrayMap<String, Object> user;
}
