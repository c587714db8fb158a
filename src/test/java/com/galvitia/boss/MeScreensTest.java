/*
 * Drives the screens reached from the 我的 tab of a signed-in main activity, one test each for AI
 * accounts, ops, settings, security and about. Each test reaches its screen by signing in, opening
 * the tab, tapping a row and following the started activity. It then alternates UI actions with
 * waits on toasts, screen text or idleness. Afterwards it reads console.state() or stored records
 * to prove the action reached the console. The about test also drives Robolectric's download
 * manager shadow through a failed download, a retry, a missing install permission and the final
 * install intent.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

public class MeScreensTest extends AppTestBase {
    @Test
    public void aiAccountsAddEditActivateValidateAndDelete() throws Exception {
        AiAccountsActivity accounts = openFromMe("AI 账号", AiAccountsActivity.class);
        await(accounts, "主 GPT · Plus 主账号\n主 GPT · Master Codex Node");
        // Validating before any key is saved must fail with the missing-key message. The same
        // action succeeds further down only after a key has been typed, which shows that saving
        // the key changed the outcome.
        clickIn(card(accounts, "API 容灾"), "校验连接");
        awaitToast("校验失败：API Key 未配置");

        click(accounts, "API 容灾");
        // Field index 6 of the account dialog is taken as the API key field; the stored apiKey
        // asserted just after confirms the index.
        typeInDialog(6, "sk-test");
        confirmDialog();
        awaitToast("AI 账号已更新");
        assertEquals("sk-test", stored("accounts", "acc-2").getString("apiKey"));
        // Each action waits for idle before the next card lookup, because card searches the
        // current view tree and the list may have been rebuilt after the update.
        awaitIdle(accounts);
        clickIn(card(accounts, "API 容灾"), "校验连接");
        awaitToast("账号校验成功");
        assertEquals("verified", stored("accounts", "acc-2").getString("status"));
        awaitIdle(accounts);
        // Activating acc-2 must also clear isActive on acc-1, so exactly one of the two is the
        // current account afterwards.
        clickIn(card(accounts, "API 容灾"), "设为当前");
        awaitToast("已切换当前主控");
        assertTrue(stored("accounts", "acc-2").getBoolean("isActive"));
        assertFalse(stored("accounts", "acc-1").getBoolean("isActive"));

        awaitIdle(accounts);
        // Confirming an empty new-account dialog must be refused. The retry fills only fields 0
        // and 1, which the refusal names as required: the label and the display name.
        click(accounts, "新增");
        confirmDialog();
        awaitToast("标签和显示名称不能为空");
        click(accounts, "新增");
        typeInDialog(0, "备用 GPT");
        typeInDialog(1, "Plus 备用");
        confirmDialog();
        awaitToast("AI 账号已新增");
        // The two existing accounts plus the new one make 3; deleting the new one brings the count
        // back to 2.
        assertEquals(3, console.state().getJSONArray("accounts").length());
        await(accounts, "备用 GPT");
        clickIn(card(accounts, "备用 GPT"), "删除账号");
        confirmDialog();
        awaitToast("AI 账号已删除");
        assertEquals(2, console.state().getJSONArray("accounts").length());
    }

    @Test
    public void opsCentreApprovesThenVerifiesATicket() throws Exception {
        OpsCenterActivity ops = openFromMe("运维与修复", OpsCenterActivity.class);
        await(ops, "gateway-latency");
        assertTrue(shows(ops, "active：当前存在风险线程或未关闭运维工单。"));
        // Verifying before approval must be refused with TICKET_NOT_APPROVED, so approval has to
        // come first.
        click(ops, "验证修复");
        awaitToast("验证失败：TICKET_NOT_APPROVED");
        click(ops, "批准修复");
        awaitToast("修复工单已批准");
        awaitIdle(ops);
        assertEquals("approved", stored("tickets", "tk-1").getString("approvalStatus"));
        click(ops, "验证修复");
        await(ops, "修复后复检通过");
        // Once tk-1 is verified, the screen drops back to the idle mode and the first fault is
        // stored as resolved.
        assertTrue(shows(ops, "idle：当前没有高风险工单，保持低频巡检。"));
        assertEquals("resolved", console.state().getJSONArray("faults").getJSONObject(0).getString("status"));
    }

    @Test
    public void settingsSaveTheHomeTabReminderAndConfirmation() throws Exception {
        SettingsActivity settings = openFromMe("设置", SettingsActivity.class);
        await(settings, "默认首页");
        // The first spinner in the tree is the default home tab. Position 0 is selected on
        // opening, and position 1 is expected to be stored as devices.
        Spinner entry = first(root(settings), Spinner.class);
        assertEquals(0, entry.getSelectedItemPosition());
        entry.setSelection(1);
        // The first text field found is the reminder mode, as the stored reminderMode asserted
        // below shows.
        edits(root(settings), new java.util.ArrayList<>()).get(0).setText("全部提醒");
        // The first switch in the tree maps to confirmDangerousActions, which must be stored as
        // false after saving.
        first(root(settings), SwitchCompat.class).setChecked(false);
        click(settings, "保存");
        awaitToast("设置已保存");
        JSONObject stored = console.state().getJSONObject("settings");
        assertEquals("devices", stored.getString("preferredEntryPoint"));
        assertEquals("全部提醒", stored.getString("reminderMode"));
        assertFalse(stored.getBoolean("confirmDangerousActions"));
    }

    @Test
    public void securityShowsTheIdentityAndTheAuditSummary() throws Exception {
        MainActivity main = signIn();
        // Toggles goal g-2 through the API client before the screen opens, so the audit summary
        // has exactly one goal.toggle record to show.
        new BossApiClient(main).toggleGoal("p-app", "g-2");
        click(main, "我的");
        click(main, "账号与安全");
        SecurityActivity security = follow(main, SecurityActivity.class);
        await(security, "共 1 条审计记录\ngoal.toggle：1");
        assertTrue(shows(security, "Boss 超级管理员"));
        assertTrue(shows(security, "账号 15500000000"));
        assertTrue(shows(security, "g-2"));
    }

    @Test
    public void aboutChecksAppliesDownloadsAndInstallsTheUpdate() throws Exception {
        AboutActivity about = openFromMe("关于", AboutActivity.class);
        // On opening, the screen already reports 2.5.0 as newer than the running 2.4.0 (build 12).
        await(about, "发现新版本 2.5.0");
        assertTrue(shows(about, "当前版本 2.4.0（12）"));
        click(about, "检查更新");
        await(about, "OTA 状态 checked");
        click(about, "立即更新");
        await(about, "OTA 状态 applying");

        DownloadManager downloads = (DownloadManager) about.getSystemService(Activity.DOWNLOAD_SERVICE);
        // The screen enqueues the package download itself; the test takes the newest request from
        // the shadow download manager.
        ShadowDownloadManager.ShadowRequest request = latestRequest(downloads);
        assertEquals(BuildConfig.BOSS_API_BASE_URL + "/api/v1/user/ota/package", request.getUri().toString());
        // The download must carry the session cookie that a BossApiClient on the same context
        // reports, so the package endpoint sees the signed-in session.
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", new BossApiClient(about).getSessionCookie())));
        assertTrue(shows(about, "安装包下载中"));

        // Marking the shadow request failed stands for the system download failing. Retrying must
        // enqueue a second request rather than reuse the first, hence the count of 2.
        request.setStatus(DownloadManager.STATUS_FAILED);
        await(about, "安装包下载失败");
        click(about, "重试下载");
        assertEquals(2, shadowOf(downloads).getRequestCount());
        latestRequest(downloads).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // With install permission denied, a successful download stops at authorisation. The
        // authorisation button must open the unknown-sources settings page for this package.
        shadowOf(about.getPackageManager()).setCanRequestPackageInstalls(false);
        await(about, "等待安装授权");
        click(about, "前往授权");
        Intent permission = shadowOf(about).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        assertEquals("package:com.galvitia.boss", permission.getDataString());

        shadowOf(about.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting the permission alone changes nothing on screen. Calling onResume, as returning
        // from the settings page would, makes the screen check again and show the package as
        // ready.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(about);
        await(about, "安装包已就绪");
        click(about, "继续安装");
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Installing is an ACTION_VIEW intent typed as an Android package archive.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /**
     * Queries every download and keeps the largest id as the most recent, then unwraps its
     * Robolectric shadow. For example, with ids 1 and 2 after a retry it returns request 2. With
     * no downloads the id stays -1.
     */
    private ShadowDownloadManager.ShadowRequest latestRequest(DownloadManager downloads) {
        long id = -1;
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                id = Math.max(id, cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
            }
        }
        return shadowOf(shadowOf(downloads).getRequest(id));
    }

    /**
     * Signs in, opens the 我的 tab, taps the row with the given text and returns the activity that
     * tap started, typed as the expected screen.
     */
    private <T extends Activity> T openFromMe(String row, Class<T> screen) {
        MainActivity main = signIn();
        click(main, "我的");
        click(main, row);
        return follow(main, screen);
    }

    /** The card of one account: the row with its label and the row of its buttons. */
    private static View card(Activity activity, String label) {
        // Climbs from the view holding the label to the nearest ancestor with a click listener,
        // which is the clickable row. It then returns that row's parent, which also holds the row
        // of buttons, so clickIn can press a button belonging to this account only.
        View view = find(root(activity), label);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return (View) view.getParent();
    }

    /**
     * Depth-first, pre-order search: a view is checked before its children, and children in index
     * order, so the first match in layout order wins. Returns null when no view of the type
     * exists.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
