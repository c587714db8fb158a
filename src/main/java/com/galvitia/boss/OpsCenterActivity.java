/*
 * Loads an operations summary off the UI thread, then rebuilds a vertical list showing the
 * inspection mode, one card per fault and, under each fault, the repair tickets whose faultId
 * matches it. Each ticket's approve and verify buttons send one request for that ticketId and, on
 * success, call reload so the whole list is fetched and redrawn. The single contentRoot layout is
 * reused by every render; a failed load swaps it out for an error card until the next successful
 * render puts it back.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpsCenterActivity extends BossScreenActivity {
    /**
     * Created once in onCreate and cleared, not recreated, on each render.
     */
    private LinearLayout contentRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureScreen("运维与修复", "运维会话、修复回放与 standby 切换");
        setHeaderAction("刷新", view -> reload());
        contentRoot = new LinearLayout(this);
        contentRoot.setOrientation(LinearLayout.VERTICAL);
        replaceContent(contentRoot);
        // Initial load; the header refresh and each successful ticket action call this same
        // method.
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        // The request runs on the inherited executor and only view work is posted back with
        // runOnUiThread; a non-ok response is thrown so it shares the error path below.
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getOpsSummary();
                if (!response.ok()) {
                    throw new IllegalStateException("OPS_LOAD_FAILED");
                }
                runOnUiThread(() -> render(response.json));
            } catch (Exception error) {
                // The error card replaces the whole content area, detaching contentRoot, and
                // refreshing is turned off here because render is never reached.
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "运维与修复加载失败：" + error.getMessage()));
                });
            }
        });
    }

    private void render(JSONObject json) {
        // Reattaches contentRoot in case a failed load replaced it with an error card;
        // removeAllViews then drops the previous cards so faults are not listed twice.
        replaceContent(contentRoot);
        contentRoot.removeAllViews();
        renderOpsTab(json);
        // Also ends the spinner left on by approveTicket or verifyTicket before their reload.
        setRefreshing(false);
    }

    private void renderOpsTab(JSONObject json) {
        // Only the exact mode "active" selects the active text; a missing mode defaults to "idle",
        // and any other value also shows the idle text.
        contentRoot.addView(BossUi.buildSoftPanel(this,
                "巡检状态",
                json.optString("mode", "idle").equals("active")
                        ? "active：当前存在风险线程或未关闭运维工单。"
                        : "idle：当前没有高风险工单，保持低频巡检。",
                "这里只保留修复与验证的轻量入口。"));
        JSONArray faults = json.optJSONArray("faults");
        // With no faults, tickets are not shown at all, because tickets appear only inside a fault
        // card.
        if (faults == null || faults.length() == 0) {
            contentRoot.addView(BossUi.buildEmptyCard(this, "当前没有运维故障。"));
            return;
        }
        for (int index = 0; index < faults.length(); index += 1) {
            JSONObject fault = faults.optJSONObject(index);
            if (fault != null) {
                // Every fault scans the full tickets array, so 3 faults and 10 tickets mean 30
                // faultId comparisons. Non-object fault entries are skipped.
                contentRoot.addView(buildFaultCard(fault, json.optJSONArray("tickets")));
            }
        }
    }

    private LinearLayout buildFaultCard(JSONObject fault, JSONArray tickets) {
        LinearLayout faultCard = new LinearLayout(this);
        faultCard.setOrientation(LinearLayout.VERTICAL);
        faultCard.addView(BossUi.buildWechatMenuRow(
                this,
                fault.optString("faultKey", "故障"),
                fault.optString("summary", "暂无摘要"),
                fault.optString("severity", "-") + " · " + fault.optString("status", "-")
                        + " · " + fault.optString("nodeId", "-") + " · " + fault.optString("serviceName", "-")
                        + " · 建议 " + fault.optString("suggestedNextAction", "暂无"),
                null,
                null));
        if (tickets != null) {
            for (int index = 0; index < tickets.length(); index += 1) {
                JSONObject ticket = tickets.optJSONObject(index);
                // Matching is string equality; optString returns an empty string for a missing
                // key, so a fault and a ticket that both lack faultId also match. A ticket that
                // matches no fault is never shown.
                if (ticket != null && fault.optString("faultId").equals(ticket.optString("faultId"))) {
                    faultCard.addView(buildTicketCard(ticket));
                }
            }
        }
        return faultCard;
    }

    private LinearLayout buildTicketCard(JSONObject ticket) {
        LinearLayout ticketCard = new LinearLayout(this);
        ticketCard.setOrientation(LinearLayout.VERTICAL);
        ticketCard.addView(BossUi.buildWechatMenuRow(
                this,
                ticket.optString("title", "修复工单"),
                ticket.optString("actionSummary", "暂无动作摘要"),
                ticket.optString("approvalStatus", "-") + " · " + ticket.optString("executionStatus", "-")
                        + " · " + ticket.optString("targetNodeId", "-") + " · " + ticket.optString("updatedAt", "-"),
                null,
                null));
        // The verification row is added only when the ticket carries a verification object.
        if (ticket.optJSONObject("verification") != null) {
            JSONObject verification = ticket.optJSONObject("verification");
            ticketCard.addView(BossUi.buildWechatMenuRow(
                    this,
                    "验证结果",
                    verification.optString("summary", "暂无"),
                    verification.optString("status", "-") + " · " + verification.optString("verifiedAt", "-"),
                    null,
                    null));
        }
        Button approveButton = BossUi.buildMiniActionButton(this, "批准修复", true);
        // The id is read at click time from the captured ticket; a missing id yields an empty
        // string, which approveTicket and verifyTicket reject before sending anything.
        approveButton.setOnClickListener(view -> approveTicket(ticket.optString("ticketId")));
        Button verifyButton = BossUi.buildMiniActionButton(this, "验证修复", false);
        verifyButton.setOnClickListener(view -> verifyTicket(ticket.optString("ticketId")));
        ticketCard.addView(BossUi.buildInlineActionRow(this, approveButton, verifyButton));
        return ticketCard;
    }

    private void approveTicket(String ticketId) {
        if (ticketId == null || ticketId.isEmpty()) {
            showMessage("缺少 ticketId");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.approveRepairTicket(ticketId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage("修复工单已批准");
                    // Refreshing stays on here because reload sets it again and render turns it
                    // off after redrawing.
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("批准失败：" + error.getMessage());
                });
            }
        });
    }

    /**
     * Same flow as approveTicket, but calls verifyRepairTicket; success reloads so the ticket's
     * verification row is fetched and drawn.
     */
    private void verifyTicket(String ticketId) {
        if (ticketId == null || ticketId.isEmpty()) {
            showMessage("缺少 ticketId");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.verifyRepairTicket(ticketId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    showMessage("修复结果已验证");
                    reload();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("验证失败：" + error.getMessage());
                });
            }
        });
    }

    private String joinArray(JSONArray array) {
        if (array == null || array.length() == 0) {
            return "-";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < array.length(); index += 1) {
            String value = array.optString(index);
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(value);
        }
        return builder.length() == 0 ? "-" : builder.toString();
    }
}
