/*
 * Shows a group chat's profile. reload fetches the project detail and then its participants off
 * the UI thread, and renderGroup draws a detail card, a member-count card and one clickable row
 * per member that opens that member's project. A header action opens a rename dialog whose save
 * posts the new name, returns it to the caller as the activity result and reloads the page. Each
 * path in renderGroup, early exits included, clears the refreshing state.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupInfoActivity extends BossScreenActivity {
    public static final String EXTRA_PROJECT_ID = "project_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";

    private String projectId;
    private String projectName;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);

        configureScreen("群资料", projectName == null ? "群聊资料页" : projectName);
        setHeaderAction("重命名", v -> openRenameDialog());
        reload();
    }

    @Override
    protected void reload() {
        // Both requests need the id, so the screen closes without one.
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            finish();
            return;
        }

        setRefreshing(true);
        // Requests run in order and the first non-ok response throws, so a partial page is never
        // drawn; an error card shows the message instead.
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse projectDetailResponse = apiClient.getProjectDetail(projectId);
                if (!projectDetailResponse.ok()) {
                    throw new IllegalStateException(projectDetailResponse.message());
                }

                BossApiClient.ApiResponse participantsResponse = apiClient.getConversationParticipants(projectId);
                if (!participantsResponse.ok()) {
                    throw new IllegalStateException(participantsResponse.message());
                }

                runOnUiThread(() -> renderGroup(projectDetailResponse.json, participantsResponse.json));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "群资料加载失败：" + error.getMessage()));
                });
            }
        });
    }

    private void renderGroup(JSONObject projectDetailPayload, JSONObject participantsPayload) {
        replaceContent();

        JSONObject project = projectDetailPayload.optJSONObject("project");
        JSONArray participants = participantsPayload.optJSONArray("participants");

        // An ok response without a project object is shown as a missing group rather than as an
        // error.
        if (project == null) {
            appendContent(BossUi.buildEmptyCard(this, "群聊不存在。"));
            setRefreshing(false);
            return;
        }

        // The server name replaces the intent's name, and the subtitle is recomputed from the
        // folder and member count.
        projectName = project.optString("name", projectName == null ? "群聊" : projectName);
        JSONObject threadMeta = project.optJSONObject("threadMeta");
        String folderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        int participantCount = participants == null ? 0 : participants.length();
        configureScreen("群资料", buildSubtitle(folderName, participantCount));

        appendContent(BossUi.buildCard(
                this,
                projectName,
                buildDetailBody(project, threadMeta),
                buildDetailMeta(projectId, folderName, participantCount)
        ));

        appendContent(BossUi.buildCard(
                this,
                "成员线程",
                "群聊成员可点击查看对应项目详情。",
                participantCount == 0 ? "当前没有成员线程。" : "共 " + participantCount + " 个成员"
        ));

        // Refreshing must be cleared on this early return as well as at the end.
        if (participants == null || participants.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前没有群成员信息。"));
            setRefreshing(false);
            return;
        }

        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant = participants.optJSONObject(i);
            // Non-object entries are skipped, so fewer rows can be drawn than the count shown
            // above.
            if (participant == null) {
                continue;
            }
            appendContent(buildMemberRow(participant));
        }

        setRefreshing(false);
    }

    private LinearLayout buildMemberRow(JSONObject participant) {
        boolean isSourceProject = participant.optBoolean("isSourceProject", false);
        String participantProjectId = participant.optString("projectId", "");
        String title = participant.optString("threadDisplayName", "未命名线程");
        String folderLabel = participant.optString("folderName", "");
        String deviceId = participant.optString("deviceId", "");
        String threadId = participant.optString("threadId", "");
        // Example: deviceId "d1" and threadId "t9" give "d1 · t9"; with only one present it is
        // shown alone; with neither, the meta is empty.
        String meta = threadId.isEmpty()
                ? deviceId
                : deviceId.isEmpty() ? threadId : deviceId + " · " + threadId;

        // Only the source project gets a badge; other rows pass null.
        return BossUi.buildListRow(
                this,
                title,
                folderLabel,
                meta,
                isSourceProject ? "当前" : null,
                v -> openProject(participantProjectId, title)
        );
    }

    private void openProject(String targetProjectId, String targetProjectName) {
        // A row built from a participant without a projectId leads here and shows a message
        // instead of opening anything.
        if (targetProjectId == null || targetProjectId.isEmpty()) {
            showMessage("缺少 projectId");
            return;
        }
        Intent intent = new Intent(this, ProjectDetailActivity.class);
        intent.putExtra("project_id", targetProjectId);
        intent.putExtra("project_name", targetProjectName);
        startActivity(intent);
    }

    private void openRenameDialog() {
        final EditText input = BossUi.buildInput(this, "群名", false);
        // Prefilled with the current name; the entered value is trimmed before saving.
        input.setText(projectName == null ? "" : projectName);
        new AlertDialog.Builder(this)
                .setTitle("重命名群聊")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> saveGroupName(input.getText().toString().trim()))
                .show();
    }

    private void saveGroupName(String nextName) {
        // Rejected before any request, so a blank or whitespace-only name never reaches the
        // server.
        if (nextName.isEmpty()) {
            showMessage("群名不能为空");
            return;
        }

        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse renameResponse = apiClient.renameConversation(projectId, nextName, true);
                if (!renameResponse.ok()) {
                    throw new IllegalStateException(renameResponse.message());
                }
                runOnUiThread(() -> {
                    // setResult does not close the screen; the new name goes back to the caller
                    // when the user leaves, and reload redraws with the server's name.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(EXTRA_PROJECT_NAME, nextName);
                    setResult(RESULT_OK, resultIntent);
                    showMessage("群名已更新");
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // On failure the old name stays displayed.
                    setRefreshing(false);
                    showMessage("保存失败：" + error.getMessage());
                });
            }
        });
    }

    private String buildSubtitle(String folderName, int participantCount) {
        String countLabel = participantCount <= 0 ? "暂无成员" : participantCount + " 个成员";
        if (folderName.isEmpty()) {
            return countLabel;
        }
        return folderName + " · " + countLabel;
    }

    private String buildDetailBody(JSONObject project, JSONObject threadMeta) {
        // The thread id comes from threadMeta when present, else from the project id; a blank
        // threadId falls back to the project id, or "-" when that is missing too.
        String threadId = threadMeta == null ? project.optString("id", "") : threadMeta.optString("threadId", "");
        String folderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        StringBuilder body = new StringBuilder();
        body.append("群聊线程：").append(threadId.isEmpty() ? project.optString("id", "-") : threadId);
        body.append("\n群聊名称：").append(project.optString("name", "群聊"));
        body.append("\n文件夹：").append(folderName.isEmpty() ? "未命名文件夹" : folderName);
        body.append("\n协作模式：").append(project.optString("collaborationMode", "development"));
        return body.toString();
    }

    private String buildDetailMeta(String projectIdValue, String folderName, int participantCount) {
        StringBuilder meta = new StringBuilder();
        // Example: project "p1", folder "docs" and 2 members give "project p1 · docs · 成员 2"; with
        // no id and no folder only "成员 2" remains.
        if (!projectIdValue.isEmpty()) {
            meta.append("project ").append(projectIdValue);
        }
        if (!folderName.isEmpty()) {
            if (meta.length() > 0) {
                meta.append(" · ");
            }
            meta.append(folderName);
        }
        if (meta.length() > 0) {
            meta.append(" · ");
        }
        meta.append(participantCount <= 0 ? "暂无成员" : "成员 " + participantCount);
        return meta.toString();
    }
}
