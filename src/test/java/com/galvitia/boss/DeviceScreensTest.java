/*
 * Covers the device screens reached from the devices tab: the detail page and its edit form, the
 * skill list, and the enrollment form that yields a pairing code and token. Results are checked
 * against both the shown text and the console's stored records.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DeviceScreensTest extends AppTestBase {
    @Test
    public void deviceDetailShowsTheDeviceAndSavesAnEdit() throws Exception {
        DeviceDetailActivity detail = openDevice("Mac Studio");
        assertTrue(shows(detail, "额度: 5h 40% · 7d 65% · 办公室主力机 · mac://studio.example · 项目 boss-app"));
        click(detail, "编辑");
        // Waits for the edit dialog to exist before typing into its fields.
        await(() -> ShadowDialog.getLatestDialog() != null, "the edit form");
        typeInDialog(0, "Mac Studio 二号");
        // Field 4 takes a comma list; " boss-app, ,gateway" is stored trimmed, with the blank
        // entry dropped.
        typeInDialog(4, "boss-app, ,gateway");
        confirmDialog();
        awaitToast("设备已更新");
        await(detail, "Mac Studio 二号");
        JSONObject device = stored("devices", "dev-mac");
        assertEquals("Mac Studio 二号", device.getString("name"));
        assertEquals("[\"boss-app\",\"gateway\"]", device.getJSONArray("projects").toString());
    }

    @Test
    public void skillInventoryListsTheDevicesSkills() {
        DeviceDetailActivity detail = openDevice("Mac Studio");
        click(detail, "查看技能");
        SkillInventoryActivity skills = follow(detail, SkillInventoryActivity.class);
        await(skills, "ios-build");
        assertTrue(shows(skills, "版本 1.4.0"));
        assertTrue(shows(skills, "已启用"));
        assertTrue(shows(skills, "未启用"));

        // A launch intent without device_id shows a toast and finishes the screen at once.
        SkillInventoryActivity withoutDevice = Robolectric.buildActivity(SkillInventoryActivity.class, new Intent()).setup().get();
        awaitToast("缺少 deviceId");
        assertTrue(withoutDevice.isFinishing());
    }

    @Test
    public void enrollmentTurnsTheFormIntoAPairingCodeAndToken() throws Exception {
        MainActivity main = signIn();
        click(main, "设备");
        click(main, "+添加");
        DeviceEnrollmentActivity enrollment = follow(main, DeviceEnrollmentActivity.class);
        click(enrollment, "生成绑定草稿");
        // An empty form is refused, with the console's error code in the toast.
        awaitToast("创建失败：DEVICE_NAME_REQUIRED");

        edits(root(enrollment), new java.util.ArrayList<>()).get(0).setText("Linux 构建机");
        // Fields 0 and 5 in depth-first order; the padded list is stored as ci and web.
        edits(root(enrollment), new java.util.ArrayList<>()).get(5).setText(" ci,,web ");
        click(enrollment, "生成绑定草稿");
        await(enrollment, "绑定草稿已生成");
        // Reads the first stored enrollment and expects its pairing code and token to be shown
        // verbatim.
        JSONObject code = console.state().getJSONArray("enrollments").getJSONObject(0);
        assertTrue(shows(enrollment, "设备 Linux 构建机\npairingCode " + code.getString("pairingCode") + "\ntoken " + code.getString("token")));
        JSONObject device = stored("devices", code.getString("deviceId"));
        assertEquals("[\"ci\",\"web\"]", device.getJSONArray("projects").toString());
        // The account field was not typed into, yet the new device is stored with 15500000000.
        assertEquals("15500000000", device.getString("account"));
    }

    private DeviceDetailActivity openDevice(String name) {
        MainActivity main = signIn();
        click(main, "设备");
        click(main, name);
        DeviceDetailActivity detail = follow(main, DeviceDetailActivity.class);
        await(detail, "设备说明");
        return detail;
    }
}
