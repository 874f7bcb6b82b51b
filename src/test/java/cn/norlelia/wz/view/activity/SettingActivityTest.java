package cn.norlelia.wz.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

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
}
