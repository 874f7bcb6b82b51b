package cn.norlelia.wz.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.cdzy.hglxx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingPhoneActivityTest {
    private static SettingPhoneActivity open() {
        return Robolectric.buildActivity(SettingPhoneActivity.class).setup().visible().get();
    }

    @Test
    public void fullPhoneMovesFocusToCodeAndBackCloses() {
        SettingPhoneActivity activity = open();
        EditText phone = activity.findViewById(R.id.phone);
        phone.requestFocus();
        phone.setText("1380013800");
        assertFalse(activity.findViewById(R.id.code).hasFocus());
        phone.setText("13800138000");
        assertTrue(activity.findViewById(R.id.code).hasFocus());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardGrowsContentByItsHeightThenRestoresIt() {
        SettingPhoneActivity activity = open();
        View root = activity.findViewById(R.id.root);
        View content = activity.findViewById(R.id.scroll_content);
        ScrollView scroll = activity.findViewById(R.id.scroll);
        int base = content.getHeight();
        for (int change : new int[]{-300, 300}) {
            root.getLayoutParams().height = root.getHeight() + change;
            root.requestLayout();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(change < 0 ? base + 300 : base, content.getHeight());
            scroll.computeScroll(); // Robolectric draws no frames: step the smooth scroll by hand
            assertTrue(change > 0 || scroll.getScrollY() > 0);
        }
    }
}
