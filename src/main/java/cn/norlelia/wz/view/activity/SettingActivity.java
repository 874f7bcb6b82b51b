/*
 * Builds a settings screen whose buttons close it, check for an app update, open web pages in
 * WebActivity, log out or delete the account. onLoad shows the version name and, when
 * GlobalState.loggedIn is set, reveals the tuichu and zhuxiao buttons before routing every button
 * to onClick. An update check compares the installed version code with the server's and, when the
 * server's is higher, shows a dialog that back and outside touches do not close; its ok button
 * drives startDownload. The downloader field is shared between that download flow and the dialog's
 * channel button. Logout and account deletion clear GlobalState and the stored access_token from
 * their success callbacks, then hide the two account buttons.
 */
package cn.norlelia.wz.view.activity;

import network.ResponseCallback;
import network.HttpRequest;
import storage.Storage;
import util.Downloader;
import util.FlagUtils;
import session.GlobalState;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.norlelia.wz.view.BaseActivity;
import cn.norlelia.wz.view.WebActivity;

import com.cdzy.hglxx.R;

public class SettingActivity extends BaseActivity {

    /**
     * Set by startDownload and read by the dialog's channel button and the progress listener; it
     * stays null until the first download starts, so both readers check for null.
     */
    public Downloader downloader;

    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_setting);
        setStatusBarFullTransparent(true);
        TextView topheight = findViewById(R.id.topheight);
        // The topheight view is sized to the status bar height so content starts below the
        // transparent status bar; the cast assumes its parent uses LinearLayout params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topheight.getLayoutParams();
        params.height = getStatusBarHeight();
        topheight.setLayoutParams(params);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        String versionname = FlagUtils.getVersionName(this);
        // The label is set only when a non-empty name is found, with a leading v, so 1.2.0 shows
        // as v1.2.0.
        if (!strempty(versionname)) setText(R.id.versionname, "v" + versionname);
        // The two account buttons are only revealed here; logout and destroyAccount hide them
        // again.
        if (GlobalState.loggedIn) {
            findViewById(R.id.tuichu).setVisibility(View.VISIBLE);
            findViewById(R.id.zhuxiao).setVisibility(View.VISIBLE);
        }
        // Each id listed here must also have a case in onClick's switch, or its click does
        // nothing.
        setOnClickListener(new int[]{R.id.back, R.id.jianchagengxi, R.id.yonghuzhengce, R.id.yinsixieyi, R.id.guanyuwomen, R.id.tuichu, R.id.zhuxiao});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.jianchagengxi:
                checkUpdates();
                break;
            case R.id.yonghuzhengce: {
                // WebActivity reads the title and ref extras; these three cases differ only in
                // those two values.
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("title", "用户协议");
                intent.putExtra("ref", "https://app.example/license");
                startActivity(intent);
                break;
            }
            case R.id.yinsixieyi: {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("title", "隐私政策");
                intent.putExtra("ref", "https://app.example/privacy");
                startActivity(intent);
                break;
            }
            case R.id.guanyuwomen: {
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("title", "关于我们");
                intent.putExtra("ref", "https://app.example/about");
                startActivity(intent);
                break;
            }
            case R.id.tuichu: {
                logout();
                break;
            }
            case R.id.zhuxiao: {
                showCancelAccountDialog();
                break;
            }
        }
    }

    private void checkUpdates() {
        new HttpRequest(mContext, new ResponseCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                // Version codes are compared as numbers: a current code of 12 against a server
                // version of 15 shows the dialog, while 15 against 15 shows the already-latest
                // toast.
                long curr = FlagUtils.getVersionCode();
                long latest = parseint(data.get("version"));

                if (curr < latest) {
                    String url = tostring(data.get("download"));
                    String version = tostring(data.get("release"));
                    String detail = tostring(data.get("description"));
                    // Only a mode value of 3 forces the update, which leaves the channel button
                    // unrevealed so the dialog has no way to be closed.
                    boolean forceUpdate = parseint(data.get("mode")) == 3;
                    showUpdateDialog(url, version, detail, forceUpdate);
                } else {
                    showToast("当前已是最新版本");
                }
            }
        }, "GET").execute("https://app.example/api/v2/app/check/updates", null);
    }

    private void showUpdateDialog(String url, String version, String description, boolean forceUpdate) {
        try {
            // The callback can arrive after the activity has started finishing, and showing a
            // dialog then would fail, so it returns.
            if (isFinishing()) return;
            AlertDialog dialog = new AlertDialog.Builder(mContext).create();
            Window win = dialog.getWindow();
            // show() runs before setContentView on the window, so the custom layout replaces the
            // content of a dialog that already exists.
            dialog.show();
            win.setContentView(R.layout.dialog_update);
            dialog.setCancelable(false);
            setText(win, R.id.version_name, version);
            setText(win, R.id.desc, description);
            win.findViewById(R.id.ok).setOnClickListener(v -> {
                startDownload(win, v, url);
            });
            if (!forceUpdate) {
                win.findViewById(R.id.channel).setVisibility(View.VISIBLE);
                win.findViewById(R.id.channel).setOnClickListener(v -> {
                    // Cancels the download only if one was started, then closes the dialog.
                    if (downloader != null) {
                        downloader.cancel();
                    }
                    dialog.dismiss();
                });
            }
        } catch (Exception e) {
            // Any failure while building the dialog is only printed, and no dialog appears.
            e.printStackTrace();
        }
    }

    private void startDownload(Window win, View v, String url) {
        // The ok button gets a no-op listener until the download listener installs a new one, so
        // repeated taps cannot start a second download.
        v.setOnClickListener(m -> ignoreClick(m));
        // Each call replaces the previous downloader in the field, which the channel button and
        // the completed-download check then use.
        downloader = new Downloader(mContext, getString(R.string.app_name), url, new Downloader.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                setText(win, R.id.jindu_text, "下载中(" + progress + "%)");
                ProgressBar jindu = win.findViewById(R.id.jindu);
                jindu.setProgress(progress);
                // Each progress report reinstalls the ok listener with that value captured: below
                // 100 a tap only shows a toast, and at 100 it installs the file, or restarts the
                // download if the downloader does not report the file as downloaded.
                v.setOnClickListener(m -> {
                    if (progress < 100) {
                        showToast("正在下载");
                    } else {
                        if (downloader != null && downloader.isDownloaded()) {
                            downloader.install();
                        } else {
                            startDownload(win, v, url);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
                // After a failure the ok button retries the same url.
                v.setOnClickListener(m -> startDownload(win, v, url));
            }
        }, false);
    }

    // Swallows clicks until the download reports progress or failure.
    private static void ignoreClick(View m) {

    }

    protected void showCancelAccountDialog() {
        try {
            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
            Window win = dialog.getWindow();
            dialog.show();
            win.setContentView(R.layout.dialog_zhuxiao_tip);
            // The dialog is dismissed before destroyAccount sends its request; the channel and
            // close buttons only dismiss.
            win.findViewById(R.id.ok).setOnClickListener(v -> {
                dialog.dismiss();
                destroyAccount();
            });
            win.findViewById(R.id.channel).setOnClickListener(v -> {
                dialog.dismiss();
            });
            win.findViewById(R.id.close).setOnClickListener(v -> {
                dialog.dismiss();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void destroyAccount() {
        new HttpRequest(mContext, new ResponseCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                // This cleanup runs only from onSuccess: the in-memory session, then the persisted
                // access_token, then the two buttons, the same as logout.
                GlobalState.token = null;
                GlobalState.loggedIn = false;
                GlobalState.user = null;
                Storage.getPrefs(mContext).delete("access_token");
                findViewById(R.id.zhuxiao).setVisibility(View.GONE);
                findViewById(R.id.tuichu).setVisibility(View.GONE);
                showSuccessToast("注销成功");
            }
        }, "GET").execute("https://app.example/api/v2/destroy", null);
    }

    private void logout() {
        new HttpRequest(mContext, new ResponseCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> data) {
                GlobalState.token = null;
                GlobalState.loggedIn = false;
                GlobalState.user = null;
                Storage.getPrefs(mContext).delete("access_token");
                findViewById(R.id.zhuxiao).setVisibility(View.GONE);
                findViewById(R.id.tuichu).setVisibility(View.GONE);
                showSuccessToast("退出成功");
            }
        }, "GET").execute("https://app.example/api/v2/logout", null);
    }

}
