/*
 * Shared static profile state that the tests set, reset and read around ProfileUpdater calls.
 */
package state;

import android.util.ArrayMap;

public class GlobalState {
    public static int profileFlag;
    public static boolean fetching;
    public static ArrayMap<String, Object> profileData;
}
