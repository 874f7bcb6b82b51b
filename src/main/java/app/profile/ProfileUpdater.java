/*
 * Fetches the member profile with a GET request unless a profile flag is already set. The response
 * body is stored in shared global state, passed to an optional caller callback, and triggers an
 * analytics event when it marks has_ecpm as 1.
 */
package app.profile;

import network.HttpRequest;
import network.ResponseCallback;

import android.content.Context;
import android.util.ArrayMap;

import com.umeng.analytics.MobclickAgent;

import util.FlagUtils;

import state.GlobalState;

public class ProfileUpdater {
    private Context context;
    private ResponseCallback listener;

    public ProfileUpdater(Context context) {
        this.context = context;
    }

    public ProfileUpdater(Context context, ResponseCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    public void update() {
        // When the flag is set, the method returns before any request is made, so no callback
        // fires.
        if (FlagUtils.isFlagSet(GlobalState.profileFlag)) {
            return;
        }
        GlobalState.fetching = true;
        final HttpRequest request = new HttpRequest(context, new ResponseCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> body) {
                GlobalState.profileData = body;
                // The listener is null when the object is built with the one-argument constructor.
                if (null != listener) {
                    listener.onSuccess(GlobalState.profileData);
                }

                // The value is parsed from its string form, so both 1 and "1" match, while a
                // non-numeric value throws NumberFormatException.
                if (body.containsKey("has_ecpm") && Integer.parseInt(String.valueOf(body.get("has_ecpm"))) == 1) {
                    MobclickAgent.onEvent(context, "ecpm");
                }
            }

            @Override
            public void onError(ArrayMap<String, Object> body, Context context) {
            }
        }, "GET");
        request.execute("https://service.example/api/v2/member/profile", null);
    }
}
