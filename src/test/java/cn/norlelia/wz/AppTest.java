/*
 * Robolectric tests that drive the settings and phone-binding screens, ProfileUpdater and
 * ConfigDbHelper against a local ApiServer over HTTP. Each test starts a new server on a free port
 * and sets api.base, which HttpRequest.send uses to redirect requests. Each test also stores token
 * t1 as the signed-in session. Replies arrive on background threads and are posted to the main
 * looper, so await polls a condition while idling that looper, and fails after about five seconds.
 */
package cn.norlelia.wz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import api.ApiServer;
import app.profile.ProfileUpdater;
import app.storage.ConfigDbHelper;
import cn.norlelia.wz.view.WebActivity;
import cn.norlelia.wz.view.activity.*;

import com.cdzy.hglxx.R;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.nio.file.*;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ApiServer server;

    @Before
    public void signInWithServer() throws Exception {
        // The tests later change fields of server.release in place to alter what the next update
        // check returns.
        JSONObject release = new JSONObject("{version: 3, release: '1.2.0', description: '修复问题', mode: 1}");
        // Port 0 lets the OS pick a free port. The three tokens differ only in has_ecpm: 0, the
        // string '1', and 1. The last argument is the size of the random APK body the server
        // returns.
        server = new ApiServer(0, Map.of("t0", new JSONObject("{has_ecpm: 0}"), "t1", new JSONObject("{has_ecpm: '1'}"), "t2", new JSONObject("{has_ecpm: 1}")), release, 100000);
        System.setProperty("api.base", server.base);
        // Clears any user left by an earlier test, since bindsPhoneOnlyWithSentCode waits for this
        // field to become non-null.
        session.GlobalState.user = null;
        // commit writes synchronously, so BaseActivity.onCreate reads t1 when the next screen
        // opens.
        prefs().edit().putString("access_token", "t1").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("app", 0);
    }

    /**
     * setup runs the lifecycle through resume, so BaseActivity.onCreate has loaded the session
     * before the test touches any views.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().visible().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Types into the field and clicks its button: get_code for phone and bind for any other field.
     * Returns that button.
     */
    private static TextView send(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
        TextView button = activity.findViewById(field == R.id.phone ? R.id.get_code : R.id.bind);
        button.performClick();
        return button;
    }

    /**
     * Up to 500 rounds of a 10 ms sleep, which lets background threads advance, followed by idling
     * the main looper to run their posted callbacks.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Keeps the newest dialog from before the click, so the identity check waits for a new dialog
     * rather than accepting the old one.
     */
    private static View checkUpdates(Activity activity) throws Exception {
        var before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.jianchagengxi).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void settingsOpenWithVersionSpacerAndSessionRows() {
        SettingActivity signedIn = open(SettingActivity.class);
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.zhuxiao).getVisibility());
        assertEquals("v1.1.0", text(signedIn.getWindow().getDecorView(), R.id.versionname));
        assertEquals(24, signedIn.findViewById(R.id.topheight).getHeight());
        // Clearing prefs drops the token, so the next screen opens logged out.
        prefs().edit().clear().commit();
        SettingActivity signedOut = open(SettingActivity.class);
        assertEquals(View.GONE, signedOut.findViewById(R.id.tuichu).getVisibility());
        signedOut.findViewById(R.id.back).performClick();
        assertTrue(signedOut.isFinishing());
    }

    @Test
    public void rowsOpenTheirPagesInWebActivity() {
        SettingActivity activity = open(SettingActivity.class);
        // Two entries per row, the expected title and the URL path, read at indexes 2*i and 2*i+1.
        String[] pages = {"用户协议", "license", "隐私政策", "privacy", "关于我们", "about"};
        int[] rows = {R.id.yonghuzhengce, R.id.yinsixieyi, R.id.guanyuwomen};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // Builds the WebActivity from the intent the row fired, so it reads the same title and
            // ref extras.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            assertEquals(pages[2 * i], text(web.getWindow().getDecorView(), R.id.title));
            assertEquals("https://app.example/" + pages[2 * i + 1], shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        }
    }

    @Test
    public void checkUpdatesShowsDialogOrToast() throws Exception {
        SettingActivity activity = open(SettingActivity.class);
        View dialog = checkUpdates(activity);
        assertEquals("1.2.0", text(dialog, R.id.version_name));
        assertEquals("修复问题", text(dialog, R.id.desc));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.channel).getVisibility());
        // The change lands on the server's live release object, so the next check sees it without
        // a restart.
        server.release.put("mode", 3);
        assertEquals(View.GONE, checkUpdates(activity).findViewById(R.id.channel).getVisibility());
        // With version lowered to 2, the check is expected to answer with a toast instead of a
        // dialog.
        server.release.put("version", 2);
        activity.findViewById(R.id.jianchagengxi).performClick();
        awaitToast("当前已是最新版本");
    }

    @Test
    public void okDownloadsUpdateThenInstallsItAndFailedDownloadStartsAgain() throws Exception {
        SettingActivity activity = open(SettingActivity.class);
        View dialog = checkUpdates(activity);
        // The first ok click starts the download; the second, after 100%, is expected to launch
        // the installer intent.
        dialog.findViewById(R.id.ok).performClick();
        await(() -> text(dialog, R.id.jindu_text).equals("下载中(100%)"));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.jindu)).getProgress());
        dialog.findViewById(R.id.ok).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Byte-for-byte equality with the random body shows that the whole download was written to
        // the installed file.
        assertArrayEquals(server.apk, Files.readAllBytes(Path.of(install.getData().getPath())));
        View again = checkUpdates(activity);
        // Stopping the server makes the next download fail.
        server.stop();
        again.findViewById(R.id.ok).performClick();
        var failed = activity.downloader;
        // Clicks ok each round until a click leaves a new downloader, which shows that a failed
        // download can be started again; performClick returns true when a listener handled the
        // click.
        await(() -> again.findViewById(R.id.ok).performClick() && activity.downloader != failed);
    }

    @Test
    public void logoutEndsSession() throws Exception {
        SettingActivity activity = open(SettingActivity.class);
        activity.findViewById(R.id.tuichu).performClick();
        awaitToast("退出成功");
        assertFalse(server.users.containsKey("t1"));
        assertFalse(prefs().contains("access_token"));
        assertEquals(View.GONE, activity.findViewById(R.id.tuichu).getVisibility());
    }

    @Test
    public void cancelAccountOnlyOnOk() throws Exception {
        SettingActivity activity = open(SettingActivity.class);
        // channel and close must each close the dialog without effect; only ok cancels the
        // account, so exactly one toast is shown overall.
        for (int button : new int[]{R.id.channel, R.id.close, R.id.ok}) {
            activity.findViewById(R.id.zhuxiao).performClick();
            ShadowDialog.getLatestDialog().getWindow().findViewById(button).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        awaitToast("注销成功");
        assertFalse(server.users.containsKey("t1"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.GONE, activity.findViewById(R.id.zhuxiao).getVisibility());
    }

    @Test
    public void fullPhoneMovesFocusToCodeAndBackCloses() {
        SettingPhoneActivity activity = open(SettingPhoneActivity.class);
        TextView phone = activity.findViewById(R.id.phone);
        phone.requestFocus();
        // Ten digits leave the focus on phone; the eleventh is expected to move it to the code
        // field.
        phone.setText("1380013800");
        assertFalse(activity.findViewById(R.id.code).hasFocus());
        phone.setText("13800138000");
        assertTrue(activity.findViewById(R.id.code).hasFocus());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestsSignedCodeAndResetsWhenRefused() throws Exception {
        SettingPhoneActivity activity = open(SettingPhoneActivity.class);
        // Ten digits fail the local format check at once, so no wait is needed. Twelve digits are
        // expected to reach the server, whose refusal resets the button label.
        send(activity, R.id.phone, "1380013800");
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        TextView button = send(activity, R.id.phone, "138001380001");
        awaitToast("手机号无效");
        assertEquals("获取验证码", button.getText().toString());
        send(activity, R.id.phone, "13800138000");
        awaitToast("发送成功");
        assertTrue(button.getText().toString().startsWith("正在获取("));
    }

    @Test
    public void bindsPhoneOnlyWithSentCode() throws Exception {
        SettingPhoneActivity activity = open(SettingPhoneActivity.class);
        send(activity, R.id.phone, "13800138000");
        // Waits until the server has stored a code for the number, then tries a wrong code before
        // the real one.
        await(() -> server.sentCodes.containsKey("13800138000"));
        send(activity, R.id.code, "12345");
        awaitToast("验证码错误");
        assertFalse(activity.isFinishing());
        send(activity, R.id.code, server.sentCodes.get("13800138000"));
        // Success shows up through session.GlobalState.user, which signInWithServer cleared.
        await(() -> session.GlobalState.user != null);
        assertEquals("13800138000", session.GlobalState.user.get("mobile"));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardGrowsContentByItsHeightThenRestoresIt() {
        SettingPhoneActivity activity = open(SettingPhoneActivity.class);
        View root = activity.findViewById(R.id.root);
        View content = activity.findViewById(R.id.scroll_content);
        View scroll = activity.findViewById(R.id.scroll);
        int base = content.getHeight();
        // Shrinking the root by 300 px acts as an opened keyboard. The content is expected to grow
        // by 300 and the scroll view to scroll down, and growing the root back restores the base
        // height.
        for (int change : new int[]{-300, 300}) {
            root.getLayoutParams().height = root.getHeight() + change;
            root.requestLayout();
            // Idles one second of main-looper time, so both the posted keyboard callback and the
            // relayout run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(change < 0 ? base + 300 : base, content.getHeight());
            scroll.computeScroll();
            assertTrue(change > 0 || scroll.getScrollY() > 0);
        }
    }

    @Test
    public void profileUpdateKeepsProfileAndLogsEcpm() throws Exception {
        // With no token this update must not raise a toast; the toast count check below covers it.
        session.GlobalState.token = null;
        new ProfileUpdater(app()).update();
        // Each server token must produce a profile, and two of the three are expected to log an
        // event under the MobclickAgent tag.
        for (String token : server.users.keySet()) {
            session.GlobalState.token = token;
            state.GlobalState.profileData = null;
            new ProfileUpdater(app()).update();
            await(() -> state.GlobalState.profileData != null);
        }
        assertEquals(2, ShadowLog.getLogsForTag("MobclickAgent").size());
        assertEquals(0, ShadowToast.shownToastCount());
        // With profileFlag set and fetching false, update is expected to leave fetching false; the
        // flag goes back to 0 afterwards.
        state.GlobalState.profileFlag = 1;
        state.GlobalState.fetching = false;
        new ProfileUpdater(app()).update();
        state.GlobalState.profileFlag = 0;
        assertFalse(state.GlobalState.fetching);
    }

    @Test
    public void configDatabaseKeepsKeyValueText() {
        // Opening the database is expected to create the configs table with text config_key and
        // config_value columns.
        var db = new ConfigDbHelper(app()).getWritableDatabase();
        db.execSQL("insert into configs (config_key, config_value) values (?, ?)", new Object[]{"k", "v"});
        var cursor = db.rawQuery("select config_value from configs where config_key = ?", new String[]{"k"});
        cursor.moveToFirst();
        assertEquals("v", cursor.getString(0));
    }
}
