/*
 * Shows a project's goals, taken from the project detail: a completion count card, one card per
 * goal with toggle and edit buttons, and a closing constraints card. Adding, editing and toggling
 * each send one request off the UI thread and, on success, call reload so the list is fetched and
 * rebuilt rather than patched locally. A null goal id travels from the header button through the
 * editor dialog to saveGoal, where it selects create instead of update.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectGoalsActivity extends BossScreenActivity {
    public static final String EXTRA_PROJECT_ID = "project_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";

    /**
     * Read once from the launch intent; either may be null, and a null name falls back to a
     * default subtitle.
     */
    private String projectId;
    private String projectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        configureScreen("项目目标", projectName == null ? "原生目标清单" : projectName);
        // A null id marks a new goal, and the empty text opens the editor blank.
        setHeaderAction("新增", view -> openGoalEditor(null, ""));
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getProjectDetail(projectId);
                // Non-ok responses become exceptions so they share the failure path, which
                // replaces the content with an error card.
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                // A response without a project object renders the missing-project card instead.
                runOnUiThread(() -> renderGoals(response.json.optJSONObject("project")));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "目标清单加载失败：" + error.getMessage()));
                });
            }
        });
    }

    private void renderGoals(JSONObject project) {
        replaceContent();
        if (project == null) {
            appendContent(BossUi.buildEmptyCard(this, "项目不存在。"));
            setRefreshing(false);
            return;
        }
        JSONArray goals = project.optJSONArray("goals");
        // Only object entries with state exactly "completed" are counted, while the total uses the
        // full array length, so [completed, pending, non-object] shows 1/3.
        int completed = 0;
        if (goals != null) {
            for (int index = 0; index < goals.length(); index += 1) {
                JSONObject goal = goals.optJSONObject(index);
                if (goal != null && "completed".equals(goal.optString("state"))) {
                    completed += 1;
                }
            }
        }
        appendContent(BossUi.buildCard(this, "主 Agent 已整理项目目标", "已完成 " + completed + "/" + (goals == null ? 0 : goals.length()),
                "用户可编辑，点按钮即可标记完成或修改正文。"));
        // With no goals the empty card sits between the summary card and the constraints card,
        // which is appended in both cases.
        if (goals == null || goals.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前项目还没有目标。点击右上角新增即可。"));
        } else {
            for (int index = 0; index < goals.length(); index += 1) {
                JSONObject goal = goals.optJSONObject(index);
                if (goal != null) {
                    appendContent(buildGoalCard(goal));
                }
            }
        }
        appendContent(BossUi.buildCard(this, "当前约束", "• 只能使用已绑定设备\n• 审计证据必须可回放\n• 版本记录仅主 Agent 可发布", "原生目标页已覆盖 Web 目标清单"));
        setRefreshing(false);
    }

    private LinearLayout buildGoalCard(JSONObject goal) {
        LinearLayout card = BossUi.buildCard(this, goal.optString("text", "未命名目标"), goal.optString("note", "暂无备注"),
                "状态 " + goal.optString("state", "pending"));
        // The label follows the state at render time; the click sends only the goal id, and the
        // new state appears after the reload that follows.
        Button toggleButton = BossUi.buildPrimaryButton(this, "completed".equals(goal.optString("state")) ? "标记未完成" : "标记完成");
        toggleButton.setOnClickListener(view -> toggleGoal(goal.optString("id")));
        card.addView(toggleButton);
        Button editButton = BossUi.buildSecondaryButton(this, "编辑目标");
        // Passing the goal id makes saveGoal update rather than create; a goal without an id
        // yields an empty string, not null, so it still takes the update path.
        editButton.setOnClickListener(view -> openGoalEditor(goal.optString("id"), goal.optString("text")));
        card.addView(editButton);
        return card;
    }

    private void toggleGoal(String goalId) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.toggleGoal(projectId, goalId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage("目标状态已更新");
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("更新失败：" + error.getMessage());
                });
            }
        });
    }

    /**
     * Prefills the input with the current text; cancel only dismisses, and save passes the trimmed
     * text so whitespace-only input is rejected in saveGoal.
     */
    private void openGoalEditor(String goalId, String goalText) {
        EditText editText = BossUi.buildInput(this, "请输入目标正文", true);
        editText.setText(goalText);
        new AlertDialog.Builder(this)
                .setTitle(goalId == null ? "新增目标" : "编辑目标")
                .setView(editText)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> saveGoal(goalId, editText.getText().toString().trim()))
                .show();
    }

    private void saveGoal(String goalId, String text) {
        // Rejected before the spinner or any request, leaving the list as it is.
        if (text.isEmpty()) {
            showMessage("目标正文不能为空");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // A null goalId creates and anything else updates; the success text follows the
                // same choice.
                BossApiClient.ApiResponse response = goalId == null
                        ? apiClient.createGoal(projectId, text)
                        : apiClient.updateGoal(projectId, goalId, text);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage(goalId == null ? "目标已新增" : "目标已更新");
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("保存失败：" + error.getMessage());
                });
            }
        });
    }
}
