/*
 * Screen that lists the conversations a message can be forwarded to and sends the forward when one
 * is tapped. onCreate reads the source project, mode and message ids from the intent, then reload
 * fetches conversations on the executor, drops the source project and shows each remaining one as
 * a row. Tapping a row calls forwardToTarget, which builds the payload on the UI thread, posts it
 * in the background and closes the screen with RESULT_OK once it succeeds. Network work runs on
 * the executor and every view change goes back through runOnUiThread.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardTargetActivity extends BossScreenActivity {
    public static final String EXTRA_SOURCE_PROJECT_ID = "source_project_id";
    public static final String EXTRA_FORWARD_MODE = "forward_mode";
    public static final String EXTRA_SOURCE_MESSAGE_ID = "source_message_id";
    public static final String EXTRA_SOURCE_MESSAGE_IDS = "source_message_ids";

    private String sourceProjectId;
    private String forwardMode;
    private String sourceMessageId;
    private final ArrayList<String> sourceMessageIds = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_forward_target;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        sourceProjectId = intent.getStringExtra(EXTRA_SOURCE_PROJECT_ID);
        forwardMode = intent.getStringExtra(EXTRA_FORWARD_MODE);
        sourceMessageId = intent.getStringExtra(EXTRA_SOURCE_MESSAGE_ID);
        // Null and empty ids are skipped here, so sourceMessageIds holds only usable entries when
        // it is later passed to the payload builder.
        String[] ids = intent.getStringArrayExtra(EXTRA_SOURCE_MESSAGE_IDS);
        if (ids != null) {
            for (String id : ids) {
                if (!TextUtils.isEmpty(id)) {
                    sourceMessageIds.add(id);
                }
            }
        }
        configureScreen("选择转发目标", buildSourceMeta());
        reload();
    }

    @Override
    protected void reload() {
        // Without a source project there is nothing to forward from, so the screen closes instead
        // of loading targets.
        if (isEmpty(sourceProjectId)) {
            showMessage("缺少源会话");
            finish();
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getConversations();
                // A failed reply is turned into an exception so that it reaches the same catch
                // block and error card as a network failure.
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                List<JSONObject> targets = collectSelectableTargets(
                        response.json.optJSONArray("conversations"),
                        sourceProjectId
                );
                runOnUiThread(() -> renderTargets(targets));
            } catch (Exception exchangeError) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(
                            this,
                            "转发目标加载失败：" + exchangeError.getMessage()
                    ));
                });
            }
        });
    }

    /**
     * Returns an empty list for a null array, skips entries that are not objects, and removes the
     * conversation whose projectId equals the source. Example: source "p1" with conversations p1,
     * p2 and p3 gives [p2, p3]. When sourceProjectId is empty nothing is filtered out.
     */
    public static List<JSONObject> collectSelectableTargets(JSONArray conversations, String sourceProjectId) {
        ArrayList<JSONObject> targets = new ArrayList<>();
        if (conversations == null) {
            return targets;
        }
        for (int index = 0; index < conversations.length(); index += 1) {
            JSONObject conversation = conversations.optJSONObject(index);
            if (conversation == null) {
                continue;
            }
            if (!isEmpty(sourceProjectId) && sourceProjectId.equals(conversation.optString("projectId", ""))) {
                continue;
            }
            targets.add(conversation);
        }
        return targets;
    }

    public static JSONObject buildForwardPayload(
            String mode,
            String sourceMessageId,
            List<String> sourceMessageIds
    ) throws JSONException {
        return ForwardPayloads.build(mode, sourceMessageId, sourceMessageIds);
    }

    /**
     * A reply with approvalRequired set to true gets the approval notice; any other reply,
     * including null, gets the escaped fallback text.
     */
    static String resolveForwardResultMessage(JSONObject response) {
        if (ForwardPayloads.isApprovalRequired(response)) {
            return "已提交主 Agent 审批";
        }
        return "\u8f6c\u53d1\u6210\u529f";
    }

    private void renderTargets(List<JSONObject> targets) {
        // replaceContent clears earlier rows first, so the appended rows below do not pile up on a
        // reload. The refresh indicator is turned off on both exit paths.
        replaceContent(BossUi.buildCard(this, "正在选择转发目标", buildSourceBody(), buildSourceMeta()));
        if (targets.isEmpty()) {
            appendContent(BossUi.buildEmptyCard(this, "当前没有可转发的目标会话。"));
            setRefreshing(false);
            return;
        }
        for (JSONObject target : targets) {
            appendContent(BossUi.buildConversationRow(
                    this,
                    WechatSurfaceMapper.toConversationRow(target),
                    view -> forwardToTarget(target)
            ));
        }
        setRefreshing(false);
    }

    private String buildSourceBody() {
        StringBuilder builder = new StringBuilder();
        builder.append("源会话：").append(isEmpty(sourceProjectId) ? "-" : sourceProjectId);
        builder.append("\n转发模式：").append(isEmpty(forwardMode) ? "single" : forwardMode);
        return builder.toString();
    }

    /**
     * A single source id wins over the list. Example: an empty sourceMessageId with three list
     * entries gives the count text with 3.
     */
    private String buildSourceMeta() {
        int messageCount = sourceMessageIds.size();
        if (!isEmpty(sourceMessageId)) {
            return "source_message_id 已就绪";
        }
        if (messageCount > 0) {
            return "source_message_ids " + messageCount + " 条";
        }
        return "等待聊天页入口补充消息选择";
    }

    private void forwardToTarget(JSONObject target) {
        if (target == null) {
            showMessage("目标会话无效");
            return;
        }
        String targetProjectId = target.optString("projectId", "");
        if (isEmpty(targetProjectId)) {
            showMessage("目标会话无效");
            return;
        }
        try {
            // The payload is built before any background work starts, so a missing source id
            // raises a JSONException that the catch at the end handles by showing a message, and
            // no request is sent.
            JSONObject forwardPayload = buildForwardPayload(forwardMode, sourceMessageId, sourceMessageIds);
            setRefreshing(true);
            executor.execute(() -> {
                try {
                    BossApiClient.ApiResponse response = apiClient.forwardProjectMessage(
                            sourceProjectId,
                            targetProjectId,
                            forwardPayload
                    );
                    if (!response.ok()) {
                        throw new IllegalStateException(response.message());
                    }
                    runOnUiThread(() -> {
                        setRefreshing(false);
                        showMessage(resolveForwardResultMessage(response.json));
                        // RESULT_OK is set before finish so the calling screen learns the forward
                        // went through; on failure the screen stays open and the user can pick
                        // another target.
                        setResult(RESULT_OK);
                        finish();
                    });
                } catch (Exception exchangeError) {
                    runOnUiThread(() -> {
                        setRefreshing(false);
                        showMessage("转发失败：" + exchangeError.getMessage());
                    });
                }
            });
        } catch (JSONException payloadError) {
            showMessage("\u7f3a\u5c11\u6e90\u6d88\u606f\uff0c\u6682\u65e0\u6cd5\u8f6c\u53d1");
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
