/*
 * Exercises the main screen end to end: sign-in and silent session restore, the conversation,
 * device and me tabs, the tab chosen at launch, refresh and back handling, sign-out, and which
 * device the skills entry opens. Tests change the console's state directly before or between
 * refreshes, then check what the screen shows or which intent it starts.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void signsInAndRestoresTheSessionSilentlyAtStartUp() {
        MainActivity main = signIn();
        assertTrue(shows(main, "Boss 客户端"));

        // A stale cookie: the start-up session check fails, and the restore token opens a new one.
        main.getSharedPreferences("boss_native_client", 0).edit().putString("session_cookie", "boss_session=stale").commit();
        MainActivity restarted = launchMain();
        await(restarted, "Boss 客户端");
        assertEquals(View.GONE, restarted.findViewById(R.id.login_panel).getVisibility());
    }

    @Test
    public void conversationRowsShowTheirThreadAndOpenTheChat() throws Exception {
        console.state().getJSONArray("projects").put(new JSONObject(
                "{\"id\":\"\",\"name\":\"无编号会话\",\"avatar\":{\"primary\":\"X\"},\"messages\":[]}"));
        MainActivity main = signIn();
        // Each of these exact texts must be visible somewhere on the screen after sign-in.
        for (String text : new String[]{"boss-app", "网关已部署到预发环境。", "09:31", "2", "置顶", "BA", "发布协作群", "G"}) {
            assertTrue(text, shows(main, text));
        }
        // Six activities are capped at four dots.
        assertEquals(4, countDots(rowOf(main, "API 网关")));

        click(main, "无编号会话");
        awaitToast("缺少 projectId");
        click(main, "Boss 客户端");
        ProjectDetailActivity chat = follow(main, ProjectDetailActivity.class);
        await(chat, "今天先修复登录恢复流程。");
    }

    @Test
    public void devicesTabShowsCardsAndOpensDetailAndEnrollment() {
        MainActivity main = signIn();
        click(main, "设备");
        await(main, "Windows GPU");
        assertTrue(shows(main, "账号: 15500000000 · 项目: boss-app"));
        assertTrue(shows(main, "额度: 5h 75% · 状态异常"));
        assertTrue(shows(main, "额度: 暂无 · 当前离线"));
        click(main, "Mac Studio");
        assertEquals("dev-mac", follow(main, DeviceDetailActivity.class).getIntent().getStringExtra("device_id"));
        click(main, "+添加");
        follow(main, DeviceEnrollmentActivity.class);
    }

    @Test
    public void meTabShowsProfileMenuAndTheOtaBadge() {
        MainActivity main = signIn();
        click(main, "我的");
        await(main, "主控账号已启用安全保护 · 15500000000");
        for (String text : new String[]{"Boss 超级管理员", "账号与安全", "设置", "运维与修复", "AI 账号", "技能", "关于", "OTA", "退出登录"}) {
            assertTrue(text, shows(main, text));
        }
        click(main, "关于");
        follow(main, AboutActivity.class);
    }

    @Test
    public void remembersTheTabFromExtraLastChoiceAndPreference() throws Exception {
        // The console's preferredEntryPoint decides the first tab when nothing else does.
        console.state().getJSONObject("settings").put("preferredEntryPoint", "me");
        MainActivity main = signIn();
        assertEquals("我的", ((TextView) main.findViewById(R.id.top_title)).getText().toString());
        assertEquals(main.getColor(R.color.boss_green), ((TextView) main.findViewById(R.id.tab_me)).getCurrentTextColor());

        click(main, "设备");
        // A later launch opens the tab last chosen, here 设备, over the me preference.
        MainActivity again = launchMain();
        awaitIdle(again);
        assertEquals("设备", ((TextView) again.findViewById(R.id.top_title)).getText().toString());

        // An explicit initial_tab extra wins over the remembered tab.
        MainActivity requested = launchMain("conversations");
        awaitIdle(requested);
        assertEquals("会话", ((TextView) requested.findViewById(R.id.top_title)).getText().toString());
        // A new intent that asks for another tab moves the highlight with the content.
        requested.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_INITIAL_TAB, "devices"));
        assertEquals("设备", ((TextView) requested.findViewById(R.id.top_title)).getText().toString());
        assertEquals(requested.getColor(R.color.boss_green), ((TextView) requested.findViewById(R.id.tab_devices)).getCurrentTextColor());
        assertEquals(requested.getColor(R.color.boss_text_muted), ((TextView) requested.findViewById(R.id.tab_conversations)).getCurrentTextColor());
    }

    @Test
    public void refreshesAndStepsBackToConversationsBeforeLeaving() throws Exception {
        MainActivity main = signIn();
        // Renames the stored record directly; only the tapped refresh brings the new name into the
        // list.
        stored("projects", "p-app").put("name", "Boss 客户端二期");
        click(main, "刷新");
        await(main, "Boss 客户端二期");

        click(main, "设备");
        // Back from another tab returns to conversations; back on conversations only shows a toast
        // and keeps the activity.
        main.onBackPressed();
        assertEquals("会话", ((TextView) main.findViewById(R.id.top_title)).getText().toString());
        main.onBackPressed();
        awaitToast("再按一次返回，应用进入后台");
        assertFalse(main.isFinishing());
    }

    @Test
    public void signsOutToTheLoginPanelAndEndsTheSession() throws Exception {
        MainActivity main = signIn();
        // Kept so the old cookie can be replayed after sign-out.
        String cookie = new BossApiClient(main).getSessionCookie();
        click(main, "我的");
        click(main, "退出登录");
        await(main, "已退出登录。点击登录可重新进入系统。");
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_panel).getVisibility());
        assertFalse(new BossApiClient(main).hasSessionHints());

        main.getSharedPreferences("boss_native_client", 0).edit().putString("session_cookie", cookie).commit();
        // The console refuses the old cookie, so sign-out ended the session on the server and not
        // only locally.
        assertEquals(401, new BossApiClient(main).getSession().statusCode);
    }

    @Test
    public void skillsOpenOnTheBoundDeviceThenTheAccountsDeviceThenTheFirst() throws Exception {
        MainActivity main = signIn();
        click(main, "我的");
        // With the console as reset, the skills entry opens the bound device, dev-win.
        assertEquals("dev-win", skillDevice(main));

        // With the bound id pointing at no device, the entry falls to dev-cloud, now on account
        // 15500000000.
        console.state().put("boundDeviceId", "dev-gone");
        stored("devices", "dev-mac").put("account", "other");
        stored("devices", "dev-cloud").put("account", "15500000000");
        click(main, "刷新");
        awaitIdle(main);
        assertEquals("dev-cloud", skillDevice(main));

        // With dev-cloud's account cleared as well, the entry opens dev-mac.
        stored("devices", "dev-cloud").put("account", "");
        click(main, "刷新");
        awaitIdle(main);
        assertEquals("dev-mac", skillDevice(main));
    }

    private String skillDevice(MainActivity main) {
        click(main, "技能");
        // Takes the intent the tap started, consuming it, so each call checks a fresh tap.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SkillInventoryActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("device_id");
    }

    private static View rowOf(MainActivity main, String title) {
        View view = find(root(main), title);
        // Climbs to the row that handles taps, which the dot count then searches.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static int countDots(View view) {
        if (view instanceof ViewGroup) {
            int dots = 0;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dots += countDots(((ViewGroup) view).getChildAt(i));
            }
            return dots;
        }
        // Leaves that are not TextViews count as dots; text views and empty groups add nothing.
        return view instanceof TextView ? 0 : 1;
    }
}
