/*
 * Maps OTA download progress and outcomes to a UiState holding the title, subtitle, meta line,
 * badge, optional action label and the action the screen should offer. Only active builds a
 * progress subtitle and byte counts; failed, waitingInstallPermission and readyToInstall use the
 * version label as meta and pair a button label with one ActionKind.
 */
package com.galvitia.boss;

import java.util.Locale;

public final class OtaDownloadStateMapper {
    /**
     * The button action a screen runs for a state; NONE goes with a null action label, as in
     * active.
     */
    public enum ActionKind {
        NONE,
        RETRY_DOWNLOAD,
        OPEN_INSTALL_PERMISSION,
        INSTALL_APK
    }

    public static final class UiState {
        public final String title;
        public final String subtitle;
        public final String meta;
        public final String badge;
        public final String actionLabel;
        public final ActionKind actionKind;

        public UiState(String title, String subtitle, String meta, String badge, String actionLabel, ActionKind actionKind) {
            this.title = title;
            this.subtitle = subtitle;
            this.meta = meta;
            this.badge = badge;
            this.actionLabel = actionLabel;
            this.actionKind = actionKind;
        }
    }

    /**
     * Static-only helper; no instances.
     */
    private OtaDownloadStateMapper() {
    }

    /**
     * Unknown progress gives a preparing text; known progress is clamped to 0–100, so 130 shows
     * 100% and -5 shows 0%.
     */
    public static String toProgressLabel(int progress, boolean progressKnown) {
        if (!progressKnown) {
            return "正在准备下载";
        }
        int safeProgress = Math.max(0, Math.min(100, progress));
        return "已下载 " + safeProgress + "%";
    }

    public static UiState active(String versionLabel, int overallProgress, boolean progressKnown, long downloadedBytes, long totalBytes) {
        return new UiState(
                "安装包下载中",
                toProgressLabel(overallProgress, progressKnown),
                buildMeta(versionLabel, downloadedBytes, totalBytes),
                "NOW",
                null,
                ActionKind.NONE
        );
    }

    public static UiState failed(String versionLabel) {
        return new UiState(
                "安装包下载失败",
                "下载未成功完成，可以直接重试",
                versionLabel,
                "FAIL",
                "重试下载",
                ActionKind.RETRY_DOWNLOAD
        );
    }

    public static UiState waitingInstallPermission(String versionLabel) {
        return new UiState(
                "等待安装授权",
                "请先允许 Boss 安装未知来源应用",
                versionLabel,
                "STEP",
                "前往授权",
                ActionKind.OPEN_INSTALL_PERMISSION
        );
    }

    public static UiState readyToInstall(String versionLabel) {
        return new UiState(
                "安装包已就绪",
                "下载完成，可继续拉起系统安装",
                versionLabel,
                "DONE",
                "继续安装",
                ActionKind.INSTALL_APK
        );
    }

    /**
     * With no byte counts the meta is just the version label; otherwise the downloaded amount is
     * appended and the total only when positive, so 1536 of 3145728 bytes gives "label · 1.5 KB /
     * 3.0 MB" and 512 with no total gives "label · 512 B".
     */
    private static String buildMeta(String versionLabel, long downloadedBytes, long totalBytes) {
        if (downloadedBytes <= 0L && totalBytes <= 0L) {
            return versionLabel;
        }
        StringBuilder builder = new StringBuilder(versionLabel);
        builder.append(" · ").append(formatBytes(downloadedBytes));
        if (totalBytes > 0L) {
            builder.append(" / ").append(formatBytes(totalBytes));
        }
        return builder.toString();
    }

    /**
     * Uses 1024-based thresholds with one decimal; Locale.US keeps the decimal point a dot
     * whatever the device locale. 1048575 bytes is still below the MB limit and rounds to "1024.0
     * KB".
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0L) {
            return "0 B";
        }
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
