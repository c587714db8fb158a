/*
 * Shows one project's chat. It reads the project id and name from the launching intent, fetches
 * the project detail on the background executor, and rebuilds the header, quick-action row and
 * message list on the UI thread. Sending text first appends a pending bubble, then posts the
 * message in the background. On success it reloads pinned to the bottom; on failure it removes the
 * bubble. Long-press actions and multi-select change one shared selection state, and each change
 * goes through updateSelectionUi, which derives the header, composer, multi-select bar and
 * pull-to-refresh state from ProjectChatUiState. OK results from the conversation-info and
 * forward-target screens trigger a reload.
 */
package com.galvitia.boss;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectDetailActivity extends BossScreenActivity {
    public static final String EXTRA_PROJECT_ID = "project_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";

    /**
     * Flat snapshot of what the screen chrome should show for one selection state. It is built by
     * buildChromeBindings and read once by updateSelectionUi.
     */
    static final class ChromeBindings {
        final boolean multiSelecting;
        final boolean showComposer;
        final boolean showMultiSelectBar;
        final boolean showRefresh;
        final boolean showHeaderAction;
        /**
         * False whenever the composer is busy, even if the selection alone would allow forwarding.
         */
        final boolean enableForwardButton;
        /**
         * Pull-to-refresh is turned off while multi-selecting, so a refresh cannot rebuild the
         * list under an active selection.
         */
        final boolean enablePullRefresh;
        final String backLabel;
        final String title;
        final String subtitle;

        ChromeBindings(
            boolean multiSelecting,
            boolean showComposer,
            boolean showMultiSelectBar,
            boolean showRefresh,
            boolean showHeaderAction,
            boolean enableForwardButton,
            boolean enablePullRefresh,
            String backLabel,
            String title,
            String subtitle
        ) {
            this.multiSelecting = multiSelecting;
            this.showComposer = showComposer;
            this.showMultiSelectBar = showMultiSelectBar;
            this.showRefresh = showRefresh;
            this.showHeaderAction = showHeaderAction;
            this.enableForwardButton = enableForwardButton;
            this.enablePullRefresh = enablePullRefresh;
            this.backLabel = backLabel;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Required by every load and send; reload finishes the activity when it is null or empty.
     */
    private String projectId;
    /**
     * Overwritten by each successful render and by a renamed result from conversation info. It is
     * the name passed on to the goals, versions and conversation-info screens.
     */
    private String initialProjectName;
    /**
     * Last requested header text, kept even while multi-select stops configureScreen from applying
     * it, so resolveChromeState receives it on every selection update.
     */
    private String currentScreenTitle;
    private String currentScreenSubtitle;
    private String projectFolderName;
    /**
     * Chooses which conversation-info screen class openConversationInfo starts.
     */
    private boolean projectIsGroup;
    /**
     * Becomes true only after a render whose payload contained a project object, and is fed into
     * the chrome state.
     */
    private boolean conversationInfoReady;
    private LinearLayout quickActionsLayout;
    private LinearLayout composerRow;
    private LinearLayout multiSelectActionsLayout;
    private EditText composerInput;
    private Button composerSendButton;
    private Button multiSelectForwardButton;
    private ScrollView chatScrollView;
    private ActivityResultLauncher<Intent> conversationInfoLauncher;
    private ActivityResultLauncher<Intent> forwardTargetLauncher;
    /**
     * Placeholder view for an in-flight send. While it is non-null, a failed reload shows a toast
     * and keeps the list instead of replacing it with an error card.
     */
    private View pendingOutgoingBubble;
    /**
     * Set for the duration of a send request; one half of isComposerBusy.
     */
    private boolean composerSending;
    /**
     * Both flags are captured when a reload starts and read by renderProject after the content has
     * been rebuilt, when the scroll position no longer reflects where the user was.
     */
    private boolean renderNearBottom;
    private boolean renderForcedScrollToBottom;
    private ProjectChatUiState.SelectionState selectionState = ProjectChatUiState.emptySelection();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_project_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
        initialProjectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        quickActionsLayout = findViewById(R.id.project_chat_quick_actions);
        composerRow = findViewById(R.id.project_chat_composer_row);
        multiSelectActionsLayout = findViewById(R.id.project_chat_multi_select_actions);
        composerInput = findViewById(R.id.project_chat_input);
        composerSendButton = findViewById(R.id.project_chat_send);
        multiSelectForwardButton = findViewById(R.id.project_chat_multi_forward);
        chatScrollView = findViewById(R.id.project_chat_scroll);
        // Any OK result reloads. A non-empty returned name is applied to the header right away, so
        // the rename shows before the fetch completes.
        conversationInfoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK) {
                    return;
                }
                Intent data = result.getData();
                if (data != null) {
                    String updatedProjectName = data.getStringExtra(EXTRA_PROJECT_NAME);
                    if (!TextUtils.isEmpty(updatedProjectName)) {
                        initialProjectName = updatedProjectName;
                        updateProjectHeader(updatedProjectName, "正在同步项目详情...");
                    }
                }
                reload();
            }
        );
        // After a successful forward, the selection is cleared and the list reloaded scrolled to
        // the bottom. Cancelled results leave everything as it was.
        forwardTargetLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != RESULT_OK) {
                    return;
                }
                exitMultiSelect();
                reload(true);
            }
        );
        // Falls back to a generic title when the intent carried no name; the subtitle shows a
        // syncing note until renderProject replaces it.
        updateProjectHeader(initialProjectName == null ? "项目详情" : initialProjectName, "正在同步项目详情...");
        composerSendButton.setOnClickListener(v -> sendTextMessageFromComposer());
        multiSelectForwardButton.setOnClickListener(v -> {
            // Checked again at click time, in addition to the enabled state set from the chrome
            // bindings.
            if (!ProjectChatUiState.canForwardSelection(selectionState)) {
                showMessage("至少选择两条消息后才能合并转发");
                return;
            }
            // Passes a fresh ArrayList, so later selection changes do not alter the list handed to
            // the forward screen.
            openBundleForwardTarget(new ArrayList<>(selectionState.selectedMessageIds));
        });
        // Re-evaluates the send button on every keystroke; the other two callbacks are
        // intentionally empty.
        composerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateComposerSendButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the initial button and chrome state before any data arrives, so the screen is
        // consistent during the first load.
        updateComposerSendButtonState();
        updateSelectionUi();
        // Overridable hook; here it always returns true, so the first load runs pinned to the
        // bottom.
        if (shouldLoadOnCreate()) {
            reload(true);
        }
    }

    @Override
    protected void reload() {
        reload(false);
    }

    private void reload(boolean forceScrollToBottom) {
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            finish();
            return;
        }
        // Sampled before the request goes out, so the render can decide whether to auto-scroll.
        renderNearBottom = isChatNearBottom();
        renderForcedScrollToBottom = forceScrollToBottom;
        setRefreshing(true);
        // The network call runs on the executor. Both success and failure return to the UI thread
        // before touching views or fields.
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getProjectDetail(projectId);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> renderProject(response.json));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    // Resetting the flag here means a failed reload never leaves the composer
                    // locked, including a reload that followed a send.
                    composerSending = false;
                    updateComposerSendButtonState();
                    // With no pending bubble the whole list is replaced by an error card. With
                    // one, the visible list is kept and only a toast is shown.
                    if (pendingOutgoingBubble == null) {
                        replaceContent(BossUi.buildEmptyCard(this, "项目详情加载失败：" + exception.getMessage()));
                    } else {
                        showMessage("项目详情刷新失败：" + exception.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Input is disabled while refreshing. The send button and chrome are recomputed because
     * isComposerBusy reads the refresh indicator.
     */
    @Override
    protected void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (composerInput != null) {
            composerInput.setEnabled(!refreshing);
        }
        updateComposerSendButtonState();
        updateSelectionUi();
    }

    private void renderProject(JSONObject payload) {
        // Every lookup uses opt calls with defaults. A payload without a project renders the
        // generic title, no messages, and conversationInfoReady false.
        JSONObject project = payload.optJSONObject("project");
        JSONArray devices = payload.optJSONArray("devices");
        JSONObject threadMeta = project == null ? null : project.optJSONObject("threadMeta");
        String projectName = project == null ? "项目详情" : project.optString("name", "项目详情");
        initialProjectName = projectName;
        projectIsGroup = project != null && project.optBoolean("isGroup", false);
        projectFolderName = threadMeta == null ? "" : threadMeta.optString("folderName", "");
        conversationInfoReady = project != null;
        updateProjectHeader(projectName, buildProjectSubtitle(projectFolderName, devices));
        renderQuickActions();

        // The list is rebuilt from the payload, so the pending-bubble reference is dropped; the
        // server list is now the source of truth.
        replaceContent();
        pendingOutgoingBubble = null;
        JSONArray messages = project == null ? null : project.optJSONArray("messages");
        // The selection is reconciled against the new payload's ids before any message view is
        // built, because bindMessageInteractions reads selectionState to mark selected views.
        selectionState = ProjectChatUiState.reconcileSelection(selectionState, collectMessageIds(messages));
        // Null array entries are skipped. A missing or empty list shows a single placeholder
        // instead.
        if (messages != null && messages.length() > 0) {
            for (int index = 0; index < messages.length(); index++) {
                JSONObject message = messages.optJSONObject(index);
                if (message == null) {
                    continue;
                }
                appendContent(buildMessageView(message));
            }
        } else {
            appendContent(BossUi.buildMessagePlaceholder(this, "还没有项目消息，先发一条开始对话。"));
        }
        setRefreshing(false);
        updateSelectionUi();
        // Scrolls when the user was near the bottom before the reload, or when the caller forced
        // it.
        if (ProjectChatUiState.shouldAutoScroll(renderNearBottom, renderForcedScrollToBottom)) {
            scrollChatToBottom();
        }
    }

    private void renderQuickActions() {
        if (quickActionsLayout == null) {
            return;
        }
        // Rebuilt on every render, so the old buttons are removed first to avoid duplicates.
        quickActionsLayout.removeAllViews();
        String[] actions = WechatSurfaceMapper.projectQuickActions();
        for (int index = 0; index < actions.length; index++) {
            String action = actions[index];
            Button button = buildQuickActionButton(action, index == 0);
            // Click handlers are attached by matching label text, so these literals must equal the
            // strings returned by projectQuickActions.
            if ("项目目标".equals(action)) {
                button.setOnClickListener(v -> openGoals());
            } else if ("版本记录".equals(action)) {
                button.setOnClickListener(v -> openVersions());
            }
            quickActionsLayout.addView(button);
        }
    }

    private Button buildQuickActionButton(String text, boolean primary) {
        Button button = new Button(this);
        // Zero width with weight 1 splits the row equally among the buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0,
            BossUi.dp(this, 40),
            1f
        );
        // The previous buttons are already added when the next one is built, so only non-first
        // buttons get the 8dp left gap. For example, the third button sees two children and gets
        // the margin.
        if (quickActionsLayout.getChildCount() > 0) {
            params.leftMargin = BossUi.dp(this, 8);
        }
        button.setLayoutParams(params);
        button.setMinWidth(0);
        button.setText(text);
        button.setTextSize(14f);
        button.setAllCaps(false);
        button.setPadding(BossUi.dp(this, 12), 0, BossUi.dp(this, 12), 0);
        button.setBackgroundResource(primary ? R.drawable.bg_primary_button : R.drawable.bg_secondary_button);
        button.setTextColor(getColor(primary ? R.color.boss_surface : R.color.boss_text_primary));
        return button;
    }

    private void sendTextMessageFromComposer() {
        if (composerInput == null) {
            return;
        }
        // The text is trimmed before sending, so whitespace-only input counts as empty and shows
        // the prompt.
        String text = composerInput.getText() == null ? "" : composerInput.getText().toString().trim();
        if (text.isEmpty()) {
            showMessage("请输入消息内容");
            return;
        }
        // Returns silently when canSend refuses, for example while a send or refresh is in
        // progress.
        if (!ProjectChatUiState.canSend(text, isComposerBusy())) {
            return;
        }
        sendProjectMessage("text", text);
    }

    private void sendProjectMessage(String kind, String text) {
        // The busy flag is set before setRefreshing, so the send button is already disabled when
        // the chrome recomputes; this blocks a second tap.
        composerSending = true;
        updateComposerSendButtonState();
        setRefreshing(true);
        // The pending bubble is shown immediately and scrolled into view, before the request is
        // made.
        appendPendingOutgoingBubble(text);
        scrollChatToBottom();
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.sendProjectMessage(projectId, text, kind);
                if (!response.ok()) {
                    throw new IllegalStateException(response.message());
                }
                runOnUiThread(() -> {
                    composerSending = false;
                    // The input is cleared only on success, so a failed send keeps the typed text
                    // for retry.
                    composerInput.setText("");
                    showMessage("消息已发送");
                    // The forced reload re-renders from the server and clears the pending-bubble
                    // reference in renderProject.
                    reload(true);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    composerSending = false;
                    setRefreshing(false);
                    // On failure the placeholder is removed and the busy state released, leaving
                    // the list as it was before the send.
                    removePendingOutgoingBubble();
                    showMessage("发送失败：" + exception.getMessage());
                    updateComposerSendButtonState();
                });
            }
        });
    }

    private void openGoals() {
        Intent intent = new Intent(this, ProjectGoalsActivity.class);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_PROJECT_NAME, initialProjectName);
        startActivity(intent);
    }

    private void openVersions() {
        Intent intent = new Intent(this, ProjectVersionsActivity.class);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_PROJECT_NAME, initialProjectName);
        startActivity(intent);
    }

    private void openConversationInfo() {
        if (projectId == null || projectId.isEmpty()) {
            showMessage("缺少 projectId");
            return;
        }
        // Group and non-group projects open different info screens. The result returns to
        // conversationInfoLauncher.
        Intent intent = new Intent(
            this,
            WechatSurfaceMapper.resolveConversationInfoTargetClass(projectIsGroup)
        );
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_PROJECT_NAME, initialProjectName);
        conversationInfoLauncher.launch(intent);
    }

    private View buildMessageView(JSONObject message) {
        String messageId = message.optString("id", "");
        String senderLabel = message.optString("senderLabel", "消息");
        String body = message.optString("body", "");
        // Keeps only the HH:mm part when the timestamp has a T or space separator.
        String recordedAt = formatMessageTime(message.optString("sentAt", ""));
        String kind = message.optString("kind", "");
        // Alignment is decided by matching the sender label against the local user's labels.
        boolean outgoingAlignment = isOutgoingMessage(senderLabel);
        View view;
        // Forward kinds get dedicated views. Every other kind, including text, becomes a plain
        // bubble with an optional kind label.
        switch (kind) {
            case "forward_single":
                String sourceLabel = resolveForwardSingleSourceLabel(message);
                view = BossUi.buildForwardSingleBubble(
                    this,
                    senderLabel,
                    body,
                    recordedAt,
                    sourceLabel,
                    outgoingAlignment
                );
                break;
            case "forward_bundle":
                String title = resolveForwardBundleTitle(message);
                String summary = resolveForwardBundleSummary(message);
                view = BossUi.buildForwardBundleCard(
                    this,
                    senderLabel,
                    title,
                    summary,
                    recordedAt,
                    outgoingAlignment
                );
                break;
            default:
                view = BossUi.buildMessageBubble(
                    this,
                    senderLabel,
                    body,
                    recordedAt,
                    outgoingAlignment,
                    labelForMessageKind(kind)
                );
                break;
        }
        // Attached for every kind, so forwarded messages take part in long-press and multi-select
        // too.
        bindMessageInteractions(view, messageId, body);
        return view;
    }

    private void bindMessageInteractions(View messageView, String messageId, String body) {
        // Messages without an id get no tag and no handlers. They can never be selected, and
        // refreshMessageSelectionViews treats them as unselected.
        if (messageView == null || TextUtils.isEmpty(messageId)) {
            return;
        }
        messageView.setTag(messageId);
        messageView.setClickable(true);
        messageView.setLongClickable(true);
        messageView.setOnClickListener(v -> {
            // A plain tap only toggles selection while multi-selecting; outside that mode it does
            // nothing.
            if (!selectionState.multiSelecting) {
                return;
            }
            toggleMultiSelectMessage(messageId);
        });
        messageView.setOnLongClickListener(v -> {
            showMessageActions(messageId, body);
            // Returning true consumes the long press, so it does not also fire the click listener.
            return true;
        });
        BossUi.applyMessageSelectionState(
            this,
            messageView,
            selectionState.selectedMessageIds.contains(messageId)
        );
    }

    private void showMessageActions(String messageId, String body) {
        new AlertDialog.Builder(this)
            .setTitle("消息操作")
            .setItems(new CharSequence[]{"转发", "多选", "复制", "删除", "取消"}, (dialog, which) -> {
                switch (which) {
                    case 0:
                        openSingleForwardTarget(messageId);
                        break;
                    case 1:
                        enterMultiSelectFromMessage(messageId);
                        break;
                    case 2:
                        copyMessageBody(body);
                        break;
                    case 3:
                        showMessage("删除消息能力暂未接通");
                        break;
                    case 4:
                    default:
                        dialog.dismiss();
                        break;
                }
            })
            .show();
    }

    private void copyMessageBody(String body) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            showMessage("当前设备不支持复制");
            return;
        }
        // A null or empty body is copied as an empty string.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("boss-message", TextUtils.isEmpty(body) ? "" : body));
        showMessage("已复制消息");
    }

    private void openSingleForwardTarget(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            showMessage("缺少消息 ID");
            return;
        }
        // The forward screen reads the source project, mode and message id from these extras. Its
        // OK result clears the selection and reloads.
        Intent intent = new Intent(this, ForwardTargetActivity.class);
        intent.putExtra("source_project_id", projectId);
        intent.putExtra("forward_mode", "single");
        intent.putExtra("source_message_id", messageId);
        forwardTargetLauncher.launch(intent);
    }

    private void openBundleForwardTarget(List<String> messageIds) {
        // Same two-message minimum as the forward button's own check, repeated here for any other
        // caller.
        if (messageIds == null || messageIds.size() < 2) {
            showMessage("至少选择两条消息后才能合并转发");
            return;
        }
        Intent intent = new Intent(this, ForwardTargetActivity.class);
        intent.putExtra("source_project_id", projectId);
        intent.putExtra("forward_mode", "bundle");
        intent.putExtra("source_message_ids", messageIds.toArray(new String[0]));
        forwardTargetLauncher.launch(intent);
    }

    private void enterMultiSelectFromMessage(String messageId) {
        // Long-press multi-select starts with just the pressed message selected.
        selectionState = ProjectChatUiState.selectOnly(messageId);
        updateSelectionUi();
    }

    private void exitMultiSelect() {
        selectionState = ProjectChatUiState.emptySelection();
        updateSelectionUi();
    }

    private void toggleMultiSelectMessage(String messageId) {
        ProjectChatUiState.SelectionState nextState =
            ProjectChatUiState.toggleSelection(selectionState, messageId);
        // When the toggled state is no longer multi-selecting, it is replaced by the empty
        // selection instead of being kept.
        if (!nextState.multiSelecting) {
            exitMultiSelect();
            return;
        }
        selectionState = nextState;
        updateSelectionUi();
    }

    private void updateSelectionUi() {
        // The single place where chrome is derived. The selection, info readiness and stored
        // header text go to ProjectChatUiState, and composer busyness gates forwarding.
        ChromeBindings bindings = buildChromeBindings(
            ProjectChatUiState.resolveChromeState(
                selectionState,
                conversationInfoReady,
                currentScreenTitle,
                currentScreenSubtitle
            ),
            isComposerBusy()
        );
        if (composerRow != null) {
            composerRow.setVisibility(bindings.showComposer ? View.VISIBLE : View.GONE);
        }
        if (multiSelectActionsLayout != null) {
            multiSelectActionsLayout.setVisibility(bindings.showMultiSelectBar ? View.VISIBLE : View.GONE);
        }
        if (multiSelectForwardButton != null) {
            multiSelectForwardButton.setEnabled(bindings.enableForwardButton);
        }
        if (refreshLayout != null) {
            refreshLayout.setEnabled(bindings.enablePullRefresh);
        }
        backButton.setText(bindings.backLabel);
        // Rebound on every update, so it always matches the latest bindings. While
        // multi-selecting, back exits selection instead of closing the screen.
        backButton.setOnClickListener(v -> {
            if (bindings.multiSelecting) {
                exitMultiSelect();
                return;
            }
            finish();
        });
        refreshButton.setVisibility(bindings.showRefresh ? View.VISIBLE : View.GONE);
        titleView.setText(bindings.title);
        subtitleView.setText(bindings.subtitle);
        // The conversation-info action appears only when the chrome state allows it; otherwise it
        // is hidden.
        if (bindings.showHeaderAction) {
            setHeaderAction(WechatSurfaceMapper.conversationInfoActionLabel(), v -> openConversationInfo());
        } else {
            hideHeaderAction();
        }
        // Re-marks existing views in place, because selection changes do not rebuild the list.
        refreshMessageSelectionViews();
    }

    private void refreshMessageSelectionViews() {
        if (contentLayout == null) {
            return;
        }
        // Walks all list children. Only children tagged with a String id that is in the selection
        // are marked, so placeholders and the pending bubble render unselected.
        for (int index = 0; index < contentLayout.getChildCount(); index++) {
            View child = contentLayout.getChildAt(index);
            Object messageId = child.getTag();
            boolean selected = messageId instanceof String
                && selectionState != null
                && selectionState.selectedMessageIds.contains(messageId);
            BossUi.applyMessageSelectionState(this, child, selected);
        }
    }

    private void updateProjectHeader(String title, String subtitle) {
        // The text is stored even when not shown, so it is available once multi-select ends.
        currentScreenTitle = title;
        currentScreenSubtitle = subtitle;
        // During multi-select the selection chrome owns the header, so configureScreen is skipped.
        if (selectionState != null && selectionState.multiSelecting) {
            return;
        }
        configureScreen(title, subtitle);
    }

    private String joinDeviceNames(JSONArray devices) {
        // Each device shows its name, or its id when the name key is absent, or a generic label
        // when both are absent. Entries are joined with " / ". Two devices, one named A and one
        // with only id d2, give "A / d2".
        if (devices == null || devices.length() == 0) {
            return "未绑定设备";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.optJSONObject(index);
            if (device == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(device.optString("name", device.optString("id", "设备")));
        }
        // An array made only of null entries also yields the no-device text.
        return builder.length() == 0 ? "未绑定设备" : builder.toString();
    }

    private String buildProjectSubtitle(String folderName, JSONArray devices) {
        String deviceText = joinDeviceNames(devices);
        // With folder "app" and the devices above, the subtitle is "app · " followed by the device
        // label and "A / d2"; without a folder only the device part remains.
        if (TextUtils.isEmpty(folderName)) {
            return "设备：" + deviceText;
        }
        return folderName + " · 设备：" + deviceText;
    }

    private void scrollChatToBottom() {
        if (chatScrollView == null) {
            return;
        }
        // Posted so the scroll runs after the newly appended views have been laid out; scrolling
        // immediately would stop short of them.
        chatScrollView.post(() -> chatScrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private void appendPendingOutgoingBubble(String text) {
        if (contentLayout == null) {
            return;
        }
        // Drops any earlier pending bubble, so at most one is ever in the list.
        removePendingOutgoingBubble();
        // A lone TextView child is taken to be the empty-list placeholder and cleared, so the
        // bubble does not appear under it.
        if (contentLayout.getChildCount() == 1 && contentLayout.getChildAt(0) instanceof TextView) {
            contentLayout.removeAllViews();
        }
        // The same fallback sender label that isOutgoingMessage treats as outgoing.
        String senderLabel = TextUtils.isEmpty(apiClient.getDisplayName()) ? "你" : apiClient.getDisplayName();
        pendingOutgoingBubble = BossUi.buildPendingOutgoingMessageBubble(this, senderLabel, text);
        appendContent(pendingOutgoingBubble);
    }

    private void removePendingOutgoingBubble() {
        // The parent check skips removal for a bubble already detached by a rebuild; the reference
        // is cleared in either case.
        if (pendingOutgoingBubble != null && pendingOutgoingBubble.getParent() != null && contentLayout != null) {
            contentLayout.removeView(pendingOutgoingBubble);
        }
        pendingOutgoingBubble = null;
    }

    private void updateComposerSendButtonState() {
        if (composerSendButton == null || composerInput == null) {
            return;
        }
        // Passes the untrimmed text; canSend decides from it and the busy flag.
        String text = composerInput.getText() == null ? "" : composerInput.getText().toString();
        composerSendButton.setEnabled(ProjectChatUiState.canSend(text, isComposerBusy()));
    }

    private boolean isComposerBusy() {
        // Parsed as composerSending || (refreshLayout != null && refreshLayout.isRefreshing()), so
        // a missing refresh layout counts as not refreshing.
        return composerSending || refreshLayout != null && refreshLayout.isRefreshing();
    }

    private boolean isChatNearBottom() {
        // Before layout, or with no content, the chat counts as at the bottom, so the first load
        // auto-scrolls.
        if (chatScrollView == null
            || chatScrollView.getChildCount() == 0
            || chatScrollView.getHeight() == 0) {
            return true;
        }
        View content = chatScrollView.getChildAt(0);
        if (content == null || content.getHeight() == 0) {
            return true;
        }
        // Pixels of content below the viewport. Content bottom 2000, scrollY 1200 and height 800
        // give 0, which counts as near. scrollY 900 gives 300, which is more than 96dp at density
        // 3 (288px), so it does not count.
        int remaining = content.getBottom() - (chatScrollView.getScrollY() + chatScrollView.getHeight());
        return remaining <= BossUi.dp(this, 96);
    }

    private boolean isOutgoingMessage(String senderLabel) {
        // An empty label never counts as outgoing.
        if (TextUtils.isEmpty(senderLabel)) {
            return false;
        }
        return "你".equals(senderLabel)
            || senderLabel.equals(apiClient.getDisplayName())
            || senderLabel.equals(apiClient.getAccountLabel());
    }

    // Takes the five characters (HH:mm) following the date/time separator, if present.
    private String formatMessageTime(String sentAt) {
        // For "T09:30:00", timeStart is 0 and the length 9 is at least 6, so "09:30" is returned.
        // Too-short values such as "T9:3" fall through and are returned unchanged.
        if (TextUtils.isEmpty(sentAt)) {
            return "";
        }
        int timeStart = sentAt.indexOf('T');
        // The length check keeps the five-character substring within bounds.
        if (timeStart >= 0 && sentAt.length() >= timeStart + 6) {
            return sentAt.substring(timeStart + 1, timeStart + 6);
        }
        int spaceStart = sentAt.indexOf(' ');
        if (spaceStart >= 0 && sentAt.length() >= spaceStart + 6) {
            return sentAt.substring(spaceStart + 1, spaceStart + 6);
        }
        return sentAt;
    }

    private String resolveForwardSingleSourceLabel(JSONObject message) {
        JSONObject forwardSource = message.optJSONObject("forwardSource");
        if (forwardSource == null) {
            return "";
        }
        // The thread title is preferred, then the project name; an empty label results when the
        // message has no forward source.
        String sourceThreadTitle = forwardSource.optString("sourceThreadTitle", "");
        if (!TextUtils.isEmpty(sourceThreadTitle)) {
            return sourceThreadTitle;
        }
        return forwardSource.optString("sourceProjectName", "");
    }

    private String resolveForwardBundleTitle(JSONObject message) {
        JSONObject forwardBundle = message.optJSONObject("forwardBundle");
        if (forwardBundle == null) {
            return "聊天记录";
        }
        // Fallback chain: thread title, then project name, then a generic chat-record title.
        String sourceThreadTitle = forwardBundle.optString("sourceThreadTitle", "");
        if (!TextUtils.isEmpty(sourceThreadTitle)) {
            return sourceThreadTitle;
        }
        String sourceProjectName = forwardBundle.optString("sourceProjectName", "");
        return TextUtils.isEmpty(sourceProjectName) ? "聊天记录" : sourceProjectName;
    }

    private String resolveForwardBundleSummary(JSONObject message) {
        JSONObject forwardBundle = message.optJSONObject("forwardBundle");
        if (forwardBundle == null) {
            return message.optString("body", "转发的聊天记录");
        }
        // The summary is built from the body of the last bundled item and the declared item count,
        // not from the array length.
        int itemCount = forwardBundle.optInt("itemCount", 0);
        JSONArray items = forwardBundle.optJSONArray("items");
        JSONObject lastItem = items == null || items.length() == 0
            ? null
            : items.optJSONObject(items.length() - 1);
        String latestBody = lastItem == null ? "" : lastItem.optString("body", "");
        String summary = ProjectChatUiState.summarizeForwardBundle(latestBody, itemCount);
        // When ProjectChatUiState yields nothing, the message's own body is used, then a generic
        // text when body is absent.
        if (!TextUtils.isEmpty(summary)) {
            return summary;
        }
        return message.optString("body", "转发的聊天记录");
    }

    private List<String> collectMessageIds(JSONArray messages) {
        // Returns non-empty ids in payload order and skips null entries and blank ids. A null
        // array gives an empty list, not null.
        ArrayList<String> messageIds = new ArrayList<>();
        if (messages == null) {
            return messageIds;
        }
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) {
                continue;
            }
            String messageId = message.optString("id", "");
            if (!TextUtils.isEmpty(messageId)) {
                messageIds.add(messageId);
            }
        }
        return messageIds;
    }

    /**
     * Static and package-visible pure mapping from chrome state to view bindings. Forwarding also
     * requires the composer to be idle, and pull-to-refresh is the inverse of multi-select.
     */
    static ChromeBindings buildChromeBindings(ProjectChatUiState.ChromeState chromeState, boolean composerBusy) {
        return new ChromeBindings(
            chromeState.multiSelecting,
            chromeState.showComposer,
            chromeState.showMultiSelectBar,
            chromeState.showRefresh,
            chromeState.showHeaderAction,
            !composerBusy && chromeState.forwardEnabled,
            !chromeState.multiSelecting,
            chromeState.backLabel,
            chromeState.title,
            chromeState.subtitle
        );
    }

    private String labelForMessageKind(String kind) {
        // Null means the bubble shows no kind label; empty and text kinds get none.
        if (TextUtils.isEmpty(kind) || "text".equals(kind)) {
            return null;
        }
        // Forward kinds are labelled by ProjectChatUiState first; any kind it does not label and
        // that is not listed below is shown as its raw string.
        String forwardLabel = ProjectChatUiState.labelForForwardKind(kind);
        if (!TextUtils.isEmpty(forwardLabel)) {
            return forwardLabel;
        }
        switch (kind) {
            case "image_intent":
                return "图片";
            case "voice_intent":
                return "语音";
            case "video_intent":
                return "视频";
            case "forward_notice":
                return "转发";
            default:
                return kind;
        }
    }

    /**
     * Package-visible hook. Returning false skips the initial reload in onCreate.
     */
    boolean shouldLoadOnCreate() {
        return true;
    }
}
