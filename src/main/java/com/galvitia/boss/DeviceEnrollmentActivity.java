/*
 * Provides a form for enrolling a new device. Submitting it asks the server for a pairing draft.
 * The form is built once in onCreate, with the account field prefilled from the API client.
 * submitEnrollment sends the trimmed field values and the parsed project list in one request. On
 * success the whole form is replaced by a panel showing the returned device name, pairing code,
 * token, status and expiry. On failure the form stays in place so it can be submitted again.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device onboarding flow. */
public class DeviceEnrollmentActivity extends BossScreenActivity {
    private EditText nameInput;
    private EditText avatarInput;
    private EditText accountInput;
    private EditText endpointInput;
    private EditText noteInput;
    private EditText projectsInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureScreen("添加设备", "填写设备信息后生成配对草稿");
        // The page has no header action.
        hideHeaderAction();
        buildForm();
    }

    /**
     * Left empty: the form is static and has nothing to fetch again.
     */
    @Override
    protected void reload() {
        // static form page
    }

    private void buildForm() {
        nameInput = BossUi.buildInput(this, "设备名，例如 Mac Studio", false);
        avatarInput = BossUi.buildInput(this, "头像字符，例如 M", false);
        accountInput = BossUi.buildInput(this, "账号", false);
        // Prefilled with the current account label. The user can still change it before
        // submitting.
        accountInput.setText(apiClient.getAccountLabel());
        endpointInput = BossUi.buildInput(this, "endpoint，例如 mac://studio.example", false);
        noteInput = BossUi.buildInput(this, "备注", true);
        projectsInput = BossUi.buildInput(this, "项目列表，逗号分隔", true);

        Button submit = BossUi.buildPrimaryButton(this, "生成绑定草稿");
        submit.setOnClickListener(v -> submitEnrollment());

        replaceContent(
                BossUi.buildSoftPanel(this, "接入新设备", "支持通过 pairing code 或 token 接入 Mac、Windows、云端节点。", "生成后把配对码交给设备端即可完成绑定。"),
                BossUi.buildFormCell(this, "设备名称", "例如 Mac Studio 或 Windows GPU", nameInput),
                BossUi.buildFormCell(this, "头像字符", "会显示在设备卡片左侧", avatarInput),
                BossUi.buildFormCell(this, "所属账号", "默认使用当前登录账号", accountInput),
                BossUi.buildFormCell(this, "设备地址", "例如 mac://studio.example", endpointInput),
                BossUi.buildFormCell(this, "设备备注", "可填写位置、用途或节点说明", noteInput),
                BossUi.buildFormCell(this, "项目列表", "多个项目用逗号分隔", projectsInput),
                submit
        );
    }

    private void submitEnrollment() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("name", nameInput.getText().toString().trim());
                body.put("avatar", avatarInput.getText().toString().trim());
                body.put("account", accountInput.getText().toString().trim());
                body.put("endpoint", endpointInput.getText().toString().trim());
                body.put("note", noteInput.getText().toString().trim());
                JSONArray projects = new JSONArray();
                // Same rule as device editing: split on commas, trim each piece, drop empty ones.
                // For example, "x,,y " becomes ["x","y"].
                for (String item : projectsInput.getText().toString().split(",")) {
                    String normalized = item.trim();
                    if (!normalized.isEmpty()) projects.put(normalized);
                }
                body.put("projects", projects);
                BossApiClient.ApiResponse response = apiClient.createDeviceEnrollment(body);
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    JSONObject enrollment = response.json.optJSONObject("enrollment");
                    JSONObject device = response.json.optJSONObject("device");
                    // Replaces the form, so this result panel is all that remains on the page
                    // after success.
                    replaceContent(BossUi.buildSoftPanel(
                            this,
                            "绑定草稿已生成",
                            "设备 " + (device == null ? "-" : device.optString("name", "-"))
                                    + "\npairingCode " + (enrollment == null ? "-" : enrollment.optString("pairingCode", "-"))
                                    + "\ntoken " + (enrollment == null ? "-" : enrollment.optString("token", "-")),
                            enrollment == null ? "ready" : enrollment.optString("status", "ready") + " · 到期 " + enrollment.optString("expiresAt", "-")
                    ));
                    setRefreshing(false);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    // The form is left untouched, so the entered values stay for a retry.
                    showMessage("创建失败：" + e.getMessage());
                });
            }
        });
    }
}
