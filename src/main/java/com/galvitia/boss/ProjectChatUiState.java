/*
 * Pure helpers for a project chat screen: message selection, the header and composer layout
 * derived from it, forward labels and summaries, and send and scroll checks. Every selection
 * change builds a new SelectionState from a copied set, leaving the old state unchanged;
 * resolveChromeState turns a selection into the flags and texts the screen applies.
 */
package com.galvitia.boss;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ProjectChatUiState {
    /**
     * Immutable snapshot; multiSelecting is true exactly when at least one id is selected, so
     * selecting a single message already enters multi-select mode.
     */
    public static final class SelectionState {
        public final Set<String> selectedMessageIds;
        public final boolean multiSelecting;

        private SelectionState(Set<String> selectedMessageIds) {
            // The copy keeps insertion order, and later edits to the passed-in set cannot change
            // this state.
            LinkedHashSet<String> copy = new LinkedHashSet<>(selectedMessageIds);
            this.multiSelecting = !copy.isEmpty();
            this.selectedMessageIds = Collections.unmodifiableSet(copy);
        }
    }

    public static final class ChromeState {
        public final boolean multiSelecting;
        public final boolean showComposer;
        public final boolean showMultiSelectBar;
        public final boolean showRefresh;
        public final boolean showHeaderAction;
        public final boolean forwardEnabled;
        public final String backLabel;
        public final String title;
        public final String subtitle;

        private ChromeState(
                boolean multiSelecting,
                boolean showComposer,
                boolean showMultiSelectBar,
                boolean showRefresh,
                boolean showHeaderAction,
                boolean forwardEnabled,
                String backLabel,
                String title,
                String subtitle
        ) {
            this.multiSelecting = multiSelecting;
            this.showComposer = showComposer;
            this.showMultiSelectBar = showMultiSelectBar;
            this.showRefresh = showRefresh;
            this.showHeaderAction = showHeaderAction;
            this.forwardEnabled = forwardEnabled;
            this.backLabel = backLabel;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private ProjectChatUiState() {
    }

    /**
     * Sending needs no send in flight and a draft with non-whitespace text; null or "  " gives
     * false.
     */
    public static boolean canSend(String draft, boolean sending) {
        return !sending && draft != null && !draft.trim().isEmpty();
    }

    public static SelectionState emptySelection() {
        return new SelectionState(new LinkedHashSet<>());
    }

    public static SelectionState selectOnly(String messageId) {
        return toggleSelection(emptySelection(), messageId);
    }

    /**
     * A blank id throws rather than being ignored, and a null state counts as empty. Toggling an
     * id already present removes it, so toggling the only selected message ends multi-select mode.
     */
    public static SelectionState toggleSelection(SelectionState currentState, String messageId) {
        if (messageId == null || messageId.trim().isEmpty()) {
            throw new IllegalArgumentException("messageId must not be blank");
        }
        SelectionState base = currentState == null ? emptySelection() : currentState;
        LinkedHashSet<String> next = new LinkedHashSet<>(base.selectedMessageIds);
        if (next.contains(messageId)) {
            next.remove(messageId);
            return new SelectionState(next);
        }
        next.add(messageId);
        return new SelectionState(next);
    }

    /**
     * With only one message selected the selection bar shows but forwarding stays disabled.
     */
    public static boolean canForwardSelection(SelectionState state) {
        return state != null && state.multiSelecting && state.selectedMessageIds.size() >= 2;
    }

    /**
     * Keeps only selected ids still visible, in selection order rather than list order; a null or
     * empty list clears everything, and if no selected id remains visible multi-select ends.
     */
    public static SelectionState reconcileSelection(SelectionState currentState, List<String> visibleMessageIds) {
        if (currentState == null || currentState.selectedMessageIds.isEmpty() || visibleMessageIds == null || visibleMessageIds.isEmpty()) {
            return emptySelection();
        }
        LinkedHashSet<String> visibleIds = new LinkedHashSet<>(visibleMessageIds);
        LinkedHashSet<String> next = new LinkedHashSet<>();
        for (String id : currentState.selectedMessageIds) {
            if (visibleIds.contains(id)) {
                next.add(id);
            }
        }
        return new SelectionState(next);
    }

    public static ChromeState resolveChromeState(
            SelectionState selectionState,
            boolean sourceProjectAvailable,
            String projectTitle,
            String projectSubtitle
    ) {
        // Multi-select hides composer, refresh and header action, shows the selection bar and a
        // count title, so 3 selected gives "已选 3 条" with forward enabled.
        if (selectionState != null && selectionState.multiSelecting) {
            int selectedCount = selectionState.selectedMessageIds.size();
            return new ChromeState(
                    true,
                    false,
                    true,
                    false,
                    false,
                    canForwardSelection(selectionState),
                    "取消",
                    "已选 " + selectedCount + " 条",
                    "选择要转发的消息"
            );
        }
        // Normal mode shows composer and refresh; the header action appears only when the source
        // project is available, and a blank title or subtitle falls back to a fixed text.
        return new ChromeState(
                false,
                true,
                false,
                true,
                sourceProjectAvailable,
                false,
                "返回",
                isBlank(projectTitle) ? "项目详情" : projectTitle,
                isBlank(projectSubtitle) ? "原生页面" : projectSubtitle
        );
    }

    public static String labelForForwardKind(String forwardKind) {
        if ("forward_single".equals(forwardKind)) {
            return "转发";
        }
        if ("forward_bundle".equals(forwardKind)) {
            return "聊天记录";
        }
        // Any other kind, null included, has no label.
        return null;
    }

    /**
     * A positive count wins: 5 with text gives the count plus the text cut to 28 characters, 5
     * without text gives the count alone, and zero or less gives only the cut text, which is empty
     * for null.
     */
    public static String summarizeForwardBundle(String lastText, int messageCount) {
        if (messageCount > 0 && !isBlank(lastText)) {
            return messageCount + " 条消息 · 最后一条：" + truncate(lastText, 28);
        }
        if (messageCount > 0) {
            return messageCount + " 条消息";
        }
        return truncate(lastText, 28);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Trims before measuring, then cuts at limit UTF-16 units and adds an ellipsis, so 30
     * characters become 28 plus "…".
     */
    private static String truncate(String value, int limit) {
        String safe = value == null ? "" : value.trim();
        if (safe.length() <= limit) {
            return safe;
        }
        return safe.substring(0, limit) + "…";
    }

    public static boolean shouldAutoScroll(boolean nearBottom, boolean forceScroll) {
        return forceScroll || nearBottom;
    }
}
