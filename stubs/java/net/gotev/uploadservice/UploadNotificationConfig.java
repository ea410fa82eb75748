// Stand-in for Android Upload Service 3.x (net.gotev:uploadservice) UploadNotificationConfig:
// notification settings of an upload (no notification is shown, so the settings are taken and
// dropped; the per-status configs are there for the app to set).
package net.gotev.uploadservice;

/**
 * The library stores these settings for its notification; here every setter only returns this so
 * calls can be chained.
 */
public class UploadNotificationConfig {

    private final UploadNotificationStatusConfig progress = new UploadNotificationStatusConfig();
    private final UploadNotificationStatusConfig completed = new UploadNotificationStatusConfig();
    private final UploadNotificationStatusConfig error = new UploadNotificationStatusConfig();
    private final UploadNotificationStatusConfig cancelled = new UploadNotificationStatusConfig();

    public UploadNotificationConfig() {
    }

    public UploadNotificationConfig setTitleForAllStatuses(String title) {
        return this;
    }

    public UploadNotificationConfig setRingToneEnabled(Boolean enabled) {
        return this;
    }

    public UploadNotificationConfig setIconForAllStatuses(int resourceID) {
        return this;
    }

    public UploadNotificationConfig setClearOnActionForAllStatuses(boolean clearOnAction) {
        return this;
    }

    public UploadNotificationStatusConfig getProgress() {
        return progress;
    }

    public UploadNotificationStatusConfig getCompleted() {
        return completed;
    }

    public UploadNotificationStatusConfig getError() {
        return error;
    }

    public UploadNotificationStatusConfig getCancelled() {
        return cancelled;
    }
}
