/*
 * Exercises the project chat opened for Boss 客户端 and the screens it leads to. These cover showing
 * and sending messages, copying, forwarding one or several messages, the legacy forward entry,
 * goals and version records. Each test acts through AppTestBase's UI helpers and then checks both
 * the screen and the console state, mostly through lastMessage for a project id. Forward flows
 * start on the chat and finish on a ForwardTargetActivity taken with follow.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ProjectChatTest extends AppTestBase {
    @Test
    public void chatShowsItsMessagesSendsOneAndCopiesAnother() throws Exception {
        ProjectDetailActivity chat = openChat("Boss 客户端");
        for (String text : new String[]{"主 Agent · 09:05", "今天先修复登录恢复流程。", "[图片]", "转发自 API 网关", "网关已部署到预发环境。"}) {
            assertTrue(text, shows(chat, text));
        }
        EditText input = chat.findViewById(R.id.project_chat_input);
        // Whitespace-only input must leave the send button disabled.
        input.setText("   ");
        assertFalse(chat.findViewById(R.id.project_chat_send).isEnabled());
        input.setText("今晚发布");
        click(chat, "发送");
        awaitToast("消息已发送");
        awaitIdle(chat);
        assertEquals("今晚发布", lastMessage("p-app").getString("body"));
        assertEquals("Boss 超级管理员", lastMessage("p-app").getString("senderLabel"));
        assertTrue(shows(chat, "今晚发布"));
        // After a successful send, the input must be cleared.
        assertEquals("", input.getText().toString());

        // A long press opens the message menu; choosing 复制 must put that message's text on the
        // clipboard.
        longClick(chat, "好的，顺便看一下设备页。");
        chooseInDialog("复制");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("好的，顺便看一下设备页。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void forwardsOneMessageOrSeveralSelectedToAnotherConversation() throws Exception {
        // Adds a project with an empty id straight into the console state, so the picker lists a
        // conversation that the forward must refuse as an invalid target.
        console.state().getJSONArray("projects").put(new JSONObject(
                "{\"id\":\"\",\"name\":\"无编号会话\",\"avatar\":{\"primary\":\"X\"},\"messages\":[]}"));
        ProjectDetailActivity chat = openChat("Boss 客户端");
        longClick(chat, "今天先修复登录恢复流程。");
        chooseInDialog("转发");
        ForwardTargetActivity single = follow(chat, ForwardTargetActivity.class);
        await(single, "运维巡检");
        click(single, "无编号会话");
        awaitToast("目标会话无效");
        // The ops conversation needs the master agent's approval: nothing lands there yet.
        click(single, "运维巡检");
        awaitToast("已提交主 Agent 审批");
        // m-21 is expected to stay the last ops message, which proves the held forward added
        // nothing. The picker still closes.
        assertEquals("m-21", lastMessage("p-ops").getString("id"));
        assertTrue(single.isFinishing());

        longClick(chat, "今天先修复登录恢复流程。");
        chooseInDialog("多选");
        // After 多选 the long-pressed message is already selected, so tapping one more makes two, as
        // the title shows.
        click(chat, "好的，顺便看一下设备页。");
        assertEquals("已选 2 条", ((TextView) chat.findViewById(R.id.screen_title)).getText().toString());
        click(chat, "合并转发");
        // The started intent is peeked rather than consumed before follow, so the same intent can
        // later be handed back through receiveResult as the picker's OK result.
        Intent bundleIntent = shadowOf(chat).peekNextStartedActivity();
        ForwardTargetActivity bundle = follow(chat, ForwardTargetActivity.class);
        await(bundle, "API 网关");
        click(bundle, "API 网关");
        // The expected toast is computed from an empty result object, so the test follows whatever
        // text the picker gives a forward with no approval flag.
        awaitToast(ForwardTargetActivity.resolveForwardResultMessage(new JSONObject()));
        JSONObject forwarded = lastMessage("p-gateway");
        assertEquals("forward_bundle", forwarded.getString("kind"));
        assertEquals(2, forwarded.getJSONObject("forwardBundle").getInt("itemCount"));

        // Returning RESULT_OK from the bundle picker must end multi-select, which puts the project
        // name back as the title.
        shadowOf(chat).receiveResult(bundleIntent, Activity.RESULT_OK, null);
        awaitIdle(chat);
        assertEquals("Boss 客户端", ((TextView) chat.findViewById(R.id.screen_title)).getText().toString());
    }

    @Test
    public void legacyForwardEntryRedirectsToThePickerWhichRefusesWithoutAMessage() throws Exception {
        signIn();
        // The legacy entry gets only a project id and no message id. It must finish at once and
        // start the picker in single_legacy mode.
        ProjectForwardActivity legacy = Robolectric.buildActivity(ProjectForwardActivity.class,
                new Intent().putExtra("project_id", "p-app")).setup().get();
        assertTrue(legacy.isFinishing());
        ForwardTargetActivity picker = follow(legacy, ForwardTargetActivity.class);
        assertEquals("single_legacy", picker.getIntent().getStringExtra("forward_mode"));
        await(picker, "API 网关");
        click(picker, "API 网关");
        // Runs the main looper so any pending finish would have happened. The picker must stay
        // open, and the gateway's last message stays m-13, so nothing was forwarded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(picker.isFinishing());
        assertEquals("m-13", lastMessage("p-gateway").getString("id"));
    }

    @Test
    public void goalsListToggleAddAndEdit() throws Exception {
        ProjectDetailActivity chat = openChat("Boss 客户端");
        click(chat, "项目目标");
        ProjectGoalsActivity goals = follow(chat, ProjectGoalsActivity.class);
        // One of two goals starts completed; marking the other completes goal index 1, giving 2/2.
        await(goals, "已完成 1/2");
        click(goals, "标记完成");
        await(goals, "已完成 2/2");
        assertEquals("completed", stored("projects", "p-app").getJSONArray("goals").getJSONObject(1).getString("state"));

        click(goals, "新增");
        // A text of spaces only must be refused.
        typeInDialog(0, "  ");
        confirmDialog();
        awaitToast("目标正文不能为空");
        click(goals, "新增");
        typeInDialog(0, "补齐 OTA 下载");
        confirmDialog();
        await(goals, "补齐 OTA 下载");
        assertEquals(3, stored("projects", "p-app").getJSONArray("goals").length());

        // 编辑目标 acts on the first goal, index 0, whose stored text is checked after the edit.
        click(goals, "编辑目标");
        typeInDialog(0, "登录恢复两次成功");
        confirmDialog();
        await(goals, "登录恢复两次成功");
        assertEquals("登录恢复两次成功", stored("projects", "p-app").getJSONArray("goals").getJSONObject(0).getString("text"));
    }

    @Test
    public void versionRecordsAreListedReadOnly() {
        ProjectDetailActivity chat = openChat("Boss 客户端");
        click(chat, "版本记录");
        ProjectVersionsActivity versions = follow(chat, ProjectVersionsActivity.class);
        await(versions, "v2.4.0");
        assertTrue(shows(versions, "设备详情与技能清单"));
        assertTrue(shows(versions, "2026-12-10T18:00:00 · 主 Agent"));
    }
}
