/*
 * Chooses, for NotificationPermissionPrompter, what one app opening does about notifications that
 * cannot run: nothing, the system permission request, or the reminder that leads to phone
 * settings. It asks at most once per opening; an opening ends at onStopped unless the stop came
 * from the app lock's prompt. The system request is used from API 33 while the app switch is on and
 * Android will still show it. The reminder never shows twice at once, nor in the opening that
 * follows a visit to phone settings; requestNow asks again even if this opening asked.
 */
package in.ixtenix.erp;

import android.os.Build;

final class NotificationPermissionPolicy {
    enum Action { NONE, REQUEST_SYSTEM, SETTINGS }

    private boolean asked;
    private boolean requesting;
    private boolean forced;
    private boolean settingsOpened;
    private boolean afterSettings;

    Action onOpening(int sdk, boolean appOn, boolean systemPermitted, boolean decided,
            boolean rationale, boolean reminderShowing) {
        if ((appOn && systemPermitted) || requesting || (asked && !forced)) return Action.NONE;
        if (sdk >= Build.VERSION_CODES.TIRAMISU && appOn && (!decided || rationale)) {
            asked = true; forced = false; requesting = true;
            return Action.REQUEST_SYSTEM;
        }
        if (reminderShowing || (afterSettings && !forced)) return Action.NONE;
        asked = true; forced = false;
        return Action.SETTINGS;
    }

    void onStopped(boolean authenticating) {
        if (authenticating) return;
        asked = false;
        forced = false;
        afterSettings = settingsOpened;
        settingsOpened = false;
    }

    void permissionResult() { requesting = false; }

    void requestNow() { forced = true; }

    void settingsOpened() { settingsOpened = true; }

    void settingsUnavailable() { settingsOpened = false; }
}
