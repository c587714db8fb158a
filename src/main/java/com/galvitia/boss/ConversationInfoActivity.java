/*
 * Shows the details of one conversation, looked up by the project id passed in the launching
 * Intent, and lets the user rename it. reload runs two requests in order on the background
 * executor: first the project detail, then the participant list. renderConversation then rebuilds
 * the page on the UI thread and stores the name, folder and participant count in fields that the
 * rename dialog and the subtitle read later. The menu rows and participant rows open other
 * screens, passing this conversation's ids along.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/** Single-thread conversation info page. */
public class ConversationInfoActivity extends BossScreenActivity {
    public static final String EXTRA_PROJECT_ID = "project_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";

    /**
     * Comes from the launching Intent. reload checks it before any request is made, so every later
     * use inside the fetch path sees a non-empty value.
     */
    private String projectId;
    /**
     * Starts as the Intent extra. After each successful render it holds the server's name, and the
     * rename dialog uses it to prefill its input.
     */
    private String projectName;
    private String projectFolderName;
    private int participantCount;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_conversation_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        configureScreen("会话信息", projectName == null ? "单线程会话信息页" : projectName);
        setHeaderAction("重命名", v -> openRenameDialog());
        reload();
    }

    @Override
    protected void reload() {
        // Without an id there is nothing to fetch, so the screen closes at once instead of sending
        // a request with no project.
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            finish();
            return;
        }
        setRefreshing(true);
        // Participants are fetched only after the detail call succeeds. If either call fails, the
        // page is replaced by one failure card carrying that error message, and the refreshing
        // indicator is turned off there because renderConversation never runs.
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse detailResponse = apiClient.getProjectDetail(projectId);
                if (!detailResponse.ok()) throw new IllegalStateException(detailResponse.message());
                BossApiClient.ApiResponse participantsResponse = apiClient.getConversationParticipants(projectId);
                if (!participantsResponse.ok()) throw new IllegalStateException(participantsResponse.message());
                runOnUiThread(() -> renderConversation(detailResponse.json, participantsResponse.json));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "会话信息加载失败：" + e.getMessage()));
                });
            }
        });
    }

    private void renderConversation(JSONObject detailJson, JSONObject participantsJson) {
        // Called with no views before the appendContent calls below, so this render's cards follow
        // it.
        replaceContent();
        JSONObject project = detailJson.optJSONObject("project");
        JSONArray participants = participantsJson.optJSONArray("participants");
        // A detail response without a "project" object shows only a not-found card. The
        // participants are ignored in that case.
        if (project == null) {
            appendContent(BossUi.buildEmptyCard(this, "会话不存在。"));
            setRefreshing(false);
            return;
        }
        // If the server omits "name", the earlier name is kept. If there was no earlier name
        // either, the default label is used.
        projectName = project.optString("name", projectName == null ? "会话信息" : projectName);
        JSONObject threadMeta = project.optJSONObject("threadMeta");
        projectFolderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        participantCount = participants == null ? 0 : participants.length();
        configureScreen("会话信息", buildSubtitle(threadMeta, participantCount));

        appendContent(BossUi.buildCard(this, projectName, buildDetailBody(project, threadMeta), buildDetailMeta(projectId, projectFolderName, participantCount)));
        appendContent(BossUi.buildMenuRow(this, "发起群聊", "从当前会话选择其他线程，创建新的独立群聊", null, v -> openGroupCreate()));
        appendContent(BossUi.buildMenuRow(this, "线程预算", "查看当前线程的上下文预算", null, v -> openThreadDetail(threadMeta)));
        appendContent(BossUi.buildCard(this, "参与设备 / 线程", "以下线程参与当前会话，点击可查看对应项目详情。", participantCount == 0 ? "当前没有可展示的参与线程。" : "共 " + participantCount + " 个参与线程"));
        // Entries in the participants array that are not JSON objects are skipped. The count on
        // the summary card above still includes them, because it is the raw array length.
        if (participants == null || participants.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前没有参与线程信息。"));
        } else {
            for (int i = 0; i < participants.length(); i++) {
                JSONObject participant = participants.optJSONObject(i);
                if (participant == null) continue;
                appendContent(buildParticipantRow(participant));
            }
        }
        setRefreshing(false);
    }

    private LinearLayout buildParticipantRow(JSONObject participant) {
        boolean sourceProject = participant.optBoolean("isSourceProject", false);
        String participantProjectId = participant.optString("projectId", "");
        String threadDisplayName = participant.optString("threadDisplayName", "未命名线程");
        String folderName = participant.optString("folderName", "");
        String deviceId = participant.optString("deviceId", "");
        String threadId = participant.optString("threadId", "");
        // Joins the device and thread ids with a separator only when both are present. For
        // example, deviceId "d1" with threadId "t9" gives "d1 · t9", only "t9" gives "t9", and
        // neither gives an empty line.
        String meta = threadId.isEmpty() ? deviceId : (deviceId.isEmpty() ? threadId : deviceId + " · " + threadId);
        // Participants that have "isSourceProject" set get an extra tag. Tapping any row opens
        // that participant's own project, using its display name as the title.
        return BossUi.buildListRow(this, threadDisplayName, folderName, meta, sourceProject ? "来源" : null,
                v -> openProject(participantProjectId, threadDisplayName));
    }

    /**
     * Passes the target values under this class's own extra keys. A participant with no projectId
     * only shows a message.
     */
    private void openProject(String targetProjectId, String targetProjectName) {
        if (targetProjectId == null || targetProjectId.isEmpty()) {
            showMessage("缺少 projectId");
            return;
        }
        Intent intent = new Intent(this, ProjectDetailActivity.class);
        intent.putExtra(EXTRA_PROJECT_ID, targetProjectId);
        intent.putExtra(EXTRA_PROJECT_NAME, targetProjectName);
        startActivity(intent);
    }

    private void openGroupCreate() {
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            return;
        }
        Intent intent = new Intent(this, GroupCreateActivity.class);
        // Sends the current conversation as the source of the new group, under literal extra keys.
        intent.putExtra("source_project_id", projectId);
        intent.putExtra("source_project_name", projectName);
        startActivity(intent);
    }

    private void openThreadDetail(JSONObject threadMeta) {
        Intent intent = new Intent(this, ThreadDetailActivity.class);
        // With no threadMeta, or no "threadId" inside it, the thread id extra is null. The project
        // id is always sent alongside it.
        intent.putExtra(ThreadDetailActivity.EXTRA_THREAD_ID, threadMeta == null ? null : threadMeta.optString("threadId", null));
        intent.putExtra(ThreadDetailActivity.EXTRA_PROJECT_ID, projectId);
        startActivity(intent);
    }

    private void openRenameDialog() {
        EditText input = BossUi.buildInput(this, "线程名", false);
        input.setText(projectName == null ? "" : projectName);
        new AlertDialog.Builder(this)
                .setTitle("重命名会话")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> saveConversationName(input.getText().toString().trim()))
                .show();
    }

    /**
     * Input is trimmed before it arrives here. A blank name is rejected before any request is
     * made.
     */
    private void saveConversationName(String nextName) {
        if (nextName.isEmpty()) {
            showMessage("线程名不能为空");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.renameConversation(projectId, nextName, false);
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    // Returns the new name to the caller under EXTRA_PROJECT_NAME. reload then
                    // fetches again, and renderConversation turns the refreshing indicator off.
                    Intent result = new Intent();
                    result.putExtra(EXTRA_PROJECT_NAME, nextName);
                    setResult(RESULT_OK, result);
                    showMessage("线程名已更新");
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("保存失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * A count of zero or less gives the no-participants label. For example, folder "A" with 2
     * participants gives "A · 2 个参与线程".
     */
    private String buildSubtitle(JSONObject threadMeta, int participantCount) {
        String folderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        String participantLabel = participantCount <= 0 ? "暂无参与线程" : participantCount + " 个参与线程";
        return folderName.isEmpty() ? participantLabel : folderName + " · " + participantLabel;
    }

    private String buildDetailBody(JSONObject project, JSONObject threadMeta) {
        // Prefers the thread id from threadMeta. When threadMeta is missing, or its threadId is
        // empty, the body falls back to the project "id", or "-" if that is missing too.
        String threadId = threadMeta == null ? project.optString("id", "") : threadMeta.optString("threadId", "");
        String folderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        // Counts the "deviceIds" array. When the array is absent the count is 0.
        int deviceCount = project.optJSONArray("deviceIds") == null ? 0 : project.optJSONArray("deviceIds").length();
        return "线程 ID：" + (threadId.isEmpty() ? project.optString("id", "-") : threadId)
                + "\n文件夹：" + (folderName.isEmpty() ? "未命名文件夹" : folderName)
                + "\n绑定设备：" + deviceCount
                + "\n群聊状态：" + (project.optBoolean("isGroup", false) ? "群聊" : "单线程");
    }

    /**
     * projectId and folderName must be non-null. Here they are the checked field and a folder name
     * that defaults to "". For example, "p1", "" and 3 give "project p1 · 参与线程 3". The participant
     * part is always present, with a separator only if something comes before it.
     */
    private String buildDetailMeta(String projectId, String folderName, int participantCount) {
        StringBuilder builder = new StringBuilder();
        if (!projectId.isEmpty()) builder.append("project ").append(projectId);
        if (!folderName.isEmpty()) {
            if (builder.length() > 0) builder.append(" · ");
            builder.append(folderName);
        }
        if (builder.length() > 0) builder.append(" · ");
        builder.append(participantCount <= 0 ? "暂无参与线程" : "参与线程 " + participantCount);
        return builder.toString();
    }
}
