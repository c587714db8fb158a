/*
 * Shows the skills one device has synced, fetching them by the device id in the launch intent and
 * listing one row per skill with its version and enabled state. The id is read once in onCreate
 * and reused by every reload.
 */
package com.galvitia.boss;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/** Skill inventory synced from one device. */
public class SkillInventoryActivity extends BossScreenActivity {
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        String deviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        // The title falls back to the id when no device name was passed.
        configureScreen("技能", deviceName == null ? deviceId : deviceName);
        reload();
    }

    @Override
    protected void reload() {
        // Without an id nothing can be fetched: the screen shows a message and closes, and since
        // onCreate calls reload this happens on first start.
        if (deviceId == null || deviceId.isEmpty()) {
            showMessage("缺少 deviceId");
            finish();
            return;
        }
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getDeviceSkills(deviceId);
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> renderSkills(response.json.optJSONArray("skills")));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "技能清单加载失败：" + e.getMessage()));
                });
            }
        });
    }

    private void renderSkills(JSONArray skills) {
        // Starts from an empty content area, as replaceContent is given no views, and each row
        // below is appended after it.
        replaceContent();
        // A missing or empty skills array shows one empty card instead of rows.
        if (skills == null || skills.length() == 0) {
            appendContent(BossUi.buildEmptyCard(this, "当前设备还没有同步 Skill。"));
        } else {
            for (int i = 0; i < skills.length(); i++) {
                JSONObject skill = skills.optJSONObject(i);
                // Entries that are not JSON objects are skipped; missing fields fall back to the
                // defaults below, with enabled taken as false.
                if (skill == null) continue;
                appendContent(BossUi.buildListRow(this, skill.optString("name", "未命名 Skill"), skill.optString("description", ""),
                        "版本 " + skill.optString("version", "-"), skill.optBoolean("enabled", false) ? "已启用" : "未启用", null));
            }
        }
        setRefreshing(false);
    }
}
