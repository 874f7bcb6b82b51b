/*
 * Stand-in for the analytics SDK, which no registry here serves: onEvent only writes the event id
 * to the log under the tag MobclickAgent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static void onEvent(Context context, String eventId) {
        Log.i("MobclickAgent", eventId);
    }
}
