/*
 * Lets a user bind a phone number with a verification code. Text watchers copy the inputs into the
 * phone and code fields, requestCaptcha asks the server to send a code and runs a two-minute
 * countdown on the button, and bindPhone submits both values. A KeyboardLayout listener grows the
 * scrolling content by the keyboard height when the keyboard appears, restores a stored base
 * height when it hides, then scrolls to the bottom. The countdown timer is shared between the
 * request callbacks, the timer itself and onDestroy, which cancels it.
 */
package cn.norlelia.wz.view.activity;

import network.ResponseCallback;
import network.HttpRequest;
import util.FlagUtils;
import util.Signer;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.norlelia.wz.view.BaseActivity;
import cn.norlelia.wz.view.custom.KeyboardLayout;

import com.cdzy.hglxx.R;

import java.util.UUID;

public class SettingPhoneActivity extends BaseActivity {

    /**
     * Both start empty so the length checks in bindPhone and requestCaptcha work before any
     * typing.
     */
    private String phone = "";
    private String code = "";
    /**
     * Non-null only while a countdown runs; requestCaptcha creates a new timer only when this is
     * null.
     */
    private CountDownTimer countDownTimer;
    //键盘弹出后内容抬升时，用于存储抬升前内容布局的基础高度；当键盘隐藏时，新布局的高度为该基础高度
    private int layoutBaseHeight = 0;
    /**
     * These two flags make onKeyboardChanged resize once per show or hide change and ignore
     * repeated reports of the same state.
     */
    private boolean keyboardVisible = false;
    private boolean keyboardHidden = false;

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_setting_phone);
        setStatusBarFullTransparent(true);
        TextView topheight = findViewById(R.id.topheight);
        // Same status bar spacing as the other screens, but this parent uses RelativeLayout
        // params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topheight.getLayoutParams();
        params.height = getStatusBarHeight();
        topheight.setLayoutParams(params);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        setupKeyboardListener();
        findViewById(R.id.back).setOnClickListener(v -> onBackClicked(v));
        findViewById(R.id.bind).setOnClickListener(v -> onBindClicked(v));
        findViewById(R.id.get_code).setOnClickListener(v -> onGetCodeClicked(v));
        ((EditText) findViewById(R.id.phone)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phone = s.toString();
                // Reaching 11 characters moves focus to the code field; shorter numbers are
                // rejected later by the length checks.
                if (phone.length() == 11) {
                    findViewById(R.id.code).requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ((EditText) findViewById(R.id.code)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                code = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupKeyboardListener() {
        KeyboardLayout keyboard = findViewById(R.id.root);
        keyboard.setKeyboardListener((visible, h) -> onKeyboardChanged(visible, h));
    }

    private void onKeyboardChanged(boolean visible, int h) {
        try {
            // Resize only on the first show or first hide of the keyboard
            if ((visible && !keyboardVisible) || (!visible && !keyboardHidden)) {
                RelativeLayout contentLayout = findViewById(R.id.scroll_content);
                // The base height is taken once, from the first event, so later shows add h to the
                // original height instead of compounding: a base of 1200 with a 600 keyboard gives
                // 1800 when shown and 1200 when hidden.
                if (layoutBaseHeight == 0) {
                    layoutBaseHeight = contentLayout.getHeight();
                }
                // The cast assumes scroll_content's parent uses FrameLayout params.
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                params.height = visible ? layoutBaseHeight + h : layoutBaseHeight;
                contentLayout.setLayoutParams(params);
                final ScrollView scrollView = findViewById(R.id.scroll);
                // The scroll is delayed by 100 ms so it runs after the new height has been laid
                // out.
                scrollView.postDelayed(() -> scrollToBottom(scrollView), 100);
            }
            // The flags change only after the resize check, so that check still sees the previous
            // state.
            if (visible) {
                if (!keyboardVisible) {
                    keyboardVisible = true;
                }
                keyboardHidden = false;
            } else {
                if (!keyboardHidden) {
                    keyboardHidden = true;
                }
                keyboardVisible = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void scrollToBottom(ScrollView scrollView) {
        scrollView.smoothScrollTo(0, scrollView.getBottom());
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onBindClicked(View v) {
        bindPhone(v);
    }

    private void onGetCodeClicked(View v) {
        requestCaptcha(v);
    }

    private void bindPhone(View v) {
        // Only minimum lengths are checked: at least 11 characters for the phone and at least 4
        // for the code.
        if (phone.length() < 11) {
            showToast("手机号码格式不正确");
            return;
        }
        if (code.length() < 4) {
            showToast("验证码格式不正确");
            return;
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Sent with no method argument, unlike the GET requests here, carrying phone, code and the
        // common parameters as a form-style body; on success the user is refreshed and the screen
        // closes.
        new HttpRequest(mContext, new ResponseCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                updateuser();
                showSuccessToast("绑定成功");
                finish();
            }
        }).execute("https://app.example/api/v2/auth/captcha", "mobile=" + phone + "&captcha=" + code + "&" + FlagUtils.getCommonParams(mContext));
    }

    private void requestCaptcha(View tv) {
        if (phone.length() < 11) {
            showToast("手机号码格式不正确");
            return;
        }
        TextView button = (TextView) tv;
        // Removing the listener blocks repeated sends; onFailure or the end of the countdown
        // restores it.
        button.setOnClickListener(null);
        // A random UUID without dashes serves as the nonce and, joined to the phone, is the input
        // to Signer.sign.
        String nonce = UUID.randomUUID().toString().trim().replaceAll("-", "");
        new HttpRequest(mContext, new ResponseCallback() {
            @Override
            public void onFailure(ArrayMap<String, Object> result, Context context) {
                // On failure the countdown stops and the button is reset at once so the user can
                // retry without waiting.
                super.onFailure(result, context);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                button.setText("获取验证码");
                button.setOnClickListener(m -> requestCaptcha(m));
            }

            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                showSuccessToast("发送成功");
            }
        }, "GET").execute("https://app.example/api/v2/auth/captcha?nonce_str=" + nonce + "&mobile=" + phone + "&sign=" + Signer.sign(phone + nonce), null);
        // The timer starts right after the request is sent, without waiting for the reply, and
        // runs 120000 ms with a tick each second.
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(1000 * 60 * 2, 1000) {
                @Override
                public void onTick(long millisLeft) {
                    // Adding 1000 before dividing makes the count start at the full time: 119400
                    // ms left shows 120s, and 500 ms left shows 1s.
                    button.setText("正在获取(" + ((millisLeft + 1000) / 1000) + "s)");
                }

                @Override
                public void onFinish() {
                    // Clearing the field lets the next requestCaptcha create a fresh timer.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    button.setText("获取验证码");
                    button.setOnClickListener(m -> requestCaptcha(m));
                }
            }.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they no longer update the button after the screen is destroyed.
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
