/*
 * Loads the settings object from the console on the executor, builds a three-field form from it on
 * the UI thread, and sends the edited values back as one JSON payload. A successful save calls
 * reload(), so the form is rebuilt from what the server returns afterwards, not from the local
 * values. Every load and save turns the refresh indicator on, and each path that ends, by
 * rendering or by failure, turns it off again.
 */
package com.galvitia.boss;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Default home tab, reminder mode and dangerous-action confirmation. Parallel to
 * WechatSurfaceMapper.rootTabLabels(): the spinner shows a label and saves the value at the same
 * index.
 */
public class SettingsActivity extends BossScreenActivity {
    /**
     * Stored values kept in step with the spinner's labels: the selected position indexes this
     * array to pick the saved value, so both lists must keep the same order and length.
     */
    private static final String[] ENTRY_VALUES = {"conversations", "devices", "me"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureScreen("设置", "默认首页、提醒方式与危险操作确认");
        reload();
    }

    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getSettings();
                // A non-ok response is turned into an exception, so the catch below shows its
                // message in an empty card instead of the form.
                if (!response.ok()) throw new IllegalStateException(response.message());
                JSONObject settings = response.json.optJSONObject("settings");
                // A response without a settings object renders with the defaults: entry point
                // conversations, empty reminder mode, confirmation switched on.
                runOnUiThread(() -> renderSettings(settings == null ? new JSONObject() : settings));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "设置加载失败：" + e.getMessage()));
                });
            }
        });
    }

    private void renderSettings(JSONObject settings) {
        Spinner entrySpinner = new Spinner(this);
        entrySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, WechatSurfaceMapper.rootTabLabels()));
        // An unknown entry point selects the first tab, as indexOf gives -1.
        entrySpinner.setSelection(Math.max(0, Arrays.asList(ENTRY_VALUES).indexOf(settings.optString("preferredEntryPoint", "conversations"))));
        EditText reminderInput = BossUi.buildInput(this, "提醒方式", false);
        reminderInput.setText(settings.optString("reminderMode", ""));
        SwitchCompat confirmSwitch = new SwitchCompat(this);
        confirmSwitch.setText("危险操作前二次确认");
        confirmSwitch.setChecked(settings.optBoolean("confirmDangerousActions", true));
        Button saveButton = BossUi.buildPrimaryButton(this, "保存");
        // Values are read when Save is tapped, not when the form is built; the reminder text is
        // trimmed, so "  x " is saved as "x".
        saveButton.setOnClickListener(v -> saveSettings(
                ENTRY_VALUES[entrySpinner.getSelectedItemPosition()],
                reminderInput.getText().toString().trim(),
                confirmSwitch.isChecked()));
        replaceContent(
                BossUi.buildFormCell(this, "默认首页", "启动后先打开的页面", entrySpinner),
                BossUi.buildFormCell(this, "提醒方式", null, reminderInput),
                BossUi.buildFormCell(this, "危险操作确认", null, confirmSwitch),
                saveButton);
        setRefreshing(false);
    }

    private void saveSettings(String preferredEntryPoint, String reminderMode, boolean confirmDangerousActions) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("preferredEntryPoint", preferredEntryPoint);
                payload.put("reminderMode", reminderMode);
                payload.put("confirmDangerousActions", confirmDangerousActions);
                BossApiClient.ApiResponse response = apiClient.updateSettings(payload);
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    showMessage("设置已保存");
                    // Runs only after the server accepts the save; reload() keeps the indicator on
                    // and replaces the form with freshly fetched values.
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // On failure the form is left in place, so the edited values stay for another
                    // try.
                    setRefreshing(false);
                    showMessage("保存失败：" + e.getMessage());
                });
            }
        });
    }
}
