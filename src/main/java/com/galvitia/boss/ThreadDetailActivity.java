/*
 * Loads one thread's detail for the id in the launching intent and shows it as a stack of cards.
 * reload fetches the data on the shared executor through apiClient, then moves back to the UI
 * thread. A failed call shows a single error card. A successful one goes to renderThread, which
 * adds a summary card, then checklist and action cards, then an optional handoff card and one card
 * per alert, and only then clears the refreshing state. joinBulletLines turns the JSON string
 * arrays into bullet text.
 */
package com.galvitia.boss;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadDetailActivity extends BossScreenActivity {
    public static final String EXTRA_THREAD_ID = "thread_id";
    public static final String EXTRA_PROJECT_ID = "project_id";

    private String threadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, threadId stays null: the subtitle falls back to a fixed label, and
        // the null id is still passed to getThreadDetail.
        threadId = getIntent().getStringExtra(EXTRA_THREAD_ID);
        configureScreen("线程详情", threadId == null ? "原生线程预算视图" : threadId);
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        // The request runs off the UI thread; every view change is posted back through
        // runOnUiThread.
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getThreadDetail(threadId);
                // A non-ok response becomes an exception, so failures from both the API and
                // parsing end in the same catch that shows the error card with the message.
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                // The refreshing flag is not cleared here; renderThread clears it on each of its
                // exits.
                runOnUiThread(() -> renderThread(response.json));
            } catch (Exception exc) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "线程详情加载失败：" + exc.getMessage()));
                });
            }
        });
    }

    private void renderThread(JSONObject response) {
        // Called with no cards before anything is appended, so this render starts from an empty
        // content area instead of adding to the previous load's cards.
        replaceContent();
        JSONObject thread = response.optJSONObject("snapshot");
        // If the response has no snapshot, a not-found card is shown; this early return must clear
        // refreshing itself.
        if (thread == null) {
            appendContent(BossUi.buildEmptyCard(this, "线程不存在。"));
            setRefreshing(false);
            return;
        }
        // The header switches to the snapshot's title and falls back to the id.
        configureScreen("线程详情", thread.optString("title", threadId));
        // The meta line joins worker, node, remaining budget and level, for example workerId "w1",
        // nodeId "n2", 40 and "warn" give "w1 · n2 · 40% · warn". Missing fields become "-", 0 and
        // "safe".
        appendContent(BossUi.buildCard(
                this,
                thread.optString("title", "线程"),
                thread.optString("summary", "暂无摘要"),
                thread.optString("workerId", "-")
                        + " · "
                        + thread.optString("nodeId", "-")
                        + " · "
                        + thread.optInt("contextBudgetRemainingPct", 0)
                        + "% · "
                        + thread.optString("contextBudgetLevel", "safe")));
        appendContent(BossUi.buildCard(
                this,
                "压缩前收尾清单",
                joinBulletLines(response.optJSONArray("currentChecklist")),
                "这些步骤需要在上下文压缩前固化。"));
        appendContent(BossUi.buildCard(
                this,
                "主 Agent 动作",
                joinBulletLines(response.optJSONArray("masterActions")),
                "若为空，说明当前无需额外动作。"));
        // The handoff card only appears when the response carries a handoffPackage object.
        JSONObject handoff = response.optJSONObject("handoffPackage");
        if (handoff != null) {
            appendContent(BossUi.buildCard(
                    this,
                    "handoff package",
                    handoff.optString("summaryText", "暂无摘要"),
                    handoff.optString("packageStatus", "draft")));
        }
        JSONArray alerts = response.optJSONArray("alerts");
        if (alerts != null) {
            // Each alert object gets its own card; entries that are not objects are skipped.
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.optJSONObject(i);
                if (alert != null) {
                    appendContent(BossUi.buildCard(
                            this,
                            "上下文告警",
                            alert.optString("summary", "无摘要"),
                            alert.optString("status", "opened")));
                }
            }
        }
        setRefreshing(false);
    }

    /**
     * Turns a JSON array into one "• item" line per non-empty entry. For example ["a", "", "b"]
     * gives "• a\n• b". A null array, an empty array, or one whose entries are all empty all
     * return the same placeholder text.
     */
    private String joinBulletLines(JSONArray array) {
        if (array == null || array.length() == 0) {
            return "当前没有内容。";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i);
            if (item == null || item.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append("• ").append(item);
        }
        return sb.length() == 0 ? "当前没有内容。" : sb.toString();
    }
}
