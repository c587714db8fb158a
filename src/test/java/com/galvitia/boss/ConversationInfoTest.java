/*
 * Drives the conversation and group info screens, reached from a chat's 信息 button, through rename
 * dialogs, member lists, group creation and the thread budget page. Each check looks at both what
 * is shown and what the console stored, and each test opens its chat through sign-in and a tapped
 * row, as openChat does.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.Test;

public class ConversationInfoTest extends AppTestBase {
    @Test
    public void conversationInfoShowsParticipantsRenamesAndOpensOne() throws Exception {
        ProjectDetailActivity chat = openChat("Boss 客户端");
        click(chat, "信息");
        // Peeked rather than taken, so follow below can still consume it, while this copy is kept
        // to route the info screen's result back.
        Intent infoIntent = shadowOf(chat).peekNextStartedActivity();
        ConversationInfoActivity info = follow(chat, ConversationInfoActivity.class);
        await(info, "线程 ID：t-app\n文件夹：boss-app\n绑定设备：1\n群聊状态：单线程");
        assertTrue(shows(info, "dev-mac · t-app"));
        assertTrue(shows(info, "来源"));

        click(info, "重命名");
        // A name of only spaces is rejected with a toast, as the empty group name is below.
        typeInDialog(0, "  ");
        confirmDialog();
        awaitToast("线程名不能为空");
        click(info, "重命名");
        typeInDialog(0, "客户端主线程");
        confirmDialog();
        awaitToast("线程名已更新");
        awaitIdle(info);
        assertEquals("客户端主线程", stored("projects", "p-app").getString("name"));
        // Delivers the info screen's result to the chat, then checks that the chat title picked up
        // the new name.
        shadowOf(chat).receiveResult(infoIntent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        awaitIdle(chat);
        assertEquals("客户端主线程", ((TextView) chat.findViewById(R.id.screen_title)).getText().toString());

        // Tapping a participant row opens that thread's chat, here p-app.
        click(info, "dev-mac · t-app");
        assertEquals("p-app", follow(info, ProjectDetailActivity.class).getIntent().getStringExtra("project_id"));
    }

    @Test
    public void groupInfoShowsMembersAndRenames() throws Exception {
        ProjectDetailActivity chat = openChat("发布协作群");
        click(chat, "信息");
        GroupInfoActivity info = follow(chat, GroupInfoActivity.class);
        await(info, "成员线程");
        assertTrue(shows(info, "dev-win · t-gateway"));
        assertTrue(shows(info, "当前"));
        assertTrue(shows(info, "project p-group-1 · boss-app · 成员 2"));

        click(info, "重命名");
        typeInDialog(0, "");
        confirmDialog();
        awaitToast("群名不能为空");
        click(info, "重命名");
        typeInDialog(0, "发布群二期");
        confirmDialog();
        awaitToast("群名已更新");
        assertEquals("发布群二期", stored("projects", "p-group-1").getString("name"));
    }

    @Test
    public void createsAGroupChatFromTheOtherThreads() throws Exception {
        ConversationInfoActivity info = openInfo();
        click(info, "发起群聊");
        GroupCreateActivity create = follow(info, GroupCreateActivity.class);
        // Two threads start out selected, and the existing group is not offered.
        await(create, "已选 2 个线程");
        assertFalse(shows(create, "发布协作群"));
        // A tap while a reload is still running keeps the spinner and the create button off.
        click(create, "刷新");
        click(create, "运维巡检");
        assertTrue(((SwipeRefreshLayout) create.findViewById(R.id.screen_refresh_layout)).isRefreshing());
        assertFalse(find(root(create), "创建群聊").isEnabled());
        awaitIdle(create);
        // The tap made during the reload still counted, taking the selection from two to one.
        assertTrue(shows(create, "已选 1 个线程"));
        click(create, "API 网关");
        // Deselecting the last thread disables the create button; the next tap selects it again.
        assertFalse(find(root(create), "创建群聊").isEnabled());
        click(create, "API 网关");

        click(create, "创建群聊");
        awaitToast("群聊已创建");
        ProjectDetailActivity group = follow(create, ProjectDetailActivity.class);
        JSONArray members = stored("projects", group.getIntent().getStringExtra("project_id")).getJSONArray("memberProjectIds");
        // Members are stored in this order: p-app, the thread the info screen was opened from,
        // then p-gateway.
        assertEquals("[\"p-app\",\"p-gateway\"]", members.toString());
    }

    @Test
    public void threadBudgetOpensFromConversationInfo() {
        ConversationInfoActivity info = openInfo();
        click(info, "线程预算");
        ThreadDetailActivity thread = follow(info, ThreadDetailActivity.class);
        await(thread, "Boss 客户端主线程");
        assertTrue(shows(thread, "worker-7 · node-mac · 18% · warning"));
        assertTrue(shows(thread, "• 提交登录恢复补丁\n• 记录设备页待办"));
        assertTrue(shows(thread, "上下文剩余不足 20%"));
    }

    /**
     * Opens the info screen of the Boss 客户端 chat and waits for its load to finish.
     */
    private ConversationInfoActivity openInfo() {
        ProjectDetailActivity chat = openChat("Boss 客户端");
        click(chat, "信息");
        ConversationInfoActivity info = follow(chat, ConversationInfoActivity.class);
        awaitIdle(info);
        return info;
    }
}
