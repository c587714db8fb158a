/*
 * Converts server JSON into immutable value objects for the conversation list, the device list and
 * the device detail header, and also holds the fixed labels and menu entries for the root screens.
 * Each to* method swaps a null source for an empty JSONObject, so a missing field just takes its
 * default value. All device text and the status key come from resolveDeviceStatusKey, which keeps
 * the subtitle, the quota line and statusKey in agreement. toDeviceDetailSummary reuses
 * toDeviceRow and appends extra detail meta. Accessors for the static lists return a new array
 * from toArray on each call, so callers cannot change the shared lists.
 */
package com.galvitia.boss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WechatSurfaceMapper {

    /**
     * The order of this list is the order in which the root tabs are labelled.
     */
    private static final List<String> ROOT_TAB_LABELS = Arrays.asList("会话", "设备", "我的");
    /**
     * Each "me" menu entry has a stable key for findMeMenuItem, plus a display title and a
     * description.
     */
    private static final List<MeMenuItem> ROOT_ME_MENU_ITEMS = Arrays.asList(
            new MeMenuItem("security", "账号与安全", "修改登录密码、设备安全与身份校验"),
            new MeMenuItem("settings", "设置", "默认首页、提醒方式与危险操作确认"),
            new MeMenuItem("ops", "运维与修复", "查看运维会话、修复回放与 standby 切换"),
            new MeMenuItem("ai_accounts", "AI 账号", "管理主 GPT、备用 GPT 与 API 容灾"),
            new MeMenuItem("skills", "技能", "按设备查看 Skill 清单"),
            new MeMenuItem("about", "关于", "当前版本、OTA 状态与更新内容")
    );
    private static final List<String> PROJECT_QUICK_ACTIONS = Arrays.asList("项目目标", "版本记录");
    /**
     * Section keys for the project screen, in display order.
     */
    private static final List<String> PROJECT_PRIMARY_SECTIONS =
            Arrays.asList("quick_actions", "messages", "composer");

    /**
     * The class only has static members, so it has no instances.
     */
    private WechatSurfaceMapper() {
    }

    /**
     * One member shown in a group conversation's avatar; toConversationRow fills any missing field
     * with an empty string.
     */
    public static final class GroupAvatarMember {
        public final String threadId;
        public final String avatarLabel;
        public final String title;

        public GroupAvatarMember(String threadId, String avatarLabel, String title) {
            this.threadId = threadId;
            this.avatarLabel = avatarLabel;
            this.title = title;
        }
    }

    public static final class MeMenuItem {
        public final String key;
        public final String title;
        public final String description;

        public MeMenuItem(String key, String title, String description) {
            this.key = key;
            this.title = title;
            this.description = description;
        }
    }

    public static final class DeviceDetailSummary {
        public final String title;
        public final String subtitle;
        public final String meta;

        public DeviceDetailSummary(String title, String subtitle, String meta) {
            this.title = title;
            this.subtitle = subtitle;
            this.meta = meta;
        }
    }

    /**
     * A flattened list row for one conversation. groupAvatarMembers is never null.
     */
    public static final class ConversationRow {
        public final String threadTitle;
        public final String folderLabel;
        public final String lastMessagePreview;
        public final String timeLabel;
        public final int unreadCount;
        public final String topPinnedLabel;
        public final int activityIconCount;
        public final boolean isGroup;
        public final String avatarPrimary;
        public final String avatarSecondary;
        public final GroupAvatarMember[] groupAvatarMembers;

        public ConversationRow(
                String threadTitle,
                String folderLabel,
                String lastMessagePreview,
                String timeLabel,
                int unreadCount,
                String topPinnedLabel,
                int activityIconCount,
                boolean isGroup,
                String avatarPrimary,
                String avatarSecondary,
                GroupAvatarMember[] groupAvatarMembers
        ) {
            this.threadTitle = threadTitle;
            this.folderLabel = folderLabel;
            this.lastMessagePreview = lastMessagePreview;
            this.timeLabel = timeLabel;
            this.unreadCount = unreadCount;
            this.topPinnedLabel = topPinnedLabel;
            this.activityIconCount = activityIconCount;
            this.isGroup = isGroup;
            this.avatarPrimary = avatarPrimary;
            this.avatarSecondary = avatarSecondary;
            // A null array is replaced by an empty one, so callers can iterate without checking
            // for null.
            this.groupAvatarMembers = groupAvatarMembers == null ? new GroupAvatarMember[0] : groupAvatarMembers;
        }
    }

    /**
     * When built by toDeviceRow, statusKey is always "online", "abnormal" or "offline".
     */
    public static final class DeviceRow {
        public final String title;
        public final String subtitle;
        public final String meta;
        public final String avatarLabel;
        public final String statusKey;

        public DeviceRow(String title, String subtitle, String meta, String avatarLabel, String statusKey) {
            this.title = title;
            this.subtitle = subtitle;
            this.meta = meta;
            this.avatarLabel = avatarLabel;
            this.statusKey = statusKey;
        }
    }

    /**
     * Each text field tries several JSON keys in turn, for example threadTitle, then title, then
     * projectTitle, then "". Group member entries that are not objects are dropped.
     */
    public static ConversationRow toConversationRow(JSONObject source) {
        JSONObject json = source != null ? source : new JSONObject();
        JSONArray groupMembersJson = json.optJSONArray("groupMembers");
        List<GroupAvatarMember> groupMembers = new ArrayList<>();
        if (groupMembersJson != null) {
            for (int i = 0; i < groupMembersJson.length(); i++) {
                JSONObject member = groupMembersJson.optJSONObject(i);
                if (member != null) {
                    groupMembers.add(new GroupAvatarMember(
                            member.optString("threadId", ""),
                            member.optString("avatar", ""),
                            member.optString("title", "")
                    ));
                }
            }
        }
        JSONObject avatar = json.optJSONObject("avatar");
        // An explicit isGroup value wins. Without one, the row is a group only when more than one
        // member was parsed: two members give true, one gives false.
        boolean isGroup = json.optBoolean("isGroup", groupMembers.size() > 1);
        return new ConversationRow(
                json.optString("threadTitle", json.optString("title", json.optString("projectTitle", ""))),
                json.optString("folderLabel", ""),
                json.optString("lastMessagePreview", json.optString("preview", "")),
                json.optString("timeLabel", json.optString("latestReplyLabel", "")),
                json.optInt("unreadCount", 0),
                json.optString("topPinnedLabel", ""),
                json.optInt("activityIconCount", 0),
                isGroup,
                isGroup || avatar == null ? "" : avatar.optString("primary", ""),
                isGroup || avatar == null ? "" : avatar.optString("secondary", ""),
                groupMembers.toArray(new GroupAvatarMember[0])
        );
    }

    /**
     * The title falls back from "title" to "name". The subtitle and meta text come from the
     * helpers below, which read the same status key.
     */
    public static DeviceRow toDeviceRow(JSONObject source) {
        JSONObject json = source != null ? source : new JSONObject();
        return new DeviceRow(
                json.optString("title", json.optString("name", "")),
                buildDeviceAccountProjectLine(json),
                buildDeviceQuotaStatusLine(json),
                json.optString("avatar", ""),
                resolveDeviceStatusKey(json)
        );
    }

    public static DeviceDetailSummary toDeviceDetailSummary(JSONObject source) {
        JSONObject json = source != null ? source : new JSONObject();
        // Reusing the row mapping means the detail header's title and subtitle always match the
        // list row for the same JSON.
        DeviceRow row = toDeviceRow(json);
        return new DeviceDetailSummary(
                row.title,
                row.subtitle,
                mergeDeviceMeta(row.meta, buildDetailMeta(json))
        );
    }

    public static String[] rootTabLabels() {
        return ROOT_TAB_LABELS.toArray(new String[0]);
    }

    public static String[] rootMeMenuTitles() {
        String[] titles = new String[ROOT_ME_MENU_ITEMS.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ROOT_ME_MENU_ITEMS.get(i).title;
        }
        return titles;
    }

    public static MeMenuItem[] rootMeMenuItems() {
        return ROOT_ME_MENU_ITEMS.toArray(new MeMenuItem[0]);
    }

    /**
     * Linear search by key; an unknown key or a null key returns null, because equals(null) is
     * false.
     */
    public static MeMenuItem findMeMenuItem(String key) {
        for (MeMenuItem item : ROOT_ME_MENU_ITEMS) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    public static String[] projectQuickActions() {
        return PROJECT_QUICK_ACTIONS.toArray(new String[0]);
    }

    /**
     * Group chats open GroupInfoActivity; all other chats open ConversationInfoActivity.
     */
    public static Class<? extends BossScreenActivity> resolveConversationInfoTargetClass(boolean isGroupChat) {
        return isGroupChat ? GroupInfoActivity.class : ConversationInfoActivity.class;
    }

    public static String[] projectPrimarySections() {
        return PROJECT_PRIMARY_SECTIONS.toArray(new String[0]);
    }

    public static String conversationInfoActionLabel() {
        return "信息";
    }

    public static String loginTitle() {
        return "会话";
    }

    public static String loginHintText() {
        return "轻量会话首页已恢复，直接进入最近线程。";
    }

    public static String loginButtonLabel() {
        return "进入会话";
    }

    public static String conversationsHintPillText() {
        return "项目自动对应设备 GUI 项目文件夹";
    }

    public static String conversationsHeaderSubtitle() {
        return "";
    }

    public static String conversationActivityIconMode() {
        return "animated_dots";
    }

    public static String conversationActivityAnimationCleanup() {
        return "cancel_on_detach";
    }

    public static int maxConversationActivityIcons() {
        return 4;
    }

    /**
     * Takes the new value only when the refresh succeeded; otherwise it keeps the current one.
     */
    public static <T> T resolveRefreshValue(T current, T next, boolean refreshSucceeded) {
        return refreshSucceeded ? next : current;
    }

    /**
     * Only reached from buildDeviceAccountProjectLine when there is no account and no project
     * name. In that case the account is empty, so the result is just the localized status word.
     */
    private static String buildSubtitle(JSONObject item) {
        String status = localizeDeviceStatus(resolveDeviceStatusKey(item));
        String account = item.optString("account", "");
        if (account.isEmpty()) {
            return status;
        }
        return status + " · " + account;
    }

    /**
     * Builds the account part and the project part and joins them with " · ". For example account
     * "a1" with projects ["p", "q"] gives "账号: a1 · 项目: p / q".
     */
    private static String buildDeviceAccountProjectLine(JSONObject item) {
        StringBuilder line = new StringBuilder();
        String account = item.optString("account", "");
        if (!account.isEmpty()) {
            line.append("账号: ").append(account);
        }
        String projectSummary = joinProjects(item.optJSONArray("projects"));
        if (!projectSummary.isEmpty()) {
            if (line.length() > 0) {
                line.append(" · ");
            }
            line.append("项目: ").append(projectSummary);
        }
        return line.length() == 0 ? buildSubtitle(item) : line.toString();
    }

    /**
     * The value -1 marks a missing quota, so a real 0 is still shown. For example quota5h 80, no
     * quota7d and status abnormal give "额度: 5h 80% · 状态异常". With neither quota the text becomes
     * "额度: 暂无"; an online device adds no status suffix.
     */
    private static String buildDeviceQuotaStatusLine(JSONObject item) {
        StringBuilder line = new StringBuilder("额度: ");
        int quota5h = item.optInt("quota5h", -1);
        int quota7d = item.optInt("quota7d", -1);
        boolean hasQuota = false;
        if (quota5h >= 0) {
            line.append("5h ").append(quota5h).append("%");
            hasQuota = true;
        }
        if (quota7d >= 0) {
            if (hasQuota) {
                line.append(" · ");
            }
            line.append("7d ").append(quota7d).append("%");
            hasQuota = true;
        }
        if (!hasQuota) {
            line.append("暂无");
        }
        String status = resolveDeviceStatusKey(item);
        if ("abnormal".equals(status)) {
            line.append(" · 状态异常");
        } else if ("offline".equals(status)) {
            line.append(" · 当前离线");
        }
        return line.toString();
    }

    /**
     * If baseMeta is empty, extraMeta is returned as is, which can be null. If extraMeta is null
     * or empty, baseMeta is returned unchanged; otherwise the two are joined with " · ".
     */
    private static String mergeDeviceMeta(String baseMeta, String extraMeta) {
        if (baseMeta == null || baseMeta.isEmpty()) {
            return extraMeta;
        }
        if (extraMeta == null || extraMeta.isEmpty()) {
            return baseMeta;
        }
        return baseMeta + " · " + extraMeta;
    }

    /**
     * Joins non-empty project names with " / " and returns "" when none are left. The caller uses
     * that empty result to decide whether to add the project segment.
     */
    private static String joinProjects(JSONArray projects) {
        if (projects == null || projects.length() == 0) {
            return "";
        }
        StringBuilder projectSummary = new StringBuilder();
        for (int i = 0; i < projects.length(); i++) {
            String projectName = projects.optString(i);
            if (projectName == null || projectName.isEmpty()) {
                continue;
            }
            if (projectSummary.length() > 0) {
                projectSummary.append(" / ");
            }
            projectSummary.append(projectName);
        }
        return projectSummary.toString();
    }

    /**
     * Online takes priority: either the online flag or status "online" gives "online". "abnormal"
     * is returned only when the device is not online. Any other or missing status maps to
     * "offline".
     */
    private static String resolveDeviceStatusKey(JSONObject item) {
        String rawStatus = item.optString("status", "");
        boolean online = item.optBoolean("online", false) || "online".equals(rawStatus);
        if (online) {
            return "online";
        }
        if ("abnormal".equals(rawStatus)) {
            return "abnormal";
        }
        return "offline";
    }

    /**
     * Any key that is not online or abnormal, including unknown ones, gets the offline label.
     */
    private static String localizeDeviceStatus(String statusKey) {
        if ("online".equals(statusKey)) {
            return "在线";
        }
        if ("abnormal".equals(statusKey)) {
            return "异常";
        }
        return "离线";
    }

    /**
     * Collects note, endpoint and project names, with the names joined by ", " behind a prefix.
     * For example note "n", no endpoint and projects ["a", "b"] give "n · 项目 a, b". It returns
     * null when nothing was collected, and mergeDeviceMeta treats that as empty.
     */
    private static String buildDetailMeta(JSONObject item) {
        StringBuilder meta = new StringBuilder();
        appendSegment(meta, item.optString("note", ""));
        appendSegment(meta, item.optString("endpoint", ""));
        JSONArray projects = item.optJSONArray("projects");
        if (projects != null && projects.length() > 0) {
            StringBuilder projectLine = new StringBuilder();
            for (int i = 0; i < projects.length(); i++) {
                String projectName = projects.optString(i);
                if (!projectName.isEmpty()) {
                    if (projectLine.length() > 0) {
                        projectLine.append(", ");
                    }
                    projectLine.append(projectName);
                }
            }
            if (projectLine.length() > 0) {
                appendSegment(meta, "项目 " + projectLine);
            }
        }
        return meta.length() == 0 ? null : meta.toString();
    }

    /**
     * Empty values are skipped, and the separator is added only between two segments, so the text
     * never starts with " · ".
     */
    private static void appendSegment(StringBuilder meta, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (meta.length() > 0) {
            meta.append(" · ");
        }
        meta.append(value);
    }
}
