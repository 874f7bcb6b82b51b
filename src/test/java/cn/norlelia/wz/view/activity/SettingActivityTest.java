package cn.norlelia.wz.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.norlelia.wz.view.WebActivity;

import com.cdzy.hglxx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
    }

    @Test
    public void opensWithVersionSpacerAndSessionRows() {
        SettingActivity signedOut = open();
        assertEquals(View.GONE, signedOut.findViewById(R.id.tuichu).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.zhuxiao).getVisibility());

        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putString("access_token", "t1").commit();
        SettingActivity signedIn = open();
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.tuichu).getVisibility());
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.zhuxiao).getVisibility());
        assertEquals("v1.1.0", ((TextView) signedIn.findViewById(R.id.versionname)).getText().toString());
        int statusBar = signedIn.getResources().getDimensionPixelSize(signedIn.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(statusBar > 0);
        assertEquals(statusBar, signedIn.findViewById(R.id.topheight).getHeight());
    }

    @Test
    public void backCloses() {
        SettingActivity activity = open();
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsOpenTheirPagesInWebActivity() {
        SettingActivity activity = open();
        String[][] pages = {{"用户协议", "https://app.example/license"}, {"隐私政策", "https://app.example/privacy"}, {"关于我们", "https://app.example/about"}};
        int[] rows = {R.id.yonghuzhengce, R.id.yinsixieyi, R.id.guanyuwomen};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            assertEquals(pages[i][0], ((TextView) web.findViewById(R.id.title)).getText().toString());
            assertEquals(pages[i][1], shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        }
    }
}
