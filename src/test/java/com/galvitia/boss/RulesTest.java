/*
 * Checks pure helper rules of the app without opening any screen. These cover the first root tab,
 * the JSON of forward requests, multi-select state and chat chrome, forwarded-bundle summaries,
 * rows mapped from conversation and device JSON, OTA download labels, and the group-creation
 * selection. Each test calls static methods with small literal inputs and compares exact strings
 * or sets, so JSON key order and punctuation matter. The Robolectric runner supplies the Android
 * classes, such as org.json, that these helpers use.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void rootTabTakesRequestedThenLastSavedThenPreferredThenConversations() {
        // A valid requested tab wins over everything, and with no request the last saved tab is
        // used.
        assertEquals("me", RootTabMemory.resolveInitialTab("me", "devices", "conversations"));
        assertEquals("devices", RootTabMemory.resolveInitialTab(null, "devices", "me"));
        // An unknown request with an empty saved tab falls through to the preferred tab. When the
        // saved and preferred tabs are both unknown, conversations is the default.
        assertEquals("me", RootTabMemory.resolveInitialTab("chat", "", "me"));
        assertEquals("conversations", RootTabMemory.resolveInitialTab(null, "settings", "home"));
    }

    @Test
    public void forwardPayloadModesAndTheSingleIdFallback() throws Exception {
        // A null mode becomes single. single_legacy with an empty single id takes the id from a
        // one-item list. bundle drops empty and null ids but keeps duplicates and their order.
        assertEquals("{\"mode\":\"single\",\"sourceMessageId\":\"m1\"}", ForwardPayloads.build(null, "m1", null).toString());
        assertEquals("{\"mode\":\"single_legacy\",\"sourceMessageId\":\"m9\"}",
                ForwardPayloads.build("single_legacy", "", Collections.singletonList("m9")).toString());
        assertEquals("{\"mode\":\"bundle\",\"sourceMessageIds\":[\"a\",\"a\"]}",
                ForwardPayloads.build("bundle", null, Arrays.asList("a", "", null, "a")).toString());
    }

    @Test
    public void forwardPayloadRefusesAMissingSource() {
        // The list fallback applies only to a list of one: with two ids and no single id, a single
        // forward is refused. A bundle whose ids are all empty or null is refused even when a
        // single id is given.
        assertThrows(JSONException.class, () -> ForwardPayloads.build("single", null, Arrays.asList("a", "b")));
        assertThrows(JSONException.class, () -> ForwardPayloads.build("bundle", "m1", Arrays.asList("", null)));
    }

    @Test
    public void forwardRequestBodyPutsTheTargetFirstAndDropsEmptyFields() throws Exception {
        JSONObject bundle = ForwardPayloads.build("bundle", null, Arrays.asList("a", "b"));
        // The target comes first and the payload fields follow in their order. A null target is
        // written as JSON null, and an empty mode field is dropped.
        assertEquals("{\"targetProjectId\":\"p2\",\"mode\":\"bundle\",\"sourceMessageIds\":[\"a\",\"b\"]}",
                ForwardPayloads.toRequestBody("p2", bundle));
        assertEquals("{\"targetProjectId\":null}", ForwardPayloads.toRequestBody(null, null));
        assertEquals("{\"targetProjectId\":\"p2\"}", ForwardPayloads.toRequestBody("p2", new JSONObject().put("mode", "")));
    }

    @Test
    public void selectionTogglesAndForwardingNeedsTwo() {
        // selectOnly enters multi-select with one id, which is not enough to forward. Two are
        // enough. Deselecting both leaves multi-select, and a blank id throws.
        ProjectChatUiState.SelectionState one = ProjectChatUiState.selectOnly("a");
        assertTrue(one.multiSelecting);
        assertFalse(ProjectChatUiState.canForwardSelection(one));
        ProjectChatUiState.SelectionState two = ProjectChatUiState.toggleSelection(one, "b");
        assertTrue(ProjectChatUiState.canForwardSelection(two));
        ProjectChatUiState.SelectionState none = ProjectChatUiState.toggleSelection(ProjectChatUiState.toggleSelection(two, "a"), "b");
        assertFalse(none.multiSelecting);
        assertThrows(IllegalArgumentException.class, () -> ProjectChatUiState.toggleSelection(two, " "));
    }

    @Test
    public void selectionReconcilesAgainstTheLoadedMessages() {
        ProjectChatUiState.SelectionState selected =
                ProjectChatUiState.toggleSelection(ProjectChatUiState.toggleSelection(ProjectChatUiState.selectOnly("c"), "a"), "gone");
        // Reconciling keeps the selection order, c then a, rather than the loaded order, and drops
        // the id that is no longer loaded. Against no loaded messages, multi-select ends.
        assertEquals(Arrays.asList("c", "a"),
                Arrays.asList(ProjectChatUiState.reconcileSelection(selected, Arrays.asList("a", "b", "c")).selectedMessageIds.toArray()));
        assertFalse(ProjectChatUiState.reconcileSelection(selected, Collections.emptyList()).multiSelecting);
    }

    @Test
    public void chromeSwitchesInMultiSelect() {
        ProjectChatUiState.ChromeState selecting = ProjectChatUiState.resolveChromeState(
                ProjectChatUiState.toggleSelection(ProjectChatUiState.selectOnly("a"), "b"), true, "标题", "副标题");
        assertEquals("已选 2 条", selecting.title);
        assertEquals("取消", selecting.backLabel);
        assertFalse(selecting.showComposer || selecting.showRefresh || selecting.showHeaderAction);
        assertTrue(selecting.forwardEnabled);
        ProjectChatUiState.ChromeState normal = ProjectChatUiState.resolveChromeState(ProjectChatUiState.emptySelection(), false, " ", null);
        assertEquals("项目详情", normal.title);
        assertEquals("原生页面", normal.subtitle);
        assertFalse(normal.showHeaderAction);
        // With true as the second argument, the bindings keep the forward button disabled even
        // though the chrome state allows forwarding.
        assertFalse(ProjectDetailActivity.buildChromeBindings(selecting, true).enableForwardButton);
    }

    @Test
    public void bundleSummaryCountsAndTruncates() {
        String longText = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        // A 30-character last message is cut to its first 28 characters plus an ellipsis. Blank
        // text leaves only the count, and a count of 0 leaves only the trimmed text.
        assertEquals("5 条消息 · 最后一条：" + longText.substring(0, 28) + "…", ProjectChatUiState.summarizeForwardBundle(longText, 5));
        assertEquals("3 条消息", ProjectChatUiState.summarizeForwardBundle(" ", 3));
        assertEquals("最后", ProjectChatUiState.summarizeForwardBundle(" 最后 ", 0));
    }

    @Test
    public void conversationRowsFallBackAndDetectGroups() throws Exception {
        // Fallback keys fill the row: projectTitle gives the thread title, preview the preview and
        // latestReplyLabel the time label.
        WechatSurfaceMapper.ConversationRow row = WechatSurfaceMapper.toConversationRow(new JSONObject(
                "{\"projectTitle\":\"P\",\"preview\":\"预览\",\"latestReplyLabel\":\"昨天\",\"avatar\":{\"primary\":\"A\"}}"));
        assertEquals("P", row.threadTitle);
        assertEquals("预览", row.lastMessagePreview);
        assertEquals("昨天", row.timeLabel);
        assertEquals("A", row.avatarPrimary);
        WechatSurfaceMapper.ConversationRow group = WechatSurfaceMapper.toConversationRow(new JSONObject(
                "{\"avatar\":{\"primary\":\"A\"},\"groupMembers\":[{\"title\":\"x\"},\"bad\",{\"title\":\"y\"}]}"));
        // groupMembers makes a group, and non-object entries are skipped, so 2 of 3 entries count.
        // A group shows no single avatar, an explicit isGroup false wins over members, and a null
        // input gives a plain row.
        assertTrue(group.isGroup);
        assertEquals("", group.avatarPrimary);
        assertEquals(2, group.groupAvatarMembers.length);
        assertFalse(WechatSurfaceMapper.toConversationRow(new JSONObject(
                "{\"isGroup\":false,\"groupMembers\":[{},{}]}")).isGroup);
        assertFalse(WechatSurfaceMapper.toConversationRow(null).isGroup);
    }

    @Test
    public void deviceRowsBuildQuotaAndStatusLines() throws Exception {
        // Status gone reads as offline in both lines. The online flag wins over status abnormal. A
        // 7d quota of 0 is still shown, and an empty project name is skipped.
        WechatSurfaceMapper.DeviceRow offline = WechatSurfaceMapper.toDeviceRow(new JSONObject("{\"name\":\"N\",\"quota5h\":40,\"status\":\"gone\"}"));
        assertEquals("额度: 5h 40% · 当前离线", offline.meta);
        assertEquals("离线", offline.subtitle);
        WechatSurfaceMapper.DeviceRow online = WechatSurfaceMapper.toDeviceRow(new JSONObject(
                "{\"online\":true,\"status\":\"abnormal\",\"account\":\"a\",\"quota7d\":0,\"projects\":[\"p\",\"\",\"q\"]}"));
        assertEquals("online", online.statusKey);
        assertEquals("额度: 7d 0%", online.meta);
        assertEquals("账号: a · 项目: p / q", online.subtitle);
        // A detail summary without any quota shows 暂无 and appends the status, note and projects.
        assertEquals("额度: 暂无 · 状态异常 · 备注 · 项目 p",
                WechatSurfaceMapper.toDeviceDetailSummary(new JSONObject("{\"status\":\"abnormal\",\"note\":\"备注\",\"projects\":[\"p\"]}")).meta);
    }

    @Test
    public void otaProgressIsClampedAndBytesAreShownInUnits() {
        // Progress is clamped to 0..100, so 130 shows 100% and -5 shows 0%. False as the third
        // argument shows the preparing text instead.
        assertEquals("已下载 100%", OtaDownloadStateMapper.active("v", 130, true, 0, 0).subtitle);
        assertEquals("已下载 0%", OtaDownloadStateMapper.active("v", -5, true, 0, 0).subtitle);
        assertEquals("正在准备下载", OtaDownloadStateMapper.active("v", 50, false, 0, 0).subtitle);
        assertEquals("v", OtaDownloadStateMapper.active("v", 0, true, 0, 0).meta);
        // With no bytes only the version shows. 512 stays in bytes. 1536 / 1024 gives 1.5 KB, and
        // 5242880 / 1048576 gives 5.0 MB.
        assertEquals("v · 512 B", OtaDownloadStateMapper.active("v", 0, true, 512, 0).meta);
        assertEquals("v · 1.5 KB / 5.0 MB", OtaDownloadStateMapper.active("v", 0, true, 1536, 5242880).meta);
    }

    @Test
    public void groupSelectionIsKeptOnlyWhileTheCandidatesStayTheSame() {
        Set<String> ab = set("A", "B");
        // The arguments are the selection, the old candidates and the new candidates. Unchanged
        // candidates keep the selection, even an empty one. Changed candidates select every new
        // candidate: ABC after AB, AB after none, and nothing when the new list is empty.
        assertEquals(set("A"), GroupCreateActivity.reconcileSelectedProjectIds(set("A"), ab, set("A", "B")));
        assertEquals(set("A", "B", "C"), GroupCreateActivity.reconcileSelectedProjectIds(set("A"), ab, set("A", "B", "C")));
        assertEquals(set(), GroupCreateActivity.reconcileSelectedProjectIds(set(), ab, set("A", "B")));
        assertEquals(set("A", "B"), GroupCreateActivity.reconcileSelectedProjectIds(set(), set(), ab));
        assertEquals(set(), GroupCreateActivity.reconcileSelectedProjectIds(set("A"), ab, set()));
    }

    /**
     * Builds an insertion-ordered set; equality with the helper's result still ignores order.
     */
    private static Set<String> set(String... ids) {
        return new LinkedHashSet<>(Arrays.asList(ids));
    }
}
