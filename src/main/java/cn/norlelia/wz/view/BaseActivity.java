/*
 * Base screen that, on every creation, reloads the saved access token into session.GlobalState and
 * then calls onLoadContentView and onLoad in that order. Subclasses therefore see the session
 * already set, and their layout inflated, before onLoad looks up views. It acts as the click
 * listener for views registered through setOnClickListener, and onClick ignores clicks unless a
 * subclass overrides it. It also supplies small helpers for text, toasts, status-bar layout and
 * lenient parsing, and updateuser refreshes the cached user map through ProfileUpdater.
 */
package cn.norlelia.wz.view;

import app.profile.ProfileUpdater;
import network.ResponseCallback;
import session.GlobalState;
import storage.Storage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
    protected Context mContext;
    protected Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        // Storage.get gives null for a missing token, which marks the session logged out; a stored
        // empty string still counts as logged in.
        GlobalState.token = Storage.getPrefs(this).get("access_token");
        GlobalState.loggedIn = GlobalState.token != null;
        onLoadContentView();
        onLoad(savedInstanceState);
    }

    protected abstract void onLoadContentView();

    protected abstract void onLoad(Bundle savedInstanceState);

    @Override
    public void onClick(View v) {
    }

    /**
     * Only true changes the window; false leaves it as it is.
     */
    protected void setStatusBarFullTransparent(boolean transparent) {
        if (transparent) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    protected int getStatusBarHeight() {
        // Looks the platform dimension up by name; getIdentifier returns 0 when nothing matches,
        // and the height is then 0.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    protected boolean strempty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The id must exist in the inflated layout, or findViewById yields null and the cast call
     * throws.
     */
    protected void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void setText(Window window, int id, String text) {
        ((TextView) window.findViewById(id)).setText(text);
    }

    /**
     * Every id must exist in the content view, for the same reason.
     */
    protected void setOnClickListener(int[] ids) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void showSuccessToast(String text) {
        showToast(text);
    }

    /**
     * Parses the trimmed string form, so " 7 " gives 7, while null (seen as "null"), "12.5" or a
     * value past the int range gives 0.
     */
    protected int parseint(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected String tostring(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    protected void updateuser() {
        // Only onSuccess is overridden, so a failure uses ResponseCallback's default handling and
        // leaves GlobalState.user unchanged.
        new ProfileUpdater(this, new ResponseCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                GlobalState.user = data;
            }
        }).update();
    }
}
