/*
 * Shows one device, chosen by the id in the launching Intent, and lets the user edit it. reload
 * fetches the device detail and renders the "workspace.selectedDevice" object as a device card, an
 * optional description row and a link to the skill list. The edit action fetches the device again,
 * prefills a five-field form from that fresh copy, and sends every field back as one patch. After
 * a successful save, reload runs to redraw the page.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/** Device detail page. */
public class DeviceDetailActivity extends BossScreenActivity {
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    private String deviceId;
    /**
     * Set from the Intent first, then from the server's "name", falling back to the device id.
     * openSkills passes this value along.
     */
    private String deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        configureScreen(deviceName == null ? "设备详情" : deviceName, "设备状态与绑定项目");
        setHeaderAction("编辑", v -> openEditDialog());
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                // deviceId is sent as received from the Intent. It is not checked here.
                BossApiClient.ApiResponse response = apiClient.getDeviceDetail(deviceId);
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> renderDevice(response.json));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "设备详情加载失败：" + e.getMessage()));
                });
            }
        });
    }

    private void renderDevice(JSONObject json) {
        JSONObject workspace = json.optJSONObject("workspace");
        // The device sits two levels down in the response. A missing "workspace" or
        // "selectedDevice" is handled as a device that does not exist.
        JSONObject device = workspace == null ? null : workspace.optJSONObject("selectedDevice");
        replaceContent();
        if (device == null) {
            appendContent(BossUi.buildEmptyCard(this, "设备不存在。"));
            setRefreshing(false);
            return;
        }
        deviceName = device.optString("name", deviceId);
        configureScreen(deviceName, "设备状态与绑定项目");
        WechatSurfaceMapper.DeviceDetailSummary summary = WechatSurfaceMapper.toDeviceDetailSummary(device);
        appendContent(BossUi.buildDeviceCard(this, WechatSurfaceMapper.toDeviceRow(device), null, null));
        // The description row appears only when the summary has non-empty meta text.
        if (summary.meta != null && !summary.meta.isEmpty()) {
            appendContent(BossUi.buildWechatMenuRow(this, "设备说明", summary.meta, null, null, null));
        }
        appendContent(BossUi.buildMenuRow(this, "查看技能", "查看当前设备同步的 Skill 清单", null, v -> openSkills()));
        setRefreshing(false);
    }

    private void openSkills() {
        Intent intent = new Intent(this, SkillInventoryActivity.class);
        // Uses literal keys whose strings match this class's EXTRA_DEVICE_ID and
        // EXTRA_DEVICE_NAME.
        intent.putExtra("device_id", deviceId);
        intent.putExtra("device_name", deviceName);
        startActivity(intent);
    }

    /**
     * Loads the device again instead of reusing the rendered copy, so the form starts from the
     * server's current values. This fetch does not touch the refreshing indicator. Failures,
     * including a missing device, only show a message.
     */
    private void openEditDialog() {
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getDeviceDetail(deviceId);
                if (!response.ok()) throw new IllegalStateException(response.message());
                JSONObject device = response.json.optJSONObject("workspace") == null ? null : response.json.optJSONObject("workspace").optJSONObject("selectedDevice");
                if (device == null) throw new IllegalStateException("DEVICE_NOT_FOUND");
                runOnUiThread(() -> showEditForm(device));
            } catch (Exception e) {
                runOnUiThread(() -> showMessage("读取设备失败：" + e.getMessage()));
            }
        });
    }

    private void showEditForm(JSONObject device) {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(0, 0, 0, 0);
        EditText nameInput = BossUi.buildInput(this, "设备名", false);
        nameInput.setText(device.optString("name", ""));
        EditText avatarInput = BossUi.buildInput(this, "头像字符", false);
        avatarInput.setText(device.optString("avatar", ""));
        EditText endpointInput = BossUi.buildInput(this, "endpoint", false);
        endpointInput.setText(device.optString("endpoint", ""));
        EditText noteInput = BossUi.buildInput(this, "备注", true);
        noteInput.setText(device.optString("note", ""));
        EditText projectsInput = BossUi.buildInput(this, "项目列表，逗号分隔", true);
        // The project array is shown as comma-separated text. saveDevice later splits that text
        // back into an array.
        projectsInput.setText(joinArray(device.optJSONArray("projects")));
        wrapper.addView(nameInput);
        wrapper.addView(avatarInput);
        wrapper.addView(endpointInput);
        wrapper.addView(noteInput);
        wrapper.addView(projectsInput);
        new AlertDialog.Builder(this)
                .setTitle("编辑设备")
                .setView(wrapper)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> saveDevice(nameInput.getText().toString().trim(), avatarInput.getText().toString().trim(), endpointInput.getText().toString().trim(), noteInput.getText().toString().trim(), projectsInput.getText().toString().trim()))
                .show();
    }

    /**
     * Every field is sent, even when empty, so clearing an input sends an empty string for it. On
     * failure the refreshing indicator is reset here, because reload is not reached.
     */
    private void saveDevice(String name, String avatar, String endpoint, String note, String projectsText) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject patch = new JSONObject();
                patch.put("name", name);
                patch.put("avatar", avatar);
                patch.put("endpoint", endpoint);
                patch.put("note", note);
                JSONArray projects = new JSONArray();
                // Splits on commas, trims each piece and drops empty ones. For example, "a, ,b,"
                // becomes ["a","b"].
                for (String item : projectsText.split(",")) {
                    String value = item.trim();
                    if (!value.isEmpty()) projects.put(value);
                }
                patch.put("projects", projects);
                BossApiClient.ApiResponse response = apiClient.updateDevice(deviceId, patch);
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    showMessage("设备已更新");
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
     * Skips empty entries and joins the rest with ", ". A null or empty array gives "".
     */
    private String joinArray(JSONArray array) {
        if (array == null || array.length() == 0) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i);
            if (value == null || value.isEmpty()) continue;
            if (builder.length() > 0) builder.append(", ");
            builder.append(value);
        }
        return builder.toString();
    }
}
