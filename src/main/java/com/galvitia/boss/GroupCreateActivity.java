/*
 * Builds a screen for starting a new group chat from one source conversation. reload fetches the
 * source's participants and the conversation list off the UI thread, and renderCreatePage draws
 * the source summary, a selectable list of other non-group conversations and the create button.
 * Both payloads are cached, so each selection toggle redraws the page from memory with
 * rebuildCandidates false, which leaves the candidate list and selection as they are.
 * createGroupChat posts the selected project ids, then opens the new project and closes this
 * screen. The refreshing state and creatingGroupChat together gate the create button.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCreateActivity extends BossScreenActivity {
    public static final String EXTRA_SOURCE_PROJECT_ID = "source_project_id";
    public static final String EXTRA_SOURCE_PROJECT_NAME = "source_project_name";

    /**
     * Candidate rows in server order, rebuilt only on a fresh load.
     */
    private final List<CandidateConversation> candidates = new ArrayList<>();
    /**
     * Ids the user has ticked; the insertion order kept by LinkedHashSet is the order sent as
     * memberProjectIds.
     */
    private final Set<String> selectedProjectIds = new LinkedHashSet<>();
    /**
     * Candidate ids from the previous fresh load, compared with the next set to decide whether the
     * current selection survives a reload.
     */
    private final Set<String> lastCandidateProjectIds = new LinkedHashSet<>();

    private String sourceProjectId;
    private String sourceProjectName;
    private String sourceFolderName;
    private LinearLayout candidateListLayout;
    private Button createButton;
    /**
     * True from the start of a create request until its result reaches the UI thread; blocks a
     * second submission meanwhile.
     */
    private boolean creatingGroupChat;
    /**
     * Last payloads rendered, reused by refreshCandidateRows; null until the first successful
     * load.
     */
    private JSONObject cachedParticipantsPayload;
    private JSONObject cachedConversationsPayload;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_create;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceProjectId = getIntent().getStringExtra(EXTRA_SOURCE_PROJECT_ID);
        sourceProjectName = getIntent().getStringExtra(EXTRA_SOURCE_PROJECT_NAME);
        configureScreen("发起群聊", sourceProjectName == null ? "从当前会话出发" : sourceProjectName);
        reload();
    }

    @Override
    protected void reload() {
        // Both the participants request and collectSelectableConversationItems need the source id,
        // so the screen closes without one.
        if (sourceProjectId == null || sourceProjectId.isEmpty()) {
            showMessage("缺少 projectId");
            finish();
            return;
        }

        setRefreshing(true);
        // The two requests run one after the other and the first non-ok response throws. The page
        // renders only when both succeed; otherwise an error card shows the response message.
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse participantsResponse = apiClient.getConversationParticipants(sourceProjectId);
                if (!participantsResponse.ok()) {
                    throw new IllegalStateException(participantsResponse.message());
                }

                BossApiClient.ApiResponse conversationsResponse = apiClient.getConversations();
                if (!conversationsResponse.ok()) {
                    throw new IllegalStateException(conversationsResponse.message());
                }

                runOnUiThread(() -> renderCreatePage(participantsResponse.json, conversationsResponse.json, true));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "群聊创建页加载失败：" + error.getMessage()));
                });
            }
        });
    }

    private void renderCreatePage(JSONObject participantsPayload, JSONObject conversationsPayload, boolean rebuildCandidates) {
        // Cached before anything is drawn so a later toggle can redraw the same data.
        cachedParticipantsPayload = participantsPayload;
        cachedConversationsPayload = conversationsPayload;
        // Clears the content so every call, including toggle redraws, rebuilds the whole page from
        // scratch.
        replaceContent();

        JSONObject threadMeta = participantsPayload.optJSONObject("threadMeta");
        JSONArray participants = participantsPayload.optJSONArray("participants");

        sourceFolderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        // threadDisplayName from the server replaces the intent's name; without threadMeta the
        // name from the intent is kept.
        sourceProjectName = threadMeta == null
                ? sourceProjectName
                : threadMeta.optString("threadDisplayName", sourceProjectName == null ? "当前会话" : sourceProjectName);

        appendContent(BossUi.buildCard(
                this,
                "新建独立群聊",
                "群聊不是升级原会话，而是以当前会话为源，新建一个独立线程。",
                buildSourceMeta(threadMeta, participants)
        ));
        appendContent(BossUi.buildCard(
                this,
                sourceProjectName,
                buildSourceBody(threadMeta, participants),
                sourceProjectId + (sourceFolderName.isEmpty() ? "" : " · " + sourceFolderName)
        ));

        if (rebuildCandidates) {
            // Only a fresh load recomputes candidates; toggle redraws reuse the existing list and
            // selection.
            List<JSONObject> candidateItems = collectSelectableConversationItems(conversationsPayload, sourceProjectId);

            List<CandidateConversation> nextCandidates = new ArrayList<>(candidateItems.size());
            Set<String> nextCandidateProjectIds = new LinkedHashSet<>();
            for (JSONObject item : candidateItems) {
                CandidateConversation candidate = new CandidateConversation(
                        item.optString("projectId", ""),
                        item.optString("projectTitle", item.optString("threadTitle", "未命名会话")),
                        item.optString("folderLabel", ""),
                        item.optString("lastMessagePreview", item.optString("preview", "")),
                        item.optString("latestReplyLabel", ""),
                        false
                );
                nextCandidates.add(candidate);
                nextCandidateProjectIds.add(candidate.projectId);
            }

            // Copied because selectedProjectIds is cleared below, before
            // reconcileSelectedProjectIds reads the old selection.
            Set<String> preservedSelection = new LinkedHashSet<>(selectedProjectIds);

            candidates.clear();
            candidates.addAll(nextCandidates);
            selectedProjectIds.clear();
            selectedProjectIds.addAll(reconcileSelectedProjectIds(
                    preservedSelection,
                    lastCandidateProjectIds,
                    nextCandidateProjectIds
            ));

            // Updated only after reconciling, since the reconcile step needs the previous
            // candidate set.
            lastCandidateProjectIds.clear();
            lastCandidateProjectIds.addAll(nextCandidateProjectIds);
        }

        appendContent(BossUi.buildCard(
                this,
                "选择其他线程",
                candidates.isEmpty() ? "当前没有可加入的其他线程。" : selectedProjectIds.isEmpty() ? "你已取消全部勾选，可继续手动选择。" : "已保留你当前的勾选状态。",
                "已选 " + selectedProjectIds.size() + " 个线程"
        ));

        // A new container on each render, because replaceContent dropped the old one.
        candidateListLayout = new LinearLayout(this);
        candidateListLayout.setOrientation(LinearLayout.VERTICAL);

        for (CandidateConversation candidate : candidates) {
            candidateListLayout.addView(buildCandidateRow(candidate));
        }
        if (candidates.isEmpty()) {
            candidateListLayout.addView(BossUi.buildEmptyCard(this, "当前没有可选择的其他线程。"));
        }
        appendContent(candidateListLayout);

        // Reassigned on every render, so updateCreateButtonState always acts on the button
        // currently shown.
        createButton = BossUi.buildPrimaryButton(this, "创建群聊");
        createButton.setOnClickListener(v -> createGroupChat());
        appendContent(createButton);

        Button cancelButton = BossUi.buildSecondaryButton(this, "取消");
        cancelButton.setOnClickListener(v -> finish());
        appendContent(cancelButton);

        // Only a fresh load clears refreshing, so a toggle during a reload or a create keeps it. It
        // is cleared before the button state is computed, because updateCreateButtonState disables
        // the button while refreshLayout reports refreshing.
        if (rebuildCandidates) {
            setRefreshing(false);
        }
        updateCreateButtonState();
    }

    /**
     * Filters the conversation list down to rows that can join. Entries that are not objects, have
     * no projectId, are the source itself or are flagged isGroup are skipped. A missing payload or
     * array gives an empty list. sourceProjectId must be non-null because equals is called on it.
     */
    static List<JSONObject> collectSelectableConversationItems(JSONObject conversationsPayload, String sourceProjectId) {
        List<JSONObject> candidateItems = new ArrayList<>();
        JSONArray conversations = conversationsPayload == null ? null : conversationsPayload.optJSONArray("conversations");
        if (conversations == null) {
            return candidateItems;
        }

        for (int i = 0; i < conversations.length(); i++) {
            JSONObject item = conversations.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String projectId = item.optString("projectId", "");
            if (projectId.isEmpty() || sourceProjectId.equals(projectId)) {
                continue;
            }
            if (item.optBoolean("isGroup", false)) {
                continue;
            }
            candidateItems.add(item);
        }
        return candidateItems;
    }

    private LinearLayout buildCandidateRow(CandidateConversation candidate) {
        // Badge and click both use the shared selection, so the redraw after a toggle flips the
        // badge.
        boolean selected = selectedProjectIds.contains(candidate.projectId);
        String badge = selected ? "已选" : "未选";
        // With no folder label, the latest-reply label fills the folder slot instead.
        String folder = candidate.folderLabel.isEmpty() ? candidate.latestReplyLabel : candidate.folderLabel;
        String body = candidate.preview;
        // Example: latestReplyLabel "2m" and preview "hi" give the body "2m · hi"; with an empty
        // preview it is just "2m"; when the two are equal, only the preview is shown.
        if (!candidate.latestReplyLabel.isEmpty() && !candidate.latestReplyLabel.equals(candidate.preview)) {
            body = candidate.latestReplyLabel + (body.isEmpty() ? "" : " · " + body);
        }
        return BossUi.buildListRow(this, candidate.title, folder, body, badge, v -> toggleSelection(candidate.projectId));
    }

    private void toggleSelection(String projectId) {
        if (selectedProjectIds.contains(projectId)) {
            selectedProjectIds.remove(projectId);
        } else {
            selectedProjectIds.add(projectId);
        }
        // Redraws the whole page so the badge and the selected-count card both reflect the change.
        refreshCandidateRows();
        updateCreateButtonState();
    }

    private void refreshCandidateRows() {
        // Before the first successful load there is nothing cached to redraw.
        if (cachedParticipantsPayload == null || cachedConversationsPayload == null) {
            return;
        }
        renderCreatePage(cachedParticipantsPayload, cachedConversationsPayload, false);
    }

    private void updateCreateButtonState() {
        if (createButton == null) {
            return;
        }
        // Reads the refreshing state of refreshLayout, so the button stays disabled while any load
        // or create is running.
        boolean loading = refreshLayout != null && refreshLayout.isRefreshing();
        createButton.setEnabled(canCreateGroupChat(loading, creatingGroupChat, selectedProjectIds));
        createButton.setText(creatingGroupChat ? "创建中..." : "创建群聊");
    }

    private void createGroupChat() {
        // Rechecks the conditions behind the button state here; an empty selection also shows a
        // message.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            return;
        }
        if (creatingGroupChat) {
            return;
        }
        if (selectedProjectIds.isEmpty()) {
            showMessage("请至少选择一个其他线程");
            return;
        }

        // Snapshot taken on the UI thread, so the worker never reads the set that toggles may
        // change.
        final List<String> memberProjectIds = new ArrayList<>(selectedProjectIds);
        // The flag and refreshing are both set before the button update, so the button is disabled
        // and shows the in-progress text.
        creatingGroupChat = true;
        setRefreshing(true);
        updateCreateButtonState();

        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                JSONArray memberProjectIdsArray = new JSONArray();
                for (String memberProjectId : memberProjectIds) {
                    memberProjectIdsArray.put(memberProjectId);
                }
                payload.put("memberProjectIds", memberProjectIdsArray);

                // Request body is {"memberProjectIds": [...]}; the source id is passed as a
                // separate argument.
                BossApiClient.ApiResponse createResponse = apiClient.createGroupChat(sourceProjectId, payload);
                if (!createResponse.ok()) {
                    throw new IllegalStateException(createResponse.message());
                }

                // A successful response still counts as a failure unless it carries a project
                // object with a non-empty id, which is needed to open the new chat.
                JSONObject projectPayload = createResponse.json.optJSONObject("project");
                if (projectPayload == null) {
                    throw new IllegalStateException("GROUP_CHAT_PROJECT_MISSING");
                }

                String createdProjectId = projectPayload.optString("id", "");
                if (createdProjectId.isEmpty()) {
                    throw new IllegalStateException("GROUP_CHAT_PROJECT_ID_MISSING");
                }

                // The name falls back to the source name, then to the generic group label.
                String createdProjectName = projectPayload.optString("name", sourceProjectName == null ? "群聊" : sourceProjectName);
                runOnUiThread(() -> {
                    setRefreshing(false);
                    creatingGroupChat = false;
                    updateCreateButtonState();
                    showMessage("群聊已创建");
                    // Opens the new project with the same extra keys GroupInfoActivity.openProject
                    // uses, then finishes so Back does not return to this form.
                    Intent intent = new Intent(this, ProjectDetailActivity.class);
                    intent.putExtra("project_id", createdProjectId);
                    intent.putExtra("project_name", createdProjectName);
                    startActivity(intent);
                    finish();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Resets both gates so the user can retry with the same selection, which is
                    // kept.
                    creatingGroupChat = false;
                    setRefreshing(false);
                    showMessage("创建失败：" + error.getMessage());
                    updateCreateButtonState();
                });
            }
        });
    }

    /**
     * Every condition must hold: a running load, a running create, or a null or empty selection
     * each disables creation.
     */
    static boolean canCreateGroupChat(boolean refreshing, boolean creatingGroupChat, Set<String> selectedProjectIds) {
        return !refreshing && !creatingGroupChat && selectedProjectIds != null && !selectedProjectIds.isEmpty();
    }

    // Keeps the user's selection only while the candidate set is unchanged; otherwise selects every candidate.
    static Set<String> reconcileSelectedProjectIds(Set<String> previousSelection,
                                                   Set<String> previousCandidateProjectIds,
                                                   Set<String> nextCandidateProjectIds) {
        // Example: previous candidates {A,B,C}, next {A,B,C} and previous selection {C,A} give
        // {C,A}; next {A,B,D} gives {A,B,D}. An empty next set gives an empty selection, and on
        // the first load the previous candidate set is empty, so every candidate starts selected.
        Set<String> nextSelection = new LinkedHashSet<>();
        if (nextCandidateProjectIds == null || nextCandidateProjectIds.isEmpty()) {
            return nextSelection;
        }

        if (previousCandidateProjectIds == null
                || previousCandidateProjectIds.isEmpty()
                || !previousCandidateProjectIds.equals(nextCandidateProjectIds)) {
            nextSelection.addAll(nextCandidateProjectIds);
            return nextSelection;
        }

        // If the candidate set is unchanged and nothing was ticked, the empty choice is kept
        // rather than reselecting everything.
        if (previousSelection == null || previousSelection.isEmpty()) {
            return nextSelection;
        }

        for (String projectId : previousSelection) {
            if (nextCandidateProjectIds.contains(projectId)) {
                nextSelection.add(projectId);
            }
        }
        return nextSelection;
    }

    private String buildSourceMeta(JSONObject threadMeta, JSONArray participants) {
        String folderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        // Example: folder "docs" with 3 participants gives "docs · 3 个参与线程"; with no participants
        // only the no-participants label is used.
        int count = participants == null ? 0 : participants.length();
        String countLabel = count <= 0 ? "暂无参与线程" : count + " 个参与线程";
        if (folderName.isEmpty()) {
            return countLabel;
        }
        return folderName + " · " + countLabel;
    }

    private String buildSourceBody(JSONObject threadMeta, JSONArray participants) {
        // Without threadMeta, or without threadId in it, the source project id is shown instead.
        String threadId = threadMeta == null ? sourceProjectId : threadMeta.optString("threadId", sourceProjectId);
        String folderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        StringBuilder body = new StringBuilder();
        body.append("来源线程：").append(threadId);
        body.append("\n文件夹：").append(folderName.isEmpty() ? "未命名文件夹" : folderName);
        body.append("\n参与线程：").append(participants == null ? 0 : participants.length());
        body.append("\n默认规则：会自动勾选当前会话之外的其他线程");
        return body.toString();
    }

    /**
     * Display data for one candidate row, built from a conversation item in renderCreatePage.
     */
    private static final class CandidateConversation {
        private final String projectId;
        private final String title;
        private final String folderLabel;
        private final String preview;
        private final String latestReplyLabel;
        private final boolean isGroup;

        private CandidateConversation(String projectId,
                                      String title,
                                      String folderLabel,
                                      String preview,
                                      String latestReplyLabel,
                                      boolean isGroup) {
            this.projectId = projectId;
            this.title = title;
            this.folderLabel = folderLabel;
            this.preview = preview;
            this.latestReplyLabel = latestReplyLabel;
            this.isGroup = isGroup;
        }
    }
}
