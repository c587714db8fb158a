/*
 * Runs the app's main screen: a login panel until a server session exists, then a content panel
 * with three root tabs (conversations, devices, me). Network work goes through a single-thread
 * executor, and results come back via runOnUiThread, so the cached JSON fields and all views are
 * changed only on the UI thread. A refresh gets or restores the session, then fetches
 * conversations, devices, OTA status and settings in turn, and merges each into the cache. Each
 * render rebuilds the screen from that cache. The starting tab comes from RootTabMemory, given the
 * intent extra, the last tapped tab in shared preferences and the server's preferred entry point.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Intent extra naming the tab to open; applyInitialTab accepts only "conversations", "devices"
     * or "me" and ignores any other value.
     */
    public static final String EXTRA_INITIAL_TAB = "initial_tab";
    /**
     * SharedPreferences file and key holding the last root tab the user tapped; written by
     * persistLastRootTab and read by readLastRootTab.
     */
    private static final String UI_PREFS = "boss_native_client";
    private static final String KEY_LAST_ROOT_TAB = "last_root_tab";
    /**
     * Two back presses on the conversations root within this window send the task to the
     * background: presses at 0 and 1200 ms exit, while presses at 0 and 1600 ms only show the
     * toast again.
     */
    private static final long ROOT_BACK_EXIT_WINDOW_MS = 1500L;

    /**
     * One worker thread, so session restore, login, refreshes and logout run one after another in
     * submission order; a refresh queued behind a login waits for it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private BossApiClient apiClient;

    private View loginPanel;
    private View contentPanel;
    private TextView loginTitle;
    private TextView loginHint;
    private Button loginButton;
    private ProgressBar loginProgress;

    private Button backButton;
    private TextView topTitle;
    private TextView topSubtitle;
    private Button refreshButton;
    private Button tabConversations;
    private Button tabDevices;
    private Button tabMe;

    private SwipeRefreshLayout screenRefresh;
    private LinearLayout screenContent;

    /**
     * Current tab key; renderCurrentTab treats any value other than "devices" or "me" as
     * conversations.
     */
    private String activeTab = "conversations";
    /**
     * Validated extra from the latest intent, or null when it was absent or unknown.
     */
    private String requestedInitialTab;
    /**
     * Replaced by the settings' preferredEntryPoint after each refresh in which the settings fetch
     * succeeds.
     */
    private String preferredEntryTab = "conversations";
    /**
     * Set once the user taps a tab; after that, maybeApplyPreferredEntry no longer overrides
     * activeTab for this activity instance.
     */
    private boolean userSelectedTab = false;
    /**
     * Time of the first root back press; setActiveTab resets it to 0, so switching tabs cancels a
     * pending exit.
     */
    private long lastRootBackPressedAt = 0L;

    /**
     * Cached server data, kept across refreshes and cleared to null on logout or on a failed
     * session restore.
     */
    private JSONObject sessionData;
    private JSONArray conversationsData;
    private JSONArray devicesData;
    private JSONObject otaData;
    /**
     * Taken from the settings user's boundDeviceId; null when that value is missing or empty.
     */
    private String boundDeviceId;
    private String boundDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        apiClient = new BossApiClient(this);
        bindViews();
        bindActions();
        applyInitialTab(getIntent());
        bootstrapSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyInitialTab(intent);
        if (contentPanel.getVisibility() == View.VISIBLE) {
            maybeApplyPreferredEntry();
            renderCurrentTab();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the devices or me tab returns to conversations and stores that tab, so the
        // next launch also reads conversations as the last tab.
        if (contentPanel.getVisibility() == View.VISIBLE && !"conversations".equals(activeTab)) {
            setActiveTab("conversations", false);
            persistLastRootTab("conversations");
            return;
        }
        // With the content panel shown, the first press arms the exit window and the second press
        // inside it moves the task back; on the login panel the default back handling applies.
        if (contentPanel.getVisibility() == View.VISIBLE) {
            long now = System.currentTimeMillis();
            if (now - lastRootBackPressedAt < ROOT_BACK_EXIT_WINDOW_MS) {
                moveTaskToBack(true);
                return;
            }
            lastRootBackPressedAt = now;
            showMessage("再按一次返回，应用进入后台");
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow stops the worker and drops queued tasks.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void bindViews() {
        loginPanel = findViewById(R.id.login_panel);
        contentPanel = findViewById(R.id.content_panel);

        loginTitle = findViewById(R.id.login_title);
        loginHint = findViewById(R.id.login_hint);
        loginButton = findViewById(R.id.login_button);
        loginProgress = findViewById(R.id.login_progress);

        backButton = findViewById(R.id.back_button);
        topTitle = findViewById(R.id.top_title);
        topSubtitle = findViewById(R.id.top_subtitle);
        refreshButton = findViewById(R.id.refresh_button);
        tabConversations = findViewById(R.id.tab_conversations);
        tabDevices = findViewById(R.id.tab_devices);
        tabMe = findViewById(R.id.tab_me);

        screenRefresh = findViewById(R.id.screen_refresh);
        screenContent = findViewById(R.id.screen_content);
        // Labels are indexed in the order conversations, devices, me.
        String[] tabLabels = WechatSurfaceMapper.rootTabLabels();
        tabConversations.setText(tabLabels[0]);
        tabDevices.setText(tabLabels[1]);
        tabMe.setText(tabLabels[2]);
        loginTitle.setText(WechatSurfaceMapper.loginTitle());
        loginHint.setText(WechatSurfaceMapper.loginHintText());
        loginButton.setText(WechatSurfaceMapper.loginButtonLabel());
    }

    private void bindActions() {
        loginButton.setOnClickListener(v -> performAutoLogin());

        // The back button is never shown on these root tabs.
        backButton.setVisibility(View.GONE);
        refreshButton.setOnClickListener(v -> handleTopAction());
        tabConversations.setOnClickListener(v -> setActiveTab("conversations", true));
        tabDevices.setOnClickListener(v -> setActiveTab("devices", true));
        tabMe.setOnClickListener(v -> setActiveTab("me", true));

        // Pull-to-refresh reloads all four data sets, not just the visible tab.
        screenRefresh.setOnRefreshListener(this::refreshCurrentTab);
    }

    private void applyInitialTab(Intent intent) {
        // Cleared first, so an intent without the extra does not reuse a tab requested by an
        // earlier intent.
        requestedInitialTab = null;
        String requested = intent == null ? null : intent.getStringExtra(EXTRA_INITIAL_TAB);
        if ("devices".equals(requested) || "me".equals(requested) || "conversations".equals(requested)) {
            requestedInitialTab = requested;
        }
        // The choice among the requested tab, the stored tab and the server's preferred tab is
        // left to RootTabMemory.
        activeTab = RootTabMemory.resolveInitialTab(
                requestedInitialTab,
                readLastRootTab(),
                preferredEntryTab
        );
    }

    /**
     * Starts on the login panel. Without session hints it stays there until the button is tapped.
     * Otherwise it tries getSession and, if that is not ok, restoreSession. Any failure leaves the
     * login panel with the button enabled again.
     */
    private void bootstrapSession() {
        showLogin(WechatSurfaceMapper.loginHintText());
        if (!apiClient.hasSessionHints()) {
            return;
        }
        setLoginLoading(true, "正在恢复上次登录状态...");
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse sessionResponse = apiClient.getSession();
                if (!sessionResponse.ok()) {
                    sessionResponse = apiClient.restoreSession();
                }
                if (!sessionResponse.ok()) {
                    // Throwing sends both a failed response and a network exception into the same
                    // catch below.
                    throw new IOException("SESSION_UNAVAILABLE");
                }
                JSONObject session = sessionResponse.json.optJSONObject("session");
                runOnUiThread(() -> {
                    // showContent runs before refreshAllData so that renderCurrentTab's visibility
                    // check passes once data arrives.
                    showContent();
                    refreshAllData(session);
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> setLoginLoading(false, WechatSurfaceMapper.loginHintText()));
            }
        });
    }

    /**
     * A non-ok response shows the server message on the login hint; an exception shows the
     * exception's message instead.
     */
    private void performAutoLogin() {
        setLoginLoading(true, "正在创建会话...");
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse loginResp = apiClient.autoLogin();
                if (!loginResp.ok()) {
                    runOnUiThread(() -> {
                        setLoginLoading(false, "登录失败：" + loginResp.message());
                    });
                    return;
                }
                JSONObject session = loginResp.json.optJSONObject("session");
                runOnUiThread(() -> {
                    showContent();
                    refreshAllData(session);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    setLoginLoading(false, "登录链路异常：" + ex.getMessage());
                });
            }
        });
    }

    private void refreshCurrentTab() {
        refreshAllData(sessionData);
    }

    /**
     * Called with null from pull-to-refresh or the top button when no session is cached, and with
     * the session object after login. A null session is first fetched or restored; if that fails,
     * all caches are cleared and the login panel returns.
     */
    private void refreshAllData(JSONObject initialSession) {
        startRefreshing(true);
        topSubtitle.setText("");
        topSubtitle.setVisibility(View.GONE);

        executor.execute(() -> {
            JSONObject session = initialSession;
            if (session == null) {
                try {
                    BossApiClient.ApiResponse sessionResp = apiClient.getSession();
                    if (!sessionResp.ok()) {
                        sessionResp = apiClient.restoreSession();
                    }
                    if (!sessionResp.ok()) {
                        throw new IOException("SESSION_UNAVAILABLE");
                    }
                    session = sessionResp.json.optJSONObject("session");
                } catch (Exception ex) {
                    // Session could not be restored: drop cached data and return to the login panel.
                    runOnUiThread(() -> {
                        startRefreshing(false);
                        sessionData = null;
                        conversationsData = null;
                        devicesData = null;
                        otaData = null;
                        showLogin("当前登录已失效或同步失败，请重新点击登录。");
                    });
                    return;
                }
            }

            // Effectively final copy so the session can be captured by the UI-thread lambdas.
            final JSONObject sessionSnapshot = session;

            BossApiClient.ApiResponse conversationsResp = null;
            BossApiClient.ApiResponse devicesResp = null;
            BossApiClient.ApiResponse otaResp = null;
            BossApiClient.ApiResponse settingsResp = null;
            boolean conversationsOk = false;
            boolean devicesOk = false;
            boolean otaOk = false;
            boolean settingsOk = false;

            // Each fetch has its own try, so one failure does not stop the others. If getDevices
            // throws, devicesResp stays null and devicesOk stays false, the other three still
            // apply, and the failure toast is shown.
            try {
                conversationsResp = apiClient.getConversations();
                conversationsOk = conversationsResp.ok();
            } catch (Exception ignored) {
            }
            try {
                devicesResp = apiClient.getDevices();
                devicesOk = devicesResp.ok();
            } catch (Exception ignored) {
            }
            try {
                otaResp = apiClient.getOtaStatus();
                otaOk = otaResp.ok();
            } catch (Exception ignored) {
            }
            try {
                settingsResp = apiClient.getSettings();
                settingsOk = settingsResp.ok();
            } catch (Exception ignored) {
            }

            // Final copies for capture by the UI-thread lambda.
            final BossApiClient.ApiResponse conversationsFinal = conversationsResp;
            final BossApiClient.ApiResponse devicesFinal = devicesResp;
            final BossApiClient.ApiResponse otaFinal = otaResp;
            final BossApiClient.ApiResponse settingsFinal = settingsResp;
            final boolean conversationsOkFinal = conversationsOk;
            final boolean devicesOkFinal = devicesOk;
            final boolean otaOkFinal = otaOk;
            final boolean settingsOkFinal = settingsOk;

            try {
                runOnUiThread(() -> {
                    sessionData = sessionSnapshot;
                    // The mapper's resolveRefreshValue receives the old cached value, the new
                    // value and the success flag, and its result becomes the new cache.
                    conversationsData = WechatSurfaceMapper.resolveRefreshValue(
                            conversationsData,
                            conversationsFinal == null ? null : conversationsFinal.json.optJSONArray("conversations"),
                            conversationsOkFinal
                    );
                    devicesData = WechatSurfaceMapper.resolveRefreshValue(
                            devicesData,
                            devicesFinal == null ? null : devicesFinal.json.optJSONArray("devices"),
                            devicesOkFinal
                    );
                    otaData = WechatSurfaceMapper.resolveRefreshValue(
                            otaData,
                            otaFinal == null ? null : otaFinal.json,
                            otaOkFinal
                    );

                    // Both objects may be null even when the response is ok.
                    JSONObject settings = settingsFinal == null ? null : settingsFinal.json.optJSONObject("settings");
                    JSONObject settingsUser = settingsFinal == null ? null : settingsFinal.json.optJSONObject("user");
                    // The preferred tab changes only when the settings object is present; a
                    // missing key falls back to conversations.
                    if (settingsOkFinal && settings != null) {
                        preferredEntryTab = settings.optString("preferredEntryPoint", "conversations");
                    }
                    // Runs even when the user object is null, which clears the bound device id.
                    if (settingsOkFinal) {
                        updateBoundDeviceState(settingsUser);
                    }
                    // Runs after preferredEntryTab is updated, so a new server preference can pick
                    // the tab before rendering, unless the user has already tapped a tab.
                    maybeApplyPreferredEntry();

                    renderCurrentTab();
                    startRefreshing(false);
                    // One toast covers a failure in any of the four fetches.
                    if (!(conversationsOkFinal && devicesOkFinal && otaOkFinal && settingsOkFinal)) {
                        showMessage("刷新失败，请稍后重试");
                    }
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    sessionData = sessionSnapshot == null ? sessionData : sessionSnapshot;
                    maybeApplyPreferredEntry();
                    renderCurrentTab();
                    startRefreshing(false);
                    showMessage("刷新失败，请稍后重试");
                });
            }
        });
    }

    private void showLogin(String hint) {
        loginPanel.setVisibility(View.VISIBLE);
        contentPanel.setVisibility(View.GONE);
        // Also stops any loading state, so the login button is usable again.
        setLoginLoading(false, hint);
    }

    private void showContent() {
        loginPanel.setVisibility(View.GONE);
        contentPanel.setVisibility(View.VISIBLE);
        // Passes false so that showing content does not count as a user choice and writes nothing
        // to preferences.
        setActiveTab(activeTab, false);
    }

    private void setLoginLoading(boolean loading, String hint) {
        loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!loading);
        // While loading, the button is disabled and relabeled, which blocks a second login
        // request.
        loginButton.setText(loading ? "处理中..." : WechatSurfaceMapper.loginButtonLabel());
        loginHint.setText(hint);
    }

    /**
     * userInitiated separates taps, which are persisted and lock out the preferred-entry override,
     * from programmatic switches.
     */
    private void setActiveTab(String tab, boolean userInitiated) {
        activeTab = tab;
        if (userInitiated) {
            userSelectedTab = true;
            persistLastRootTab(tab);
        }
        lastRootBackPressedAt = 0L;
        updateTabStyles();
        renderCurrentTab();
    }

    /**
     * Changes only activeTab and renders nothing; every caller calls renderCurrentTab afterwards.
     */
    private void maybeApplyPreferredEntry() {
        if (userSelectedTab) {
            return;
        }
        activeTab = RootTabMemory.resolveInitialTab(
                requestedInitialTab,
                readLastRootTab(),
                preferredEntryTab
        );
    }

    private void renderCurrentTab() {
        // Does nothing while the login panel is shown, so calls made before login have no effect
        // on the views.
        if (contentPanel.getVisibility() != View.VISIBLE) {
            return;
        }
        updateTabStyles();

        switch (activeTab) {
            case "devices":
                updateHeader("设备", "这里管理已接入设备与账号状态。");
                // On the devices tab the top button becomes the primary add action, which
                // handleTopAction turns into opening enrollment instead of refreshing.
                configureTopAction("+添加", true);
                renderDevicesRoot();
                break;
            case "me":
                updateHeader("我的", "");
                configureTopAction("刷新", false);
                renderMeRoot();
                break;
            case "conversations":
            default:
                updateHeader("会话", WechatSurfaceMapper.conversationsHeaderSubtitle());
                configureTopAction("刷新", false);
                renderConversationsRoot();
                break;
        }
    }

    private void updateHeader(String title, String subtitle) {
        topTitle.setText(title);
        topSubtitle.setText(subtitle);
        // A null or empty subtitle hides the subtitle row.
        topSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateTabStyles() {
        styleTab(tabConversations, "conversations".equals(activeTab));
        styleTab(tabDevices, "devices".equals(activeTab));
        styleTab(tabMe, "me".equals(activeTab));
    }

    private void styleTab(Button button, boolean selected) {
        button.setBackgroundResource(selected ? R.drawable.bg_tab_active : R.drawable.bg_tab_inactive);
        button.setTextColor(getColor(selected ? R.color.boss_green : R.color.boss_text_muted));
    }

    private void configureTopAction(String label, boolean primary) {
        refreshButton.setText(label);
        refreshButton.setBackgroundResource(primary ? R.drawable.bg_primary_button : R.drawable.bg_secondary_button);
        refreshButton.setTextColor(getColor(primary ? R.color.boss_surface : R.color.boss_green));
    }

    /**
     * On devices, the add button stays enabled and labeled during a refresh. On other tabs it
     * shows the syncing label and is disabled, so repeated taps cannot queue more refreshes.
     */
    private void syncTopActionVisualState(boolean refreshing) {
        if ("devices".equals(activeTab)) {
            configureTopAction("+添加", true);
            refreshButton.setEnabled(true);
            return;
        }
        configureTopAction(refreshing ? "同步中" : "刷新", false);
        refreshButton.setEnabled(!refreshing);
    }

    private void handleTopAction() {
        if ("devices".equals(activeTab)) {
            startActivity(new Intent(this, DeviceEnrollmentActivity.class));
            return;
        }
        refreshCurrentTab();
    }

    private void renderConversationsRoot() {
        // The list is rebuilt from scratch on each render; the hint pill always comes first, even
        // above the empty card.
        screenContent.removeAllViews();
        screenContent.addView(BossUi.buildHintPill(this, WechatSurfaceMapper.conversationsHintPillText()));

        if (conversationsData == null || conversationsData.length() == 0) {
            screenContent.addView(BossUi.buildEmptyCard(this, "当前没有会话数据。"));
            return;
        }

        for (int i = 0; i < conversationsData.length(); i++) {
            JSONObject item = conversationsData.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (item == null) {
                continue;
            }
            // Captured per row. An empty projectId shows a toast instead of opening the project,
            // and a blank thread title is replaced by a default name.
            String projectId = item.optString("projectId", "");
            WechatSurfaceMapper.ConversationRow row = WechatSurfaceMapper.toConversationRow(item);
            screenContent.addView(BossUi.buildConversationRow(this, row, v -> {
                if (projectId.isEmpty()) {
                    showMessage("缺少 projectId");
                    return;
                }
                openProject(projectId, row.threadTitle.isEmpty() ? "未命名会话" : row.threadTitle);
            }));
        }
    }

    private void renderDevicesRoot() {
        screenContent.removeAllViews();

        // A null cache and an empty list both show the same empty card.
        if (devicesData == null || devicesData.length() == 0) {
            screenContent.addView(BossUi.buildEmptyCard(this, "当前没有接入设备。"));
            return;
        }

        for (int i = 0; i < devicesData.length(); i++) {
            JSONObject device = devicesData.optJSONObject(i);
            if (device == null) {
                continue;
            }
            // An empty device id blocks navigation with a toast; the card gets null as its last
            // argument.
            String deviceId = device.optString("id", "");
            WechatSurfaceMapper.DeviceRow row = WechatSurfaceMapper.toDeviceRow(device);
            screenContent.addView(BossUi.buildDeviceCard(this, row, v -> {
                if (deviceId.isEmpty()) {
                    showMessage("缺少 deviceId");
                    return;
                }
                openDevice(deviceId, row.title);
            }, null));
        }
    }

    private void renderMeRoot() {
        screenContent.removeAllViews();
        // Falls back to the client's stored display name and account when there is no session or
        // the session lacks the key.
        String displayName = sessionData == null ? apiClient.getDisplayName() : sessionData.optString("displayName", apiClient.getDisplayName());
        String account = sessionData == null ? apiClient.getAccountLabel() : sessionData.optString("account", apiClient.getAccountLabel());

        screenContent.addView(BossUi.buildSimpleProfileHeader(
                this,
                displayName,
                "ChatGPT Plus · 主账号",
                "主控账号已启用安全保护 · " + account
        ));

        // Each menu row's badge comes from meBadgeFor, and a tap is routed through openMeEntry by
        // the item's key.
        for (WechatSurfaceMapper.MeMenuItem item : WechatSurfaceMapper.rootMeMenuItems()) {
            screenContent.addView(BossUi.buildWechatMenuRow(
                    this,
                    item.title,
                    item.description,
                    null,
                    meBadgeFor(item.key),
                    v -> openMeEntry(item.key)
            ));
        }
        screenContent.addView(BossUi.buildMenuRow(this, "退出登录", null, null, v -> logout()));
    }

    /**
     * Errors from the server logout are ignored; local caches are always cleared and the login
     * panel shown.
     */
    private void logout() {
        startRefreshing(true);
        executor.execute(() -> {
            try {
                apiClient.logout();
            } catch (Exception ignored) {
            }
            runOnUiThread(() -> {
                startRefreshing(false);
                sessionData = null;
                conversationsData = null;
                devicesData = null;
                otaData = null;
                showLogin("已退出登录。点击登录可重新进入系统。");
            });
        });
    }

    private void openProject(String projectId, String projectName) {
        Intent intent = new Intent(this, ProjectDetailActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("project_name", projectName);
        startActivity(intent);
    }

    private void openDevice(String deviceId, String deviceName) {
        Intent intent = new Intent(this, DeviceDetailActivity.class);
        intent.putExtra("device_id", deviceId);
        intent.putExtra("device_name", deviceName);
        startActivity(intent);
    }

    private void startRefreshing(boolean refreshing) {
        screenRefresh.setRefreshing(refreshing);
        syncTopActionVisualState(refreshing);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unrecognized keys show a toast that includes the key.
     */
    private void openMeEntry(String key) {
        switch (key) {
            case "ai_accounts":
                startActivity(new Intent(this, AiAccountsActivity.class));
                break;
            case "ops":
                startActivity(new Intent(this, OpsCenterActivity.class));
                break;
            case "skills":
                openSkillInventoryFromMe();
                break;
            case "settings":
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case "security":
                startActivity(new Intent(this, SecurityActivity.class));
                break;
            case "about":
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
                showMessage("暂未接入：" + key);
                break;
        }
    }

    /**
     * Needs a device id from resolveSkillTargetDeviceId; the name extra is added only when a name
     * can be found.
     */
    private void openSkillInventoryFromMe() {
        String resolvedDeviceId = resolveSkillTargetDeviceId();
        if (resolvedDeviceId == null || resolvedDeviceId.isEmpty()) {
            showMessage("当前没有可确定的绑定设备，请先到设备页确认。");
            return;
        }
        Intent intent = new Intent(this, SkillInventoryActivity.class);
        intent.putExtra("device_id", resolvedDeviceId);
        String currentName = resolveDeviceName(resolvedDeviceId);
        if (currentName != null && !currentName.isEmpty()) {
            intent.putExtra("device_name", currentName);
        }
        startActivity(intent);
    }

    /**
     * Runs after devicesData has been updated in the same refresh, so the name lookup uses the
     * fresh list. If the id is not in that list, resolveDeviceName returns the previous
     * boundDeviceName.
     */
    private void updateBoundDeviceState(JSONObject settingsUser) {
        boundDeviceId = null;
        if (settingsUser != null) {
            String raw = settingsUser.optString("boundDeviceId", "");
            if (!raw.isEmpty()) {
                boundDeviceId = raw;
            }
        }
        boundDeviceName = resolveDeviceName(boundDeviceId);
    }

    /**
     * Tries, in order: the bound device if it is still in the list; then the first device whose
     * account equals the session account; then the first device. With devices [A with account x, B
     * with account y], no bound device and session account y, the result is B's id.
     */
    private String resolveSkillTargetDeviceId() {
        if (devicesData == null || devicesData.length() == 0) {
            return null;
        }

        if (boundDeviceId != null && !boundDeviceId.isEmpty()) {
            String matched = findDeviceId(devicesData, boundDeviceId);
            if (matched != null) {
                return matched;
            }
        }

        String sessionAccount = sessionData == null ? apiClient.getAccountLabel() : sessionData.optString("account", apiClient.getAccountLabel());
        if (!sessionAccount.isEmpty()) {
            for (int i = 0; i < devicesData.length(); i++) {
                JSONObject device = devicesData.optJSONObject(i);
                if (device == null) {
                    continue;
                }
                String deviceAccount = device.optString("account", "");
                if (!deviceAccount.isEmpty() && sessionAccount.equals(deviceAccount)) {
                    String accountMatchedId = device.optString("id", "");
                    if (!accountMatchedId.isEmpty()) {
                        return accountMatchedId;
                    }
                    // The search stops at the first account match even if its id is empty, and
                    // falls through to the first-device choice.
                    break;
                }
            }
        }

        if (devicesData.length() == 1) {
            JSONObject only = devicesData.optJSONObject(0);
            return only == null ? null : only.optString("id", "");
        }

        JSONObject fallback = devicesData.optJSONObject(0);
        return fallback == null ? null : fallback.optString("id", "");
    }

    /**
     * Returns targetId only if some device object has exactly that id; otherwise null.
     */
    private static String findDeviceId(JSONArray devices, String targetId) {
        if (targetId == null || targetId.isEmpty()) {
            return null;
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject item = devices.optJSONObject(i);
            if (item != null && targetId.equals(item.optString("id", ""))) {
                return targetId;
            }
        }
        return null;
    }

    /**
     * Returns the matching device's name, or its id when the name is missing; null for a null or
     * empty id or no device list.
     */
    private String resolveDeviceName(String deviceId) {
        if (deviceId == null || deviceId.isEmpty() || devicesData == null) {
            return null;
        }
        for (int i = 0; i < devicesData.length(); i++) {
            JSONObject item = devicesData.optJSONObject(i);
            if (item != null && deviceId.equals(item.optString("id", ""))) {
                return item.optString("name", deviceId);
            }
        }
        return boundDeviceName;
    }

    private String meBadgeFor(String key) {
        // Only the about entry gets a badge, and only when the cached OTA data has hasOta set to
        // true.
        if ("about".equals(key) && otaData != null && otaData.optBoolean("hasOta", false)) {
            return "OTA";
        }
        return null;
    }

    private void persistLastRootTab(String tab) {
        // apply() writes to disk in the background; the value can be read back at once.
        getSharedPreferences(UI_PREFS, MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_ROOT_TAB, tab)
                .apply();
    }

    private String readLastRootTab() {
        // Null when the user has never tapped a tab.
        return getSharedPreferences(UI_PREFS, MODE_PRIVATE)
                .getString(KEY_LAST_ROOT_TAB, null);
    }

}
