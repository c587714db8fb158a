/*
 * Lists the version records of one project, identified by the id in the launching intent. reload
 * refuses to run without an id and closes the screen. Otherwise it fetches the project detail on
 * the executor, takes project.versions, and hands it to renderVersions on the UI thread.
 * renderVersions always starts with a fixed notice panel, followed by one card per record or an
 * empty card.
 */
package com.galvitia.boss;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/** Read-only version records of one project; only the master agent publishes them. */
public class ProjectVersionsActivity extends BossScreenActivity {
    public static final String EXTRA_PROJECT_ID = "project_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";

    private String projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; every reload uses this value.
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        String projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        configureScreen("版本记录", projectName == null ? "原生版本记录" : projectName);
        reload();
    }

    @Override
    protected void reload() {
        // The check runs before any request, so a screen opened without an id shows a message and
        // closes at once.
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            finish();
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getProjectDetail(projectId);
                if (!response.ok()) throw new IllegalStateException(response.message());
                JSONObject project = response.json.optJSONObject("project");
                // A missing project object or versions array becomes null, which renderVersions
                // shows as the empty card.
                runOnUiThread(() -> renderVersions(project == null ? null : project.optJSONArray("versions")));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "版本记录加载失败：" + e.getMessage()));
                });
            }
        });
    }

    private void renderVersions(JSONArray versions) {
        replaceContent(BossUi.buildSoftPanel(this, "版本记录", "版本记录仅主 Agent 可发布。", null));
        if (versions == null || versions.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前项目还没有版本记录。"));
        } else {
            for (int i = 0; i < versions.length(); i++) {
                JSONObject version = versions.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the card count can be below
                // the array length.
                if (version == null) continue;
                // Missing fields fall back to placeholders; with neither date nor publisher the
                // meta line reads - · -.
                appendContent(BossUi.buildCard(this, version.optString("version", "未命名版本"), version.optString("summary", "暂无说明"),
                        version.optString("publishedAt", "-") + " · " + version.optString("publishedBy", "-")));
            }
        }
        setRefreshing(false);
    }
}
