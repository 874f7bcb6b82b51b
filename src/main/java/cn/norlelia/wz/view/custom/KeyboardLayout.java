/*
 * Frame that passes its own height changes to one listener, treating a shrink as the soft keyboard
 * opening and the lost height as its size.
 */
package cn.norlelia.wz.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class KeyboardLayout extends FrameLayout {
    public interface KeyboardListener {
        void onKeyboardChanged(boolean visible, int height);
    }

    private KeyboardListener listener;

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh of 0 skips the first layout. For example, 1800 to 1500 reports (true, 300) and 1500
        // back to 1800 reports (false, 300), after the current layout pass.
        if (listener != null && oldh != 0 && h != oldh) {
            post(() -> listener.onKeyboardChanged(h < oldh, Math.abs(oldh - h)));
        }
    }
}
