/*
 * Shows the signed-in identity and a summary of audit records. reload makes two requests in order
 * on the executor, first the session and then the audit summary, and a failure in either ends in
 * one error card. renderSecurity builds a profile header from the session, falling back to the
 * name and account the client already holds. Under it come a count card and one row per latest
 * audit record.
 */
package com.galvitia.boss;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signed-in identity and the audit summary, read-only. */
public class SecurityActivity extends BossScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureScreen("账号与安全", "登录身份与审计记录");
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse sessionResponse = apiClient.getSession();
                if (!sessionResponse.ok()) throw new IllegalStateException(sessionResponse.message());
                // The audit summary is requested only after the session call succeeds; a session
                // failure skips it.
                BossApiClient.ApiResponse auditResponse = apiClient.getAuditSummary();
                if (!auditResponse.ok()) throw new IllegalStateException(auditResponse.message());
                runOnUiThread(() -> renderSecurity(sessionResponse.json.optJSONObject("session"), auditResponse.json));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "账号与安全加载失败：" + e.getMessage()));
                });
            }
        });
    }

    private void renderSecurity(JSONObject session, JSONObject audit) {
        // A missing session object and a missing field both fall back to the client's own display
        // name and account label.
        replaceContent(BossUi.buildSimpleProfileHeader(
                this,
                session == null ? apiClient.getDisplayName() : session.optString("displayName", apiClient.getDisplayName()),
                "当前登录身份",
                "账号 " + (session == null ? apiClient.getAccountLabel() : session.optString("account", apiClient.getAccountLabel()))));
        // Starts with the total, then adds one line per action key in the iterator's order; total
        // 3 with login 2 and logout 1 gives three lines.
        StringBuilder counts = new StringBuilder("共 " + audit.optInt("total", 0) + " 条审计记录");
        JSONObject byAction = audit.optJSONObject("counts");
        if (byAction != null) {
            for (Iterator<String> keys = byAction.keys(); keys.hasNext(); ) {
                String action = keys.next();
                counts.append("\n").append(action).append("：").append(byAction.optInt(action, 0));
            }
        }
        appendContent(BossUi.buildCard(this, "审计摘要", counts.toString(), "敏感操作都会记录操作者与时间。"));
        JSONArray latest = audit.optJSONArray("latest");
        // A missing or empty latest array shows a single empty card instead of rows.
        if (latest == null || latest.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前没有审计记录。"));
        } else {
            for (int i = 0; i < latest.length(); i++) {
                JSONObject record = latest.optJSONObject(i);
                if (record == null) continue;
                // The action is the title and the target is the folder line, left out when empty.
                // Actor and time make the meta line, and there is no badge and no click handler.
                appendContent(BossUi.buildListRow(this, record.optString("action", "-"), record.optString("target", ""),
                        record.optString("actor", "-") + " · " + record.optString("at", "-"), null, null));
            }
        }
        setRefreshing(false);
    }
}
