/*
 * Shows the installed build next to the server's OTA status. It also lets the user ask the server
 * to check for an update or apply one, and then follows the package download until it can be
 * installed. reload fetches the status on the executor, and renderAbout rebuilds the screen on the
 * UI thread, including a new downloadSection. Applying an update enqueues a DownloadManager
 * request and keeps its id in downloadId. showDownloadState queries that id, maps the result
 * through OtaDownloadStateMapper into a row, and either polls again a second later or offers a
 * button that runDownloadAction handles.
 */
package com.galvitia.boss;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * App version and OTA: status, check, apply, then the package download through DownloadManager
 * and the install steps, shown through OtaDownloadStateMapper.
 */
public class AboutActivity extends BossScreenActivity {
    /**
     * Given both to the download request and to the install intent, so the saved file is handled
     * as an Android package.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private DownloadManager downloadManager;
    private LinearLayout downloadSection;
    /**
     * -1 means nothing has been enqueued by this activity instance; showDownloadState does nothing
     * until enqueueDownload stores DownloadManager's id here.
     */
    private long downloadId = -1L;
    /**
     * Kept as a single field so the very instance posted by showDownloadState is the one
     * removeCallbacks later finds.
     */
    private final Runnable downloadPoll = this::showDownloadState;
    /**
     * Set from latestVersion on every render and used afterwards for the download title, the file
     * name and the version label; it stays empty until the first status response arrives.
     */
    private String otaVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        configureScreen("关于", "当前版本、OTA 状态与更新内容");
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The install permission may have been granted in system settings meanwhile.
        showDownloadState();
    }

    /**
     * A non-ok response is turned into an exception, so it and a network failure end in the same
     * error card. On success, clearing the refreshing state is left to renderAbout.
     */
    @Override
    protected void reload() {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getOtaStatus();
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> renderAbout(response.json));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    replaceContent(BossUi.buildEmptyCard(this, "OTA 状态加载失败：" + e.getMessage()));
                });
            }
        });
    }

    /**
     * Each status response rebuilds the whole screen, so downloadSection is a new, empty layout
     * every time; the showDownloadState call at the end fills it again for a download already
     * enqueued.
     */
    private void renderAbout(JSONObject ota) {
        // A missing hasOta counts as no update, so only the check button is offered.
        boolean hasOta = ota.optBoolean("hasOta", false);
        otaVersion = ota.optString("latestVersion", "");
        replaceContent(BossUi.buildCard(this, "Boss", "当前版本 " + BuildConfig.VERSION_NAME + "（" + BuildConfig.VERSION_CODE + "）", BuildConfig.APPLICATION_ID));
        appendContent(BossUi.buildCard(
                this,
                hasOta ? "发现新版本 " + otaVersion : "已是最新版本",
                ota.optString("notes", ""),
                "OTA 状态 " + ota.optString("status", "-")));
        Button checkButton = BossUi.buildSecondaryButton(this, "检查更新");
        checkButton.setOnClickListener(v -> runOtaAction(false));
        appendContent(checkButton);
        if (hasOta) {
            Button applyButton = BossUi.buildPrimaryButton(this, "立即更新");
            applyButton.setOnClickListener(v -> runOtaAction(true));
            appendContent(applyButton);
        }
        downloadSection = new LinearLayout(this);
        downloadSection.setOrientation(LinearLayout.VERTICAL);
        appendContent(downloadSection);
        showDownloadState();
        setRefreshing(false);
    }

    /**
     * Calls either the apply or the check endpoint off the UI thread; both paths finish with a
     * reload, so the status card reflects what the server reports after the action.
     */
    private void runOtaAction(boolean apply) {
        setRefreshing(true);
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apply ? apiClient.applyOta() : apiClient.checkOta();
                if (!response.ok()) throw new IllegalStateException(response.message());
                runOnUiThread(() -> {
                    showMessage(apply ? "开始下载安装包" : "已检查更新");
                    if (apply) {
                        // The download is enqueued before reload, so downloadId is already set
                        // when the reloaded renderAbout calls showDownloadState and the new row
                        // appears. The file is named after the otaVersion of the render that was
                        // on screen when the button was tapped.
                        enqueueDownload();
                    }
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showMessage((apply ? "更新失败：" : "检查失败：") + e.getMessage());
                });
            }
        });
    }

    /**
     * The package URL is protected, and DownloadManager shares no cookie with the client, so the
     * session cookie goes along as a request header.
     */
    private void enqueueDownload() {
        // The file lands in the app's external files directory under Downloads; for a version
        // 1.4.0 it is boss-1.4.0.apk.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apiClient.getProtectedOtaPackageUrl()))
                .addRequestHeader("Cookie", apiClient.getSessionCookie())
                .setMimeType(APK_MIME_TYPE)
                .setTitle("Boss " + otaVersion)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "boss-" + otaVersion + ".apk");
        // The new id overwrites any earlier one, so the status row follows only the latest
        // request.
        downloadId = downloadManager.enqueue(request);
    }

    private void showDownloadState() {
        // The null check covers onResume running right after onCreate, before the first render has
        // created the section.
        if (downloadSection == null || downloadId < 0) {
            return;
        }
        OtaDownloadStateMapper.UiState state = queryDownloadState();
        downloadSection.removeAllViews();
        downloadSection.addView(BossUi.buildWechatMenuRow(this, state.title, state.subtitle, state.meta, state.badge, null));
        if (state.actionKind == OtaDownloadStateMapper.ActionKind.NONE) {
            // Polls while the download runs; one poll at a time, whatever re-rendered the section.
            contentLayout.removeCallbacks(downloadPoll);
            contentLayout.postDelayed(downloadPoll, 1000L);
            return;
        }
        // When the mapped state offers an action no new poll is posted. The button keeps the
        // actionKind of this render.
        Button actionButton = BossUi.buildPrimaryButton(this, state.actionLabel);
        actionButton.setOnClickListener(v -> runDownloadAction(state.actionKind));
        downloadSection.addView(actionButton);
    }

    private OtaDownloadStateMapper.UiState queryDownloadState() {
        String versionLabel = "版本 " + otaVersion;
        // The query is filtered to the single stored id, and try-with-resources closes the cursor
        // on every return path.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // No row for the id, for example after the download was removed from DownloadManager,
            // is mapped the same way as a failed download.
            if (cursor == null || !cursor.moveToFirst()) {
                return OtaDownloadStateMapper.failed(versionLabel);
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                return OtaDownloadStateMapper.failed(versionLabel);
            }
            // For a finished download the choice depends on the install permission, which is
            // checked again on every poll and on every resume.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                return canRequestPackageInstalls()
                        ? OtaDownloadStateMapper.readyToInstall(versionLabel)
                        : OtaDownloadStateMapper.waitingInstallPermission(versionLabel);
            }
            // Every other status, such as pending, running or paused, is reported as active. With
            // 512 of 2048 bytes the percentage is 512*100/2048 = 25. A total that is not positive
            // gives 0 percent and false for the size flag.
            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            return OtaDownloadStateMapper.active(versionLabel, total > 0 ? (int) (downloaded * 100 / total) : 0, total > 0, downloaded, total);
        }
    }

    private boolean canRequestPackageInstalls() {
        // Before API 26 there is no per-app install permission to ask about, so true is returned
        // without calling PackageManager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    private void runDownloadAction(OtaDownloadStateMapper.ActionKind actionKind) {
        switch (actionKind) {
            case RETRY_DOWNLOAD:
                // Retrying enqueues a fresh download with a new id, and redrawing at once switches
                // the row to it and restarts polling.
                enqueueDownload();
                showDownloadState();
                break;
            case OPEN_INSTALL_PERMISSION:
                // Opens this package's own unknown-sources settings page; coming back triggers
                // onResume, which redraws the row with the new permission state.
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                break;
            case INSTALL_APK:
                Intent install = new Intent(Intent.ACTION_VIEW);
                // DownloadManager supplies a content URI for the finished file. The read grant
                // lets the installer open it, and NEW_TASK starts the installer in its own task.
                install.setDataAndType(downloadManager.getUriForDownloadedFile(downloadId), APK_MIME_TYPE);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
                break;
            // Any other kind, NONE included, does nothing.
            default:
                break;
        }
    }
}
