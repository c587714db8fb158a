/*
 * Shows and edits the list of AI accounts held on a backend, reached through the inherited
 * apiClient. Every server call follows the same pattern: turn on the refresh indicator, run the
 * request on the inherited executor, then post back to the UI thread with runOnUiThread. Any
 * response that is not ok is thrown as an exception, so success and failure each have a single
 * branch. On success the page reloads, and renderAccounts turns the indicator off. On failure the
 * catch branch turns it off and shows the error. The editor dialog and the delete confirmation
 * collect input and then pass it to these same request methods.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiAccountsActivity extends BossScreenActivity {
    /**
     * Each value array lines up index for index with its label array. A spinner shows the labels,
     * and its selected position indexes the values. For example, picking position 1, "备用 GPT",
     * sends "backup".
     */
    private static final String[] ROLE_VALUES = {"primary", "backup", "api_fallback"};
    private static final String[] ROLE_LABELS = {"主 GPT", "备用 GPT", "API 容灾"};
    private static final String[] PROVIDER_VALUES = {"master_codex_node", "openai_api"};
    private static final String[] PROVIDER_LABELS = {"Master Codex Node", "OpenAI API"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Header setup comes before the content calls. The "新增" action passes a null account,
        // which tells the editor to create a new account rather than update one.
        configureScreen("AI 账号", "主 GPT / 备用 GPT / API 容灾");
        setHeaderAction("新增", v -> openAccountEditor(null, null));
        // With no arguments, this clears the content area before the first asynchronous load fills
        // it.
        replaceContent();
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getAccounts();
                // A failed response is turned into an exception so its message reaches the catch
                // block. There it becomes the text of the empty card that replaces the page.
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> renderAccounts(response.json));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "AI 账号加载失败：" + e.getMessage()));
                });
            }
        });
    }

    private void renderAccounts(JSONObject payload) {
        // The opt getters return null when a key is missing or holds the wrong type. Both builders
        // below accept null and fall back to placeholder content.
        JSONArray accounts = payload.optJSONArray("accounts");
        JSONObject activeIdentity = payload.optJSONObject("activeIdentity");
        // The content is cleared first so that repeated reloads do not stack copies. The refresh
        // indicator is turned off only after every section has been appended.
        replaceContent();
        appendContent(BossUi.buildSoftPanel(this, "AI 账号", "这里统一管理主 GPT、备用 GPT 与 API 容灾账号。", "轻点条目可编辑，按钮可切换、校验或删除。"));
        appendContent(buildActiveIdentityCard(activeIdentity));
        appendContent(buildAccountsSection(accounts));
        setRefreshing(false);
    }

    private LinearLayout buildActiveIdentityCard(JSONObject activeIdentity) {
        // With no active identity, a fixed placeholder panel is shown instead of identity details.
        if (activeIdentity == null) {
            return BossUi.buildSoftPanel(this, "当前主控身份", "当前没有可用账号。", "请先新增或启用一个账号。");
        }
        String title = "当前主控身份";
        // Each field has its own fallback. An identity with only a label "A" renders as "A · -" on
        // the first line and "- · -" on the second.
        String body = activeIdentity.optString("label", "AI 账号") + " · " + activeIdentity.optString("displayName", "-") + "\n"
                + activeIdentity.optString("roleLabel", "-") + " · " + activeIdentity.optString("providerLabel", "-");
        String footer = activeIdentity.optString("statusLabel", "-");
        return BossUi.buildSoftPanel(this, title, body, footer);
    }

    private LinearLayout buildAccountsSection(JSONArray accounts) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        // A null array and an empty array are treated the same way here and in the early return
        // below.
        section.addView(BossUi.buildWechatMenuRow(this, "账号列表", accounts == null || accounts.length() == 0 ? "当前还没有 AI 账号。" : "点开可编辑，按钮可激活、校验或删除。", null, null, null));
        if (accounts == null || accounts.length() == 0) {
            section.addView(BossUi.buildEmptyCard(this, "尚未配置任何 AI 账号。"));
            return section;
        }
        for (int i = 0; i < accounts.length(); i += 1) {
            JSONObject account = accounts.optJSONObject(i);
            // Entries that are not JSON objects are skipped without notice, so the card count can
            // be lower than accounts.length().
            if (account == null) continue;
            section.addView(buildAccountCard(account));
        }
        return section;
    }

    private LinearLayout buildAccountCard(JSONObject account) {
        String header = account.optString("label", "未命名账号");
        String subtitle = account.optString("displayName", "-");
        // The status comes from statusLabel, then from the raw status, then "-".
        String status = account.optString("statusLabel", account.optString("status", "-"));
        // For example, roleLabel "主 GPT", providerLabel "P", status "正常" and a configured key give
        // "主 GPT · P · 正常 · 已配置 Key".
        String roleProvider = account.optString("roleLabel", "-") + " · " + account.optString("providerLabel", "-") + " · " + status
                + (account.optBoolean("apiKeyConfigured") ? " · 已配置 Key" : "");
        StringBuilder subtitleExtra = new StringBuilder(subtitle);
        // optString without a default returns "" for a missing key, so absent fields add nothing.
        // For example, displayName "A" with accountIdentifier "x" and no nodeLabel gives "A · x".
        if (!account.optString("accountIdentifier").isEmpty()) subtitleExtra.append(" · ").append(account.optString("accountIdentifier", "-"));
        if (!account.optString("nodeLabel").isEmpty()) subtitleExtra.append(" · ").append(account.optString("nodeLabel", "-"));

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // Tapping the row opens the editor for this account. The "当前" badge appears only on the
        // active account.
        container.addView(BossUi.buildWechatMenuRow(this, header, subtitleExtra.toString(), roleProvider, account.optBoolean("isActive") ? "当前" : null, v -> openAccountEditor(account, null)));

        Button activateButton = BossUi.buildMiniActionButton(this, account.optBoolean("isActive") ? "当前主控" : "设为当前", !account.optBoolean("isActive"));
        // The active account's button is disabled and labelled "当前主控", so only accounts that are
        // not active can be switched to.
        activateButton.setEnabled(!account.optBoolean("isActive"));
        activateButton.setOnClickListener(v -> activateAccount(account));

        Button validateButton = BossUi.buildMiniActionButton(this, "校验连接", false);
        validateButton.setOnClickListener(v -> validateAccount(account));

        Button deleteButton = BossUi.buildMiniActionButton(this, "删除账号", false);
        deleteButton.setOnClickListener(v -> confirmDeleteAccount(account));

        container.addView(BossUi.buildInlineActionRow(this, activateButton, validateButton, deleteButton));
        return container;
    }

    /**
     * A null account means create, and anything else means edit. The draft argument pre-fills the
     * API key field. Every call in this file passes null for it.
     */
    private void openAccountEditor(JSONObject account, String optionalApiKeyDraft) {
        EditText label = BossUi.buildInput(this, "标签，例如 主 GPT", false);
        EditText displayName = BossUi.buildInput(this, "显示名称", false);
        EditText accountIdentifier = BossUi.buildInput(this, "账号标识 / 邮箱 / 登录名", false);
        EditText nodeId = BossUi.buildInput(this, "节点 ID", false);
        EditText nodeLabel = BossUi.buildInput(this, "节点名称", false);
        EditText model = BossUi.buildInput(this, "模型，例如 gpt-5.4", false);
        // This field is filled only from optionalApiKeyDraft. It is never set from the account
        // being edited.
        EditText apiKey = BossUi.buildInput(this, "API Key", false);
        EditText loginStatus = BossUi.buildInput(this, "登录状态备注", true);

        Spinner roleSpinner = new Spinner(this);
        roleSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ROLE_LABELS));
        Spinner providerSpinner = new Spinner(this);
        providerSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, PROVIDER_LABELS));
        SwitchCompat enabledSwitch = new SwitchCompat(this);
        enabledSwitch.setText("启用");
        // New accounts, and accounts without an "enabled" field, start enabled. The active switch
        // starts on only for the account that is already active.
        enabledSwitch.setChecked(account == null || account.optBoolean("enabled", true));
        SwitchCompat activeSwitch = new SwitchCompat(this);
        activeSwitch.setText("保存后设为当前主控");
        activeSwitch.setChecked(account != null && account.optBoolean("isActive"));

        if (account != null) {
            label.setText(account.optString("label", ""));
            displayName.setText(account.optString("displayName", ""));
            accountIdentifier.setText(account.optString("accountIdentifier", ""));
            nodeId.setText(account.optString("nodeId", ""));
            nodeLabel.setText(account.optString("nodeLabel", ""));
            model.setText(account.optString("model", ""));
            loginStatus.setText(account.optString("loginStatusNote", ""));
            // indexOf returns 0 for a value it does not recognise. An unknown role therefore shows
            // as the first label and is saved as "primary" unless the user changes it.
            roleSpinner.setSelection(indexOf(ROLE_VALUES, account.optString("role", "primary")));
            providerSpinner.setSelection(indexOf(PROVIDER_VALUES, account.optString("provider", "master_codex_node")));
        }
        if (optionalApiKeyDraft != null && !optionalApiKeyDraft.isEmpty()) {
            apiKey.setText(optionalApiKeyDraft);
        }

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(BossUi.buildFormCell(this, "标签", "例如 主 GPT", label));
        form.addView(BossUi.buildFormCell(this, "显示名称", "会展示在账号列表中", displayName));
        form.addView(BossUi.buildFormCell(this, "账号标识", "邮箱、登录名或备注信息", accountIdentifier));
        form.addView(BossUi.buildFormCell(this, "节点 ID", "Master Codex Node 的唯一标识", nodeId));
        form.addView(BossUi.buildFormCell(this, "节点名称", "用于快速识别节点", nodeLabel));
        form.addView(BossUi.buildFormCell(this, "模型", "例如 gpt-5.4", model));
        form.addView(BossUi.buildFormCell(this, "API Key", "仅 OpenAI API 模式需要", apiKey));
        form.addView(BossUi.buildFormCell(this, "登录状态备注", "可记录 Plus、有无风控等状态", loginStatus));
        form.addView(BossUi.buildFormCell(this, "账号角色", null, roleSpinner));
        form.addView(BossUi.buildFormCell(this, "提供方", null, providerSpinner));
        form.addView(BossUi.buildFormCell(this, "启用状态", null, enabledSwitch));
        form.addView(BossUi.buildFormCell(this, "保存后动作", null, activeSwitch));

        // The save handler reads every field when the button is clicked, trims the text, and maps
        // each spinner position back to its value array.
        new AlertDialog.Builder(this)
                .setTitle(account == null ? "新增 AI 账号" : "编辑 AI 账号")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> saveAccount(
                        account,
                        label.getText().toString().trim(),
                        displayName.getText().toString().trim(),
                        accountIdentifier.getText().toString().trim(),
                        nodeId.getText().toString().trim(),
                        nodeLabel.getText().toString().trim(),
                        model.getText().toString().trim(),
                        apiKey.getText().toString().trim(),
                        loginStatus.getText().toString().trim(),
                        enabledSwitch.isChecked(),
                        activeSwitch.isChecked(),
                        ROLE_VALUES[roleSpinner.getSelectedItemPosition()],
                        PROVIDER_VALUES[providerSpinner.getSelectedItemPosition()]))
                .show();
    }

    /**
     * Only the label and the display name are required. Every other field may be empty and is sent
     * as an empty string. The early return happens before setRefreshing, so the indicator is not
     * left on when validation fails.
     */
    private void saveAccount(JSONObject account, String label, String displayName, String accountIdentifier, String nodeId, String nodeLabel, String model, String apiKey, String loginStatus, boolean enabled, boolean setActive, String role, String provider) {
        if (label.isEmpty() || displayName.isEmpty()) {
            showMessage("标签和显示名称不能为空");
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("label", label);
                body.put("displayName", displayName);
                body.put("accountIdentifier", accountIdentifier);
                body.put("nodeId", nodeId);
                body.put("nodeLabel", nodeLabel);
                body.put("model", model);
                body.put("apiKey", apiKey);
                body.put("loginStatusNote", loginStatus);
                body.put("enabled", enabled);
                body.put("setActive", setActive);
                body.put("role", role);
                body.put("provider", provider);
                // An update is keyed by the account's accountId. If that key is missing, optString
                // passes "".
                BossApiClient.ApiResponse response = account == null
                        ? apiClient.createAccount(body)
                        : apiClient.updateAccount(account.optString("accountId"), body);
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    showMessage(account == null ? "AI 账号已新增" : "AI 账号已更新");
                    // On success the indicator stays on. reload then sets it again, and
                    // renderAccounts clears it once the list arrives.
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("保存失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * This is a linear search that returns 0 when nothing matches, never -1, so setSelection
     * always gets a valid position. A null target also yields 0, because equals(null) is false.
     */
    private int indexOf(String[] values, String target) {
        for (int i = 0; i < values.length; i += 1) {
            if (values[i].equals(target)) return i;
        }
        return 0;
    }

    private void activateAccount(JSONObject account) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // The fixed reason string is sent along with every manual activation from this
                // page.
                BossApiClient.ApiResponse response = apiClient.activateAccount(account.optString("accountId"), "原生页面手动切换");
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    showMessage("已切换当前主控");
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("切换失败：" + e.getMessage());
                });
            }
        });
    }

    private void validateAccount(JSONObject account) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // A successful check triggers a reload, so the list picks up whatever status the
                // backend now reports.
                BossApiClient.ApiResponse response = apiClient.validateAccount(account.optString("accountId"));
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    showMessage("账号校验成功");
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("校验失败：" + e.getMessage());
                });
            }
        });
    }

    private void confirmDeleteAccount(JSONObject account) {
        // Deletion goes through this dialog first. If the account has no label, the message uses
        // "该账号".
        new AlertDialog.Builder(this)
                .setTitle("删除 AI 账号")
                .setMessage("确认删除 " + account.optString("label", "该账号") + " 吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> deleteAccount(account))
                .show();
    }

    private void deleteAccount(JSONObject account) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // Deleting follows the same flow as the other actions: a non-ok response becomes
                // an exception, and success shows a message and then reloads the list.
                BossApiClient.ApiResponse response = apiClient.deleteAccount(account.optString("accountId"));
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    showMessage("AI 账号已删除");
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage("删除失败：" + e.getMessage());
                });
            }
        });
    }
}
